// Stand-in for the content server client library (RIDC): the server's answer to one request.
package oracle.stellent.ridc.protocol;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

/**
 * An answer read from the connection: its header lines and a body that is either a binder (HDA
 * text) or a file stream. The body is Content-Length bytes long, or runs to the end of the
 * connection when that header is absent. {@link #close()} closes the connection.
 */
public class ServiceResponse {

    public enum ResponseType { BINDER, STREAM }

    private final Socket socket;
    private final Map<String, String> headers;
    private final DataFactory factory;
    private final InputStream body;

    public ServiceResponse(Socket socket, InputStream in, Map<String, String> headers, DataFactory factory) {
        this.socket = socket;
        this.headers = headers;
        this.factory = factory;
        String length = headers.get("Content-Length");
        this.body = length == null ? in : new BoundedInputStream(in, Long.parseLong(length.trim()));
    }

    public Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public ResponseType getResponseType() {
        return "BINDER".equalsIgnoreCase(headers.get("Response-Type")) ? ResponseType.BINDER : ResponseType.STREAM;
    }

    public InputStream getResponseStream() {
        return body;
    }

    /**
     * Reads the body as a binder. A negative StatusCode in its local data raises ServiceException.
     */
    public DataBinder getResponseAsBinder() throws IdcClientException {
        DataBinder binder;
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = body.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            binder = new HdaBinderSerializer("UTF-8", factory)
                .parseBinder(new StringReader(new String(text.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
        String status = binder.getLocal("StatusCode");
        if (status != null && !status.trim().isEmpty() && Integer.parseInt(status.trim()) < 0) {
            throw new ServiceException(binder);
        }
        return binder;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // the answer has been read or is abandoned; nothing is lost
        }
    }

    private static class BoundedInputStream extends FilterInputStream {

        private long remaining;

        BoundedInputStream(InputStream in, long length) {
            super(in);
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int b = super.read();
            if (b < 0) {
                throw new IOException("Connection closed before the end of the answer");
            }
            remaining--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int n = super.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                throw new IOException("Connection closed before the end of the answer");
            }
            remaining -= n;
            return n;
        }
    }
}
