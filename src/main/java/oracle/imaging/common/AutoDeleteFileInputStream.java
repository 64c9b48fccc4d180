/*
 * Extends FileInputStream so that closing the stream also removes the file it read. The File is
 * kept because FileInputStream does not expose its path.
 */
package oracle.imaging.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a temporary file and deletes it when the stream is closed.
 */
public class AutoDeleteFileInputStream extends FileInputStream {
    private final File file;

    public AutoDeleteFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.file = file;
    }

    public AutoDeleteFileInputStream(String fileName) throws FileNotFoundException {
        this(new File(fileName));
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Deleting in finally removes the file even when closing the stream throws.
            file.delete();
        }
    }
}
