package oracle.imaging.repository.ucm;

import javax.naming.NamingException;

import oracle.imaging.Connection;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;

/**
 * This class contains information necessary to create ridc sessions.
 */
public abstract class RidcConnection {
    private static final String CLASS = RidcConnection.class.getName();

    /**
     * Describes the three valid protocol types
     */
    public enum Protocol {intradoc, http, jaxws}

    /**
     * Construct a RidcConnection from a Connection
     * @param connection Details used to construct the connection
     * @param connectionName Repository detail name
     * @param requestUser User name
     * @param connectString Connect string used to create the ridc IdcClient
     * @return A new instance
     */
    public static RidcConnection getConnection(Connection.Details connection, String connectionName, String requestUser, String connectString)
            throws NamingException, IdcClientException {
        // Every connection is built as a RidcConnectionImpl, whose protocol follows the connect
        // string.
        return new RidcConnectionImpl(connection, connectionName, requestUser, connectString);
    }

    /**
     * Get the connection name
     * @return The name of the connection
     */
    public abstract String getConnectionName();

    /**
     * Get ridc client
     * @return An idc client instance associated with the specfic connection
     */
    public abstract IdcClient getIdcClient();

    /**
     * Get the idc client manager
     * @return The manager associated with the instance
     */
    public IdcClientManager getIdcClientManager() { return null; }

    /**
     * The protocol being used to connect to the repository
     * @return a protocol instance
     */
    public abstract Protocol getProtocol();

    /**
     * Check if the protocol is jaxws
     * @return true if jaxws
     */
    public abstract boolean isJaxwsConnection();

    /**
     * Check if the protocol is http
     * @return true if http
     */
    public abstract boolean isHttpConnection();

    /**
     * Check if the protocol is intradoc
     * @return true if intradoc
     */
    public abstract boolean isIntradocConnection();

    /**
     * Logout the specific ridc context
     * @param userContext Context to logout
     */
    public abstract void logout(IdcContext userContext);

    /**
     * Get ridc credentials
     * @return The user credential instance
     */
    public abstract IdcContext getCredential();

    /**
     * Get the ridc user name
     * @return the user name
     */
    public abstract String getM_username();
}
