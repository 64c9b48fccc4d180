// Stand-in for the content server client library (RIDC): a service answered with a negative StatusCode.
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;

/**
 * The server carried out the request and reported failure; the answer binder holds StatusCode,
 * StatusMessage and whatever else the service returned.
 */
public class ServiceException extends IdcClientException {

    private final DataBinder binder;

    public ServiceException(DataBinder binder) {
        super(binder.getLocal("StatusMessage"));
        this.binder = binder;
    }

    public DataBinder getBinder() {
        return binder;
    }

    public int getStatusCode() {
        return binder.getLocalData().getInteger("StatusCode");
    }
}
