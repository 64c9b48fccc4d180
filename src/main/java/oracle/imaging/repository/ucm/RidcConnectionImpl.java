package oracle.imaging.repository.ucm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import oracle.imaging.Connection;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.filter.IdcFilterException;
import oracle.stellent.ridc.filter.adapters.BeforeJaxwsServiceFilter;
import oracle.stellent.ridc.model.DataBinder;

/**
 * This class manages a connection to a a Universal Content Repository via
 * RIDC. The supported Imaging RIDC protocols are: Jaxws,Intradoc,&http.
 */
public class RidcConnectionImpl extends RidcConnection {
    private static final String CLASS = RidcConnectionImpl.class.getName();

    //IDC client object and related information
    private IdcClient m_idcClient;
    private Protocol m_protocol;
    private String m_connectionName;
    private String m_username;

    /**
     * This constructor creates the IDC client from the given connect string. This will be used to build a connection.
     * @param connection Details used to construct the specified connection
     * @param connectString Connect String used to create the IdcClient
     */
    public RidcConnectionImpl(Connection.Details connection, String connectionName, String requestUser, String connectString) throws IdcClientException {
        IdcClientManager clientManager;

        //Set up the new client manager
        clientManager = new IdcClientManager();

        try {
            // The filter runs before each JAX-WS authentication and turns off the WS-Security
            // subject lookup, so the identity comes from the RIDC context user instead.
            clientManager.getFilterManager().registerFilter(100, new BeforeJaxwsServiceFilter() {
                                                            @Override
                                                            public void beforeJaxwsAuthenticateUser(IdcContext context,
                                                                                                    DataBinder serviceBinder,
                                                                                                    Map<String, Object> requestContext)
                    throws IdcClientException {
                // disable WSSecurity subject lookup
                requestContext.put("oracle.wsm.subject.precedence", "false");
            }
            });
        } catch (IdcFilterException e) {
            // Registration failure aborts construction; a client without the filter would
            // authenticate differently.
            throw new RuntimeException ("Filter Registration Failed", e);
        }

        //Create the soap client based on the connect string
        m_idcClient = clientManager.createClient(connectString);
        m_connectionName = connectionName;
        // The protocol follows the connect string: idc:// and idcs:// are intradoc, the web service
        // address (.../idcnativews) is jaxws and any other address is http. It decides whether the
        // session pool pings the server.
        m_protocol = connectString.startsWith("idc") ? Protocol.intradoc
                     : connectString.contains("/idcnativews") ? Protocol.jaxws : Protocol.http;
        m_username = requestUser;
    }

    public void setIdcClient(IdcClient idcClient) {
        // Asserts only run with assertions enabled; otherwise a null client is stored.
        assert idcClient != null;
        m_idcClient = idcClient;
    }

    /**
     * Get the connection name
     * @return The name of the connection
     */
    public String getConnectionName() {
        return m_connectionName;
    }
    /**
     * Get ridc client
     * @return An idc client instance associated with the specfic connection
     */
    public IdcClient getIdcClient() {
        return m_idcClient;
    }

    public void setProtocol(Protocol protocol) {
        assert protocol != null;
        m_protocol = protocol;
    }

    /**
     * The protocol being used to connect to the repository
     * @return A protocol instance
     */
    public Protocol getProtocol() {
        return m_protocol;
    }

    /**
     * Check if the protocol is jaxws
     * @return true if jaxws
     */
    public boolean isJaxwsConnection() {
        return m_protocol == Protocol.jaxws;
    }

    /**
     * Check if the protocol is http
     * @return true if http
     */
    public boolean isHttpConnection() {
        return m_protocol == Protocol.http;
    }

    /**
     * Check if the protocol is intradoc
     * @return true if intradoc
     */
    public boolean isIntradocConnection() {
        return m_protocol == Protocol.intradoc;
    }

    //Method handle to IdcClient.logout()
    private static final Method s_RidcLogoutMethod;

    static {
        Method logoutMethod = null;

        try {
            // Looked up once per class load; if the RIDC library has no logout(IdcContext), the
            // handle stays null and logout becomes a no-op.
            logoutMethod = IdcClient.class.getMethod("logout", IdcContext.class);
        } catch (NoSuchMethodException e) {
            logoutMethod = null;
        } finally {
            s_RidcLogoutMethod = logoutMethod;
        }
    }

    /**
     * Logout the specific ridc context. Reflection is used since IdcClient.logout(IdcContext)
     * may not be present in the RIDC library in use.
     * @param userContext Context to logout
     */
    public void logout(IdcContext userContext) {
        //Since we are using reflection, ensure that the target method was found and an actual context was provided
        if (s_RidcLogoutMethod != null && userContext != null) {
            IdcClient client = getIdcClient();
            try {
                // Failures inside logout are swallowed, so callers never see an exception from
                // this method.
                s_RidcLogoutMethod.invoke(client, userContext);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.getCause();
            }
        }
    }

    /**
     * Get ridc credentials
     * @return The user credential instance
     */
    public IdcContext getCredential() {
        final String METHOD = "getCredential()";

        IdcContext userContext;

        // A fresh context per call carries only the user name, so each session gets its own
        // context for the same user.
        userContext = new IdcContext(m_username);

        return userContext;
    }

    /**
     * Get the ridc user name
     * @return the user name
     */
    public String getM_username() {
        return m_username;
    }
}
