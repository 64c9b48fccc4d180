package oracle.imaging.config;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.ProductDetails;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

/**
 * IPM EM Integration allows an administrator to view IPM under weblogic 
 * domain in enterprise manager.
 */
public class IPMEmIntegration implements IPMEmIntegrationMBean {
    
    /**
     * Shares the service logger name used by the lifecycle listeners.
     */
    private static Logger logger = Logger.getLogger("oracle.imaging.service");
    private static String VERSION_KEY = "version";

    /**
     * Constructor
     */
    public IPMEmIntegration() {
    }
    
    /**
     *  
     * @return logical name
     */
    public String getName() throws Exception {
        // Fixed logical name shown for this component in EM.
        return "IPM";
    }
    
    /**
     * Get ObjectName of the parent server
     * 
     * @return ObjectName of the parent 
     * @throws Exception
     */
    public ObjectName getParent() throws Exception {
        // Any failure to resolve the server yields null, so EM sees no parent rather than an
        // exception.
        String serverName = null;
        try {
            serverName = getServerName();
            if(serverName == null) {
                return null;
            }
            // Builds the WebLogic server MBean name from the local server name, e.g. server "ipm1"
            // gives com.bea:Name=ipm1,Location=ipm1,Type=Server.
            return new ObjectName("com.bea:Name=" + serverName + ",Location=" + serverName + ",Type=Server");
        } catch (Exception ex) {
            ExceptionHandler.logAndIgnoreException(ex);
            return null;
        }
    }

    /**
     * Get IPM properties for display in EM
     * 
     * @return IPM properties
     */
    public Map<String, String> getEMInstanceProperties() {
        // Holds a single entry: the IPM version under the "version" key.
        HashMap<String, String> props = new HashMap<String, String>(1);
        props.put(VERSION_KEY, ProductDetails.getInstance().getIpmVersion());
        return props;
    }

    /**
     * Get the weblogic server name by querying Runtime MBean server for the local server name.
     * This is a runtime MBean and is different from platform mbean server in which domain config
     * mbeans reside.
     * 
     * @return String server name of the local server
     * @throws Exception
     */
    private String getServerName() throws Exception {
        ServerPlatformSupport helper = ServerPlatformSupportFactory.getInstance();
        String platformName = helper.getPlatformName();

        // Only WebLogic is queried; on any other platform the name is null and getParent returns
        // null.
        if ("weblogic".equals(platformName)) {
            MBeanServer runtimeMBeanServer = getMBeanServer();
            ObjectName obj =
                new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
            // Reads ServerName from the WebLogic RuntimeService MBean on the runtime MBean server.
            String serverName = (String)runtimeMBeanServer.getAttribute(obj, "ServerName");
            return serverName;
        } else {
            return null;
        }
    }

    /**
     * Get the Runtime MBean server for use in looking up the local server name 
     * 
     * @return MBeanServer - the runtime mbean server
     * @throws NamingException
     */
    private MBeanServer getMBeanServer() throws NamingException {
        try {
            InitialContext ctx = new InitialContext();
            // The runtime MBean server is bound under this JNDI name only inside a WebLogic
            // server.
            return (MBeanServer)ctx.lookup("java:comp/jmx/runtime");
        } catch (NamingException e) {
            // Logged at FINE only, then rethrown so getParent can log it and return null.
            logger.log(Level.FINE, "Failed to find WLS Runtime MBean server", e);
            throw e;
        }
    }
}
