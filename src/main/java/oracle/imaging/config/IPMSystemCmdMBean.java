package oracle.imaging.config;

import java.util.List;
import java.util.Locale;

import javax.management.MBeanException;

import oracle.as.jmx.framework.annotations.Description;
import oracle.as.jmx.framework.annotations.Name;

/**
 * MBean interface for IPM System Scripts.
 */
@Description(resourceKey = "ipm_description", resourceBundleBaseName = "ipmWlstResourceBundle")
public interface IPMSystemCmdMBean {

    /**
     * Wlst Command: submitIPMToWorkflow
     * 
     * @param docID The ID of the document
     * @param locale The locale to use for reporting
     * @throws MBeanException
     */
    @Description(resourceKey = "submitIPMToWorkflow_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    void submitIPMToWorkflow(@Name("documentId") String docID, @Name("locale") Locale locale) throws MBeanException;

    /**
     * Wlst Command: sumIPMWorkflowFaults
     * 
     * @param condition The group whose fault total should be returned
     * @return Total as a list of strings
     * @throws MBeanException
     */
    @Description(resourceKey = "sumIPMWorkflowFaults_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    List<String> sumIPMWorkflowFaults(@Name("group") String condition) throws MBeanException;

    /**
     * Wlst Command: listIPMWorkflowFaults
     * 
     * @param startDate The date to start the list
     * @param endDate The date to end the list
     * @param applicationID The Application ID to filter on
     * @param batchID The Batch ID to filter on
     * @return A list of strings, one per filtered fault
     * @throws MBeanException
     */
    @Description(resourceKey = "listIPMWorkflowFaults_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    List<String> listIPMWorkflowFaults(@Name("startDate")
    String startDate, @Name("endDate")
    String endDate, @Name("applicationId")
    Long applicationID, @Name("batchId")
    Long batchID) throws MBeanException;

    /**
     * Wlst Command: repairIPMWorkflowFaults
     * 
     * @param startDate The date to start the repair
     * @param endDate The date to end the repair
     * @param applicationID The Application ID to filter on
     * @param batchID The Batch ID to filter on
     * @return Number of repaired faults
     * @throws MBeanException
     */
    @Description(resourceKey = "repairIPMWorkflowFaults_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    Long repairIPMWorkflowFaults(@Name("startDate")
    String startDate, @Name("endDate")
    String endDate, @Name("applicationId")
    Long applicationID, @Name("batchId")
    Long batchID) throws MBeanException;

    /**
     * Wlst Command: repairIPMWorkflowFaultsByDocId
     * 
     * @param documentIDs list of docids of faults
     * @return Number of repaired faults
     * @throws MBeanException
     */
    @Description(resourceKey = "repairIPMWorkflowFaultsByDocId_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    Long repairIPMWorkflowFaultsByDocId(@Name("docIds")
    String[] documentIDs) throws MBeanException;

    /**
     * Wlst Command: clearIPMWorkflowFaults
     * 
     * @param startDate The date to start the clear
     * @param endDate The date to end the clear
     * @param applicationID The Application ID to filter on
     * @param batchID The Batch ID to filter on
     * @return Result of the clear as a list of strings
     * @throws MBeanException
     */
    @Description(resourceKey = "clearIPMWorkflowFaults_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    List<String> clearIPMWorkflowFaults(@Name("startDate")
    String startDate, @Name("endDate")
    String endDate, @Name("applicationId")
    Long applicationID, @Name("batchId")
    Long batchID) throws MBeanException;

    /**
     * Wlst Command: clearIPMWorkflowFaultsByDocId
     * 
     * @param documentIDs list of docids of faults
     * @return Result of the clear as a list of strings
     * @throws MBeanException
     */
    @Description(resourceKey = "clearIPMWorkflowFaultsByDocId_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    List<String> clearIPMWorkflowFaultsByDocId(@Name("docIds")
    String[] documentIDs) throws MBeanException;

    /**
     * Wlst Command: listIPMDefinitions
     * 
     * @param typeDef What type of definition to list
     * @param locale The locale to use for reporting
     * @return Returns a list of definition(s) matching type
     * @throws MBeanException
     */
    @Description(resourceKey = "listIPMDefinitions_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    List<String> listIPMDefinitions(@Name("definitionType")
    String typeDef, @Name("locale")
    Locale locale) throws MBeanException;

    /**
     * Wlst Command: refreshIPMSecurity
     * 
     * @throws MBeanException
     */
    @Description(resourceKey = "refreshIPMSecurity_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    @oracle.as.jmx.framework.annotations.Deprecated
    void refreshIPMSecurity() throws MBeanException;

    /**
     * Wlst Command: listIPMExportFile
     * 
     * @param contentFileName Name of the export file
     * @param locale The locale to use for reporting
     * @return Status message of the operation
     */
    @Description(resourceKey = "listIPMExportFile_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    String listIPMExportFile(@Name("exportFileName")
    String contentFileName, @Name("locale")
    Locale locale);

    /**
     * Wlst Command: importIPMApplication
     * 
     * @param contentFileName Name of the export file
     * @param importMode The import action
     * @param definitionName Name of the definition
     * @param sourceRepository Name of the repository
     * @param documentOption Security option
     * @param documentText Security member
     * @param segmentOption Document security option
     * @param segmentText Document security group
     * @param volumeOption Storage option
     * @param volumeText Storage volume
     * @param locale The locale to use for reporting
     * @return Status message of the operation
     */
    @Description(resourceKey = "importIPMApplication_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    String importIPMApplication(@Name("exportFileName")
    String contentFileName, @Name("action")
    String importMode, @Name("name")
    String definitionName, @Name("repository")
    String sourceRepository, @Name("securityOption")
    String documentOption, @Name("securityMember")
    String documentText, @Name("docSecurityOption")
    String segmentOption, @Name("docSecurityGroup")
    String segmentText, @Name("storageOption")
    String volumeOption, @Name("storageVolume")
    String volumeText, @Name("locale")
    Locale locale) throws MBeanException;

    /**
     * Wlst Command: importIPMInput
     * 
     * @param contentFileName Name of the export file
     * @param importMode The import action
     * @param definitionName Name of the definition
     * @param folderOption Security option
     * @param folderText Security member
     * @param locale The locale to use for reporting
     * @return Status message of the operation
     */
    @Description(resourceKey = "importIPMInput_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    String importIPMInput(@Name("exportFileName")
    String contentFileName, @Name("action")
    String importMode, @Name("name")
    String definitionName, @Name("securityOption")
    String folderOption, @Name("securityMember")
    String folderText, @Name("locale")
    Locale locale) throws MBeanException;

    /**
     * Wlst Command: importIPMSearch
     * 
     * @param contentFileName Name of the export file
     * @param importMode The import action
     * @param definitionName Name of the definition
     * @param folderOption Security option
     * @param folderText Security member
     * @param locale The locale to use for reporting
     * @return Status message of the operation
     */
    @Description(resourceKey = "importIPMSearch_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    String importIPMSearch(@Name("exportFileName")
    String contentFileName, @Name("action")
    String importMode, @Name("name")
    String definitionName, @Name("securityOption")
    String folderOption, @Name("securityMember")
    String folderText, @Name("locale")
    Locale locale) throws MBeanException;

    /**
     * Wlst Command: createIPMConnection
     * 
     * @param contentFileName Path of the connection file
     * @param locale The locale to use for reporting
     * @return Status message of the operation
     */
    @Description(resourceKey = "createIPMConnection_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    String createIPMConnection(@Name("connectionFilePath")
    String contentFileName, @Name("locale")
    Locale locale) throws MBeanException;

    /**
     * Wlst Command: modifyIPMConnection
     * 
     * @param contentFileName Path of the connection file
     * @param locale The locale to use for reporting
     * @return Status message of the operation
     */
    @Description(resourceKey = "modifyIPMConnection_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    String modifyIPMConnection(@Name("connectionFilePath")
    String contentFileName, @Name("locale")
    Locale locale) throws MBeanException;

    /**
     * Wlst Command: resetIPMDMSMetrics
     * 
     * @throws MBeanException
     */
    @Description(resourceKey = "resetIPMDMSMetrics_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    void resetIPMDMSMetrics() throws MBeanException;

    /**
     * Wlst Command: getIPMParamLimits
     * 
     * @param name Name of the parameter to get limits for
     * @return Limits for the specified parameter
     * @throws MBeanException
     */
    @Description(resourceKey = "getIPMParamLimits_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
    List<String> getIPMParamLimits(@Name("paramName")
    String name) throws MBeanException;
}
