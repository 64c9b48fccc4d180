/*
 * Defines what each repository back end must provide for Imaging: session connection, application
 * definitions, documents with their supporting content and annotations, audit entries, storage
 * volumes and searches. The constructor captures the connection's name id and details for
 * subclasses to reach and identify their repository. Application calls return or take an
 * ApplicationContext, the per-application name/value pairs a repository keeps, and most later
 * document, security and search calls receive that context back. Timing helpers pair one enter
 * call with one of two exit overloads, all through one shared repository logger.
 */
package oracle.imaging.repository;

import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SecurityMember;
import oracle.imaging.Volume;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.search.data.CompiledSearch;
import oracle.imaging.search.data.PersistedSearch;

/**
 * Carries out the Imaging operations against one repository connection. Instances are created
 * by {@link RepositoryManagerFactory}, which requires a public constructor taking the
 * {@link Connection}, and are kept per session.
 */
public abstract class RepositoryManager
{
    /**
     * Static, so every manager of every repository type logs through this one logger.
     */
    protected static final IpmLogger logger = IpmLogger.getRepositoryLogger();

    /**
     * Identifies the repository connection; two managers with equal name ids use the same
     * repository.
     */
    protected NameId nameId;

    /**
     * Details of the repository connection (type, machine, port, path ...).
     */
    protected Connection.Details connectionDetails;

    /**
     * Subclass constructors must chain here so nameId and connectionDetails are set before any
     * operation runs; a null connection fails at once with NullPointerException.
     */
    public RepositoryManager(Connection connection)
    {
        this.nameId = connection.toNameId();
        this.connectionDetails = connection.getDetails();
    }

    public NameId getNameId()
    {
        return nameId;
    }

    public Connection.Details getConnectionDetails()
    {
        return connectionDetails;
    }

    /**
     * Starts the timing of a repository operation; every call is paired with an
     * exitRepositoryOperation.
     */
    protected TimingLogPoint enterRepositoryOperation(String operationName)
    {
        // Passing getClass() labels the timing with the concrete subclass rather than
        // RepositoryManager.
        return logger.logEnteringDependency(operationName, getClass());
    }

    protected void exitRepositoryOperation(TimingLogPoint logPoint)
    {
        // Closes the timing point without a result; the two-argument overload is the one to use
        // when a returned value should reach the log.
        logger.logExitingDependency(logPoint);
    }

    protected void exitRepositoryOperation(TimingLogPoint logPoint, Object result)
    {
        // Calls exiting instead of logExitingDependency, handing the result to the logger along
        // with the timing point.
        logger.exiting(logPoint, result);
    }

    // -- session ------------------------------------------------------------------------------

    public abstract void connect(Locale locale, SecurityMember user, List<SecurityMember> groups) throws ImagingException;

    public abstract void disconnect() throws ImagingException;

    /**
     * RepositoryDetail has a completeDetail flag of the same name, which lets callers tell which
     * kind of detail they received.
     */
    public abstract RepositoryDetail getRepositoryDetails(boolean completeDetail) throws ImagingException;

    public abstract List<String> getReservedNames();

    public abstract boolean isWriteable() throws ImagingException;

    // -- applications ---------------------------------------------------------------------------

    public abstract ApplicationContext createApplication(Application application) throws ImagingException;

    /**
     * Receives the context that createApplication returned.
     */
    public abstract void postCreateApplication(ApplicationContext contextData) throws ImagingException;

    /**
     * Returns an ImagingException rather than only throwing it, so the caller can choose to
     * rethrow the original ex or one raised while undoing the creation.
     */
    public abstract ImagingException rollbackCreateApplication(ApplicationContext contextData, ImagingException ex)
            throws ImagingException;

    /**
     * The field lists in data are all null when ModifyApplicationData was built without field
     * changes, so implementations must accept null lists; the returned context is what the caller
     * keeps afterwards.
     */
    public abstract ApplicationContext modifyApplication(ModifyApplicationData data, ApplicationContext contextData)
            throws ImagingException;

    public abstract void deleteApplication(ApplicationContext contextData) throws ImagingException;

    public abstract List<NameId> listApplications() throws ImagingException;

    public abstract List<NameId> listApplicationsForUser(String user, String userTenant, String permission)
            throws ImagingException;

    public abstract ApplicationContext getApplicationContext(long repositoryAppId, Application application)
            throws ImagingException;

    public abstract void setSystemGuidForApplications(List<String> repositoryAppIds) throws ImagingException;

    public abstract Document.Permissions getDocumentPermissions(ApplicationContext contextData) throws ImagingException;

    public abstract List<Application.DocumentSecurity> getDocumentSecurity(ApplicationContext contextData)
            throws ImagingException;

    // -- documents ------------------------------------------------------------------------------

    public abstract String createDocument(InputStream stream, CreateDocumentData data, ApplicationContext contextData)
            throws ImagingException;

    public abstract String updateDocument(String documentId, InputStream stream, UpdateDocumentData data,
                                          ApplicationContext contextData) throws ImagingException;

    /**
     * appsContextData is keyed by a long application id, the same kind of key
     * ApplicationContext.getAppId holds, so contexts for documents of several applications can be
     * passed in one call.
     */
    public abstract List<Document> getDocuments(String[] documentIds, long[] versions,
                                                Map<Long, ApplicationContext> appsContextData, EnumSet sectionSet)
            throws ImagingException;

    public abstract void deleteDocuments(String[] documentIds) throws ImagingException;

    /**
     * The destination manager is passed as well because the destination application may live in
     * another repository; equal getNameId values mean both managers use the same one.
     */
    public abstract String moveDocumentTo(Document sourceDocument, Application destinationApplication,
                                          List<Document.FieldValue> fieldValues, int timeout,
                                          ApplicationContext sourceContextData, ApplicationContext destinationContextData,
                                          RepositoryManager dstRepository) throws ImagingException;

    public abstract void lockDocument(String documentId) throws ImagingException;

    public abstract void unlockDocument(String documentId, boolean lockAdmin) throws ImagingException;

    public abstract InputStream retrieveRawDocument(String documentId, long version) throws ImagingException;

    /**
     * batchId and batchSeq are the values CreateDocumentData carries, where -1 stands for a
     * document that came from no batch.
     */
    public abstract String getBatchDocument(long batchId, long batchSeq, Application batchApp) throws ImagingException;

    public abstract boolean hasStatusChanged(String documentId, String status) throws ImagingException;

    public abstract void setSupportingContent(String documentId, String key, String fileName, InputStream stream,
                                              ApplicationContext contextData) throws ImagingException;

    public abstract InputStream getSupportingContent(String documentId, String key) throws ImagingException;

    public abstract Map<String, String> getSupportingContentInformation(String documentId) throws ImagingException;

    public abstract InputStream getAnnotations(String documentId, long version, ApplicationContext contextData)
            throws ImagingException;

    public abstract void setAnnotations(String documentId, InputStream stream, ApplicationContext contextData,
                                        boolean redacted) throws ImagingException;

    /**
     * Same as the overload above, with the document's page count passed alongside the annotation
     * stream.
     */
    public abstract void setAnnotations(String documentId, InputStream stream, ApplicationContext contextData,
                                        boolean redacted, int pageCount) throws ImagingException;

    // -- audit ----------------------------------------------------------------------------------

    public abstract void fireEvent(AuditEvent event) throws ImagingException;

    public abstract void makeRetrievalAuditEntry(String documentId) throws ImagingException;

    public abstract void makeWorkflowAuditEntry(String documentId) throws ImagingException;

    // -- storage --------------------------------------------------------------------------------

    public abstract List<Volume> listVolumes() throws ImagingException;

    public abstract Volume getDefaultVolume() throws ImagingException;

    public abstract List<String> listRetentionPolicies() throws ImagingException;

    // -- search ---------------------------------------------------------------------------------

    public abstract PersistedSearch.RepositoryApplicationItem getSearchApplicationItem(GetSearchApplicationItemData data,
                                                                                     ApplicationContext contextData)
            throws ImagingException;

    public abstract CompiledSearch compileSearchExpression(PersistedSearch search, List<SearchArgument> searchArguments,
                                                           Application app, Search.ApplicationExpression appTree)
            throws ImagingException;

    /**
     * Runs only a CompiledSearch, which compileSearchExpression produces, so a search must be
     * compiled before it is executed.
     */
    public abstract Search.ResultSet executeCompiledSearch(CompiledSearch compiledSearch) throws ImagingException;
}
