// Stand-in for the content server client library (RIDC): hook run before a web service request authenticates.
package oracle.stellent.ridc.filter.adapters;

import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;

public abstract class BeforeJaxwsServiceFilter {

    public abstract void beforeJaxwsAuthenticateUser(IdcContext context, DataBinder binder,
                                                     Map<String, Object> requestContext) throws IdcClientException;
}
