package oracle.imaging.config;

import javax.management.MBeanException;

import oracle.as.jmx.framework.annotations.Description;
import oracle.as.jmx.framework.annotations.Visibility;
import oracle.as.jmx.framework.annotations.VisibilityLevel;

/**
 * This interface shares the bundle and the "ipm_description" key with IpmSystemConfigMBean. It is
 * marked Advanced, so it is shown only at the advanced visibility level.
 */
@Description(resourceKey = "ipm_description", resourceBundleBaseName = "ipmWlstResourceBundle")
@Visibility(VisibilityLevel.Advanced)
public interface IpmT2PCmdMBean {
  /**
   * Copies current IMAGING SYSTEM configuration into WLST
   * variable and returns the serialized map ready for saving on disk
   *
   * @throws javax.management.MBeanException
   */
    @Description(resourceKey = "performIPMCopyConfig_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    @Visibility(VisibilityLevel.Advanced)
    public String performIPMCopyConfig() throws MBeanException;

    /***
     * Pastes configuration stored in WLST to IMAGING SYSTEM
     * @throws javax.management.MBeanException
     */
    @Description(resourceKey = "performIPMPasteConfig_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    @Visibility(VisibilityLevel.Advanced)
    public void performIPMPasteConfig(String configuration) throws MBeanException;
}
