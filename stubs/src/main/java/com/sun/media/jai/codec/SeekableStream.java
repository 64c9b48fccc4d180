// Stand-in for the imaging codec library's seekable input stream: random access with both byte orders.
package com.sun.media.jai.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {

    public abstract void seek(long pos) throws IOException;

    public abstract long getFilePointer() throws IOException;

    /**
     * Wraps a stream; the content is cached in a temporary file so that it can be read again.
     */
    public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) throws IOException {
        return new FileCacheSeekableStream(is);
    }

    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        seek(getFilePointer() + n);
        return n;
    }

    public final void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    private int readByte() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public final int readUnsignedShort() throws IOException {
        int b1 = readByte();
        return (b1 << 8) | readByte();
    }

    public final int readUnsignedShortLE() throws IOException {
        int b1 = readByte();
        return b1 | (readByte() << 8);
    }

    public final long readUnsignedInt() throws IOException {
        long hi = readUnsignedShort();
        return (hi << 16) | readUnsignedShort();
    }

    public final long readUnsignedIntLE() throws IOException {
        long lo = readUnsignedShortLE();
        return lo | ((long)readUnsignedShortLE() << 16);
    }

}
