package oracle.imaging.batch;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Batch;
import oracle.imaging.BatchService;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

public class BatchServiceImpl extends BaseServiceImpl implements BatchService {

    /**
     * Each service instance keeps its own manager and document service; none is shared between
     * instances here.
     */
    private SystemManager systemManager = new SystemManager();
    private DocumentServiceImpl documentService = new DocumentServiceImpl();
    private static final Object batchSequenceLock = new Object();

    public BatchServiceImpl(WebServiceContext wsContext) {
        super(wsContext);
    }

    public BatchServiceImpl(SessionData sessionData) {
        super(sessionData);
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public Batch createBatch(NameId targetApp, NameId sourceInputId) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("createBatch");
        try {
            // validating NameIDs
            DefinitionManager.validateNameId(targetApp);
            DefinitionManager.validateNameId(sourceInputId);

            Application application = loadApplication(targetApp);
            checkCanCreateDocuments(application);

            Batch createBatch = new Batch();
            createBatch.setTargetApp(application.toNameId());
            createBatch.setOriginatingInput(sourceInputId);

            logger.log(Level.FINE, "Saving Batch to Batches table");
            systemManager.saveBatch(createBatch);
            return createBatch;
        }
        finally {
            exitServiceOperation(logPoint);
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void commitBatch(Batch finishedBatch) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("commitBatch");

        try {

            // The stored batch, not the caller's copy, decides existence and closed state, so a
            // client cannot reopen a closed batch by resending it.
            Batch existingBatch = systemManager.getBatch(finishedBatch.getBatchId());
            if (existingBatch == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-10006",
                        new String[] { String.valueOf(finishedBatch.getBatchId()) });
            }
            else if (existingBatch.getCurrentState() == Batch.BatchState.CLOSED) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-10003",
                        new String[] { String.valueOf(existingBatch.getBatchId()),
                                existingBatch.getTargetApp().getName() });
            }

            // Write permission is checked on the stored target app and again below on the caller's
            // target app; both must pass before anything is saved.
            checkCanCreateDocuments(loadApplication(existingBatch.getTargetApp()));

            // An invalid target app in the caller's batch rejects the commit even when the stored
            // batch is valid.
            if (!ServerUtils.isValidRequestNameId(finishedBatch.getTargetApp())) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-10005", new String[0]);
            }
            else {
                checkCanCreateDocuments(loadApplication(finishedBatch.getTargetApp()));
                // The caller's object is what gets saved, so its fields, not the stored ones,
                // become the persisted batch; only the document count, kept by the adds, is the
                // stored one.
                finishedBatch.setCurrentState(Batch.BatchState.CLOSED);
                finishedBatch.setSuccessfulDocCount(existingBatch.getSuccessfulDocCount());
                // The end time is replaced with now when it is missing, equals the epoch
                // (Date(0)), or precedes the start time. A null start time with a set end time
                // would throw here.
                if (finishedBatch.getEndTime() == null || finishedBatch.getEndTime().equals(new Date(0)) ||
                    finishedBatch.getStartTime().after(finishedBatch.getEndTime())) {
                    logger.log(Level.FINER, "Setting batch's end time to the current date and time");
                    finishedBatch.setEndTime(new Date());
                }
            }
            logger.log(Level.FINE, "Saving closed batch to batches table");
            systemManager.saveBatch(finishedBatch);
        }
        finally {
            exitServiceOperation(logPoint);
        }

    }

    @Override
    /**
     * {@inheritDoc}
     */
    public String addDocumentToBatch(Batch openBatch, String documentToken, List<Document.FieldValue> fieldValues,
                                     String fileName, boolean submitToWorkflow) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("addDocumentToBatch");
        try {
            // get the upload file stored in the session for the document token
            SessionData.UploadFile uploadFile = SessionContext.getSessionData().getUploadFile(documentToken);
            if (uploadFile == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024", new String[0]);
            }

            logger.log(Level.FINEST, "Loading uploaded document stream");
            FileInputStream stream = null;
            try {
                // The batch is saved only after the document is created, so its doc count reflects
                // the new sequence number.
                stream = new FileInputStream(uploadFile.getFile());
                synchronized (batchSequenceLock) {
                    String docId = indexBatchDocument(openBatch, stream, fieldValues, fileName, submitToWorkflow, null);
                    Batch storedBatch = loadBatch(openBatch.getBatchId());
                    storedBatch.setSuccessfulDocCount(openBatch.getSuccessfulDocCount());
                    systemManager.saveBatch(storedBatch);
                    return docId;
                }
            }
            finally {
                // clean up the input stream and the file on the server
                if (stream != null) {
                    stream.close();
                    SessionContext.getSessionData().deleteUploadFile();
                }
            }

        }
        catch (IOException e) {
            String eFileName = "";
            if (fileName != null && !fileName.isEmpty()) {
                eFileName = fileName;
            }
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-02012", new String[] { eFileName });
        }
        finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Adds a document to the given open batch, using the next sequence number of the batch.
     */
    public String indexBatchDocument(final Batch openBatch, final InputStream document,
                                     final List<Document.FieldValue> fieldValues, final String fileName,
                                     final boolean submitToWorkflow, final String tenant) throws ImagingException {
        String methodName = "indexBatchDocument";
        TimingLogPoint logPoint = enterServiceOperation("indexBatchDocument");
        try {
            // A null batch is rejected before any lookup so getBatchId is never called on null.
            if (openBatch == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-10007", new String[0]);
            }

            // get current batch
            Batch existingBatch = systemManager.getBatch(openBatch.getBatchId());
            if (existingBatch == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-10006",
                        new String[] { String.valueOf(openBatch.getBatchId()) });
            }
            else if (existingBatch.getCurrentState() == Batch.BatchState.CLOSED) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-10002",
                                           new String[] { String.valueOf(existingBatch.getBatchId()), existingBatch.getTargetApp().getName()});
            }

            logger.log(Level.FINEST, "Submitting indexed object to document service to save");
            // The sequence is taken from the stored batch's count, not the caller's; e.g. a count of
            // 4 gives sequence 5. A null count throws on unboxing.
            Integer sequenceNum = existingBatch.getSuccessfulDocCount() + 1;
            logger.finest("Indexing " + fileName + " to Batch " + existingBatch.getBatchId() + " using sequence " +
                          sequenceNum);
            String docId = documentService.createDocument(document, fileName, existingBatch.getTargetApp(), fieldValues,
                                                          existingBatch.getBatchId(), sequenceNum, submitToWorkflow, tenant);
            // for book keeping to issue a sequence number
            openBatch.setSuccessfulDocCount(sequenceNum);
            return docId;
        }
        finally {
            exitServiceOperation(logPoint);
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public List<Batch> listBatches() throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("listBatches");
        try {
            // Get all of the app the user is allowed to view document on
            SecurityMember user = this.getSessionData().getUser();
            List<NameId> apps;
            // With no session user, the applications are listed without a user argument.
            if (user != null) {
                apps = documentService.listTargetApplications(user, Document.Ability.VIEWDOCUMENT);
            }
            else {
                apps = documentService.listTargetApplications(Document.Ability.VIEWDOCUMENT);
            }
            List<Batch> batches = systemManager.listBatches(apps);
            return batches;
        }
        finally {
            exitServiceOperation(logPoint);
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public Batch getBatch(final long batchId) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getBatch");
        try {
            // loadBatch throws TCM-10006 for an unknown id, so batch is never null past this
            // point.
            Batch batch = loadBatch(batchId);
            Application batchApp = loadApplication(batch.getTargetApp());
            checkCanRetrieveDocuments(batchApp);
            return batch;
        }
        finally {
            exitServiceOperation(logPoint);
        }
    }

    @Override
    public void removeEmptyBatch(long batchId) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("removeEmptyBatch");
        try {
            Batch emptyBatch = loadBatch(batchId);
            Application batchApp = loadApplication(emptyBatch.getTargetApp());
            checkCanDeleteDocuments(batchApp);
            // A null count counts as empty, so the batch may be deleted; any count above zero
            // blocks removal with TCM-10008.
            if (emptyBatch.getSuccessfulDocCount() != null && emptyBatch.getSuccessfulDocCount() > 0) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-10008",
                                           new String[] { String.valueOf(batchId) });
            }
            systemManager.deleteBatchEntry(emptyBatch);
        }
        finally {
            exitServiceOperation(logPoint);
        }
    }

    @Override
    public String findDocumentForBatchSequence(long batchId, long sequenceNumber) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("findDocumentForBatchSequence");
        try {
            Batch docBatch = loadBatch(batchId);
            Application batchApp = loadApplication(docBatch.getTargetApp());
            checkCanRetrieveDocuments(batchApp);
            // The repository is chosen from the application's properties, so the lookup goes to
            // where that app stores its documents.
            RepositoryManager repository = RepositoryManagerFactory.getInstance(batchApp.getProperties().getRepository());
            return repository.getBatchDocument(batchId, sequenceNumber, batchApp);
        }
        finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Loads a batch from the database
     *
     * @param batchId the id of the batch to load
     * @return the Batch
     * @throws ImagingException if the batch is not found, or there is an error loading the batch
     */
    private Batch loadBatch(final long batchId) throws ImagingException {
        logger.log(Level.FINEST, "Loading batch info from database");
        Batch batch = systemManager.getBatch(batchId);
        if (batch == null) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-10006", new String[] { String.valueOf(batchId) });
        }
        return batch;
    }

    private Application loadApplication(NameId appId) throws ImagingException {
        ApplicationService appserv = new ApplicationServiceImpl(SessionContext.getSessionData());
        // History, workflow, lifecycle and both security sections are left out; callers here use
        // only document permissions, target name and repository properties.
        Application.SectionSet appSections =
            Application.SectionSet.allExcept(new Application.SectionFlag[] { Application.SectionFlag.HISTORY,
                                                                            Application.SectionFlag.WORKFLOWCONFIG,
                                                                            Application.SectionFlag.LIFECYCLEPOLICY,
                                                                            Application.SectionFlag.SECURITY,
                                                                            Application.SectionFlag.DOCUMENTSECURITY});
        return appserv.getApplication(appId, appSections);
    }

    /**
     * Throws an exception if the current user does not have permission to create documents in the specified app.
     *
     * @param application application to check
     * @throws ImagingException if the session user does not have permission to create documents in the specified application
     */
    private void checkCanCreateDocuments(Application application) throws ImagingException {
        // A null application or null permissions is treated the same as lacking write access.
        if (application == null || application.getDocumentPermissions() == null ||
            !application.getDocumentPermissions().getWrite()) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-08005", new String[] {});
        }
    }

    /**
     * Throws an exception if the current user does not have permission to retrieve documents in the specified app.
     *
     * @param application application to check
     * @throws ImagingException if the session user does not have permission to retrieve documents in the specified application
     */
    private void checkCanRetrieveDocuments(Application application) throws ImagingException {
        if (application == null || application.getDocumentPermissions() == null ||
            !application.getDocumentPermissions().getView()) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[] {});
        }
    }

    /**
     * Throws an exception if the current user does not have permission to delete documents in the specified app.
     *
     * @param application application to check
     * @throws ImagingException if the session user does not have permission to delete documents in the specified application
     */
    private void checkCanDeleteDocuments(Application application) throws ImagingException {
        if (application == null || application.getDocumentPermissions() == null ||
            !application.getDocumentPermissions().getDelete()) {
            // Delete denial reuses the same message code as view denial, TCM-06002.
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[] {});
        }
    }

}
