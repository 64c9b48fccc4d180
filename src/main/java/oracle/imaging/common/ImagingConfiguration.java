package oracle.imaging.common;

/**
 * The management interface of ImagingConfigurationMBean: the cdb url attribute.
 */
public interface ImagingConfiguration {
    String getCdbUrl();

    void setCdbUrl(String cdbUrl);
}
