// Stand-in for the content server client library (RIDC): failure of a client call.
package oracle.stellent.ridc;

import oracle.stellent.ridc.i18n.locale.LocaleMessage;

/**
 * Raised when a request cannot be sent or its answer cannot be read.
 */
public class IdcClientException extends Exception {

    public IdcClientException(String message) {
        super(message);
    }

    public IdcClientException(Throwable cause) {
        super(cause);
    }

    public IdcClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public LocaleMessage getLocaleMessage() {
        return new LocaleMessage(getMessage());
    }
}
