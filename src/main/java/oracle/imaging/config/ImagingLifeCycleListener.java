package oracle.imaging.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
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
import oracle.imaging.pagecache.RenderPageCache;

import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;
import weblogic.jms.extensions.JMSDestinationAvailabilityHelper;

/**
 * Application life cycle listener for IPM.
 */
public class ImagingLifeCycleListener extends ApplicationLifecycleListener { 
    /**
     * Application parameter names read in initializeSecurity and passed on with these same keys.
     */
    public static final String JPS_POLICYSTORE_APPLICATIONID = "jps.policystore.applicationid";
    public static final String IPM_POLICYSTORE_PROVIDER = "ipm.policystore.provider";
    
    /**
     * The platform line separator, used to put each system property on its own log line.
     */
    static final String newline = System.getProperty("line.separator");

    private IpmLogger logger;

    /**
     * Constructor for instantiating the life cycle event listener
     */
    public ImagingLifeCycleListener() {
        logger = IpmLogger.getLogger("oracle.imaging.service");
        // Creating the exceptions logger here makes it exist before anything logs to it.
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
            // The full sorted list of system properties is built only when INFO logging is
            // enabled.
            this.logger.log(Level.INFO,getSystemProperties());
        }
        ServerInfo server = ServerInfo.getServerInfo();
        if (server.isClustered()){
            // Check if JMS is available for a cluster.  If JMS is not available now then the
            // entity manager will be reopened when the cache coordination topic becomes available.
            try {
                // These lookups only test whether the IPM JMS resources are bound; the objects
                // found are not used.
                Context jndiContext = new InitialContext();
                ConnectionFactory connectionFactory =
                                    (ConnectionFactory)jndiContext.lookup("jms/ipm/IpmConnectionFactory");
                Queue queue = (Queue)jndiContext.lookup("jms/ipm/InputFilingQueue");
                // If JMS available, we will continue on...
            } catch (NamingException e) {
                logger.warning("preStart : JMS unavailable.. Registering JMSDestinationAvailabilityHelper");
                // If JMS is not available at this point we need to register the JMS 
                // destination availability helper
                Hashtable contextProps = new Hashtable();
                contextProps.put("java.naming.factory.initial",
                                 "weblogic.jndi.WLInitialContextFactory");
                // The listener watches the cache coordination topic and reopens the entity manager
                // once that topic becomes available.
                JMSDestinationAvailabilityHelper dah = JMSDestinationAvailabilityHelper.getInstance();
                //the destination name is for the DestinationAvailabilityListener 
                //to open up the EM for IPM
                dah.register(contextProps, "jms/ipm/CacheCoordinationTopic", 
                             new ImagingDestinationAvailabilityListener(preStartEvent.getApplicationContext()));
            }
        }
        // Open the entity manager for IPM application initialization
        server.openEntityManager();

        // Security setup comes after the entity manager is open.
        initializeSecurity(preStartEvent.getApplicationContext());

    }
    /**
     * This method is invoked after the application is deployed by the weblogic container.
     * At this point the entity manager would have been opened.
     */
    @Override
    public void postStart(ApplicationLifecycleEvent event) {
        ServerInfo server = ServerInfo.getServerInfo();
        // These steps depend on the entity manager opened in preStart.
        server.autoConfigure();
        server.writeLogHeader();
        server.registerMBeans();
    }

    /**
     * This method is invoked before the application is stopped by the weblogic container.
     * Drops the render cache and unregisters the MBeans.
     */
    @Override
    public void preStop(ApplicationLifecycleEvent event) {
        // The render cache is dropped and the MBeans unregistered while the application is still
        // running, before postStop closes the entity manager.
        RenderPageCache.dropRenderCache();
        ServerInfo server = ServerInfo.getServerInfo();
        server.unregisterMBeans();
    }

    /**
     * This method is invoked after the application is stopped and undeployed by the weblogic container.
     * The entity manager is closed now.
     */

    @Override
    public void postStop(ApplicationLifecycleEvent event) {
        ServerInfo server = ServerInfo.getServerInfo();
        server.closeEntityManager();
        server.writeLogFooter();
    }

    /**
     * Initialize security from the application parameters
     */
    private void initializeSecurity(ApplicationContext appContext) {
        String appId = appContext.getApplicationParameter(JPS_POLICYSTORE_APPLICATIONID);
        String provider = appContext.getApplicationParameter(IPM_POLICYSTORE_PROVIDER);
        Map<String, String> appContextParameters = new HashMap<String, String>();
        // A parameter that is not set is stored as null under its key.
        appContextParameters.put(JPS_POLICYSTORE_APPLICATIONID, appId);
        appContextParameters.put(IPM_POLICYSTORE_PROVIDER, provider);
        ServerInfo server = ServerInfo.getServerInfo();
        server.initializeSecurity(appContextParameters);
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
        // The raw list holds the Property keys; sorting assumes they are all mutually comparable,
        // as String keys are.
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
