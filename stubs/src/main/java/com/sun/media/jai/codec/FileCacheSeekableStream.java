// Stand-in for the imaging codec library's stream that caches a plain input stream in a temporary file.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCacheSeekableStream extends SeekableStream {

    private final InputStream source;
    private final File cacheFile;
    private final FileSeekableStream cache;

    /**
     * Copies the whole stream into the cache file at once. Closing this stream closes the source
     * and removes the cache file.
     */
    public FileCacheSeekableStream(InputStream stream) throws IOException {
        source = stream;
        cacheFile = File.createTempFile("jaiCache", ".tmp");
        cacheFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(cacheFile)) {
            stream.transferTo(out);
        }
        cache = new FileSeekableStream(cacheFile);
    }

    public int read() throws IOException {
        return cache.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return cache.read(b, off, len);
    }

    public void seek(long pos) throws IOException {
        cache.seek(pos);
    }

    public long getFilePointer() throws IOException {
        return cache.getFilePointer();
    }

    public void close() throws IOException {
        try {
            cache.close();
            source.close();
        } finally {
            cacheFile.delete();
        }
    }
}
