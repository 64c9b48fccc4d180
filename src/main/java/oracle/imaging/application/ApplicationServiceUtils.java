package oracle.imaging.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.Application;
import oracle.imaging.Application.DocumentSecurity;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.Application.SectionFlag;
import oracle.imaging.Application.SectionSet;
import oracle.imaging.Application.WorkflowConfig;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingPackageAccess;
import oracle.imaging.NameId;
import oracle.imaging.bpel.BpelManager;
import oracle.imaging.bpel.BpelManagerFactory;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;

/**
 * Internal. This class is not meant to be used outside of Imaging core classes.
 * <P>
 * This class inlcudes all the utility methods that needs to share across the
 * internal application or application service class.
 */
public class ApplicationServiceUtils
{
    public static final int ADD_FIELDS = 0;

    public static final int MODIFY_FIELDS = 1;

    public static final int DELETE_FIELDS = 2;

    public static final int EXISTING_FIELDS = 3;

    private Logger logger = Logger.getLogger("oracle.imaging.service");

    public final static EnumSet<Application.SectionFlag> READONLY_SECTIONS =
            EnumSet.of(Application.SectionFlag.HISTORY,
                    Application.SectionFlag.PERMISSIONS,
                    Application.SectionFlag.DOCUMENTPERMISSIONS);

    /**
     * Validates the SectionSet
     * 1. SectionSet should not be null.
     * 2. If it is a modify request, sectionSet should return false for READONLY_SECTIONS like 
     *    SectionFlag.HISTORY and SectionFlag.PERMISSIONS.
     * 
     * @param sectionSet
     * @param forModify
     * @throws ImagingException - if sectionSet is null or size is 0. Also, 
     *                                       if it is an application modify and sectionSet contains 
     *                                       one of the READONLY_SECTIONS
     */
    public void validateSectionSet(SectionSet sectionSet, boolean forModify)
            throws ImagingException {
        // An empty set is rejected the same way as null, so callers must always name at least one
        // section.
        if (sectionSet == null || sectionSet.size() == 0) {
            throw new ImagingException(SessionContext.getUserLocale(),
                    "TCM-00008", new String[0]);
        }
        // The read-only check is skipped when the set holds every SectionFlag, so a full-set
        // modify request is accepted even though it includes HISTORY and PERMISSIONS.
        if (forModify
                && sectionSet.size() < EnumSet
                        .allOf(Application.SectionFlag.class).size()) {
            for (SectionFlag section : READONLY_SECTIONS) {
                if (sectionSet.contains(section)) {
                    throw new ImagingException(SessionContext.getUserLocale(),
                            "TCM-00029", new String[] { section.toString() });
                }
            }
        }

    }

    public void resolveBpelConfigConnection(WorkflowConfig bpelConfig)
            throws ImagingException {
        if (bpelConfig != null && bpelConfig.getConnection() != null) {
            try {
                NameId connNameId = bpelConfig.getConnection();
                BpelManager bpelManager =
                        BpelManagerFactory.getInstance(connNameId);
                if (bpelManager != null) {
                    // The connection NameId is updated in place from the manager's resolved
                    // connection.
                    connNameId.setId(bpelManager.getConnectionNameId().getId());
                    connNameId.setName(bpelManager.getConnectionNameId()
                            .getName());
                }
            } catch (ImagingException e) {
                // A failure to resolve the connection is logged and swallowed, leaving the NameId
                // as the caller supplied it.
                ExceptionHandler.logAndIgnoreException(e);

            }
        }
    }

    /**
     * internal method. Generate new field id if the field id value is outside the
     * minimum and maximum allowable values
     * this would be true if the database is new
     * 
     * @param application
     */
    public void generateFieldIds(Application application) {
        long nextFieldId =
                ImagingPackageAccess.getNextFieldId(application.getProperties());
        final long originalNextFieldId = nextFieldId;

        for (FieldDefinition fieldDefinition : application
                .getFieldDefinitions()) {
            long currentFieldId = fieldDefinition.getId();
            // generate new fieldID when the field ID is the value -1 (indicating create new field)
            // or the user sent in a field ID that is lower than our minimum acceptable value
            // or the user sent in a field ID that is equal or higher than the value of the
            // next field id. This would happen as this is a new system and there has been no create case
            // resulting in us updating the next_field_id
            if ((currentFieldId < 1)
                    || (currentFieldId > (originalNextFieldId - 1))) {
                // The post-increment hands out ascending ids, so no two fields renumbered here
                // share an id.
                fieldDefinition.setId(nextFieldId++);
            }
        }
        // set the value of next_field_id to the most recently generated field value
        ImagingPackageAccess.setNextFieldId(application.getProperties(),
                nextFieldId);
    }

    public Application mergeSections(Application inputApp,
            Application existingApp, SectionSet sectionSet) throws ImagingException {
        // The result is a new Application that always keeps the existing id. For each section, the
        // input value is taken only when that flag is in sectionSet; otherwise the existing value
        // is kept.
        Application mergeApp = new Application();
        mergeApp.setId(existingApp.getId());

        if (sectionSet.contains(Application.SectionFlag.NAME)) {
            mergeApp.setName(inputApp.getName());
        } else {
            // use existing name
            mergeApp.setName(existingApp.getName());
        }

        if (sectionSet.contains(Application.SectionFlag.DESCRIPTION)) {
            mergeApp.setDescription(inputApp.getDescription());
        } else {
            // use existing description
            mergeApp.setDescription(existingApp.getDescription());
        }

        if (sectionSet.contains(Application.SectionFlag.PROPERTIES)) {
            // use application properties from the input parameter
            mergeApp.setProperties(inputApp.getProperties());

            if (mergeApp.getProperties() != null) {
                // are we changing the next field id ??
                long nextFieldId =
                        ImagingPackageAccess.getNextFieldId(mergeApp
                                .getProperties());
                long existingNext =
                        ImagingPackageAccess.getNextFieldId(existingApp
                                .getProperties());
                // The next field id is never lowered by a merge, which keeps newly generated ids
                // from reusing ids already issued.
                if (existingNext > nextFieldId) {
                    // if we are trying to change the next field ID to a number that is
                    // lower than the existing next field ID, keep the existing one
                    ImagingPackageAccess.setNextFieldId(
                            mergeApp.getProperties(), existingNext);
                }
            }
        } else {
            // use existing application properties
            mergeApp.setProperties(existingApp.getProperties());
        }

        if (sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS)) {
            // use field definitions from the input parameter
            mergeApp.setFieldDefinitions(inputApp.getFieldDefinitions());
        } else {
            // use existing application field definitions
            mergeApp.setFieldDefinitions(existingApp.getFieldDefinitions());
        }

        if (sectionSet.contains(Application.SectionFlag.SECURITY)) {
            // use security settings from the input parameter
            mergeApp.setSecurity(inputApp.getSecurity());
        } else {
            // use existing application security
            mergeApp.setSecurity(existingApp.getSecurity());
        }

        if (sectionSet.contains(Application.SectionFlag.DOCUMENTSECURITY)) {
            // use document security from the input parameters
            mergeApp.setDocumentSecurity(inputApp.getDocumentSecurity());
        } else {
            // use existing application document security
            mergeApp.setDocumentSecurity(existingApp.getDocumentSecurity());
        }

        if (sectionSet.contains(Application.SectionFlag.WORKFLOWCONFIG)) {
                // use the specified workflow config provided by the caller
                mergeApp.setWorkflowConfig(inputApp.getWorkflowConfig());
        }
        else
        {
            // use whatever the existing app has
            mergeApp.setWorkflowConfig(existingApp.getWorkflowConfig());
        }

        if (sectionSet.contains(Application.SectionFlag.LIFECYCLEPOLICY)) {
                // use the specified lifecycle policy name provided by the caller
                mergeApp.setLifecyclePolicy(inputApp.getLifecyclePolicy());
        }
        else
        {
            // use whatever the existing app has
            mergeApp.setLifecyclePolicy(existingApp.getLifecyclePolicy());
        }

        // done merging everything

        return mergeApp;
    }

    /**
     * This method make update field content lists ready for create, delete and modify field
     * definitions and existing fields are required for the bulk modify.
     * 
     * @param mergedApp
     * @param existingApp
     * @param sectionSet
     * @return
     */
    public List<List<FieldDefinition>> getFieldChangeLists(Application mergedApp,
            Application existingApp, SectionSet sectionSet) 
    {
        List<List<FieldDefinition>> fieldChangeList = null;

        // did we change whether or not the application has full text search capability ??
        boolean fullTextChanged =
                existingApp.getProperties().isFullTextSearch() != mergedApp.getProperties()
                        .isFullTextSearch();

        // The lists are built only when full-text search was toggled or field definitions were
        // sent. In every other case the method returns null, so callers must handle null.
        if (fullTextChanged
                || sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS)) {
            fieldChangeList = new ArrayList<List<Application.FieldDefinition>>();

            Map<Long, FieldDefinition> existingFieldsById =
                    new HashMap<Long, FieldDefinition>();
            Map<String, FieldDefinition> existingFieldsByName =
                    new HashMap<String, FieldDefinition>();
            Map<Long, FieldDefinition> existingAppFields =
                    new HashMap<Long, FieldDefinition>();
            // place existing field defintions as a value into hashMap
            // using id of the field defintion as a key
            for (FieldDefinition existingField : existingApp
                    .getFieldDefinitions()) {
                existingFieldsById.put(existingField.getId(), existingField);
                existingFieldsByName.put(existingField.getName(), existingField);
                existingAppFields.put(existingField.getId(), existingField);
            }

            List<FieldDefinition> addFields = new ArrayList<FieldDefinition>();
            List<FieldDefinition> modifyFields = new ArrayList<Application.FieldDefinition>();

            // get the ids of the fields the user says exist
            for (FieldDefinition updatefield : mergedApp.getFieldDefinitions()) {
                long updateFieldId = updatefield.getId();
                // The first pass matches by id. Each match is removed from both lookup maps, so a
                // later name match cannot claim the same existing field twice.
                if (existingFieldsById.containsKey(updateFieldId)) {
                    // existing fields get modified
                    modifyFields.add(updatefield);
                    // remove existing fields from the user provided list of fields
                    // leaving existingFieldsById with only fields that will be deleted
                    String existingFieldName =
                            existingFieldsById.remove(updateFieldId).getName();
                    existingFieldsByName.remove(existingFieldName);
                }
            }
            // get the field names the user says exist
            for (FieldDefinition updatefield : mergedApp.getFieldDefinitions()) {
                // skip if field is in modifyFields list
                if (!modifyFields.contains(updatefield))  {
                    long updateFieldId = updatefield.getId();
                    String updateFieldName = updatefield.getName();
                    // The second pass matches the remaining fields by name. A match takes over the
                    // existing field's id, so renumbered or new-id fields that keep their name are
                    // modified rather than re-added.
                    if (existingFieldsByName.containsKey(updateFieldName)) {
                        // existing fields get modified
                        updateFieldId =
                                existingFieldsByName.get(updateFieldName).getId();
                        updatefield.setId(updateFieldId);
                        modifyFields.add(updatefield);
                    }
                    else {
                        addFields.add(updatefield);
                    }
                    // remove existing fields id from the list to identify fields to delete 
                    existingFieldsById.remove(updateFieldId);
                    existingFieldsByName.remove(updateFieldName);
                }
            }
            // The list order is fixed and matches the ADD_FIELDS, MODIFY_FIELDS, DELETE_FIELDS and
            // EXISTING_FIELDS indexes declared above.
            fieldChangeList.add(addFields);
            fieldChangeList.add(modifyFields);

            // fields to delete remain in existingFieldsById hash
            List<FieldDefinition> deleteFields = new ArrayList<FieldDefinition>(existingFieldsById.values());
            fieldChangeList.add(deleteFields);

            // This list holds every field of the existing application, unaffected by the removals
            // above. Because it comes from a HashMap, its order is not defined.
            List<FieldDefinition> existingFields =
                    new ArrayList<FieldDefinition>(existingAppFields.values());
            fieldChangeList.add(existingFields);
        }
        return fieldChangeList;
    }

    /**
     * For each section that has been fetched, ensure that it is loaded.
     * Field definitions are also sorted by id.
     * For each section that has NOT been fetched, clear the section (set it to null).
     */
    public void copySections(Application application, SectionSet sectionSet) {
        final String methodName = "copySections";

        logger.log(Level.FINEST, "Entering {0}", methodName);

        if (sectionSet.contains(SectionFlag.PROPERTIES)) {
            // ensure that properties is loaded.
            application.getProperties();
        } else {
            // clear the properties section
            application.setProperties(null);
        }

        if (sectionSet.contains(SectionFlag.FIELDDEFINITIONS)) {
            // ensure that field definitions is loaded.
            application.getFieldDefinitions().size();

            // sort the field definitions
            Collections.sort(application.getFieldDefinitions(),
                    new FieldComparator());
        } else {
            // clear the field definitions section.
            application.setFieldDefinitions(null);
        }

        if (sectionSet.contains(SectionFlag.SECURITY)) {
            // ensure that the security collection is loaded.
            application.getSecurity().size();
        } else {
            // clear the security section
            application.setSecurity(null);
        }

        if (sectionSet.contains(SectionFlag.PERMISSIONS)) {
            // ensure that the permissions is loaded.
            application.getPermissions();
        } else {
            // clear it
            application.setPermissions(null);
        }

        if (sectionSet.contains(SectionFlag.DOCUMENTSECURITY)) {
            // ensure the document security is loaded
            application.getDocumentSecurity().size();
        } else {
            // clear it
            application.setDocumentSecurity(null);
        }

        if (sectionSet.contains(SectionFlag.DOCUMENTPERMISSIONS)) {
            // ensure the document permissions are loaded
            application.getDocumentPermissions();
        } else {
            // clear it
            application.setDocumentPermissions(null);
        }

       
        // need to load lifecyclePolicy name
        if (sectionSet.contains(SectionFlag.LIFECYCLEPOLICY)) {
            application.getLifecyclePolicy();
        } else {
            // clear it
            application.setLifecyclePolicy(null);
        }

        // ensure the workflow config is loaded
        if (sectionSet.contains(SectionFlag.WORKFLOWCONFIG)) {
            application.getWorkflowConfig();
        } else {
            // clear it
            application.setWorkflowConfig(null);
        }

        if (sectionSet.contains(SectionFlag.HISTORY)) {
            // ensure the history is loaded
            application.getHistory();
        } else {
            // clear it
            application.setHistory(null);
        }
        logger.log(Level.FINEST, "Exiting {0}", methodName);
    }

    /**
     * These permissions have been fetched from live data source (Repository).
     * Merge them with those loaded for the application.
     */
    public static void mergeDocumentPermissions(
            Document.Permissions appDocPermissions,
            Document.Permissions providerDocPermissions) {
        // Only the four annotate and lock flags are copied from the provider. Other permission
        // values on the application side are left unchanged.
        appDocPermissions.setAnnotateStandard(providerDocPermissions
                .getAnnotateStandard());
        appDocPermissions.setAnnotateRestricted(providerDocPermissions
                .getAnnotateRestricted());
        appDocPermissions.setAnnotateHidden(providerDocPermissions
                .getAnnotateHidden());
        appDocPermissions.setLockAdministrator(providerDocPermissions
                .getLockAdministrator());
    }

    /**
     * Sort the document security list from the application and the one from
     * the repository provider, then step through both lists (repository
     * provider list, application list).
     * <P>
     * If there is a repository security item (user) which does not exist in the
     * application list, add that security item to the application list.
     * <P>
     * If an application security item does not exist in the repository
     * provider list, leave it unchanged.
     */
    public static void mergeDocumentSecurity(
            List<DocumentSecurity> appDocSecurityList,
            List<DocumentSecurity> repoDocSecurityList) {
        int appLocation; // locator for appDocSecurityList and
        int repoLocation; // repoDocSecurityList
        int comparison; // from comparing names
        DocumentSecurity appDocSecurity = null; // an item from application list
        DocumentSecurity repoDocSecurity = null; // an item from repository
                                                    // provider (data source)
                                                    // list

        // if we don't do this, adding security users from the
        // repository (Content) gives
        // different results than all other data sources (when
        // retrieving document permissions)
        // Also, the lists need to initially be sorted for the
        // comparison below.
        PolicyManager policyManager = PolicyManager.getInstance();
        // Both lists must be prepared and sorted before the walk below, because the merge compares
        // names pairwise and relies on both lists being in ascending name order.
        policyManager.ensureSecurityItems((List) appDocSecurityList);
        policyManager.ensureSecurityItems((List) repoDocSecurityList);

        Collections.sort(appDocSecurityList);
        Collections.sort(repoDocSecurityList);

        // prime the pump
        repoLocation = 0;
        comparison = 0;

        // now pick up any repository (data source) security items that
        // were not present in the application list.
        for (appLocation = 0; (appLocation < appDocSecurityList.size())
                || (repoLocation < repoDocSecurityList.size()); appLocation++) {
            // pick up one from each list
            if (appLocation >= appDocSecurityList.size()) {
                // more repository items than application list items
                repoDocSecurity = repoDocSecurityList.get(repoLocation);
                // The application list is exhausted, so every remaining repository item is
                // appended at the end, because appLocation then equals the current list size.
                comparison = 1; // add data source item to application list
            } else {
                // while there are both application and repository
                // items to compare ...
                if (repoLocation >= repoDocSecurityList.size()) {
                    // more application list items than data source items
                    appDocSecurity = appDocSecurityList.get(appLocation);
                    comparison = -1; // leave as is.
                } else {
                    // check names for wanting to do anything.
                    appDocSecurity = appDocSecurityList.get(appLocation);
                    repoDocSecurity = repoDocSecurityList.get(repoLocation);
                    comparison =
                            appDocSecurity.getName().compareTo(
                                    repoDocSecurity.getName());
                }
            }

            if (comparison == 0) {
                // same name - merge permissions from data source.
                mergeDocumentPermissions(appDocSecurity.getPermissions(),
                        repoDocSecurity.getPermissions());
                // step to the next source list item.
                repoLocation++;
            } else {
                if (comparison > 0) {
                    // application list is after the data source item in
                    // the sort sequence, so it needs to be inserted
                    // into the application list.
                    // need to step data source location.
                    appDocSecurityList.add(appLocation, repoDocSecurity);
                    repoLocation++;

                } // else; application list item is before data source item in
            }
            // order, so there is nothing to do.

        }
    }

    /**
     * Validates that the given application is not null.
     * @param application
     * @throws ImagingException
     */
    public static void validateApplication(Application application) throws ImagingException {
        // A null application is rejected with TCM-01037 before any other work.
        if (application == null) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-01037", new String[0]);
        }
    }
    

    // Internal class which is used to support sorting (primarily)
    // by field ID.
    private class FieldComparator implements Comparator {

        FieldComparator() {
            // nothing to do
        }

        /**
         * Items that are not FieldDefinitions, and fields with equal ids, compare as equal. The
         * Long.compare-style branches avoid the overflow that subtracting long ids would risk.
         */
        public int compare(Object o1, Object o2) {
            if ((o1 instanceof Application.FieldDefinition)
                    && (o2 instanceof Application.FieldDefinition)) {
                Application.FieldDefinition s1 = (Application.FieldDefinition) o1;
                Application.FieldDefinition s2 = (Application.FieldDefinition) o2;
                long id1 = s1.getId();
                long id2 = s2.getId();
                if (id1 < id2) {
                    return -1;
                }
                if (id1 > id2) {
                    return 1;
                }
            }
            return 0;
        }
    }

}
