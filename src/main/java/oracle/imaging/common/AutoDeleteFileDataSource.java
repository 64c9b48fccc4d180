package oracle.imaging.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileDataSource;

/**
 * A FileDataSource over a temporary file whose input stream deletes the file once closed.
 */
public class AutoDeleteFileDataSource extends FileDataSource {
    public AutoDeleteFileDataSource(File file) {
        super(file);
    }

    public AutoDeleteFileDataSource(String fileName) {
        super(fileName);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream. Closing any of them deletes the file, so later calls fail
        // with FileNotFoundException.
        return new AutoDeleteFileInputStream(getFile());
    }
}
