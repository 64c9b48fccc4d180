// Stand-in for the content server client library (RIDC): failure to register a filter.
package oracle.stellent.ridc.filter;

import oracle.stellent.ridc.IdcClientException;

public class IdcFilterException extends IdcClientException {

    public IdcFilterException(String message) {
        super(message);
    }
}
