package oracle.imaging.repository.ucm;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcContext;

/**
 * A RidcSession equates to an IdcClient and an IdcContext.
 */
public class RidcSession {

    private final RidcConnection m_Connection;
    private final IdcContext m_IdcContext;

    /**
     * Constructor that assigns connection and idcContext data to the instance.
     * @param connection The connection to a ridc enabled service
     * @param idcContext The associated Idc context
     */
    public RidcSession(RidcConnection connection, IdcContext idcContext) {
        // Holds the shared connection; several sessions can use the same IdcClient and differ only
        // by context.
        m_Connection = connection;
        m_IdcContext = idcContext;
    }

    /**
     * Accessor method for the private member variable m_Connection
     * @return The ridc connection details
     */
    protected RidcConnection getConnection() {
        return m_Connection;
    }

    /**
     * Log out of the repository associated with the instance
     */
    public void logout() {
        RidcConnection connection = getConnection();
        IdcContext idcContext = getIdcContext();
        // Delegates to the connection, which silently does nothing when logout is not supported.
        connection.logout(idcContext);
    }

    /**
     * Get the IDC client
     * @return The IdcClient to use
     */
    public IdcClient getIdcClient() {
        RidcConnection connection = getConnection();
        return connection.getIdcClient();
    }

    /**
     * Get the current IDC context
     * @return The IDC context used by the instance
     */
    public IdcContext getIdcContext() {
        return m_IdcContext;
    }
}
