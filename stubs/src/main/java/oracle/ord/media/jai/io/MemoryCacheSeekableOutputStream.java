// Stand-in for the imaging library's memory-buffered output stream: the buffer goes to the target on close.
package oracle.ord.media.jai.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MemoryCacheSeekableOutputStream extends SeekableOutputStream {

    private final OutputStream target;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public MemoryCacheSeekableOutputStream(OutputStream target) {
        this.target = target;
    }

    public void write(int b) throws IOException {
        buffer.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        buffer.write(b, off, len);
    }

    /**
     * Writes the buffered content to the target and flushes it; the target stays open.
     */
    public void close() throws IOException {
        if (null != buffer) {
            buffer.writeTo(target);
            target.flush();
            buffer = null;
        }
    }
}
