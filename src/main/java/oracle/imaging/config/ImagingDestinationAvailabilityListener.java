package oracle.imaging.config;

import java.util.List;
import java.util.logging.Level;

import oracle.imaging.common.logging.IpmLogger;

import weblogic.application.ApplicationContext;
import weblogic.jms.extensions.DestinationAvailabilityListener;
import weblogic.jms.extensions.DestinationDetail;

/**
 * Implementation of the JMS destination availability listener interface. This class is used by the 
 * life cycle listeners to reopen the entity manager for IPM when the JMS destinations are
 * available in a WLS cluster.
 */
public class ImagingDestinationAvailabilityListener implements DestinationAvailabilityListener {
    private IpmLogger logger;
    private ApplicationContext applicationContext;
    /**
     * The Boolean object doubles as the lock, but each assignment swaps in a different object, so
     * the lock can differ between callers.
     */
    private Boolean initialized = false;

    /**
     * Constructor to instantiate destination availability listener
     * @param applicationContext The application context which is passed into the listener
     * constructor
     */
    public ImagingDestinationAvailabilityListener(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.logger = IpmLogger.getLogger("oracle.imaging.service");
    }
    
    /**
     * A callback method that is invoked by the WLS framework when the JMS destination is available.
     * This closes and reopens the entity manager once.
     */
    @SuppressWarnings("unchecked")
    public void onDestinationsAvailable(String name, List<DestinationDetail> list) {
        if(logger.isLoggable(Level.INFO)){
            logger.log(Level.INFO,"invoked onDestinationsAvailable");
        }
        ServerInfo server = ServerInfo.getServerInfo();

        // Skips the reopen if this listener has already run or if IPM initialization is already
        // recorded on the server.
        if(!initialized && !server.isIpmInitialized()){
            synchronized (initialized) {
                // Checked again inside the lock so that only the first of several concurrent
                // callbacks reopens the entity manager.
                if(!initialized){
                    // If we are being called, then the JMS destinations should be available
                    server.closeEntityManager();
                    server.openEntityManager();
                    if(logger.isLoggable(Level.INFO)){
                        logger.log(Level.INFO,"onDestinationsAvailable : Closed and opened the entity manager");
                    }
                    initialized = true;
                    // Recording this on the server stops any other listener instance from
                    // reopening the entity manager a second time.
                    server.setIpmInitialized(true);
                }
            }
        }
    }

    /**
     * A callback method that is invoked by the WLS framework when the JMS destination becomes 
     * unavailable.  Does nothing.
     */
    public void onDestinationsUnavailable(String string, List<DestinationDetail> list) {
    }

    /**
     * A callback method that is invoked by the WLS framework when the JMS destination initialization
     * fails.  Does nothing.
     */    
    public void onFailure(String string, Exception exception) {
    }

}
