// Stand-in for the content server client library (RIDC): failure on the connection to the server.
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientException;

/**
 * The exchange with the server failed; the cause is the I/O failure (e.g. ConnectException,
 * SocketTimeoutException).
 */
public class ProtocolException extends IdcClientException {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }
}
