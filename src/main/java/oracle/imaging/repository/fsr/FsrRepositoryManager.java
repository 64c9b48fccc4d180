package oracle.imaging.repository.fsr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.BasePermissions;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SecurityMember;
import oracle.imaging.ValidationError;
import oracle.imaging.Volume;
import oracle.imaging.common.DocumentId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Persistence;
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
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;

/**
 * File system based RepositoryManager. Application definitions, document
 * definitions, document data, supporting content and annotations are stored
 * as files in the directory given by the "fsr.path" connection detail.
 */
public class FsrRepositoryManager extends RepositoryManager
{
    private String repositoryDirectory;

    private enum FileExt {APPDEF, DOCDEF, DOCDATA, DOCSC, DOCANN}

    private Logger logger;
    private NameId nameId;
    private Connection.Details connectionDetails;

    private static class RepoData
    {
        Map<String, byte[]> annotationData = new HashMap<String, byte[]>();
        Map<String, byte[]> supportingContentData = new HashMap<String, byte[]>();
    }

    public FsrRepositoryManager(Connection connection)
    {
        super(connection);  
        // If "fsr.path" is absent, repositoryDirectory is null and every file name begins with
        // "null\".
        this.repositoryDirectory = connection.findDetailValue("fsr.path");
    }

    /**
     * Persists the application definition to a file.
     *
     * @param application The persisted Application object.
     * @return The ApplicationContext containing the generated repository id under 'id'
     *         and the application name under 'name'.
     */
    @Override
    public ApplicationContext createApplication(Application application)
                    throws ImagingException
    {
        final String operationName = "createApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        InputStream is = null;
        try
        {
            // The id is used both as the APPDEF file name and as the "id" that deleteApplication
            // and findApplication parse back with Long.valueOf.
            long rId = generateId();
            is = Persistence.objToStream(application);
            // A failed save throws, so no context is returned when the definition file could not
            // be written.
            saveInputStream(is, getFileName(FileExt.APPDEF, rId));
            ApplicationContext contextData = new ApplicationContext();
            contextData.put("id", Long.toString(rId));
            contextData.put("name", application.getName());
            return contextData;
        }
        finally
        {
            try
            {
                // Closing errors are swallowed so they cannot replace the result or an exception
                // already being thrown.
                if(is != null) is.close();
            }
            catch(Exception ex)
            {
                // do nothing
            }
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Undo whatever createApplication did in the case where the create
     * application did not succeed (and no audit has been written). Return an
     * ImagingException representing the
     * error. We do not throw here as there may be other important exceptions.
     *
     * @param contextData Data from a previous return from createApplication.
     * @return An imaging exception representing the rollback error.
     */
    @Override
    public ImagingException rollbackCreateApplication(ApplicationContext contextData, ImagingException ex)
            throws ImagingException
    {
        final String operationName = "rollbackCreateApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        // Nothing is undone here: the APPDEF file written by createApplication stays on disk. The
        // given exception is returned unchanged.
        exitRepositoryOperation(logPoint);
        return ex;
    }

    /**
     * Deletes the application definition file, if it exists.
     *
     * @param contextData Contains the repository id of the application under 'id'.
     */
    @Override
    public void deleteApplication(ApplicationContext contextData)
            throws ImagingException
    {
        final String operationName = "deleteApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            // Parses the same numeric id that createApplication stored. The result of delete() is
            // ignored, so a file that cannot be deleted is not reported.
            Long rId = Long.valueOf(contextData.get("id"));
            File appFile = new File(getFileName(FileExt.APPDEF, rId.longValue()));
            if(appFile.exists())
            {
                appFile.delete();
            }
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Use {@link #getDocumentSecurity} to return a permission map with a Permission entry for the
     * current session user. The returned permissions should reflect the "OR" of
     * the current user and all current groups. A permission will be set if it is
     * set for the current user, or any group.
     *
     * @param contextData required to lookup the object defining the permissions.
     * @return Permissions affected by the user and groups. NULL implies that the application
     *         no longer exists!
     */
    @Override
    public Document.Permissions getDocumentPermissions(ApplicationContext contextData)
            throws ImagingException
    {
        final String operationName = "getDocumentPermissions";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            // Returns null when the definition file is missing. Any other failure, including a bad
            // id or a deserialization error, is wrapped in an ImagingException with the user's
            // locale.
            Application application = findApplication(contextData);
            if (application == null)
            {
                //TODO:What to do here?
                return null;
            }
            List<Application.DocumentSecurity> security = application.getDocumentSecurity();
            return loadPermissions(security);
        }
        catch (Exception e)
        {
            //TODO: Better exception handling
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Returns the Application Document Security list. Returns NULL if the context data doesn't point
     * to an existing application.
     *
     * @param contextData which defines the object containing the Document Security list.
     * @return Application Document Security list. Returns NULL if the context data doesn't point to
     *         an existing application.
     */
    @Override
    public List<Application.DocumentSecurity> getDocumentSecurity(ApplicationContext contextData)
            throws ImagingException
    {
        final String operationName = "getDocumentSecurity";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            Application application = findApplication(contextData);
            if (application == null)
            {
                //TODO:What to do here?
                return null;
            }

            return application.getDocumentSecurity();
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Look for a given document using provided parameters
     * @param batchId id of batch document is part of
     * @param batchSeq sequence of document in batch
     * @param batchApp Application associated with batch
     * @return always null; batches are not supported.
     */
    @Override
    public String getBatchDocument(long batchId, long batchSeq,
                                   Application batchApp) throws ImagingException
    {
        return null;
    }

    /**
     * Delete one or more documents.
     *
     * @param docIds String encoded DocumentIds.
     */
    @Override
    public void deleteDocuments(String[] docIds)
            throws ImagingException
    {
        final String operationName = "deleteDocuments";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }

    /**
     * Return a list of documents. Documents whose definition file
     * does not exist are skipped.
     *
     * @param documentIds       IDs of documents to retrieve.
     * @param versions          For each page that needs the "latest" version, leave the version entry 0.
     * @param appsContextData   application data for each applicationVolumeId referenced in the documentIds. The Map is keyed on the applicationVolumeId
     *                          represented as a long where the low order 4 bytes are the applicationId and the high order 4 bytes are the volumeId.
     * @param sectionSet        Which sections are to be returned.
     * @return A list of the found documents.
     */
    @Override
    public List<Document> getDocuments(String[] documentIds,
                                       long[] versions,
                                       Map<Long, ApplicationContext> appsContextData,
                                       EnumSet sectionSet) throws ImagingException
    {

        final String operationName = "getDocuments";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            List<Document> returnDocs = new ArrayList<Document>();
            for (String docId : documentIds)
            {
                // The repository part of each id becomes the file key. An id containing a path
                // separator makes getFileName throw IllegalArgumentException for the whole call.
                // Ids without a definition file are left out, so the result can be shorter than
                // documentIds and indexes do not line up. The versions and appsContextData
                // arguments are not read.
                String rId = DocumentId.getRepositoryDocId(docId);
                File docFile = new File(getFileName(FileExt.DOCDEF, rId));
                if(docFile.exists())
                {
                    Document repoDoc = loadDocument(rId);
                    // A fresh Document gets only the sections asked for in sectionSet; id and name
                    // are always copied.
                    Document returnDoc = new Document();
                    returnDoc.setId(repoDoc.getId());
                    returnDoc.setName(repoDoc.getName());
                    if(sectionSet.contains(Document.SectionFlag.PROPERTIES))
                    {
                        returnDoc.setProperties(getDocumentProperties(repoDoc.getProperties()));
                    }
                    if(sectionSet.contains(Document.SectionFlag.FIELDVALUES))
                    {
                        returnDoc.setFieldValues(repoDoc.getFieldValues());
                    }
                    if(sectionSet.contains(Document.SectionFlag.PERMISSIONS))
                    {
                        // The user's document permissions on the application of the document.
                        returnDoc.setPermissions(IpmSecurityManager.getDocumentPermissions(DocumentId.getApplicationId(docId)));
                    }
                    if(sectionSet.contains(Document.SectionFlag.HISTORY))
                    {
                        returnDoc.setHistory(repoDoc.getHistory());
                    }
                    returnDocs.add(returnDoc);
                }
            }
            return returnDocs;
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Constructs a Document Properties object from the stored repository properties.
     *
     * @param repoProps the properties read from the document definition file
     * @return a copy of the properties, marked as the latest version
     */
    private Document.Properties getDocumentProperties(Document.Properties repoProps)
    {
        Document.Properties docProps = new Document.Properties();
        docProps.setBatchId(repoProps.getBatchId());
        docProps.setCreateDate(repoProps.getCreateDate());
        docProps.setCreator(repoProps.getCreator());
        // Only one version is stored, so it is the latest.
        docProps.setIsLatestVersion(true);
        docProps.setLastModifiedBy(repoProps.getLastModifiedBy());
        docProps.setLastModifiedDate(repoProps.getLastModifiedDate());
        docProps.setLockedBy(repoProps.getLockedBy());
        docProps.setMimeType(repoProps.getMimeType());
        docProps.setSize(repoProps.getSize());
        docProps.setVersion(repoProps.getVersion());
        docProps.setVolumeName(repoProps.getVolumeName());
        docProps.setVolumeDate(repoProps.getVolumeDate());
        return docProps;
    }

    /**
     * @return true if at least one volume is writable.
     * @throws ImagingException
     */
    @Override
    public boolean isWriteable() throws ImagingException
    {
        final String operationName = "isWriteable";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        boolean z = true;
        exitRepositoryOperation(logPoint);
        return z;
    }

    /**
     * Copies the specified document to the specified permanent storage application volume.
     *
     * @param sourceDocument      Source document
     * @param destinationApplication   Destination IpmApplication
     * @param fieldValues         the field values map to persist in the destination repository
     * @param contextData         identifies the source application instance.
     * @param dstRepository       identifies the destination RepositoryManager
     * @param copyAnnotations     copy annotation flag
     * @return The document ID of the destination document. Subsequence retrievals of the document will use this ID.
     */
    public String copyDocumentTo(Document sourceDocument, Application destinationApplication,
             List<Document.FieldValue> fieldValues, ApplicationContext contextData, RepositoryManager dstRepository, boolean copyAnnotations) throws ImagingException
    {
        final String operationName = "copyDocumentTo";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        String s = null;
        exitRepositoryOperation(logPoint);
        return s;
    }

    /**
     * Moves the specified document to the specified permanent storage application volume.
     *
     * @param sourceDocument      Source document
     * @param destinationApplication IpmApplication
     * @param fieldValues         the field values map to persist in the destination repository
     * @param timeout             timeout value to move a locked document. Unsupported at this time.
     * @param sourceContextData         identifies the source application instance.
     * @param destinationContextData         identifies the destination application instance.
     * @param dstRepository identifies the destination RepositoryManager
     * @return The document ID of the destination document. Subsequence retrievals of the document will use this ID.
     */
    @Override
    public String moveDocumentTo(Document sourceDocument, Application destinationApplication, List<Document.FieldValue> fieldValues, int timeout, ApplicationContext sourceContextData, ApplicationContext destinationContextData, RepositoryManager dstRepository) throws ImagingException
    {
        final String operationName = "moveDocumentTo";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        String s = null;
        exitRepositoryOperation(logPoint);
        return s;
    }

    /**
     * Lock a document in the repository.
     * Normally throws an ImagingException if the document is already locked (even
     * if locked by you).
     *
     * @param documentId The ID of the document to lock.
     */
    @Override
    public void lockDocument(String documentId)
            throws ImagingException
    {
        final String operationName = "lockDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }

    /**
     * Unlock a document in the repository. Note that this method is called for
     * both checkins and document deletes.
     * Normally throws an ImagingException if the document is not locked.
     *
     * @param documentId The ID of the document to unlock.
     * @param lockAdmin  true if the current user is the lock admin, false otherwise.
     */
    @Override
    public void unlockDocument(String documentId, boolean lockAdmin)
            throws ImagingException
    {
        final String operationName = "unlockDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }

    /**
     * Set supporting content data into another document.
     *
     * @param documentId
     * @param key the data referred to when storing into the destination repository. Unique in a given serialization stream.
     * @param fileName
     * @param stream
     */
    @Override
    public void setSupportingContent(String documentId, String key, String fileName, InputStream stream, ApplicationContext contextData)
            throws ImagingException
    {
        final String operationName = "setSupportingContent";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            String rId = DocumentId.getRepositoryDocId(documentId);
            // Files are keyed "<repositoryId>_<key>". getSupportingContent must build the key the
            // same way, and a key with a path separator is rejected by getFileName.
            String sckey = rId + '_' + key;
            // No content removes what the key holds (DocumentServiceImpl lets a null stream through).
            if (stream == null)
                new File(getFileName(FileExt.DOCSC, sckey)).delete();
            else
                saveInputStream(stream, getFileName(FileExt.DOCSC, sckey));
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * The data referred to when storing into the destination repository.
     *
     * @param documentId
     * @param key        the data referred to when storing into the destination repository. Unique in a given serialization stream.
     * @return supportingContentStream. NULL if there is none.
     */
    @Override
    public InputStream getSupportingContent(String documentId, String key)
            throws ImagingException
    {
        final String operationName = "getSupportingContent";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            String rId = DocumentId.getRepositoryDocId(documentId);
            String sckey = rId + '_' + key;
            // A missing file gives null rather than an exception, matching the documented "NULL if
            // there is none". The caller owns the returned stream and must close it.
            File file = new File(getFileName(FileExt.DOCSC, sckey));
            if (!file.exists())
            {
                return null;
            }
            try
            {
                return new FileInputStream(file);
            }
            catch (FileNotFoundException e)
            {
                //TODO: handle exception
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            catch (IOException e)
            {
                //TODO: handle exception
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    // Supporting content information is not tracked; an empty map is returned.
    @Override
    public Map<String, String> getSupportingContentInformation(String documentId)
            throws ImagingException
    {
        Map<String, String> info = new HashMap<String, String>();
        return info;
    }


    /**
     * Fetch annotation and/or redaction data.
     *
     * @param documentId
     * @param version    For "latest" leave zero.
     * @return annotationRedactionStream. NULL if there is none.
     */
    @Override
    public InputStream getAnnotations(String documentId, long version, ApplicationContext contextData)
                    throws ImagingException
    {
        final String operationName = "getAnnotations";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            String rId = DocumentId.getRepositoryDocId(documentId);
            // There is one annotation file per document. The version argument is ignored, so the
            // same data is returned for every version.
            File file = new File(getFileName(FileExt.DOCANN, rId));
            if (!file.exists())
            {
                return null;
            }
            try
            {
                return new FileInputStream(file);
            }
            catch (FileNotFoundException e)
            {
                //TODO: handle exception
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            catch (IOException e)
            {
                //TODO: handle exception;
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Set annotation and/or redaction data.
     *  @param documentId
     * @param stream
     * @param redacted true indicates to set the separate, redacted annotations, otherwise set the primary annotations.
     */
    @Override
    public void setAnnotations(String documentId, InputStream stream,
                               ApplicationContext contextData, boolean redacted) throws ImagingException
    {
        final String operationName = "setAnnotations";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            String rId = DocumentId.getRepositoryDocId(documentId);
            // The redacted flag is ignored, so redacted and primary annotations are written to the
            // same DOCANN file, and each call overwrites the last.
            saveInputStream(stream, getFileName(FileExt.DOCANN, rId));
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    @Override
    public void setAnnotations(String documentId, InputStream stream, ApplicationContext contextData,
                               boolean redacted, int pageCount) throws ImagingException
    {
        // we don't use the page info
        setAnnotations(documentId, stream, contextData, redacted);
    }

    private Application findApplication(ApplicationContext contextData)
            throws ImagingException
    {
        final String operationName = "findApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            // A missing or non-numeric "id" throws NumberFormatException, not ImagingException.
            Long rId = Long.valueOf(contextData.get("id"));
            FileInputStream ifs = null;
            try
            {
                ifs =  new FileInputStream(getFileName(FileExt.APPDEF, rId.longValue())); 
                return (Application)Persistence.streamToObj(ifs, Application.class);
            } 
            catch (FileNotFoundException e)
            {
                // A missing definition file is logged and turned into null, which
                // getDocumentPermissions and getDocumentSecurity pass on as "application no longer
                // exists".
                ExceptionHandler.logAndIgnoreException(e);
                return null;
            }
            finally
            {
                try
                {
                    if(ifs != null) ifs.close();
                }
                catch(Exception ex)
                {
                    //UNDONE: log ex
                }
            }
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    
    /**
     * get the raw document stream, without annotations
     * @param documentId the ID of the document
     * @param version the document version
     * @return documentStream. the actual document data
     * @throws ImagingException 
     */
    @Override
    public InputStream retrieveRawDocument(String documentId, long version) throws ImagingException
    {
        //TODO: use version
        final String operationName = "retrieveRawDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            String rId = DocumentId.getRepositoryDocId(documentId);
            // The version argument is ignored, so the latest saved content is always returned. A
            // missing file gives null.
            File file = new File(getFileName(FileExt.DOCDATA, rId));
            if(!file.exists())
            {
                return null;
            }
            try
            {
                return new FileInputStream(file);
            }
            catch (FileNotFoundException e)
            {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            catch (IOException e)
            {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Perform "combined" audit entries for document access (view).
     *
     * @param docId
     */
    @Override
    public void makeRetrievalAuditEntry(String docId) throws ImagingException
    {
        final String operationName = "makeRetrievalAuditEntry";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }

    /**
     * Perform "combined" audit entries for document access (view) coming from workflow.
     *
     * @param documentId
     */
    @Override
    public void makeWorkflowAuditEntry(String documentId) throws ImagingException
    {
        final String operationName = "makeWorkflowAuditEntry";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }

    /**
     * Perform necessary operations on the repository to prepare for a session. This may
     * include (or not) actual sign-ons to the repository, or just returning anything special
     * that is already implied by the login context of the process.
     * Note that there is no connect context!
     *
     * @param locale The locale to use for accessing the repository
     * @param user The current session user.
     * @param groups A list of all SecurityMembers that the session user belongs to, including
     * nested groups.
     * @throws ImagingException
     */
    @Override
    public void connect(Locale locale, SecurityMember user, List<SecurityMember> groups) throws ImagingException
    {
        final String operationName = "connect";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }

    @Override
    public void disconnect() throws ImagingException
    {
        final String operationName = "disconnect";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }

    /**
     * @return A list of one volume
     * @throws ImagingException
     */
    @Override
    public List<Volume> listVolumes() throws ImagingException
    {
        final String operationName = "listVolumes";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            List<Volume> volumes = new ArrayList<Volume>();
            volumes.add(getDefaultVolume());
            return volumes;
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    @Override
    public Volume getDefaultVolume() throws ImagingException
    {
        final String operationName = "getDefaultVolume";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            // A single fixed file volume is returned by every call; listVolumes wraps it.
            return new Volume("Media:SG", "File Media:SG", Volume.MediaType.FILE, "Media", "SG");
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Returns names of the file policies available from repository.
     *
     * @return A list of policy names.
     */
    @Override
    public List<String> listRetentionPolicies() throws ImagingException
    {
        final String operationName = "listRetentionPolicies";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        List list = null;
        exitRepositoryOperation(logPoint);
        return list;
    }

    @Override
    public CompiledSearch compileSearchExpression(PersistedSearch search, List<SearchArgument> searchArguments, Application app, Search.ApplicationExpression appTree)
    {
        // Searching is not supported by this repository.
        return null;
    }

    @Override
    public Search.ResultSet executeCompiledSearch(CompiledSearch compiledSearch) throws ImagingException
    {
        final String operationName = "executeSearch";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        Search.ResultSet set = null;
        exitRepositoryOperation(logPoint);
        return set;
    }

    /**
     * Validates the given search.
     *
     * @param persistedSearch The PersistedSearch object being validated.
     * @param applicationId      The id of the applications being searched.
     * @param search          The current search being validated.
     * @return true if the search is valid, false otherwise.
     * @throws ImagingException
     */
    public boolean isSearchValid(PersistedSearch persistedSearch, NameId applicationId, Search.Node search) throws ImagingException
    {
        final String operationName = "isSearchValid";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        boolean z = false;
        exitRepositoryOperation(logPoint);
        return z;
    }

    /**
     * Create a search xxxApplicationItem. Note that specific RepositoryManagers
     * are responsible for mapping the field name to a repository PropertyId. If
     * this mapping fails, the RepositoryManager cally throws
     * FieldMismatchException.
     * Note that NOT calling compileSearchExpression is valid. You would need to
     * make the xxxApplicationItem in an execute as opposed to compile when calling
     * executeCompiledSearch().
     *
     * @return a populated xxxApplicationItem with the fixed id 1.
     * @throws ImagingException
     */
    @Override
    public PersistedSearch.RepositoryApplicationItem getSearchApplicationItem(GetSearchApplicationItemData data, ApplicationContext contextData)
            throws ImagingException
    {
        final String operationName = "getSearchApplicationItem";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            // A document property comes without a field: its item names the application only.
            Application.FieldDefinition field = data.getField();
            String repoFieldId = field == null ? null : field.getName();
            boolean decimal = field != null && field.getType() == FieldType.DECIMAL;
            int scale = field == null ? 0 : field.getScale();
            // The repository item id is always 1, and the field name is used directly as the
            // repository field id.
            PersistedSearch.RepositoryApplicationItem item = new PersistedSearch.RepositoryApplicationItem(new NameId(1L),
                                                                                         repoFieldId, data.getSelectedApp().toNameId(),
                                                                                         field == null ? null : field.toNameId(), decimal, scale);
            return item;
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    public boolean supportsImaging() throws ImagingException
    {
        final String operationName = "supportsImaging";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        boolean z = true;
        exitRepositoryOperation(logPoint);
        return z;
    }

    /**
     * Modify the referenced application and update the appContextData to contain a snapshot of the effects of the modification, if needed.
     *
     * @param mad the modifications
     * @param contextData the application's context
     * @return always null; the context does not change.
     * @throws ImagingException
     */
    @Override
    public ApplicationContext modifyApplication(ModifyApplicationData mad, ApplicationContext contextData) throws ImagingException
    {
        final String operationName = "modifyApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        ApplicationContext context = null;
        // The definition file is rewritten, so that the document security read from it follows the change.
        saveInputStream(Persistence.objToStream(mad.getModifiedApplication()), getFileName(FileExt.APPDEF, contextData.get("id")));
        exitRepositoryOperation(logPoint);
        return context;
    }

    /**
     * CreateDocument is used when creating a new document in the repository.
     * The document content and a serialized document definition are written
     * to separate files keyed by a generated repository id.
     *
     * @param stream      The primary document stream.
     * @param cdd contains extra application specific information used
     *                    when creating the Document.
     * @param contextData the application's context.
     * @return The document id, made of the application id and the repository id.
     * @throws ImagingException
     */
    @Override
    public String createDocument(InputStream stream, CreateDocumentData cdd, ApplicationContext contextData)
            throws ImagingException
    {
        final String operationName = "createDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            //Write the document content
            long rId = generateId();
            // Content is written before the definition, and a failed write throws before any
            // definition is saved. A failure after this line also leaves a DOCDATA file with no
            // definition behind.
            saveInputStream(stream, getFileName(FileExt.DOCDATA, rId));

            // The document id is "<applicationId>.<repositoryId>". The other methods read the
            // repository part back through DocumentId.getRepositoryDocId to find the files.
            String docId = cdd.getApplication().getId() + "." + rId; 

            //create document properties info
            Document.Properties properties = new Document.Properties();
            properties.setApplicationId(cdd.getApplication().getId());
            properties.setApplicationName(cdd.getApplication().getName());
            properties.setBatchId(cdd.getBatchId());
            properties.setCreateDate(new Date());
            properties.setCreator(SessionContext.getUser().getName());
            // Last-modified starts equal to the creation time, so an untouched document shows the
            // same value for both.
            properties.setLastModifiedDate(properties.getCreateDate());
            // The type is taken from the file name; the first content is version 1.
            properties.setMimeType(URLConnection.guessContentTypeFromName(cdd.getFileName()));
            properties.setVersion(1);

            //create history info
            List<AuditEvent> history = new ArrayList<AuditEvent>();

            //create a document with the basic attributes and document field data
            Document document = new Document();
            document.setId(docId);
            document.setName(cdd.getFileName());
            document.setProperties(properties);
            document.setFieldValues(cdd.getFieldValues());
            document.setHistory(history);

            //write document definition
            InputStream docIs = Persistence.objToStream(document);
            // The definition file is what getDocuments checks for. Until this line runs, the
            // document is not visible to getDocuments.
            saveInputStream(docIs, getFileName(FileExt.DOCDEF, rId));

            return docId;
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Update an existing document in repository. Only the document content
     * is replaced, as a new version, when a stream is given.
     *
     * @param documentId The ID of the document to update.
     * @return always null.
     */
    @Override
    public String updateDocument(String documentId, InputStream stream, UpdateDocumentData udd, ApplicationContext contextData)
            throws ImagingException
    {
        final String operationName = "updateDocument";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            // With a null stream nothing is written, and the other fields of udd are not applied.
            if(stream != null)
            {
                String rId =  DocumentId.getRepositoryDocId(documentId);
                saveInputStream(stream, getFileName(FileExt.DOCDATA, rId));
                // New content is a new version, with the name and type of its file when one is given.
                Document document = loadDocument(rId);
                document.getProperties().setVersion(document.getProperties().getVersion() + 1);
                if (udd.getFileName() != null)
                {
                    document.setName(udd.getFileName());
                    document.getProperties().setMimeType(URLConnection.guessContentTypeFromName(udd.getFileName()));
                }
                document.getProperties().setLastModifiedDate(new Date());
                saveInputStream(Persistence.objToStream(document), getFileName(FileExt.DOCDEF, rId));
            }

            //TODO: handle other operations (suspend/resume/delete-pages/set-fieldvalues, etc)

            return null;
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    /**
     * Callback indicating whether the status recorded with the documentId has
     * changed.
     *
     * @param documentId
     * @param status
     * @return always false.
     */
    @Override
    public boolean hasStatusChanged(String documentId, String status)
    {
        return false;
    }

    /**
     * @return A list of strings representing the list of reserved volume names.
     */
    @Override
    public List<String> getReservedNames()
    {
        List<String> reservedNames = new ArrayList<String>();
        // These are fixed placeholder names and are returned as a new list on every call.
        reservedNames.add("RESERVED_1");
        reservedNames.add("RESERVED_2");
        reservedNames.add("RESERVED_3");
        return reservedNames;
    }

    @Override
    public RepositoryDetail getRepositoryDetails(boolean completeDetail)
            throws ImagingException
    {
        final String operationName = "getRepositoryDetails";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            RepositoryDetail detail = new RepositoryDetail();
            detail.setCompleteDetail(completeDetail);
            return detail;
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }

    @Override
    public void fireEvent(AuditEvent event) throws ImagingException
    {
    }

    public List<ValidationError> validateLifecylePolicy(Application.LifecyclePolicy lifecyclePolicy) throws ImagingException
    {
        final String operationName = "validateLifecylePolicy";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        try
        {
            // No policy is ever reported invalid.
            return Collections.<ValidationError>emptyList();
        }
        finally
        {
            exitRepositoryOperation(logPoint);
        }
    }
    
    /**
     * Only if useful cache flush of some part
     * of createApplication() happens here.
     * Environment is guaranteed as if a user were in the system.
     * 
     * @param contextData
     */
    @Override
    public void postCreateApplication(ApplicationContext contextData) throws ImagingException
    {
        final String operationName = "postCreateApplication";
        TimingLogPoint logPoint = enterRepositoryOperation(operationName);
        exitRepositoryOperation(logPoint);
    }
    

    /**
     * Lists the applications the user has access to.
     *  
     * @param user The name of the user making the call
     * @param userTenant The tenant of the user.
     * @param permission The permission required.
     * @return always an empty list.
     */            
    @Override
    public List<NameId> listApplicationsForUser(String user, String userTenant, String permission)
    {
        return Collections.emptyList();
    }

    @Override
    public List<NameId> listApplications() 
    {
        return Collections.emptyList();
    }
    
    /**
     * Retrieve the pertinent application context values.
     * @param ucmId the key.
     * @param application
     * 
     * @return null. We have no application information in this repo.
     */
    @Override
    public ApplicationContext getApplicationContext(long ucmId, Application application) throws ImagingException
    {
        return null;
    }

    @Override
    public void setSystemGuidForApplications(List<String> applications)
    {
        // do nothing
    }

    private long generateId()
    {
        //TODO: Can we do better?
        SecureRandom rand = new SecureRandom();
        // Math.abs(Long.MIN_VALUE) is still Long.MIN_VALUE, so in that one case the id is negative
        // and its file name starts with '-'. Ids are random, not checked against existing files,
        // so a repeated id would overwrite an earlier definition or document.
        return Math.abs(rand.nextLong());
    }

    private String getFileName(FileExt ext, long rId)
    {
        return getFileName(ext, Long.toString(rId));
    }

    private String getFileName(FileExt ext, String rId)
    {
        // Rejects null and any id containing a slash, a backslash or the platform separator, so a
        // caller-supplied id or supporting content key cannot name a file outside the repository
        // directory. Violations surface as IllegalArgumentException, not ImagingException.
        if (rId == null || rId.indexOf('/') >= 0 || rId.indexOf('\\') >= 0
                || rId.indexOf(File.separatorChar) >= 0)
        {
            throw new IllegalArgumentException("Invalid repository id: " + rId);
        }
        // Builds "<dir>/<rId>.<EXT>" with the platform separator. The extension is the enum
        // constant name, e.g. id 42 for DOCDEF gives "<dir>/42.DOCDEF".
        return repositoryDirectory + File.separatorChar + rId + '.' + ext.toString();
    }

    /**
     * Reads and deserializes a document definition file. A missing file is logged and gives null,
     * so callers must check existence first, as getDocuments does.
     */
    private Document loadDocument(String rId) throws ImagingException
    {
        FileInputStream ifs = null;
        try
        {
            ifs = new FileInputStream(getFileName(FileExt.DOCDEF, rId));
            return (Document) Persistence.streamToObj(ifs, Document.class);
        }
        catch(FileNotFoundException e)
        {
            ExceptionHandler.logException(e);
            return null;
        }
        finally
        {
            try
            {
                if(ifs != null) ifs.close();
            }
            catch(Exception ex)
            {
            //UNDONE: log ex
            }
        }
    }

    /**
     * Copies the whole stream to fileName in 8192-byte chunks and returns the byte count. An open
     * or write failure is logged and thrown as an ImagingException, so a failed
     * save fails the operation. The input stream is not closed here; only the output file
     * is. An existing file of the same name is replaced.
     */
    private int saveInputStream(InputStream is, String fileName) throws ImagingException
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(fileName);
            int chunkSize = 8192;
            byte[] bytes = new byte[chunkSize];
            int bytecount = 0;
            // read returns -1 at end of stream; a 0-length read keeps the loop going without
            // writing anything.
            int len = is.read(bytes);
            while(len != -1)
            {
                fos.write(bytes, 0, len);
                // An int count wraps for content over Integer.MAX_VALUE bytes; the return value is
                // never used by this class.
                bytecount += len;
                len = is.read(bytes);
            }
            return bytecount;
        }
        catch(FileNotFoundException e)
        {
            ExceptionHandler.logException(e);
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        catch(IOException e)
        {
            ExceptionHandler.logException(e);
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        finally
        {
            try
            {
                if(fos != null) fos.close();
            }
            catch(Exception ex)
            {
            //UNDONE: log ex
            }
        }
    }

    /**
     * Grants a permission if any DocumentSecurity entry whose name matches the user's name or one
     * of the session groups grants it. Entries only ever add grants, so the result is the OR over
     * all matching entries, and a user with no matching entry gets a Permissions object with
     * nothing set. Matching is by name alone, so a group and a user with the same name both apply.
     */
    private Document.Permissions loadPermissions(List<Application.DocumentSecurity> securityList) throws Exception
    {

        Document.Permissions permissions = new Document.Permissions();
        List<String> userGroups = new ArrayList<String>();
        for(SecurityMember sm : SessionContext.getUserGroups())
        {
            userGroups.add(sm.getName());
        }
        // The user's own name is added to the same list as the group names, so the loop below
        // treats the user like one more group.
        userGroups.add(SessionContext.getUser().getName());

        for(Application.DocumentSecurity security : securityList)
        {
            if(userGroups.contains(security.getName()))
            {
                Document.Permissions securityPermissions = security.getPermissions();
                for(BasePermissions.Permission key : securityPermissions.getKeys())
                {
                    // Only true values are copied; a false in one entry never clears a grant from
                    // another entry.
                    if(securityPermissions.getPermission(key))
                    {
                        permissions.setPermission(key, true);
                    }
                }
            }
        }
        return permissions;
    }
}
