// Stand-in for the content server client library (RIDC): a file sent with a request.
package oracle.stellent.ridc.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File content to send: a stream of known length, or a file on disk.
 */
public class TransferFile {

    private final InputStream stream;
    private final File file;
    private final String fileName;
    private final long contentLength;

    public TransferFile(InputStream stream, String fileName, long contentLength) {
        this.stream = stream;
        this.file = null;
        this.fileName = fileName;
        this.contentLength = contentLength;
    }

    public TransferFile(File file) {
        this.stream = null;
        this.file = file;
        this.fileName = file.getName();
        this.contentLength = file.length();
    }

    public InputStream getInputStream() throws IOException {
        return file != null ? new FileInputStream(file) : stream;
    }

    public String getFileName() {
        return fileName;
    }

    public long getContentLength() {
        return contentLength;
    }
}
