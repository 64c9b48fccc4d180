// Stand-in for the imaging library's file output stream.
package oracle.ord.media.jai.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileSeekableOutputStream extends SeekableOutputStream {

    private final OutputStream out;

    public FileSeekableOutputStream(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    public FileSeekableOutputStream(String fileName) throws IOException {
        this(new File(fileName));
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
