package oracle.imaging.repository.ucm;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.common.Persistence;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;
import oracle.stellent.ridc.model.TransferFile;

/**
 * Helper methods for managing UCM applications
 */
public class UcmAppUtils {

    /** 
     * Default Constructor - Private to prevent instantiation
     *
     */
    private UcmAppUtils(){
    }


    /**
     * Removes application field definitions from the application context
     * values if they are truly no longer referenced by the application
     * @param fieldDefinitions Collection of application field definitions
     * @param contextData Values for UCM context data
     */
    static void removeUnusedContextFieldEntries(List<Application.FieldDefinition> fieldDefinitions,
                                                ApplicationContext contextData) {
        // Take list of fields
        List<Long> currentFieldIds = getCurrentFieldIds(contextData);

        // Nothing is removed when no FIELD_<id>_REPOSITORY_NAME keys exist; the context is left
        // untouched.
        if (currentFieldIds.size() > 0) {
            for(Application.FieldDefinition fieldDef : fieldDefinitions) {
                long id = fieldDef.getId();
                // Ids still held by a field definition are dropped from the candidate list, so
                // only ids with no remaining definition survive to be removed below.
                if (currentFieldIds.contains(id)) {
                    // Removal goes through Long.valueOf because remove(long) would bind to
                    // remove(int index) and delete by position instead of by value.
                    currentFieldIds.remove(Long.valueOf(id));
                }
            }

            // Both the field name key and the column order key go for each orphaned id, so no half
            // entry is left in the context.
            for(Long id : currentFieldIds) {
                contextData.remove(UcmInternalConstants.Context.getFieldNameKey(id));
                contextData.remove(UcmInternalConstants.Context.getColumnOrderKey(id));
            }
        }

    }

    /**
     * Gets a list of all field identifiers used by the application
     * @param contextData application context
     * @return list of id's
     */
    private static List<Long> getCurrentFieldIds(ApplicationContext contextData) {
        List<Long> currentFieldIds = new ArrayList<Long>();

        // Only keys of the exact form FIELD_<digits>_REPOSITORY_NAME count; for example
        // "FIELD_12_REPOSITORY_NAME" yields id 12, while other keys are ignored.
        Pattern p = Pattern.compile("FIELD_(\\d+)_REPOSITORY_NAME");

        for(String key : contextData.keySet()) {
            Matcher m = p.matcher(key);
            if (m.matches()) {
                // A digit run too long for a long makes parseLong throw NumberFormatException,
                // which is not caught here.
                long fieldId = Long.parseLong(m.group(1));
                currentFieldIds.add(fieldId);
            }
        }
        return currentFieldIds;
    }

     /**
     * Map containing the UCM AppContext data value as the key and the respective 
     * application context key as the value
     */
    private static final Map<String, String> repositoryContextMap = new HashMap<String, String>();

    /*
     * Store Repository Context names and their Standard Application mapped values
     */
    static {
        // Keys are response local data names and values are the context keys they are stored
        // under; getContextData walks every entry.
        repositoryContextMap.put("ipmAppId", "REPOSITORY_APP_ID");
        repositoryContextMap.put("IpmSecurityGroupAppDocuments", "IpmSecurityGroupAppDocuments");
        repositoryContextMap.put("IpmApplicationProfileValue", "ProfileValue");
    }

    /**
     * Copies the repository full warning message from the response
     * into the context, if the response has one
     * 
     * @param contextData application context map
     * @param response UCM response message
     *
     */
    public static void addWarningMessageIfPresent(ApplicationContext contextData, UcmResponse response){
        String warningMessage = response.getLocalDataValue("ipmReposFullWarningMessage");
        // The context key is set only when the response carries a message, so any earlier value
        // stays in place otherwise.
        if (warningMessage != null) {
            contextData.put("ipmReposFullWarningMessage", warningMessage);
        }
     }

    /**
     * Gets the data from the UCM response to populate the application context
     * 
     * @param application the application
     * @param response UCM response
     * @return ApplicationContext
     *
     */
    static ApplicationContext getContextData(Application application, UcmResponse response) {
        ApplicationContext contextData = new ApplicationContext();

        // Copy the mapped repository values into the context
        for (String repositoryKey :  UcmAppUtils.repositoryContextMap.keySet()) {
            String value = response.getLocalDataValue(repositoryKey);
            String contextKey = UcmAppUtils.repositoryContextMap.get(repositoryKey);
            // A repository key missing from the response still gets a context entry, holding
            // whatever getLocalDataValue returned for it.
            contextData.put(contextKey, value);
        }

         // Add the policy data
        updateLifecyclePolicyData(application, contextData);

        return contextData;
    }

    /**
     * Adds document lifecycle policy data
     * 
     * @param application the application
     * @param contextData application context map
     *
     */
    static void updateLifecyclePolicyData(Application application,
            ApplicationContext contextData) {

        String storageRule = UcmFileStoreProviderUtils.getInitialStorageRule(application);
          contextData.put("IpmInitialStorageRule", storageRule);

        String annotationStorageRule = UcmFileStoreProviderUtils.getAnnotationStorageRule(application);
        contextData.put("IpmAnnotationStorageRule",
                annotationStorageRule);
    }

     /**
     * For each Field Definition in the UCM Application, adds the corresponding UCM context
     * data and column order values to their appropriate UCM container
     * 
     * @param fieldDefinitions application field definitions
     * @param contextData application context map
     * @param appFieldsRS result set data
     *
     */
    static void updateContextFieldEntries(List<Application.FieldDefinition> fieldDefinitions, 
                                         ApplicationContext contextData,
                                         UcmResponse.RecordSet appFieldsRS ) {
         // Metadata column names and order of data is unknown so must get at runtime
        if( appFieldsRS != null) {
            List<List<Object>> rows = appFieldsRS.getRows();
            Map<String,  Integer> columns = appFieldsRS.getColumns();
            // The column positions are looked up by name on each call; a missing column makes get
            // return null and intValue throw.
            int ipmFieldNameIndex = columns.get("IpmAppFieldName").intValue();
            int ucmColNameIndex = columns.get("IpmAppMetaFieldName").intValue();
            int ucmOrderIndex = columns.get("IpmFieldOrder").intValue();
            for(Application.FieldDefinition fieldDef : fieldDefinitions) {
                String key = UcmInternalConstants.Context.getFieldNameKey(fieldDef.getId());
                String orderKey = UcmInternalConstants.Context.getColumnOrderKey(fieldDef.getId());
                // Names are matched case-insensitively, and only the first matching row is used
                // thanks to the break; definitions with no matching row add nothing.
                for(List<Object> row : rows) {
                    // Get the name of the field
                    String ipmFieldName = row.get(ipmFieldNameIndex).toString();
                    if( ipmFieldName.equalsIgnoreCase(fieldDef.getName())) {
                        // Found the field
                        String ucmColName = row.get(ucmColNameIndex).toString();
                        String ucmOrder = row.get(ucmOrderIndex).toString();
                        contextData.put(key, ucmColName);
                        contextData.put(orderKey, ucmOrder);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Performs initialization of the application definition and 
     * object conversion into an xml resulting byte array.
     *
     * @param application
     * @return TransferFile Content from the application to be stored in the repository
     */
    static TransferFile getApplicationTransferFile(Application application)
            throws ImagingException {

        TransferFile appDefFile;
        try {

            // Detach the application from its parent references
            application.removeParentReferences();

            // Serialize the application to XML
            String xmlApplication = Persistence.objToXml(application);
            // The byte count handed to TransferFile is taken from the UTF-8 bytes, not the string
            // length, so multibyte characters are sized right.
            byte[] bytes = xmlApplication.getBytes("UTF-8");
            int numBytes = bytes.length;
            InputStream definitionStream = new ByteArrayInputStream(bytes);

            // Wrap the definition as a file attachment for UCM
            String dataFileName =
                    UcmAppUtils.getDefinitionFileName(application.getName());
            appDefFile =
                    new TransferFile(definitionStream, dataFileName,
                                     numBytes);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java runtime, so this branch is not expected to
            // run.
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        return appDefFile;
    }


    /**
     * Get the SystemGUID from the Imaging System Manager
     *
     * @return System GUID
     */
     static String getSystemGUID() throws ImagingException {
        return new SystemManager().getSystemGUID();
    }

    /**
     * Builds the definition file name from the application name.
     *
     * @return definition filename
     */
    private static String getDefinitionFileName(String appName) {
        // Only spaces are replaced; for example "Invoice App 2" becomes "Invoice_App_2.dat".
        String fileName = appName.replaceAll(" ", "_");
        fileName += ".dat";
        return fileName;
    }
    
}
