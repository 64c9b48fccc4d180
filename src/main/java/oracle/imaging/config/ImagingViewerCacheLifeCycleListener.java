package oracle.imaging.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.common.logging.IpmLogger;

import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;
import weblogic.jms.extensions.JMSDestinationAvailabilityHelper;

/**
 * Application life cycle listener to handle the application start up and shutdown
 * events sent by Weblogic server for the viewer cache.  When a cluster is used and JMS
 * is not yet available, a JMS destination availability listener is registered.
 */
public class ImagingViewerCacheLifeCycleListener extends ApplicationLifecycleListener {

    /**
     * The platform line separator, used to put each system property on its own log line.
     */
    static final String newline = System.getProperty("line.separator");

    private IpmLogger logger;

    /**
     * Constructor for ImagingViewerCacheLifeCycleListener.
     * Instantiates a local logger and the exceptions logger.
     */
    public ImagingViewerCacheLifeCycleListener() {
        // Logs to the same service logger as the IPM lifecycle listener.
        logger = IpmLogger.getLogger("oracle.imaging.service");
        Logger exceptionLogger = Logger.getLogger("oracle.imaging.service.exceptions");
        exceptionLogger.finest("oracle.imaging.service.exceptionslogger instantiated");
    }

    /**
     * Called by Weblogic Server before the application is started
     * @param preStartEvent
     */
    @Override
    public void preStart(final ApplicationLifecycleEvent preStartEvent) {
        if (this.logger.isLoggable(Level.INFO)){
            this.logger.log(Level.INFO,getSystemProperties());
        }

        ServerInfo server = ServerInfo.getServerInfo();
        // JMS availability is tested only on clustered servers.
        if (server.isClustered()){
            // Check if JMS is available for a cluster.  If JMS is not available now then the
            // entity manager will be reopened when the cache coordination topic becomes available.
            try {
                // Checks for the viewer JMS resources, but the fallback below still waits on the
                // IPM cache coordination topic.
                Context jndiContext = new InitialContext();
                ConnectionFactory connectionFactory =
                                    (ConnectionFactory)jndiContext.lookup("jms/viewer/ViewerJmsConnectionFactory");
                // The queue found is never used; only the success or failure of the lookup
                // matters.
                Queue queue = (Queue)jndiContext.lookup("jms/viewer/FillViewerCacheQueue");
                // If JMS available, we will continue on...
            } catch (NamingException e) {
                logger.warning("preStart : JMS unavailable.. Registering JMSDestinationAvailabilityHelper");
                // If JMS is not available at this point we need to register the JMS 
                // destination availability helper
                Hashtable contextProps = new Hashtable();
                contextProps.put("java.naming.factory.initial",
                                 "weblogic.jndi.WLInitialContextFactory");
                // The same ImagingDestinationAvailabilityListener is used as for IPM, so the topic
                // becoming available reopens the shared entity manager.
                JMSDestinationAvailabilityHelper dah = JMSDestinationAvailabilityHelper.getInstance();
                //the destination name is for the DestinationAvailabilityListener 
                //to open up the EM for IPM
                dah.register(contextProps, "jms/ipm/CacheCoordinationTopic", 
                             new ImagingDestinationAvailabilityListener(preStartEvent.getApplicationContext()));
            }
        }
        // Open the entity manager for application initialization
        server.openEntityManager();
    }
    
    /**
     * This method is invoked after the application is deployed by the weblogic container.
     * Does nothing.
     */
    @Override
    public void postStart(ApplicationLifecycleEvent event) {
    }

    /**
     * This method is invoked before the application is stopped by the weblogic container.
     * Does nothing.
     */
    @Override
    public void preStop(ApplicationLifecycleEvent event) {
    }

    /**
     * This method is invoked after the application is stopped and undeployed by the weblogic container.
     * The entity manager is closed now.
     */

    @Override
    public void postStop(ApplicationLifecycleEvent event) {
        ServerInfo server = ServerInfo.getServerInfo();
        // postStop only closes the entity manager; unlike the IPM listener, no log footer is
        // written.
        server.closeEntityManager();
    }

    /**
     * getSystemProperties returns a String that contains all of
     * the system properties of the J2SE VM, sorted by key.
     */
    private static String getSystemProperties() {
        StringBuilder sb = new StringBuilder("System Properties:");
        sb.append(newline);
        Properties properties = System.getProperties();
        Set<Object> keySet = properties.keySet();
        ArrayList keyList = new ArrayList(keySet);
        Collections.sort(keyList);
        for (Object key : keyList) {
            sb.append("\t");
            sb.append(key);
            sb.append(" = ");
            sb.append(properties.get(key));
            sb.append(newline);
        }
        return sb.toString();
    }
}
