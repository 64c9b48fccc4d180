package oracle.imaging.config;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.internal.sessions.DatabaseSessionImpl;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.coordination.RemoteCommandManager;
import org.eclipse.persistence.sessions.coordination.jms.JMSTopicTransportManager;

/**
 * Customizer class to initialize cache coordination.
 */
public class CacheCoordinationSessionCustomizer implements SessionCustomizer {

    //-----------------------------------------------------------------------------------
    /**
     * Local JMSTopicTransportManager.  The remote host context is always the
     * local context.
     */
     public static class LocalJMSTopicTransportManager extends JMSTopicTransportManager {
        /**
         * The command manager is handed to the JMS transport superclass, which uses it to reach
         * the owning session.
         */
        public LocalJMSTopicTransportManager(RemoteCommandManager rcm) {
            super(rcm);
        }
        
        @Override
        public Context getRemoteHostContext(String remoteHostURL) {
            // Every remote host URL resolves to the local JNDI context, so the topic is always
            // looked up on this server rather than on the URL given.
            return getContext(null);
        }
    }
    //-----------------------------------------------------------------------------------

    private IpmLogger logger = IpmLogger.getServiceLogger();
    
    
    /**
     * Initialize cache coordination for the IPM entity manager when clustered.  JMS must be
     * available in the container to join a cache coordination cluster.  If not, this step is
     * skipped.  Any other exception is logged and ignored.  After initialization the method
     * waits 2000 millis before returning.
     */
    public void customize(Session session){  
        // Cache coordination is set up only on clustered servers; a single server returns without
        // changes.
        ServerInfo serverInfo = ServerInfo.getServerInfo();
        if (serverInfo.isClustered()){
            logger.fine("Initializing Cache Coordination");
            try{
                try {
                    // These lookups only test that the IPM JMS resources are bound; the looked-up
                    // objects are never used afterwards.
                    Context jndiContext = new InitialContext();
                    ConnectionFactory connectionFactory =
                                        (ConnectionFactory)jndiContext.lookup("jms/ipm/IpmConnectionFactory");
                    Queue queue = (Queue)jndiContext.lookup("jms/ipm/InputFilingQueue");
                    // If JMS available, we will continue on...
                } catch (NamingException e) {
                    // Continue without cache coordination
                    logger.warning("Skipping cache coordination. JMS unavailable");
                    // Returning here leaves the session without a command manager, so changes on
                    // this node are not broadcast to other nodes.
                    return;
                }
                // The casts assume the session passed in is a DatabaseSessionImpl; any other
                // session type throws ClassCastException, which the outer catch logs and ignores.
                RemoteCommandManager rcm = new RemoteCommandManager((DatabaseSessionImpl)session);
                JMSTopicTransportManager tm = new LocalJMSTopicTransportManager(rcm);
                // Topic and connection factory names must match the JMS resources deployed in the
                // domain, or initialize fails and coordination is skipped.
                tm.setTopicName("jms/ipm/CacheCoordinationTopic");
                tm.setTopicConnectionFactoryName("jms/ipm/IpmConnectionFactory");
                rcm.setTransportManager(tm);
                // Propagate changes synchronously
                rcm.setShouldPropagateAsynchronously(false);
                // The transport manager must be set on rcm before these calls, because they go
                // through rcm.getTransportManager().
                rcm.getTransportManager().setNamingServiceType(0);
                rcm.getTransportManager().setInitialContextFactoryName("weblogic.jndi.WLInitialContextFactory");
                rcm.getTransportManager().setShouldRemoveConnectionOnError(true);
                rcm.setServerPlatform(((DatabaseSession)session).getServerPlatform());
                ((DatabaseSessionImpl)session).setCommandManager(rcm);
                ((DatabaseSessionImpl)session).setShouldPropagateChanges(true);
                // Initialize runs only after the command manager is attached to the session and
                // change propagation is switched on, so the session is fully wired when the
                // transport starts.
                rcm.initialize();
                logger.fine("cache coordination initialized.");
                // Startup is held for two seconds after joining, adding that much delay to every
                // clustered session login.
                Thread.sleep(2000);
            } catch (Exception ignore) {
                // Failure to join the cache coordination group is logged and otherwise ignored.
                ExceptionHandler.logAndIgnoreException(ignore);
            }
        }
    }
}
