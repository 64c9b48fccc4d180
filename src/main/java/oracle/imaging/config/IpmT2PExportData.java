package oracle.imaging.config;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Input;
import oracle.imaging.Search;
import oracle.imaging.SystemSecurity;
import oracle.imaging.axf.config.AxfT2PExportData;

/**
 * Top level element in Oracle WebCenter Content: Imaging T2P export XML.
 * 
 */
@XmlRootElement(name = "ipmT2PExportData")
@XmlType(name = "IpmT2PExportData")
@XmlAccessorType(XmlAccessType.FIELD)
public class IpmT2PExportData
{
  /**
   * List of {@link Application}s in this export data.
   */
  @XmlElementWrapper(name = "applications")
  @XmlElement(name = "application")
  private List<Application> applications;

  /**
   * List of saved {@link Search}es in this export data.
   */
  @XmlElementWrapper(name = "searches")
  @XmlElement(name = "search")
  private List<Search> searches;

  /**
   * List of {@link Input}s in this export data.
   */
  @XmlElementWrapper(name = "inputs")
  @XmlElement(name = "input")
  private List<Input> inputs;

  /**
   * List of {@linkplain NameValue Name-Value pair}s.
   * 
   * Common data object for IPM config properties.
   */
  @XmlElementWrapper(name = "mbeanSettings")
  @XmlElement(name = "mbeanSetting")
  private List<NameValue> mbeanSettings;

  /**
   * List of {@link Connection}s in this export data.
   */
  @XmlElementWrapper(name = "connections")
  @XmlElement(name = "connection")
  private List<Connection> connections;

  /**
   * System security settings for all applications in this export data.
   */
  @XmlElementWrapper(name = "appSystemSecurity")
  @XmlElement(name = "appSystemSecurity")
  private List<SystemSecurity> appSystemSecurity;

  /**
   * System security settings for all inputs in this export data.
   */
  @XmlElementWrapper(name = "inputSystemSecurity")
  @XmlElement(name = "inputSystemSecurity")
  private List<SystemSecurity> inputSystemSecurity;

  /**
   * System security settings for all searches in this export data.
   */
  @XmlElementWrapper(name = "searchSystemSecurity")
  @XmlElement(name = "searchSystemSecurity")
  private List<SystemSecurity> searchSystemSecurity;

  /**
   * System security settings for all integrations in this export data.
   */
  @XmlElementWrapper(name = "integrationSystemSecurity")
  @XmlElement(name = "integrationSystemSecurity")
  private List<SystemSecurity> integrationSystemSecurity;

  /**
   * System security settings for all solutions in this export data.
   */
  @XmlElementWrapper(name = "solutionSystemSecurity")
  @XmlElement(name = "solutionSystemSecurity")
  private List<SystemSecurity> solutionSystemSecurity;

  /**
   * System security settings for all connections in this export data.
   */
  @XmlElementWrapper(name = "connectionSystemSecurity")
  @XmlElement(name = "connectionSystemSecurity")
  private List<SystemSecurity> connectionSystemSecurity;

  /**
   * AXF T2P configuration data.
   */
  @XmlElement(name = "axfConfiguration", nillable = true)
  private AxfT2PExportData axfConfiguration;

  /**
   * T2P export file date.
   */
  @XmlElement(name = "t2pExportFileDate")
  private Date exportFileDate;

  /**
   * IPM admin user.
   */
  @XmlElement(name = "adminUser", nillable = true)
  private String adminUser;

  /**
   * Sets a list of applications.
   * 
   * @param applications The list of applications to set for the T2P export data.
   */
  public void setApplications(List<Application> applications) {
    // The list is stored by reference, not copied; later changes by the caller show up in this
    // export data and in any XML written from it.
    this.applications = applications;
  }

  /**
   * Gets the list of applications for this T2P export data.
   * 
   * @return The list of applications for this T2P export data.
   */
  public List<Application> getApplications() {
    // Returns the stored list itself, or null when none was set or the applications wrapper was
    // absent from the XML.
    return applications;
  }

  /**
   * Sets a list of searches.
   * 
   * @param searches The list of searches to set for the T2P export data.
   */
  public void setSearches(List<Search> searches) {
    this.searches = searches;
  }

  /**
   * Gets the list of searches for this T2P export data.
   * 
   * @return The list of searches for this T2P export data.
   */
  public List<Search> getSearches() {
    return searches;
  }

  /**
   * Sets a list of inputs.
   * 
   * @param inputs The list of inputs to set for the T2P export data.
   */
  public void setInputs(List<Input> inputs) {
    this.inputs = inputs;
  }

  /**
   * Gets the list of inputs for this T2P export data.
   * 
   * @return The list of inputs for this T2P export data.
   */
  public List<Input> getInputs() {
    return inputs;
  }

  /**
   * Sets a T2P export file date.
   * 
   * @param exportFileDate The export file date to set for the T2P export data.
   */
  public void setExportFileDate(Date exportFileDate) {
    // Stored by reference; later changes to the same Date object change this export's date.
    this.exportFileDate = exportFileDate;
  }

  /**
   * Gets the T2P export file date for this T2P export data.
   * 
   * @return The T2P export file date for this T2P export data.
   */
  public Date getExportFileDate() {
    return exportFileDate;
  }

  /**
   * Sets the Oracle WebCenter Content: Imaging admin user.
   * 
   * @param user The IPM admin user to set for the export data.
   */
  public void setAdminUser(String user) {
    // May be null; the element is declared nillable, so a null user is written as an explicit nil
    // element.
    this.adminUser = user;
  }

  /**
   * Gets the Oracle WebCenter Content: Imaging admin user.
   * 
   * @return The IPM admin user for this export data.
   */
  public String getAdminUser() {
    return adminUser;
  }

  /**
   * Sets the list of Oracle WebCenter Content: Imaging config settings.
   * 
   * @param mbeanSettings The list of Oracle WebCenter Content: Imaging
   *          config settings.
   */
  public void setMbeanSettings(List<NameValue> mbeanSettings) {
    // Stored by reference and used as-is by getMBeanSetting, which requires it to be non-null
    // before lookup.
    this.mbeanSettings = mbeanSettings;
  }

  /**
   * Get the list of Oracle WebCenter Content: Imaging config settings.
   * 
   * @return The list of Oracle WebCenter Content: Imaging config settings.
   */
  public List<NameValue> getMbeanSettings() {
    return mbeanSettings;
  }

  /**
   * Sets a list of connections.
   * 
   * @param connections The list of connections to set for the T2P export data.
   */
  public void setConnections(List<Connection> connections) {
    this.connections = connections;
  }

  /**
   * Gets the list of connections for this T2P export data.
   * 
   * @return The list of connections for this T2P export data.
   */
  public List<Connection> getConnections() {
    return connections;
  }

  /**
   * Sets a list of application system security info.
   * 
   * @param appSystemSecurity The list of application system security info to
   *          set for the T2P export data.
   */
  public void setAppSystemSecurity(List<SystemSecurity> appSystemSecurity) {
    // Stored by reference. It is written inside an appSystemSecurity wrapper whose entries also
    // use the element name appSystemSecurity.
    this.appSystemSecurity = appSystemSecurity;
  }

  /**
   * Gets the list of application system security info for this T2P export data.
   * 
   * @return The list of applications system security info for this T2P export
   *         data.
   */
  public List<SystemSecurity> getAppSystemSecurity() {
    return appSystemSecurity;
  }

  /**
   * Sets a list of input system security info.
   * 
   * @param inputSystemSecurity The list of input system security info to
   *          set for the T2P export data.
   */
  public void setInputSystemSecurity(List<SystemSecurity> inputSystemSecurity) {
    this.inputSystemSecurity = inputSystemSecurity;
  }

  /**
   * Gets the list of input system security info for this T2P export data.
   * 
   * @return The list of input system security info for this T2P export data.
   */
  public List<SystemSecurity> getInputSystemSecurity() {
    return inputSystemSecurity;
  }

  /**
   * Sets a list of search system security info.
   * 
   * @param searchSystemSecurity The list of search system security info to
   *          set for the T2P export data.
   */
  public void setSearchSystemSecurity(List<SystemSecurity> searchSystemSecurity) {
    this.searchSystemSecurity = searchSystemSecurity;
  }

  /**
   * Gets the list of search system security info for this T2P export data.
   * 
   * @return The list of search system security info for this T2P export data.
   */
  public List<SystemSecurity> getSearchSystemSecurity() {
    return searchSystemSecurity;
  }

  /**
   * Sets a list of integration system security info.
   * 
   * @param integrationSystemSecurity The list of integration system 
   *                                  security info to
   *          set for the T2P export data.
   */
  public void setIntegrationSystemSecurity(List<SystemSecurity> integrationSystemSecurity)
  {
    this.integrationSystemSecurity = integrationSystemSecurity;
  }

  /**
   * Gets the list of integration system security info for this T2P export data.
   * 
   * @return The list of integration system security info 
   *         for this T2P export data.
   */
  public List<SystemSecurity> getIntegrationSystemSecurity()
  {
    return integrationSystemSecurity;
  }

  /**
   * Sets a list of Solution system security info.
   * 
   * @param solutionSystemSecurity The list of system security info for the
   *                               installed Solutions to set for the 
   * 				   T2P export data.
   */
  public void setSolutionSystemSecurity(List<SystemSecurity> solutionSystemSecurity)
  {
    this.solutionSystemSecurity = solutionSystemSecurity;
  }

  /**
   * Gets the list Solution system security info for this T2P export data.
   * 
   * @return The list of Solution system security info for this T2P export data.
   */
  public List<SystemSecurity> getSolutionSystemSecurity()
  {
    return solutionSystemSecurity;
  }

  /**
   * Sets a list of connection system security info.
   * 
   * @param connectionSystemSecurity The list of system security info of 
   *                              the connections to set for the 
   * 				  T2P export data.
   */
  public void setConnectionSystemSecurity(List<SystemSecurity> connectionSystemSecurity)
  {
    this.connectionSystemSecurity = connectionSystemSecurity;
  }

  /**
   * Gets the list of connection system security info for this T2P export data.
   * 
   * @return The list of connection system security info for this T2P export data.
   */
  public List<SystemSecurity> getConnectionSystemSecurity()
  {
    return connectionSystemSecurity;
  }

  /**
   * Sets the axf configuration.
   * 
   * @param axfConfiguration The axf configuration to set for the T2P
   *          export data.
   */
  public void setAxfConfiguration(AxfT2PExportData axfConfiguration) {
    // May be null; the element is declared nillable, so a null value is written as an explicit nil
    // element.
    this.axfConfiguration = axfConfiguration;
  }

  /**
   * Gets the axf configuration in this T2P export data.
   * 
   * @return The axf configuration in this T2P export data.
   */
  public AxfT2PExportData getAxfConfiguration() {
    return axfConfiguration;
  }

  /**
   * Gets the value of a config property.
   * 
   * @param name The property name.
   * @return the value of the property if found; blank if the property name is
   *         not in the system or it does not have an associated value.
   */
  public String getMBeanSetting(String name)
  {
    // Blank is returned when no entry matches or the list is empty, so an absent property and a
    // property set to "" look the same.
    String value = "";

    // Iterates the list directly, so a null mbeanSettings (nothing set and no mbeanSettings
    // wrapper unmarshalled) throws NullPointerException rather than returning blank.
    for (NameValue nameValue : mbeanSettings)
    {
      // Names match case-insensitively, so "MaxSize" and "maxsize" find the same entry. A
      // NameValue with a null name throws here, and a null name argument throws from
      // compareToIgnoreCase.
      if (nameValue.getName().compareToIgnoreCase(name) == 0)
      {
        // First match wins: with duplicate names the later entries are never read. The stored
        // value may itself be null, so callers can get null as well as blank.
        value = nameValue.getValue();
        break;
      }
    }
    return value;
  }

  /**
   * A name value pair.
   * 
   */
  @XmlType(name = "NameValue")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class NameValue
  {
    /**
     * The name part.
     */
    @XmlElement(name = "name", nillable = true)
    String name;

    /**
     * The value part.
     */
    @XmlElement(name = "value", nillable = true)
    String value;

    /**
     * Basic no-args constructor.
     */
    public NameValue() {
    }

    /**
     * Full parameters constructor.
     * 
     * @param name The name.
     * @param value The value.
     */
    public NameValue(String name, String value)
    {
      // Both parts may be null; the elements are nillable and getMBeanSetting throws on an entry
      // with a null name.
      this.name = name;
      this.value = value;
    }

    /**
     * Set the name.
     * 
     * @param name The name to set.
     */
    public void setName(String name) {
      this.name = name;
    }

    /**
     * Gets the name.
     * 
     * @return The name.
     */
    public String getName() {
      return name;
    }

    /**
     * Set the value.
     * 
     * @param value The value to set.
     */
    public void setValue(String value) {
      this.value = value;
    }

    /**
     * Gets the value.
     * 
     * @return The value.
     */
    public String getValue() {
      return value;
    }
  }
}
