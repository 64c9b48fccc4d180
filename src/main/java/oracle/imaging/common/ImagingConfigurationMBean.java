/*
 * Holds the cdb url in memory and exposes it as a standard MBean whose management interface comes
 * from ImagingConfiguration.
 */
package oracle.imaging.common;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * MBean holding the cdb url configuration.
 */
public class ImagingConfigurationMBean extends StandardMBean implements ImagingConfiguration {
    /**
     * Starts empty, so a read before any set returns "" rather than null.
     */
    private String cdbUrl = "";

    public ImagingConfigurationMBean() throws NotCompliantMBeanException {
        
        super(ImagingConfiguration.class);
    }
    

    public String getCdbUrl() {
        return cdbUrl;
    }

    // set cdb url
    public void setCdbUrl(String cdbUrl) {
        this.cdbUrl = cdbUrl;
    }
}
