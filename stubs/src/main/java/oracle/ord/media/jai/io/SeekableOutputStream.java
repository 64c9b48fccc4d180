// Stand-in for the imaging library's seekable output stream; results are written sequentially here.
package oracle.ord.media.jai.io;

import java.io.OutputStream;

public abstract class SeekableOutputStream extends OutputStream {

    /**
     * Wraps a plain stream; the result is written to it when the wrapper is closed.
     */
    public static SeekableOutputStream wrapOutputStream(OutputStream out) {
        return new MemoryCacheSeekableOutputStream(out);
    }
}
