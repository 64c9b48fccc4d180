package oracle.imaging.repository.ucm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SecurityMember;
import oracle.imaging.Volume;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.CreateDocumentData;
import oracle.imaging.repository.GetSearchApplicationItemData;
import oracle.imaging.repository.ModifyApplicationData;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.UpdateDocumentData;
import oracle.imaging.search.data.CompiledSearch;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.search.data.SearchCompiler;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmRepositoryManager extends RepositoryManager
{
    /**
     * Never populated in this class, so getReservedNames returns an empty list, shared by all
     * instances.
     */
    private static List<String> reservedNames = new ArrayList<String>();
    private static final boolean LIGHT_DETAILS = false;
    private RepositoryDetail repositoryDetail = null;

    /**
     * Class constructor
     * @param connection
     */
    public UcmRepositoryManager (Connection connection)
    {
        super(connection);
    }
    /**
     * Checks if the repository is writeable. This repository is always writeable.
     * @return true
     * @throws ImagingException
     */
    @Override
    public boolean isWriteable() throws ImagingException
    {
        String operationName = "isWriteable";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        // Always true; the enter and exit calls exist only to record timing for the operation.
        boolean writeable = true;

        exitRepositoryOperation(logPoint);
        return writeable;
    }
    /**
     * Checks if the repository (or connection) supports Oracle Imaging.
     *
     * @return true or false
     */
    public boolean supportsImaging () throws ImagingException
    {
        String operationName = "supportsImaging";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        boolean supported = false;

        try
        {
            // Call the custom service used to determine if the repository supports
            // Imaging. If it is supported, it should return some service data.
            UcmRequest ucmRequest = UcmRequest.
                                        createRequestForAdmin(connectionDetails, "IPM_IMAGING_CAPABLE");
            try
            {
                ucmRequest.makeServiceCall();
                // No exception thrown, so it's supported
                supported = true;
            }
            catch (ServiceException e)
            {
                // Ignore and return false
                ExceptionHandler.logAndIgnoreException(logPoint, e);
            }
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
        return supported;
    }
    /**
     * Returns a list of the reserved names that users should be prevented from using.
     * @return Collection, not null.
     */
    @Override
    public List<String> getReservedNames ()
    {
        return reservedNames;
    }
    /**
     * Gets information about the repository such as what repository type. The full detail is retrieved if requested
     * @param completeDetail
     * @return
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public RepositoryDetail getRepositoryDetails (boolean completeDetail) throws ImagingException
    {
      // The cached detail is reused only for light requests. A complete request always calls the
      // server and replaces the cache, so a later light request returns the complete detail.
      if (repositoryDetail == null || completeDetail)
      {
        repositoryDetail = getRepositoryDetailInt(connectionDetails, completeDetail);
      }
      return repositoryDetail;
    }

    private RepositoryDetail getRepositoryDetailInt (Connection.Details details, boolean completeDetail) throws ImagingException
    {
        String operationName = "getRepositoryDetails";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            RepositoryDetail reposDetail = new RepositoryDetail();
            reposDetail.setCompleteDetail(completeDetail);

            // A complete request calls the capability service, which also returns the status
            // fields read below; a light request uses the cheaper system data service.
            String service = completeDetail? "IPM_IMAGING_CAPABLE" : "IPM_GET_SYSTEM_DATA";
            UcmRequest request = UcmRequest.createRequestForAdmin(details, service);
            try
            {
                // make a service call here to get some of the detail and to determine if the server is
                // imaging enabled
                UcmResponse response = request.makeServiceCall();
                String version = response.getLocalDataValue("ProductVersion");
                // A version starting with "10." maps to the older repository type and any other
                // non-empty value to the newer one. When the version is null or empty, the type
                // stays at its default.
                if (version != null && !version.isEmpty())
                {
                    if (version.startsWith("10."))
                    {
                        reposDetail.setRepositoryType(RepositoryDetail.TYPE.UCM10G);
                    }
                    else
                    {
                        reposDetail.setRepositoryType(RepositoryDetail.TYPE.UCM11G);
                    }
                }
                reposDetail.setDatabaseEngine(response.getLocalDataValue("SearchEngineName"));
                if (completeDetail)
                {
                  String status = response.getLocalDataValue("IpmRepositoryStatus");
                  // Application creation is allowed only when the status equals "open", ignoring
                  // case. A null status gives false.
                  reposDetail.setCreateApplications("open".equalsIgnoreCase(status));
                  // Long.valueOf throws NumberFormatException when these values are missing or
                  // non-numeric; that exception is not caught by the ServiceException handler.
                  reposDetail.setAvailableFields(Long.valueOf(response.getLocalDataValue("IpmRepositoryStatusOpenFields")));
                  reposDetail.setAvailableNonTextFields(Long.valueOf(response.getLocalDataValue("IpmRepositoryStatusOpenSData")));
                }
                reposDetail.setFastCheckinForced(response.getLocalDataValueAsBoolean("fastcheckin.forced", false));
                DataResultSet sysFields = response.getDataResultSet("IpmRepository_SystemFields");
                // Each system field is stored under "system." plus its internal id. For example,
                // internal id 5 with name "xTitle" becomes the property "system.5" = "xTitle".
                for (DataObject row : sysFields.getRows())
                {
                  String key = "system.";
                  key += row.get("ipmInternalId");
                  String value = (String)row.get("dName");
                  reposDetail.setProperty(key, value);
                }
                String triggerField = response.getLocalDataValue("profile.trigger");
                // The trigger property is set only when the server returns one, so readers must
                // handle its absence.
                if (triggerField != null)
                {
                  reposDetail.setProperty("system.profileTrigger", triggerField);
                }
                reposDetail.setProperty("doctype.application", response.getLocalDataValue("IpmApplicationDocType"));
                reposDetail.setProperty("doctype.suptcontent", response.getLocalDataValue("IpmSupportingDocType"));
                reposDetail.setProperty("doctype.annotation", response.getLocalDataValue("IpmAnnotationDocType"));
                reposDetail.setProperty("group.suptcontent", response.getLocalDataValue("IpmSecGrpSupporting"));
                reposDetail.setProperty("group.annotation", response.getLocalDataValue("IpmSecurityGroupAnnotations"));
                reposDetail.setProperty("config.autoprefix", response.getLocalDataValue("context.autoNumPrefix"));
            }
            catch (ServiceException e)
            {
                ExceptionHandler.logAndIgnoreException(e);
                reposDetail.setImagingCapable(false);
            }
            return reposDetail;
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Fire the audit event to the repository book keeping managers
     *
     * @param auditEvent audit to fire
     */
    @Override
    public void fireEvent(AuditEvent auditEvent) throws ImagingException
    {
        // The first audit parameter arrives as a document id and is rewritten in place to the
        // value from UcmDocUtils.getDDocName before logging, so the caller's event object is
        // modified.
        UcmAuditManager uam = new UcmAuditManager(connectionDetails);
        String documentId = auditEvent.getParam1();
        auditEvent.setParam1(UcmDocUtils.getDDocName(documentId));
        uam.logAuditableEvent(auditEvent);
    }

    /**
     * Create an application on the repository. For most implementations this should just return a valid
     * ApplicationContext and update it to reflect the current state (all field options populated). The rest of the
     * code will take care of repository setup and field indexing.
     * @param application Application to create
     * @return information needed in case of rollback, if not mapping to a given repository application context can be null or empty string
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public ApplicationContext createApplication (
            Application application) throws ImagingException
    {
        String operationName = "createApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmCreateApplicationImpl createAppImpl = new UcmCreateApplicationImpl(connectionDetails);
            return createAppImpl.createApplication(application);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Operations to occur after an application has been created. Eg execute a SQL statement to index a field.
     * @param contextData
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void postCreateApplication(ApplicationContext contextData) throws ImagingException
    {
        String operationName = "postCreateApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmCreateApplicationImpl createAppImpl = new UcmCreateApplicationImpl(connectionDetails);
            createAppImpl.postCreateApplication(contextData);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Perform any rollback actions that are specific to the repository. For example, remove any indexed columns.
     *
     * @param contextData
     * @param ex Exception to modify
     * @return Exception the original exception or a new wrapping exception
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public ImagingException rollbackCreateApplication(ApplicationContext contextData, ImagingException ex) throws ImagingException
    {
        String operationName = "rollbackCreateApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        // nothing to do
        exitRepositoryOperation(logPoint);
        // No repository-side cleanup is needed, so the caller's exception is returned unchanged.
        return ex;
    }
    /**
     * Modify the application on the repository.
     *
     * @param data Data required for a modify operation
     * @param contextData ApplicationContext generated by a call to createApplication()
     * @return returns the new context data, if applicable
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public ApplicationContext modifyApplication (ModifyApplicationData data,
            ApplicationContext contextData) throws ImagingException
    {
        final String OPERATION_NAME = "modifyApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(OPERATION_NAME);

        try
        {
            UcmModifyApplicationImpl modifyAppImpl = new UcmModifyApplicationImpl(connectionDetails);
            modifyAppImpl.modifyApplication(data.getModifiedApplication(),
                    data.getExistingApplication(),
                    data.getExistingFields(),
                    data.getDeleteFields(),
                    data.getModifyFields(),
                    data.getAddFields(),
                    data.getSectionSet(), contextData);
            // The context is returned unchanged; any changes are applied to the repository through
            // modifyApplication on the implementation.
            return contextData;
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Delete the application on the repository.
     *
     * @param contextData ApplicationContext generated on createApplication
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void deleteApplication (ApplicationContext contextData) throws ImagingException
    {
        String operationName = "deleteApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmDeleteApplicationImpl deleteAppImpl = new UcmDeleteApplicationImpl(connectionDetails);
            deleteAppImpl.deleteApplication(contextData);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Get a list of volumes for this repository.
     *
     * @return List of volumes
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public List<Volume> listVolumes () throws ImagingException
    {
        String operationName = "listVolumes";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        String result = "failure";
        try
        {
            UcmLifecycleOperationImpl impl = new UcmLifecycleOperationImpl(connectionDetails);
            List<Volume> volumes = impl.listVolumes(SessionContext.getUserLocale());

            // The result text is only set once the list is obtained, so a failure logs "failure".
            result = volumes.size() + " volumes";
            return volumes;
        }
        finally
        {
            exitRepositoryOperation(logPoint, result);
        }
    }
    /**
     * @return the default volume
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public Volume getDefaultVolume () throws ImagingException
    {
        String operationName = "getDefaultVolume";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmLifecycleOperationImpl impl = new UcmLifecycleOperationImpl(connectionDetails);
            return impl.getDefaultVolume(SessionContext.getUserLocale());
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Retrieve all retention policies so a user can choose one.
     *
     * @return a List of policy names.
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public List<String> listRetentionPolicies () throws ImagingException
    {
        String operationName = "listRetentionPolicies";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmLifecycleOperationImpl impl = new UcmLifecycleOperationImpl(connectionDetails);
            return impl.listRetentionPolicies();
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Connect the specified user, with the associated groups, to the repository
     *
     * @param locale connection locale for message resource
     * @param user the security member for the user connecting to the repository
     * @param groups a list of security members for the groups to which the user is associated
     * @throws oracle.imaging.ImagingException an exception if the connection couldn't be established
     */
    @Override
    public void connect (Locale locale, SecurityMember user, List<SecurityMember> groups) throws ImagingException
    {
        // Connecting and disconnecting involve no repository call; only timing is recorded.
        String operationName = "connect";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }
    /**
     * Disconnect from the repository
     *
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void disconnect () throws ImagingException
    {
        String operationName = "disconnect";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }
    /**
     * get Document Permission security member permissions
     *
     * @param contextData
     * @return the document permissions
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public Document.Permissions getDocumentPermissions(ApplicationContext contextData)
        throws ImagingException
    {
        String operationName = "getDocumentPermissions";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmPermissionManager pm = new UcmPermissionManager(connectionDetails);
            return pm.getDocumentPermissions(contextData);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
      * get Document Security security member
      *
      * @param contextData
      * @return List<Application.DocumentSecurity> of supported SecurityMember entries
      * @throws oracle.imaging.ImagingException
      */
     @Override
     public List<Application.DocumentSecurity> getDocumentSecurity(ApplicationContext contextData)
         throws ImagingException
     {
       String operationName = "getDocumentSecurity";
       TimingLogPoint logPoint = enterRepositoryOperation(operationName);

       try
       {
         UcmPermissionManager pm = new UcmPermissionManager(connectionDetails);
         return pm.getDocumentSecurity(contextData);
       }
       finally
       {
           exitRepositoryOperation(logPoint);
       }
     }

    /**
     * This method operates differently when the source and destination repositories are the same.
     * In such cases this method will define the copy to be a move on the server.
     *
     * Move or copy the given document, including all annotations. This is an all or nothing operation, and no
     * reporting will be done.
     * @param sourceDocument
     * @param destinationApplication
     * @param fieldValues new field values for the moved document. namely oracle.imaging.Constants.FN_TITLE is sometimes set to the file name
     * @param timeout document upload timeout, in milliseconds
     * @param sourceContextData
     * @param targetContextData
     * @param dstRepository The destination application is not enough to determine the destination, so we deduce the destination from its repositoryManager.
     * @return the new document id
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public String moveDocumentTo (Document sourceDocument,
            Application destinationApplication,
            List<Document.FieldValue> fieldValues,
            int timeout,
            ApplicationContext sourceContextData,
            ApplicationContext targetContextData,
            RepositoryManager dstRepository)
            throws ImagingException
    {
        String operationName = "moveDocumentTo";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            // Version 1 means the document has a single version. A single-version document stays
            // on the server-side move only when the destination repository is this one; any
            // document with more versions always goes through the cross-repository copy so that
            // every older version is carried over.
            if (sourceDocument.getProperties().getVersion() <= 1)   //if there is only one document in the ddocname sequence
            {
                //Handle document move or copy across repos if needed
                if (!dstRepository.getNameId().equals(nameId))
                {
                    return moveDocumentAcrossRepositories(sourceDocument, destinationApplication, fieldValues, timeout, sourceContextData, targetContextData, dstRepository);
                }
            }
            else    //if there are more versions than original then move as many old versions as available
            {
                return moveDocumentAcrossRepositories(sourceDocument, destinationApplication, fieldValues, timeout, sourceContextData, targetContextData, dstRepository);
            }

            UcmMoveDocumentImpl moveDocumentImpl = new UcmMoveDocumentImpl(connectionDetails);
            return moveDocumentImpl.moveDocumentTo(sourceDocument, destinationApplication, fieldValues, targetContextData);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }


    /**
     * Copies every version of the document, with its annotations, to the destination repository
     * and then deletes the source document.
     * @param sourceDocument
     * @param destinationApplication
     * @param fieldValues
     * @param timeout
     * @param sourceContextData
     * @param targetContextData
     * @param dstRepository
     * @return
     * @throws oracle.imaging.ImagingException
     */
    private String moveDocumentAcrossRepositories(Document sourceDocument, Application destinationApplication,
                                     List<Document.FieldValue> fieldValues, int timeout,
                                     ApplicationContext sourceContextData, ApplicationContext targetContextData,
                                     RepositoryManager dstRepository)
            throws ImagingException
    {
        // Only the source application's context is supplied, keyed by its id, because every
        // version requested below belongs to that one application.
        Map<Long, ApplicationContext> appContextMap = new HashMap<Long, ApplicationContext>();
        appContextMap.put(sourceContextData.getAppId(), sourceContextData);
        // One request slot per version, numbered 1..N with the same id each time. For example, a
        // document at version 3 yields ids {id, id, id} and versions {1, 2, 3}. The cast assumes
        // the version fits in an int.
        int prevVersions = (int)sourceDocument.getProperties().getVersion();
        String[] docIds = new String[prevVersions];
        long[] versions = new long[prevVersions];
        for(int i=0; i < versions.length; i++)
        {
            docIds[i] = sourceDocument.getId();
            versions[i] = i+1;
        }
        // All section flags are requested so each version arrives with its full properties and
        // name.
        List<Document> docVersions = getDocuments(docIds, versions, appContextMap, Document.SectionSet.of(Document.SectionFlag.values()).getEnumSet());

        Connection.Details dstConnectionDetails = dstRepository.getConnectionDetails();
        // Details for the destination are fetched fresh through the private helper rather than
        // getRepositoryDetails, which caches only this repository's details; light detail is
        // enough to build the create and update calls.
        RepositoryDetail dstReposDetail = getRepositoryDetailInt(dstConnectionDetails, false);
        String newDocId = null;
        InputStream inputStream = null;
        InputStream annotations = null;
        try
        {
            for(Document doc : docVersions)
            {
                inputStream = retrieveRawDocument(doc.getId(), doc.getProperties().getVersion());
                String fileName = ServerUtils.updateFilenameExtension(doc.getName(), doc.getProperties().getMimeType());

                // The first version creates the new document. Each later version is checked in as
                // an update of the id returned by the previous step, so the versions must be
                // processed in ascending order or updateDocument would receive a null id.
                if (doc.getProperties().getVersion() <= 1)
                {
                    UcmCreateDocumentImpl ucmCreateDocumentImpl = new UcmCreateDocumentImpl(dstConnectionDetails, dstReposDetail);
                    newDocId = ucmCreateDocumentImpl.createDocument(inputStream, fileName, fieldValues, -1, -1,
                                                        targetContextData, destinationApplication, timeout);
                }
                else
                {
                    UcmUpdateDocumentImpl ucmUpdateDocumentImpl = new UcmUpdateDocumentImpl(dstConnectionDetails, dstReposDetail);
                    newDocId = ucmUpdateDocumentImpl.updateDocument(newDocId, inputStream, fieldValues, fileName, true,
                            targetContextData, destinationApplication, timeout);
                }

                // Annotations are read per version from this repository and written to the newly
                // created version. A null stream means the version has none and nothing is
                // written.
                RepositoryDetail srcReposDetail = getRepositoryDetails(false);
                UcmAnnotationImpl srcUcmAnnotationImpl = new UcmAnnotationImpl(connectionDetails, srcReposDetail);
                UcmAnnotationImpl dstUcmAnnotationImpl = new UcmAnnotationImpl(dstConnectionDetails, dstReposDetail);
                annotations = srcUcmAnnotationImpl.getAnnotations(doc.getId(), doc.getProperties().getVersion(), sourceContextData);
                if (annotations != null)
                {
                    dstUcmAnnotationImpl.setAnnotations(newDocId, annotations, targetContextData, true);
                }
            }
        }
        finally
        {
            // Only the streams from the last loop pass are still referenced here; close failures
            // are swallowed so they cannot hide an exception from the copy.
            if (inputStream  != null)
            {
                try { inputStream.close(); } catch (Exception e) {}
            }
            if (annotations != null)
            {
                try { annotations.close(); } catch (Exception e) {}
            }
        }

        // The source is deleted only after every version has been copied. Any exception above
        // skips this, leaving the source in place.
        UcmDeleteDocumentImpl ucmDeleteDocumentImpl = new UcmDeleteDocumentImpl(connectionDetails);
        ucmDeleteDocumentImpl.deleteDocuments(new String[] {sourceDocument.getId()});

        return newDocId;
    }


    /**
     * Store the specified document in the repository. This is an all or nothing operation, and no reporting will be
     * done. There is no indication of partial success. If the batchId (with batchSeq) represents an original set of pages,
     * and this is then split into multiple documents, then there will be multiple
     * documents with the same batch id (and 1 onwards for the batch sequence).
     *
     * @param stream the input stream representing the result of the merged document
     * @param data the CreateDocumentData to be associated with the new document
     * @param contextData information about the document ie annotation doctype, security group
     * @return the new document id
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public String createDocument (InputStream stream, CreateDocumentData data, ApplicationContext contextData)
            throws ImagingException
    {
        String operationName = "createDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        // if the tenant is known in this request then we reset the tenant context to make sure
        // that the correct tenant is always found
        if(data.getTenant() != null)
        {
            SessionContext.getUser().setTenantName(data.getTenant());
        }

        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmCreateDocumentImpl impl = new UcmCreateDocumentImpl(connectionDetails, reposDetail);
            return impl.createDocument(stream, data.getFileName(), data.getFieldValues(), data.getBatchId(),
                    data.getBatchSeq(), contextData, data.getApplication(), data.getDocumentFileTimeOut());
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Gets the document id for a given batch id (and sequence). We currently assume that there is only one document for the requested batchId
     * and sequence. This is irrespective of version.
     * @param batchId
     * @param batchSeq
     * @param batchApp - the temp application which has the batch ID info
     * @return
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public String getBatchDocument(long batchId, long batchSeq, Application batchApp) throws ImagingException
    {
        String operationName = "getBatchDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            DefinitionManager<Application> definitionManager = new DefinitionManager<Application>(Application.class);
            // The repository application id comes from the stored context of the batch application
            // and is used to look up the batch document there.
            ApplicationContext contextData = definitionManager.getApplicationContextData(batchApp);
            String csAppId = contextData.get("REPOSITORY_APP_ID");

            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmGetDocumentsImpl impl = new UcmGetDocumentsImpl(connectionDetails, reposDetail);
            return impl.getBatchDocument(batchId, batchSeq, csAppId);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Delete the specified documents from the repository.
     *
     * @param docIds the ids of the documents to be deleted
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void deleteDocuments (String[] docIds) throws ImagingException
    {
        String operationName = "deleteDocuments";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmDeleteDocumentImpl impl = new UcmDeleteDocumentImpl(connectionDetails);
            impl.deleteDocuments(docIds);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }

    }
    /**
     * @param documentIds - the ids of the documents wanted
     * @param versions version of documents required
     * @param appsContextData - a map of application context data keyed by application id
     * @param sectionSet
     * @return the document result set.
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public List<Document> getDocuments(String[] documentIds, long[] versions, Map<Long,ApplicationContext> appsContextData, EnumSet sectionSet) throws ImagingException
    {
        String operationName = "getDocuments";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmGetDocumentsImpl impl = new UcmGetDocumentsImpl(connectionDetails, reposDetail);
            return impl.getDocuments(documentIds, versions, appsContextData, sectionSet);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Lock the specified document from the repository.
     *
     * @param documentId the id of the document to be locked
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void lockDocument (String documentId) throws ImagingException
    {
        String operationName = "lockDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmLockUnlockDocumentImpl impl = new UcmLockUnlockDocumentImpl(connectionDetails);
            impl.lockDocument(documentId);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }

    }
    /**
     * Unlock the specified document from the repository.
     *
     * @param documentId the id of the document to be unlocked
     * @param lockAdmin passed through to the unlock operation
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void unlockDocument (String documentId, boolean lockAdmin) throws ImagingException
    {
        String operationName = "unlockDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmLockUnlockDocumentImpl impl = new UcmLockUnlockDocumentImpl(connectionDetails);
            impl.unlockDocument(documentId, lockAdmin);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }

    }
    /**
     * Sets supporting content with the given key to the specified document.
     *
     * @param documentId content item id
     * @param key supporting content name. null means unnamed supporting content.
     * @param fileName the filename of the supporting content
     * @param stream content stream
     * @param contextData
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void setSupportingContent (String documentId,
            String key,
            String fileName,
            InputStream stream,
            ApplicationContext contextData) throws
            ImagingException
    {
        String operationName = "setSupportingContent";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmSupportingContentImpl supportingContentImpl = new UcmSupportingContentImpl(connectionDetails, reposDetail);
            supportingContentImpl.setSupportingContent(documentId, key, fileName, stream, contextData);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Retrieves the supporting content for the given document.
     * Note: The InputStream that is returned should be closed by the caller (in a finally block).
     *
     * @param documentId - the document to get the supporting content for
     * @param key - the supporting document name. null means unnamed supporting content.
     * @return the supporting content retrieved for the given document
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public InputStream getSupportingContent(String documentId, String key) throws ImagingException
    {
        String operationName = "getSupportingContent";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmSupportingContentImpl supportingContentImpl = new UcmSupportingContentImpl(connectionDetails, reposDetail);
            return supportingContentImpl.getSupportingContent(documentId, key);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Retrieves the supporting content information: map of related content name, to displayable name.
     *
     * @param documentId - the document to get the supporting content information for
     * @return the map of related content
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public Map<String, String> getSupportingContentInformation(String documentId) throws ImagingException
    {
        String operationName = "getSupportingContentKeys";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmSupportingContentImpl supportingContentImpl = new UcmSupportingContentImpl(connectionDetails, reposDetail);
            return supportingContentImpl.getSupportingContentInformation(documentId);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Retrieves the annotation contents from the repository for the given document
     *
     * @param documentId document id for annotation stream retrieval request
     * @param version document's version
     * @param contextData
     * @return an annotation stream to be saved or displayed to the user
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public InputStream getAnnotations(String documentId, long version, ApplicationContext contextData)
            throws ImagingException
    {
        String operationName = "getAnnotations";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmAnnotationImpl annnotationsImpl = new UcmAnnotationImpl(connectionDetails, reposDetail);
            return annnotationsImpl.getAnnotations(documentId, version, contextData);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Sets the passed annotation stream, with a page count of 0.
     *
     * @param documentId document id to associate this stream with
     * @param stream stream containing the annotations to be saved to the document
     * @param contextData
     * @param isRedacted true if the stream is redacted
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void setAnnotations(String documentId, InputStream stream, ApplicationContext contextData, boolean isRedacted)
            throws ImagingException
    {
        // A page count of 0 is passed to the five-argument overload.
        setAnnotations(documentId, stream, contextData, isRedacted, 0);
    }
    /**
     * Sets the passed annotation stream.
     *
     * @param documentId document id to associate this stream with
     * @param stream stream containing the annotations to be saved to the document
     * @param contextData
     * @param isRedacted true if the stream is redacted
     * @param pageCount page count of the document
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public void setAnnotations(String documentId, InputStream stream, ApplicationContext contextData,
                               boolean isRedacted, int pageCount)
            throws ImagingException
    {
        String operationName = "setAnnotations";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmAnnotationImpl annnotationsImpl = new UcmAnnotationImpl(connectionDetails, reposDetail);
            annnotationsImpl.setAnnotations(documentId, stream, contextData, isRedacted, pageCount);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Deletes annotations from the repository.
     *
     * @param documentId document id to delete annotations for
     * @param contextData
     * @throws oracle.imaging.ImagingException
     */
    public void deleteAnnotations(String documentId, ApplicationContext contextData) throws ImagingException
    {
        String operationName = "deleteAnnotations";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmAnnotationImpl annnotationsImpl = new UcmAnnotationImpl(connectionDetails, reposDetail);
            annnotationsImpl.deleteAnnotations(documentId, contextData);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Retrieves a document from the repository. The InputStream that is returned should be closed by the
     * caller (in a finally block).
     *
     * @param documentId the document identifier
     * @param version the version of the document to get. Set to -1 if you want the current document (i.e. The latest
     * version).
     * @return the contents of this document
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public InputStream retrieveRawDocument (String documentId, long version) throws ImagingException
    {
        String operationName = "retrieveRawDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            UcmRetrieveDocumentImpl retrieveDocImpl = new UcmRetrieveDocumentImpl(connectionDetails);
            // A version of -1 selects the latest version; any other value is passed through as a
            // specific version.
            if (-1 == version)
            {
                return retrieveDocImpl.retrieveRawDocument(documentId);
            }
            return retrieveDocImpl.retrieveRawDocument(documentId, version);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Make an entry in the repository bookkeeping audit database
     * for a Document Retrieval Event.
     *
     * @param docId id of document retrieved
     */
    @Override
    public void makeRetrievalAuditEntry (String docId) throws ImagingException
    {
        String operationName = "makeRetrievalAuditEntry";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            AuditEvent auditEvent = new AuditEvent();
            // The document id goes in the first parameter, which fireEvent rewrites before
            // logging.
            auditEvent.setParam1(docId);
            auditEvent.setType(AuditEvent.Type.DOCUMENT_RETRIEVE);
            fireEvent(auditEvent);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Make an entry in the repository bookkeeping audit database
     * for a Workflow Inject.
     *
     * @param docId id of document injected
     */
    @Override
    public void makeWorkflowAuditEntry (String docId) throws ImagingException
    {
        String operationName = "makeWorkflowAuditEntry";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            AuditEvent auditEvent = new AuditEvent();
            auditEvent.setParam1(docId);
            auditEvent.setType(AuditEvent.Type.WORKFLOW_INJECT);
            fireEvent(auditEvent);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Update the specified existing document in the repository.
     *
     * @param documentId - existing document id to update
     * @param stream - stream to be uploaded
     * @param udd UpdateDocumentData for a document content update operation
     * @param contextData
     * @return the new document id
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public String updateDocument (String documentId, InputStream stream, UpdateDocumentData udd, ApplicationContext contextData)
            throws ImagingException
    {
        String operationName = "updateDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmUpdateDocumentImpl impl = new UcmUpdateDocumentImpl(connectionDetails, reposDetail);
            return impl.updateDocument(documentId, stream, udd.getFieldValues(), udd.getFileName(),
                    udd.getVersionAnnotations(), contextData, udd.getApplication(), udd.getDocumentFileTimeOut());
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Determine if the status of the given document has changed. status is used to determine if
     * the last known status still matches that stored in the repository.
     * @param documentId
     * @param status
     * @return
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public boolean hasStatusChanged (String documentId, String status) throws ImagingException
    {
        String operationName = "hasStatusChanged";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

        try
        {
            RepositoryDetail reposDetail = getRepositoryDetails(false);
            UcmGetDocumentsImpl impl = new UcmGetDocumentsImpl(connectionDetails, reposDetail);
            return impl.hasStatusChanged(documentId, status);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    @Override
    public PersistedSearch.RepositoryApplicationItem getSearchApplicationItem(GetSearchApplicationItemData data, ApplicationContext contextData) throws ImagingException
    {
        String operationName = "getSearchApplicationItem";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);

      try
      {
        Application selectedApp = data.getSelectedApp();
        Application.FieldDefinition field = data.getField();
        PersistedSearch.RepositoryApplicationItem appItem = new PersistedSearch.RepositoryApplicationItem();

        appItem.setApplicationId(selectedApp.toNameId());
        // The repository application id in the context must be a numeric string, or Long.parseLong
        // throws NumberFormatException.
        appItem.setRepositorySourceId(new NameId(Long.parseLong(contextData.get("REPOSITORY_APP_ID")), selectedApp.getName()));
        // determine the value of the WHERE clause in a search expression comparing to this field
        if (field != null)
        {
            appItem.setRepositoryFieldId(contextData.get(UcmInternalConstants.Context.getFieldNameKey(field.getId())));
            appItem.setFieldId(field.toNameId());
            appItem.setFieldDecimal(field.getType() == FieldType.DECIMAL);
            appItem.setFieldScale(field.getScale());
        }
        else if (data.getProperty() != null)
        {
            appItem.setRepositoryFieldId(data.getProperty().name());
        }
        // Search results are keyed by the repository's "dDocId" column in every case.
        appItem.setRepositoryDocumentId("dDocId");

        return appItem;
      }
      finally
      {
        exitRepositoryOperation(logPoint);
      }
    }

    @Override
    public CompiledSearch compileSearchExpression(PersistedSearch search, List<SearchArgument> searchArguments, Application app, Search.ApplicationExpression appTree)
            throws ImagingException
    {
        // Compilation makes no repository call here, so it is not wrapped in timing log points.
        RepositoryDetail reposDetail = getRepositoryDetails(false);
        SearchCompiler compiler = new UcmSearchCompiler(connectionDetails, reposDetail);

        return compiler.compileSearchExpressions(search, searchArguments, app, appTree);
    }

    @Override
    public Search.ResultSet executeCompiledSearch(CompiledSearch compiledSearch) throws ImagingException
    {
        String operationName = "executeSearch";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            // The cast assumes the compiled search came from this repository's
            // compileSearchExpression; any other CompiledSearch type throws ClassCastException.
            UcmCompiledSearch search = (UcmCompiledSearch)compiledSearch;
            return search.execute();
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Lists the applications available to the given user.
     * @param user
     * @param userTenant
     * @param permission
     * @throws oracle.imaging.ImagingException
     * @return
     */
    @Override
    public List<NameId> listApplicationsForUser(String user, String userTenant, String permission) throws ImagingException
    {
        String operationName = "listApplicationsForUser";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            return new UcmListApplicationsForUser(connectionDetails).execute(user, userTenant, permission);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    /**
     * Lists the applications in the repository.
     * @return
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public List<NameId> listApplications() throws ImagingException
    {
        String operationName = "listApplications";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            return new UcmListApplications(connectionDetails).listApplications();
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Returns the application context for the given repository application id.
     * @param ucmId
     * @param application
     * @return
     * @throws oracle.imaging.ImagingException
     */
    @Override
    public ApplicationContext getApplicationContext(long ucmId, Application application) throws ImagingException
    {
        // Logged under the same operation name as listApplications.
        String operationName = "listApplications";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            return new UcmListApplications(connectionDetails).getAppInfo(ucmId, application);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Set system guid for the given applications.
     * @param repoAppIds
     */
    @Override
    public void setSystemGuidForApplications(List<String> repoAppIds) throws ImagingException
    {
        String operationName = "setSystemGuidForApplications";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            new UcmUpdateAppsSystemGuid(connectionDetails).execute(repoAppIds);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
}
