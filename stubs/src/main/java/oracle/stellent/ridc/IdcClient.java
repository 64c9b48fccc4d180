// Stand-in for the content server client library (RIDC): a client bound to one content server.
package oracle.stellent.ridc;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * A client for one content server; {@link IdcClientManager#createClient} picks the protocol.
 */
public abstract class IdcClient {

    private final DataFactory dataFactory = new DataFactory();

    public DataBinder createBinder() {
        return dataFactory.createDataBinder();
    }

    public DataFactory getDataFactory() {
        return dataFactory;
    }

    public abstract IdcClientConfig getConfig();

    /**
     * Sends the binder (local data, result sets and files) as the given user and returns the
     * server's answer.
     */
    public abstract ServiceResponse sendRequest(IdcContext context, DataBinder binder)
        throws IdcClientException;
}
