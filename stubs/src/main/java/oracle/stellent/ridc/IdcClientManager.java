// Stand-in for the content server client library (RIDC): creates clients from connection strings.
package oracle.stellent.ridc;

import java.net.URI;
import java.net.URISyntaxException;

import oracle.stellent.ridc.filter.IdcFilterManager;
import oracle.stellent.ridc.protocol.intradoc.IntradocClient;

/**
 * Creates clients. Supported connection strings are {@code idc://host:port} and
 * {@code idcs://host:port} (the same protocol over TLS); see {@link IntradocClient} for the wire
 * format. Web service connection strings ({@code http[s]://host:port/idcnativews}) are refused.
 */
public class IdcClientManager {

    private final IdcFilterManager filterManager = new IdcFilterManager();

    public IdcClient createClient(String connectString) throws IdcClientException {
        URI uri;
        try {
            uri = new URI(connectString);
        } catch (URISyntaxException e) {
            throw new IdcClientException("Invalid connection string " + connectString, e);
        }
        String scheme = uri.getScheme();
        // Only idc and idcs are accepted here; the library's manager also creates HTTP and web
        // service clients.
        if (!"idc".equalsIgnoreCase(scheme) && !"idcs".equalsIgnoreCase(scheme)) {
            throw new IdcClientException("Unsupported protocol in connection string " + connectString
                                         + " (supported: idc://host:port, idcs://host:port)");
        }
        if (uri.getHost() == null || uri.getPort() < 0) {
            throw new IdcClientException("Connection string " + connectString + " needs a host and a port");
        }
        return new IntradocClient(uri.getHost(), uri.getPort(), "idcs".equalsIgnoreCase(scheme));
    }

    public IdcFilterManager getFilterManager() {
        return filterManager;
    }
}
