package oracle.imaging.config;

import java.util.Map;

import javax.management.ObjectName;

/**
 * IPM EM Integration allows an administrator to view IPM under weblogic domain
 * in enterprise manager.
 */
public interface IPMEmIntegrationMBean {
    /**
     * Attribute names matching the getters below, as seen through the MBean interface.
     */
    public static final String NAME_KEY = "Name";
    public static final String PARENT_KEY = "Parent";
    public static final String EM_INSTANCE_PROPERTIES = "EMInstanceProperties";
    
    /**
     *  
     * @return logical name
     */
    String getName() throws Exception;
    
    /**
     * Get ObjectName of the parent server
     * 
     * @return ObjectName of the parent 
     * @throws Exception
     */
    ObjectName getParent() throws Exception;

    /**
     * Get IPM properties for display in EM
     * 
     * @return IPM properties
     */
    Map<String, String> getEMInstanceProperties() throws Exception;

}
