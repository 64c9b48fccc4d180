package oracle.imaging.repository.ucm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import oracle.adf.share.ADFContext;
import oracle.adf.share.ADFScope;
import oracle.adf.share.ADFScopeListener;
import oracle.imaging.Connection;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.stellent.ridc.IdcClientException;

/**
 * This class is necessary to be able to register a listener on the session scope.
 * The contract to accomplish this is to implements the ADFScopeListener interface and
 * put some object in the scope. When the scope is invalidated the 
 * scopeInvalidated() method is called with the scope name.
 */

@SuppressWarnings("serial")
public final class RidcSessionPoolManager implements ADFScopeListener, Serializable
{
    @SuppressWarnings("unchecked")
    private static final Class CLASS = RidcSessionPoolManager.class;
    private static final String SESSION_OBJECT_NAME = RidcSessionPoolManager.class.getName();
    private String m_SessionObjectName = null;
    private Map<String, RidcSessionPool> m_Connections = new HashMap<String, RidcSessionPool>();
    
    protected static final IpmLogger logger = IpmLogger.getRepositoryLogger();
    
    /**
     * This is needed if the worker pool threads are used.
     * In those we need to set up the ket... to be able to get the desired ADFContext
     * in those threads.
     */
    public static final InheritableThreadLocal LOCAL_ADF_CONTEXT = new InheritableThreadLocal();
    
    /**
     * Shared static map with no synchronization of its own; callers that touch it from several
     * threads must guard it themselves.
     */
    public static final Map<String, RidcSessionPoolManager> SESSION_POOL_MANAGERS = new HashMap<String, RidcSessionPoolManager>();
    
    /**
     * Static method to get the single instance of this class for the given session. 
     * 
     * @return RidcSessionPoolManager for this session
     */
    public static RidcSessionPoolManager getCurrent() 
    {
        final String METHOD = "getCurrent()";
        
        LogPoint logPoint = logger.entering(CLASS, METHOD);

        RidcSessionPoolManager manager = null;
        // A context placed in the inheritable thread local wins over the thread's own, so worker
        // threads resolve the session scope of the thread that started them.
        ADFContext adfContext = (ADFContext)LOCAL_ADF_CONTEXT.get();
        if( adfContext == null ) {
            adfContext = ADFContext.getCurrent();
            logger.finest(logPoint, "adfContext from thread local is NULL : Using ADFContext.getCurrent()");
        }
        // Locking on the session scope object makes the look-up and create below atomic, so two
        // concurrent requests in one session never build two managers for the same key.
        ADFScope adfSessionScope = (ADFScope)adfContext.getSessionScope();
        String sessionObjectName = SESSION_OBJECT_NAME;
        // Get the user, if found add that, so that
        // each user has it's own!
        String username = adfContext.getSecurityContext().getUserName();
        // A null or empty user name falls back to the bare class name as key, so all such callers
        // in a session share one manager; a named user gets a key of the class name plus "_" and
        // the name.
        if( (username != null) && (username.length() > 0) ) {
            sessionObjectName = sessionObjectName + "_" + username;
        }
    
        //Load from ADF contextual data
        synchronized (adfSessionScope) {
            manager = (RidcSessionPoolManager) adfSessionScope.get(sessionObjectName);
            logger.finest(logPoint, "RidcSessionPoolManager manager : " + adfSessionScope +  " for key " + sessionObjectName);
            if (null == manager) {
                manager = new RidcSessionPoolManager(sessionObjectName);
                // The listener is registered before the manager is stored, so once it is visible
                // in the scope its pools will be disposed when the session ends.
                adfSessionScope.addScopeListener(manager);
                adfSessionScope.put(sessionObjectName, manager);
                logger.finest(logPoint, "Creating new Session Pool Manager : " + sessionObjectName);
            }
        }
        
        logger.exiting(logPoint);
        return manager;
    }

    /**
     * Holds one pool per connection name for the session key it was created under; that key only
     * serves toString and logging.
     */
    public RidcSessionPoolManager(String sessionObjectName)
    {
        final String METHOD = "RidcSessionPoolManager(String sessionObjectName)";
        LogPoint logPoint = logger.entering(CLASS, METHOD);
        
        m_SessionObjectName = sessionObjectName;
        logger.finest(logPoint, "Creating new RIDC ADF session pool manager, session object name = " + sessionObjectName);  
        
        logger.exiting(logPoint);
    }
    
    /**
     * Return a session pools based on the connection nick name.
     * There is only one session pool per connection (and thus one pool per content source).
     *
     * @param connectionDetails
     * @param requestUser
     * @param connectString the connection name used as the pool key
     * @return the session pool for the connection
     */
    synchronized
    public RidcSessionPool getSessionPool(Connection.Details connectionDetails, String requestUser, String connectString) 
        throws NamingException, IdcClientException
    {
        final String METHOD = "getSessionPool(String contentSourceName)"; 
        
        String connectionName = connectString;
        LogPoint logPoint = logger.entering(CLASS, METHOD, connectionName);
        
        // The map key is connectString alone, so a later call with a different user or different
        // details for the same name gets the pool built for the first caller.
        RidcSessionPool sessionPool = getConnections().get(connectionName);
        logger.finest(logPoint, "sessionPool : " + sessionPool + " for user "+ requestUser + " for connection " + connectionName);
        if (sessionPool == null) {
            try {
                RidcConnection ridcConnection = RidcConnection.getConnection(connectionDetails, connectionName, requestUser, connectString);
                sessionPool = new RidcSessionPool(ridcConnection);  
                getConnections().put(connectionName, sessionPool);
                
                logger.finest(logPoint, "Created new RIDC session pool for connection "
                              + connectionName + " in session pool manager " + this + " for user " + requestUser);
                
            } catch (IdcClientException e) {
                // Rethrown as is so it is not wrapped a second time by the general handler below.
                throw e;
            }
            catch(Exception e) {
                // Any other failure, such as a naming error, reaches the caller as an
                // IdcClientException.
                throw new IdcClientException(e);
            } finally {
                // Exit is logged here only on the create path; the branch below logs it when a
                // pool already exists.
                logger.exiting(logPoint);
            }
        }
        else {
            logger.exiting(logPoint);
        }
        
        return sessionPool;
    }

    /**
     * Only the "sessionScope" name triggers cleanup; invalidation of any other scope leaves the
     * pools alive.
     */
    public void scopeInvalidated(String scopeName) {
        
        final String METHOD = "scopeInvalidated(String scopeName)";
        
        LogPoint logPoint = logger.entering(CLASS, METHOD, scopeName);
        if ( "sessionScope".equals(scopeName) ) {
            logger.finest(logPoint, "Disposing RIDC ADF session pool manager, session object name =  " + m_SessionObjectName);
            for (RidcSessionPool sessionPool : getConnections().values()) {
                sessionPool.dispose();
            }
            // A fresh map replaces the old one after every pool is disposed, so a later
            // getSessionPool call builds new pools instead of returning disposed ones.
            m_Connections = new HashMap<String, RidcSessionPool>();
        }   
    }

    public Map<String, RidcSessionPool> getConnections() {
        // Recreates the map if it is null, which can happen when the instance is restored by
        // deserialization without the field being set.
        if (m_Connections == null) {
            m_Connections = new HashMap<String, RidcSessionPool>();
        }
        return m_Connections;
    }

    @Override
    public String toString() {
        return super.toString() + ", " + m_SessionObjectName;
    }
}
