package oracle.imaging.repository.ucm;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * This class manages a pool of RidcSession objects for a given connection
 */
public class RidcSessionPool {

    private static final Class CLASS = RidcSessionPool.class;
    protected static final IpmLogger logger = IpmLogger.getRepositoryLogger();

    /**
     * Sessions are trusted without a server check for 180000 ms, three minutes, after creation or
     * the last successful check.
     */
    private static final long CONN_HEALTH_CHECK_INTERVAL = 180000;

    /**
     * Contains a list of available free RidcSession instances
     */
    private final List<SessionPoolEntry> m_FreeSessions = new ArrayList<SessionPoolEntry>();

    /**
     * Contains a list of active RidcSessions
     */
    private final List<SessionPoolEntry> m_ActiveSessions = new ArrayList<SessionPoolEntry>();

    /**
     * RIDC connection
     */
    private final RidcConnection m_RidcConnection;

    /**
     * Connection name
     */
    private final String m_ConnectionName;

    /**
     * Flag indicating if a deep connection test is required
     */
    private final Boolean m_DeepConnectionTestRequired;

    /**
     * Constructor. A SessionPool is associated with a RidcConnection
     *
     * @param ridcConnection The connection defined in Imaging's Connection object
     */
    public RidcSessionPool(RidcConnection ridcConnection) {
        m_RidcConnection = ridcConnection;
        m_ConnectionName = ridcConnection.getConnectionName();
        // Only jaxws and http connections are pinged when revalidating; intradoc sessions count as
        // connected while still referenced.
        m_DeepConnectionTestRequired = ridcConnection.isJaxwsConnection() || ridcConnection.isHttpConnection();
    }

    /**
     * Requests a RidcSession from the pool. If no RidcSession is available, one
     * will be created and added to the pool.
     *
     * @return A RidcSession for use by the caller
     */
    public RidcSession getSession() {
        final String METHOD = "getSession()";

        LogPoint logPoint = logger.entering(CLASS, METHOD);

        SessionPoolEntry validSession = null;
        RidcSession returnSession = null;

        synchronized (m_FreeSessions) {

            // Every entry examined is removed, so stale or collected entries are dropped rather
            // than returned to the free list.
            ListIterator<SessionPoolEntry> freeSessions = m_FreeSessions.listIterator();
            while (validSession == null && freeSessions.hasNext()) {

                SessionPoolEntry candidateSession = freeSessions.next();
                returnSession = candidateSession.getSession();
                freeSessions.remove();
                if (candidateSession.isValid()) {
                    validSession = candidateSession;
                }
            }
        }

        if (validSession == null) {
            // Discards the session from the last rejected candidate so an invalid session is never
            // handed out.
            returnSession = null;
            logger.finest(logPoint, "Creating new Session for connection " + m_ConnectionName + " for user " + m_RidcConnection.getM_username());

            IdcContext userContext = m_RidcConnection.getCredential();
            returnSession = new RidcSession(m_RidcConnection, userContext);
            validSession = new SessionPoolEntry(returnSession);
        }

        synchronized (m_ActiveSessions) {
            // The entry is tracked as active so release can find it by identity and move it back
            // to the free list.
            m_ActiveSessions.add(validSession);
        }
        
        // Counts sessions per thread; it is decremented only by a matching release of a tracked
        // session.
        sessionAcquired();
        logger.exiting(logPoint);

        return returnSession;
    }

    /**
     * Returns the connection name of the session pool
     * @return The name of the connection
     */
    public String getConnectionName() {
        return m_ConnectionName;
    }

    /**
     * Releases a session to the pool
     *
     * @param session A session to release
     */
    public void release(RidcSession session) {
        final String METHOD = "release(RidcSession session)";

        LogPoint logPoint = logger.entering(CLASS, METHOD, session);

        // Null release is ignored and does not decrement the thread count.
        if (session == null) {
            return;
        }

        SessionPoolEntry sessionPoolEntry = null;
        synchronized (m_ActiveSessions) {
            ListIterator<SessionPoolEntry> activeSessions = m_ActiveSessions.listIterator();
            while (sessionPoolEntry == null && activeSessions.hasNext()) {
                sessionPoolEntry = activeSessions.next();
                // Matched by reference identity; a session not obtained from this pool is ignored
                // and the count stays unchanged.
                if (sessionPoolEntry.getSession() == session) {
                    activeSessions.remove();
                } else {
                    sessionPoolEntry = null;
                }
            }
        }

        if (sessionPoolEntry != null) {
            synchronized (m_FreeSessions) {
                m_FreeSessions.add(sessionPoolEntry);
            }
            sessionReleased();
        }

        logger.exiting(logPoint);

    }

    /**
     * Disposes of a session pool. Calling dispose() of a session pool will dispose all
     * sessions in the pool, but will have no affect of instances of RIDC
     * RidcSessions in active use.
     */
    public void dispose() {
        final String METHOD = "dispose()";

        LogPoint logPoint = logger.entering(CLASS, METHOD);

        synchronized (m_FreeSessions) {

            // Only free sessions are logged out; sessions still active stay usable and are later
            // returned to an empty pool.
            ListIterator<SessionPoolEntry> freeSessions = m_FreeSessions.listIterator();
            while (freeSessions.hasNext()) {

                SessionPoolEntry sessionEntry = freeSessions.next();
                sessionEntry.dispose();
                freeSessions.remove();
            }
        }

        logger.exiting(logPoint);

    }

    /**
     * Manage a single RidcSession instance
     */
    private class SessionPoolEntry {

        private long m_ValidUntil = 0;
        private final Reference<RidcSession> m_Session;

        private SessionPoolEntry(RidcSession session) {
            // Soft reference lets the garbage collector reclaim idle pooled sessions under memory
            // pressure; a cleared entry is treated as invalid.
            m_Session = new SoftReference<RidcSession>(session);

            long currentTime = System.currentTimeMillis();
            m_ValidUntil = currentTime + CONN_HEALTH_CHECK_INTERVAL;
        }

        private boolean isValid() {
            final String METHOD = "isValid()";

            LogPoint logPoint = logger.entering(CLASS, METHOD);

            long currentTime = System.currentTimeMillis();
            // Parsed as (referenced and not expired) or isConnected(), so an expired entry is
            // revalidated by a connection test and its deadline extended on success.
            boolean result = m_Session.get() != null && currentTime < m_ValidUntil || isConnected();

            logger.exiting(logPoint, result);

            return result;
        }

        /**
         * Tests if the given session is still connected to the underlying service
         *
         * @return true if it's connected
         */
        private boolean isConnected() {
            final String METHOD = "isConnected()";

            LogPoint logPoint = logger.entering(CLASS, METHOD);

            boolean connected = true;

            if (m_Session.get() == null) {
                connected = false;
            } else {
                connected = !m_DeepConnectionTestRequired || deepConnectionTest();

            }

            if (connected) {
                // A successful check renews the trust window for another interval.
                m_ValidUntil = System.currentTimeMillis() + CONN_HEALTH_CHECK_INTERVAL;
            }
            logger.exiting(logPoint, connected);

            return connected;
        }

        private boolean deepConnectionTest() {
            final String METHOD = "deepConnectionTest()";

            LogPoint logPoint = logger.entering(CLASS, METHOD, m_ConnectionName);

            boolean result = false;

            // Refers to this entry's session, not the pool's getSession, so no new session is
            // created during the test.
            RidcSession session = getSession();
            ServiceResponse response = null;

            if (session != null) {
                try {

                    logger.finest(logPoint, "Pinging server for connection: " + m_ConnectionName);

                    IdcClient idcClient = session.getIdcClient();
                    IdcContext idcContext = session.getIdcContext();

                    DataBinder binder = idcClient.createBinder();
                    binder.putLocal("IdcService", "PING_SERVER");

                    // The anonymous user needs this flag for the ping request to be accepted.
                    if (idcContext.getUser().equals("anonymous")) {
                        binder.putLocal("IsAllowAnonymous", "1");
                    }

                    response = idcClient.sendRequest(idcContext, binder);

                    binder = response.getResponseAsBinder();
                    // Success means the server answered the request; any exception leaves the
                    // result false.
                    result = true;

                } catch (Throwable t) {

                    logger.finest(logPoint, "Exception pinging server. Session " + session + ". Exception " + t.getMessage());

                } finally {
                    if (response != null) {
                        // The response is always closed so the underlying connection is released.
                        response.close();
                    }

                }
            }

            logger.exiting(logPoint, result);
            return result;
        }

        private RidcSession getSession() {
            return m_Session.get();
        }

        private void dispose() {
            try {
                RidcSession session;
                // Logout failures are ignored so disposal always clears the entry.
                if ((session = m_Session.get()) != null) {
                    session.logout();
                }
            } catch (RuntimeException e) {
            }

            // Invalidate so that everyone holding a reference to this will not
            // get a valid session
            m_ValidUntil = 0;
            // Cleared and expired so any lingering holder of this entry sees it as invalid.
            m_Session.clear();
        }
    }

    /**
     * Maintains a track of sessions held by the current thread
     */
    private static class LocalSessionCount extends ThreadLocal<Integer> {

        @Override
        protected Integer initialValue() {
            return 0;
        }

        void increment() {

            int sessionCount = get();
            sessionCount++;
            set(sessionCount);
        }

        void decrement() {

            int sessionCount = get();
            // At zero the thread-local value is removed to avoid keeping a per-thread entry;
            // decrementing from zero yields -1 and is stored.
            if (--sessionCount == 0) {
                remove();
            } else {
                set(sessionCount);
            }
        }
    }

    private static LocalSessionCount s_CurrentThreadSessionCount = new LocalSessionCount();

    /**
     * Called when a RidcSession is acquired incrementing the thread level
     * counter of the number of connections
     */
    private static void sessionAcquired() {
        final String METHOD = "sessionAcquired()";

        logger.entering(CLASS, METHOD);
        s_CurrentThreadSessionCount.increment();
    }

    /**
     * Called when a RidcSession is released decrementing the thread level
     * counter of the number of connections
     */
    private static void sessionReleased() {
        final String METHOD = "sessionReleased()";

        logger.entering(CLASS, METHOD);
        s_CurrentThreadSessionCount.decrement();
    }

    /**
     * Returns the number of sessions held by the current thread
     *
     * @return The session count value
     */
    public static int getCurrentThreadSessionCount() {
        // Reads 0 for threads that never acquired a session or released all of them.
        return s_CurrentThreadSessionCount.get();
    }

	@Override
	public String toString() {
		return super.toString() + ", connection name = " + m_ConnectionName;
	}

}
