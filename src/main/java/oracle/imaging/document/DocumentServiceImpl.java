/*
 * Exposes imaging document operations on top of per-application repositories: upload staging,
 * create, update, delete, fetch, lock, rendering, copy, move, annotations, page reordering,
 * supporting content and workflow submission. Most public methods wrap their work in
 * enterServiceOperation/exitServiceOperation timing, derive the application id from the document
 * id, get an ApplicationContext from the definition manager and a RepositoryManager from the
 * factory, check permissions through DocumentServiceUtils, and then delegate to the repository.
 * Uploads are staged as temp files in the session and redeemed by token in later create or update
 * calls. Static state is set up once at class load, and one Document per instance can be reused by
 * rendition calls.
 */
package oracle.imaging.document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.BaseId;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.Document.FieldValue;
import oracle.imaging.Document.SectionFlag;
import oracle.imaging.Document.SectionSet;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.PageChange;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderResult;
import oracle.imaging.RenderingException;
import oracle.imaging.Rendition;
import oracle.imaging.SecurityMember;
import oracle.imaging.ValidationException;
import oracle.imaging.annotation.IpmAnnotationSecurityImpl;
import oracle.imaging.application.ApplicationServiceUtils;
import oracle.imaging.common.DMSActvityCounters;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.DefinitionManager.Ability;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.JMSPublisher;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.CreateDocumentData;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.repository.RepositoryManagerUtils;
import oracle.imaging.repository.UpdateDocumentData;
import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.viewer.cache.manager.ViewerCache;

/**
 * 
 * Imaging document services.
 * 
 */
public class DocumentServiceImpl extends BaseServiceImpl implements DocumentService, LocalDocumentService,
		DocumentContentService {
	/**
	 * Document service utilities object.
	 */
	private DocumentServiceUtils utils;

	/**
	 * Application service utilities object.
	 */
	private ApplicationServiceUtils appUtils;

	/**
	 * Definition manager object.
	 */
	private DefinitionManager<Application> definitionManager;
	/**
	 * Temp files prefix.
	 */
	private static final String TEMP_FILE_PREFIX = "IPM";

	/**
	 * Shared by every instance. It is built once in the static initializer with system view
	 * enabled for RepositoryManagerFactory, and listTargetApplications uses it to enumerate
	 * repository connections.
	 */
	private static ConnectionServiceImpl connectionService;

	/**
	 * Holds the JAX-WS streaming data handler class when it could be loaded at class
	 * initialization, or null otherwise. uploadDocument uses it to decide whether to close the
	 * handler reflectively.
	 */
	private static Class streamingDataHandlerClass;

	/**
	 * Removes all temp files for the IPM that match the prefix.
	 */
	public static void removeAllTempFiles() {

		// Deletes temp files whose names start with TEMP_FILE_PREFIX, the same prefix
		// uploadDocument uses when staging files. The static initializer calls this once when the
		// class loads, clearing files left behind with that prefix.
		TempFileManager.cleanupTempFiles(Logger.getLogger("oracle.imaging.service"), TEMP_FILE_PREFIX);

	}

	/**
	 * Constructor with empty argument list.
	 */
	public DocumentServiceImpl() {
		// The ability given to the definition manager is the one it checks when resolving
		// applications. The no-argument, WebServiceContext and SessionData constructors use
		// VIEWDOCUMENT; only the Ability constructor lets the caller choose.
		definitionManager = new DefinitionManager<Application>(Application.class, Ability.VIEWDOCUMENT);
		utils = new DocumentServiceUtils();
		appUtils = new ApplicationServiceUtils();
	}

	/**
	 * Constructor with a given ability.
	 * 
	 * @param viewAbility
	 */
	public DocumentServiceImpl(Ability viewAbility) {
		definitionManager = new DefinitionManager<Application>(Application.class, viewAbility);
		utils = new DocumentServiceUtils();
		appUtils = new ApplicationServiceUtils();
	}

	/**
	 * Constructor with a WebServiceContext argument.
	 * 
	 * @param wsContext
	 */
	public DocumentServiceImpl(WebServiceContext wsContext) {
		// Only the base-class initialization differs from the default constructor; the three
		// helper objects are built the same way.
		super(wsContext);
		definitionManager = new DefinitionManager<Application>(Application.class, Ability.VIEWDOCUMENT);
		utils = new DocumentServiceUtils();
		appUtils = new ApplicationServiceUtils();
	}

	/**
	 * Constructor with a SessionData argument.
	 * 
	 * @param sessionData
	 */
	public DocumentServiceImpl(SessionData sessionData) {
		// Same helper setup as the default constructor, but the session data goes to the base
		// class instead of a web service context.
		super(sessionData);
		definitionManager = new DefinitionManager<Application>(Application.class, Ability.VIEWDOCUMENT);
		utils = new DocumentServiceUtils();
		appUtils = new ApplicationServiceUtils();
	}

	/**
	 * Stages uploaded content in a temp file and returns a session token, which
	 * createDocument(String, ...) and updateDocument(String, String, ...) later redeem. The data
	 * handler and file name are validated, the bytes are written, the stream is closed, and an
	 * empty result is rejected with TCM-02035 before the file is registered in the session. An
	 * IOException becomes an ImagingException with the user's locale.
	 */
	public String uploadDocument(DataHandler data, String fileName) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("uploadDocument");
		FileOutputStream fos = null;
		try {
			utils.validateDataHandler(data);
			System.out.println(data.getClass().getName());
			utils.validateFileName(fileName);

			// Write data to a temporary file.
			File tmpFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, "");
			fos = new FileOutputStream(tmpFile);
			data.writeTo(fos);
			// Close a MIMEPartStreamingDataHandler explicitly through reflection.
			if (streamingDataHandlerClass != null && streamingDataHandlerClass.isInstance(data)) {
				try {
					// getDeclaredMethod with null parameter types looks up the no-argument
					// close(). Invoking it after writeTo releases what the streaming handler still
					// holds. Any failure here is logged and ignored, so the upload still proceeds.
					Method closeMethod = streamingDataHandlerClass.getDeclaredMethod("close", null);
					closeMethod.invoke(data, null);
				} catch (Exception ex) {
					logger.log(Level.INFO, "Unable to invoke close() method on data handler : " + ex.getMessage());
					ExceptionHandler.logAndIgnoreException(ex);
				}
			}
			// The stream is closed before the length check so that the size covers everything
			// written. The finally block closes it again; that is harmless on a closed stream and
			// covers the paths that throw before this line.
			fos.close();

			// A zero-length upload is rejected here, so its temp file is never registered in the
			// session.
			if (tmpFile.length() == 0) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-02035", new String[] { fileName });
			}

			// Pairs the temp file with the caller's original file name, which later becomes the
			// document name in the token-based createDocument.
			SessionData.UploadFile uploadFile = new SessionData.UploadFile(tmpFile, fileName);

			// Set the uploadFile to the session context and return the token.
			SessionContext.getSessionData().setUploadFile(uploadFile);
			return uploadFile.getToken();
		} catch (IOException e) {
			throw new ImagingException(SessionContext.getUserLocale(), e);
		} finally {
			// Runs on every path, including the exceptions above, so the timing log point is
			// always closed.
			exitServiceOperation(logPoint);

			// Cleanup the file output stream.
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
					// ignore
				}
		}
	}

	// Overloaded method implementation
	public String createDocument(String uploadToken, NameId applicationId, List<FieldValue> fieldValues,
			boolean submitToWorkflow) throws ImagingException {
		// Redeems an upload token. The staged temp file is opened and passed to the public batch
		// overload with batch id and sequence -1 and a null tenant.
		TimingLogPoint logPoint = enterServiceOperation("createDocument");
		try {
			SessionData.UploadFile uploadFile = SessionContext.getSessionData().getUploadFile(uploadToken);
			// A token the session does not return a file for fails with TCM-02024 before any file
			// is opened.
			if (uploadFile == null)
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024", new String[] {});

			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(uploadFile.getFile());
				String tenant = null;
				return createDocument(inputStream, uploadFile.getFileName(), applicationId, fieldValues, -1, -1,
						submitToWorkflow, tenant);
			} catch (FileNotFoundException e) {
				throw new ImagingException(SessionContext.getUserLocale(), e);
			} finally {
				// The session's upload file is deleted only when the stream was opened and then
				// closed without error. A FileNotFoundException leaves the upload registered.
				if (inputStream != null)
					try {
						inputStream.close();
						SessionContext.getSessionData().deleteUploadFile();
					} catch (IOException e) {
						ExceptionHandler.logAndIgnoreException(logPoint, e);
					}
			}
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	// Overloaded method implementation
	public String createDocument(InputStream stream, String fileName, NameId appNameId, List<FieldValue> fieldValues,
			boolean submitToWorkflow) throws ImagingException, ValidationException {
		// Delegates with a null tenant.
		return createDocument(stream, fileName, appNameId, fieldValues, submitToWorkflow, null);
	}

	// Overloaded method implementation
	public String createDocument(InputStream stream, String fileName, NameId appNameId, List<FieldValue> fieldValues,
			boolean submitToWorkflow, String tenant) throws ImagingException, ValidationException {
		TimingLogPoint logPoint = enterServiceOperation("createDocument");
		try {
			// Passes -1 for batch id and sequence, the values used wherever no batch is given.
			return createDocument(stream, fileName, appNameId, fieldValues, -1, -1, submitToWorkflow, tenant);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	private String createDocument(InputStream stream, String fileName, NameId appNameId, List<FieldValue> fieldValues,
			RepositoryManager repositoryManager, ApplicationContext contextData, boolean submitToWorkflow)
			throws ImagingException, ValidationException {
		TimingLogPoint logPoint = enterServiceOperation("createDocument");
		try {
			// Used by copyDocument, which has already resolved the destination repository and its
			// context, so the core overload does not look them up again.
			return createDocument(stream, fileName, appNameId, fieldValues, -1, -1, repositoryManager, contextData,
					submitToWorkflow, null);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	/**
	 * Core create path, and the order of its steps matters. The target application is resolved and
	 * the caller's create permission is checked before any input is examined. Field values given
	 * only by name get their ids before validateFieldValues runs. Context data and repository are
	 * looked up only when the caller did not supply them. The repository then stores the stream,
	 * followed by optional workflow injection, viewer precaching and the DOCUMENTS_CREATED
	 * counter.
	 */
	private String createDocument(InputStream stream, String fileName, NameId appNameId, List<FieldValue> fieldValues,
			long batchId, long batchSeq, RepositoryManager repository, ApplicationContext contextData,
			boolean submitToWorkflow, String tenant) throws ImagingException, ValidationException {
		String documentId;
		Application application = getTargetApplicationInternal(appNameId);
		utils.checkCanCreateDocuments(application);
		utils.validateFileName(fileName);
		utils.validateInputStream(stream, fileName);
		// Values given by name get their field ids, as on update.
		if (fieldValues != null)
			utils.verifyFieldValueIds(fieldValues, application);
		// The third argument true selects create-time validation; updateDocumentInternal passes
		// false for the same check.
		utils.validateFieldValues(application, fieldValues, true);
		if (contextData == null) {
			contextData = this.definitionManager.getApplicationContextData(appNameId);
		}
		if (repository == null) {
			repository = RepositoryManagerFactory.getInstance(contextData);
		}

		IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
		// The configured document file timeout travels with the create data to the repository.
		int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();

		CreateDocumentData data = new CreateDocumentData(fileName, fieldValues, application, batchId, batchSeq,
				documentFileTimeOut, tenant);

		// Store the document in the repository.
		documentId = repository.createDocument(stream, data, contextData);

		Application.WorkflowConfig bpelConfig = application.getWorkflowConfig();
		// Workflow injection happens only when the caller asked for it and the application has an
		// enabled workflow config. The JMS message carries the new id, the application id and the
		// batch id, which is -1 outside a batch.
		if ((submitToWorkflow == true) && (bpelConfig != null) && bpelConfig.isEnabled()) {
			JMSPublisher.getInstance().sendBpelInject(documentId, application.getId(), batchId);
		}

		// Precaching runs only after the document is stored. Its failures are swallowed inside
		// cacheDocument, so they never undo a successful create.
		cacheDocument(documentId);

		DMSActvityCounters.occurred(DMSActvityCounters.Counter.DOCUMENTS_CREATED);

		return documentId;
	}

	/*
	 * Adds the identified document to the viewer cache when the viewer cache and precaching are configured.
	 */
	private void cacheDocument(String documentId) throws ImagingException {
		// Continues only when a viewer cache path with content is configured and precaching is
		// enabled; in every other case it returns at once.
		IpmSystemConfig config = new IpmSystemConfig();
		if (StringHelper.hasContent(config.getViewerCachePath(), true) && config.getViewerCacheEnablePrecache()) {
		} else {
			return;
		}

		// cache document
		try {
			// The viewer cache is reached by JNDI lookup. Lookup or caching errors are logged and
			// ignored, so callers never fail because of precaching.
			InitialContext ic = new InitialContext();
			ViewerCache vwrCache = (ViewerCache) ic
					.lookup("ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache");
			// Passes -1 as the version, together with low priority and the configured maximum page
			// count.
			vwrCache.addDocumentToCache(documentId, -1, ViewerCache.CachePriority.CACHE_PRIORITY_LOW,
					config.getViewerMaxPages());
		} catch (Exception e) {
			ExceptionHandler.logAndIgnoreException(e);
		}
	}

	public String createDocument(InputStream stream, String fileName, NameId appNameId, List<FieldValue> fieldValues,
			long batchId, long batchSeq, boolean submitToWorkflow, String tenant) throws ImagingException,
			ValidationException {
		// Public batch-aware entry point. The null repository and context make the core method
		// look both up from the application.
		return createDocument(stream, fileName, appNameId, fieldValues, batchId, batchSeq, null, null,
				submitToWorkflow, tenant);
	}

	/**
	 * Token-based update. A non-empty token supplies the new content and file name from the
	 * session. A null or empty token means an update of field values only, with the stream and
	 * file name left null.
	 */
	public String updateDocument(String documentId, String uploadToken, List<FieldValue> fieldValues, boolean reserved)
			throws ImagingException, ValidationException {
		TimingLogPoint logPoint = enterServiceOperation("updateDocument");
		String updatedVersionId;
		InputStream stream = null;
		try {
			String fileName = null;
			try {
				if ((uploadToken != null) && (uploadToken.length() > 0)) {
					SessionData.UploadFile uploadFile = SessionContext.getSessionData().getUploadFile(uploadToken);
					// A token the session does not know fails with TCM-02024.
					if (uploadFile == null)
						throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024", new String[] {});
					stream = new FileInputStream(uploadFile.getFile());
					fileName = uploadFile.getFileName();
				}
			} catch (FileNotFoundException e) {
				throw new ImagingException(SessionContext.getUserLocale(), e);
			}

			updatedVersionId = updateDocumentInternal(documentId, stream, fileName, fieldValues, reserved);
		} finally {
			// The staged upload is deleted only when a stream was opened and closed cleanly,
			// whether or not the update itself succeeded.
			if (stream != null) {
				try {
					stream.close();
					SessionContext.getSessionData().deleteUploadFile();
				} catch (IOException e) {
					ExceptionHandler.logAndIgnoreException(logPoint, e);
				}
			}
			exitServiceOperation(logPoint);
		}

		return updatedVersionId;
	}

	// Overloaded method implementation
	public String updateDocument(String documentId, InputStream stream, String fileName, List<FieldValue> fieldValues,
			boolean versionAnnotations) throws ImagingException, ValidationException {
		// Stream-based update. The caller keeps ownership of the stream, which this method does
		// not close.
		TimingLogPoint logPoint = enterServiceOperation("updateDocument");
		try {
			return updateDocumentInternal(documentId, stream, fileName, fieldValues, versionAnnotations);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	/**
	 * At least content or one field value is required; otherwise the call fails with TCM-02036.
	 * The application id is derived from the document id rather than passed in, so field values
	 * are checked against the document's own application in update mode.
	 */
	private String updateDocumentInternal(String documentId, InputStream stream, String fileName,
			List<FieldValue> fieldValues, boolean versionAnnotations) throws ImagingException, ValidationException {
		// Either content or field values are needed.
		if ((stream == null) && ((fieldValues == null) || (fieldValues.size() == 0)))
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-02036", new String[] {});

		// If either a stream or a file name is given, both validators run, even when the other
		// value is null.
		if ((stream != null) || (fileName != null)) {
			utils.validateFileName(fileName);
			utils.validateInputStream(stream, fileName);
		}

		// Get the application context data for the repository.
		long appId = this.utils.getApplicationIdFromDocumentId(documentId);
		ApplicationContext contextData = this.definitionManager.getApplicationContextData(new NameId(appId));

		// Make sure the field values are properly defined.
		Application application = this.getTargetApplicationInternal(new NameId(appId));

		// Field values are verified and validated only when some are given; content-only updates
		// skip this.
		if ((application != null) && (fieldValues != null) && (fieldValues.size() > 0)) {
			this.utils.verifyFieldValueIds(fieldValues, application);

			this.utils.validateFieldValues(application, fieldValues, false);
		}

		IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
		int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();

		UpdateDocumentData udd = new UpdateDocumentData(fileName, fieldValues, application, versionAnnotations,
				documentFileTimeOut);

		// Get the current repository.
		RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
		// The repository returns the id of the new version, and that id is this method's result.
		String updatedVersionId = repository.updateDocument(documentId, stream, udd, contextData);

		// need to retrieve the document so that cache can be flushed
		Document document = this.getDocument(
				documentId,
				SectionSet.of(new SectionFlag[] { SectionFlag.PERMISSIONS,
						SectionFlag.PROPERTIES }));
		// The document is re-read after the update so the render page cache can drop its
		// annotation set for it, and later renders do not reuse the old annotations.
		RenderPageCache cacheCx = RenderPageCache.getInstance();
		cacheCx.removeDocumentAnnotationSet(document);

		// Viewer precaching is repeated only when content changed; an update of metadata only
		// leaves the viewer cache alone.
		if (stream != null) {
			// Add the updated document to the viewer cache
			cacheDocument(documentId);

		}
		return updatedVersionId;
	}

	public void deleteDocument(String documentId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("deleteDocument");
		try {
			long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);

			Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
			appsContextData.put(sourceAppId, definitionManager.getApplicationContextData(new NameId(sourceAppId)));

			RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(documentId);

			// Loads the latest version with every section through the source repository, so
			// checkCanDeleteDocument can judge its permissions. The delete runs only if that check
			// passes.
			Document sourceDocument = getSourceDocument(documentId, sourceRepository, appsContextData);

			utils.checkCanDeleteDocument(sourceDocument);

			RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
			repository.deleteDocuments(new String[] { documentId });
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public void deleteDocuments(String[] documentIds) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("deleteDocuments");
		try {
			// Duplicate ids collapse through the HashSet, so each document is checked and deleted
			// once. The input order is not kept.
			Set set = new HashSet(Arrays.asList(documentIds));
			String[] cleanDocumentIds = (String[]) set.toArray(new String[set.size()]);

			Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();

			// Ids whose application yields no context data are left out of every group, so they
			// are neither checked nor deleted.
			Map<Long, List<String>> docsByRepos = groupDocumentsByRepository(cleanDocumentIds, appsContextData);

			for (Long reposId : docsByRepos.keySet()) {
				List<String> listDocIds = docsByRepos.get(reposId);
				long[] versions = new long[listDocIds.size()];
				Arrays.fill(versions, -1L);

				RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(
						reposId.longValue()));
				String[] reposDocIds = listDocIds.toArray(new String[listDocIds.size()]);
				List<Document> sourceDocuments = getInternalGetDocuments(repository, reposDocIds, versions,
						appsContextData, SectionSet.of(SectionFlag.values()));
				// Within one repository, every document is checked before any is deleted, so one
				// refusal leaves that repository's documents untouched. Repositories handled
				// earlier in the HashMap's iteration have already been deleted by then.
				for (Document sourceDocument : sourceDocuments) {
					utils.checkCanDeleteDocument(sourceDocument);
				}
				repository.deleteDocuments(reposDocIds);
			}
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public Document getDocument(String documentId, SectionSet sectionSet) throws ImagingException {
		// -1 asks for the latest version.
		return getDocumentVersion(documentId, -1, sectionSet);
	}

	/**
	 * Single-document form of getDocuments. A document that comes back empty, for example one
	 * whose application has no context data, produces TCM-02001 instead of an empty result.
	 */
	public Document getDocumentVersion(String documentId, long version, SectionSet sectionSet) throws ImagingException {
		String[] documentIds = { documentId };
		long[] versions = { version };
		List<Document> documents = getDocuments(documentIds, versions, sectionSet);
		if (documents.size() == 0) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001", new String[] { documentId });
		}
		return documents.get(0);
	}

	public List<Document> getDocuments(String[] documentIds, SectionSet sectionSet) throws ImagingException {
		// Every position gets -1, the latest version, so the two arrays stay the same length.
		long[] versions = new long[documentIds.length];
		Arrays.fill(versions, -1L);
		return getDocuments(documentIds, versions, sectionSet);
	}

	public List<Document> getDocuments(String[] documentIds, long[] versions, SectionSet sectionSet)
			throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("getDocuments");
		try {
			utils.validateSectionSet(sectionSet);

			Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();

			// The context map is filled as a side effect and shared with the repository calls
			// below. Results come back grouped by repository in the map's iteration order, not in
			// the order of documentIds.
			Map<Long, List<String>> docsByRepos = groupDocumentsByRepository(documentIds, appsContextData);

			List<Document> documents = new ArrayList<Document>();
			for (Long reposId : docsByRepos.keySet()) {
				List<String> listDocIds = docsByRepos.get(reposId);
				RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(
						reposId.longValue()));
				// The group's IDs are those of documentIds in this repository, in their order;
				// each gets the version given at its position.
				long[] groupVersions = new long[listDocIds.size()];
				// Example: documentIds [A, B, C] with versions [3, -1, 5], where A and C map to
				// this repository. The loop takes A (groupVersions[0]=3), skips B, then takes C
				// (groupVersions[1]=5), giving [3, 5] for the group [A, C].
				for (int i = 0, n = 0; i < documentIds.length && n < groupVersions.length; i++)
					if (listDocIds.contains(documentIds[i]))
						groupVersions[n++] = versions[i];
				documents.addAll(getInternalGetDocuments(repository,
						listDocIds.toArray(new String[listDocIds.size()]), groupVersions, appsContextData,
						sectionSet));
			}
			return documents;
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	/**
	 * Fetches documents from one repository and fills in data from their application definitions.
	 * With PROPERTIES, each document gets the application id, name and document URL. With
	 * FIELDVALUES, each field value gets its name from the matching field definition.
	 * createApplicationMap does one definition lookup per distinct application.
	 */
	private List<Document> getInternalGetDocuments(RepositoryManager repository, String[] documentIds, long[] versions,
			Map<Long, ApplicationContext> appsContextData, SectionSet sectionSet) throws ImagingException {
		List<Document> documents = repository.getDocuments(documentIds, versions, appsContextData,
				sectionSet.getEnumSet());

		Map<Long, Application> appMap = createApplicationMap(sectionSet, documents);

		for (Document document : documents) {
			Long appId = utils.getApplicationIdFromDocumentId(document.getId());
			Application app = appMap.get(appId);

			if (sectionSet.contains(SectionFlag.PROPERTIES)) {
				Document.Properties docProperties = document.getProperties();
				docProperties.setApplicationId(app.getId());
				docProperties.setApplicationName(app.getName());
				docProperties.setDocUrl(RepositoryManagerUtils.getDocumentUrl(document.getId()));
			}

			if (sectionSet.contains(SectionFlag.FIELDVALUES)) {
				List<Application.FieldDefinition> fieldDefs = app.getFieldDefinitions();
				// The definitions are sorted by id so that each value's id can be found by binary
				// search with the same comparator.
				Collections.sort(fieldDefs, BaseId.ID_COMPARATOR);
				for (Document.FieldValue fieldValue : document.getFieldValues()) {
					long fieldId = fieldValue.getId();
					// The key is a NameId built from the field id alone, which ID_COMPARATOR
					// compares against each definition's id.
					int index = Collections.binarySearch(fieldDefs, new NameId(fieldId), BaseId.ID_COMPARATOR);
					Application.FieldDefinition fieldDef = fieldDefs.get(index);
					fieldValue.setName(fieldDef.getName());
				}
			}
		}

		return documents;
	}

	private Map<Long, Application> createApplicationMap(SectionSet sectionSet, List<Document> documents)
			throws ImagingException {
		// Resolves each distinct application once. For three documents from applications 7, 7 and
		// 9, it makes two retrieveDefinition calls and returns a map keyed by 7 and 9.
		Map<Long, Application> appMap = new HashMap<Long, Application>();

		for (Document document : documents) {
			Long appId = utils.getApplicationIdFromDocumentId(document.getId());
			if (!appMap.containsKey(appId)) {
				Application app = this.definitionManager.retrieveDefinition(
						new NameId(appId.longValue()), false);
				appMap.put(appId, app);
			}
		}
		return appMap;
	}

	private Map<Long, List<String>> groupDocumentsByRepository(String[] documentIds,
			Map<Long, ApplicationContext> appsContextData) throws ImagingException {
		// The caller's map is cleared first, so afterwards it holds only the contexts looked up
		// for these ids, keyed by application id. The repository calls later receive it as shared
		// lookup data.
		appsContextData.clear();

		Map<Long, List<String>> docsByRepos = new HashMap<Long, List<String>>();

		for (String docId : documentIds) {
			long appId = utils.getApplicationIdFromDocumentId(docId);
			// Context data is fetched once per application id; later ids from the same application
			// reuse the stored entry.
			if (!appsContextData.containsKey(Long.valueOf(appId))) {
				appsContextData.put(Long.valueOf(appId), this.definitionManager.getApplicationContextData(new NameId(
						appId)));
			}
			ApplicationContext contextData = appsContextData.get(Long.valueOf(appId));
			// Ids whose application yields no context data are dropped without error, so callers
			// can get fewer documents than they asked for.
			if (contextData != null) {
				// The context's REPOSITORY_ID entry is parsed as a long and becomes the group key.
				// For example, ids from applications 7 and 9 that both store REPOSITORY_ID 3 land
				// in one list under key 3.
				long repositoryId = Long.valueOf(contextData.get("REPOSITORY_ID"))
						.longValue();
				if (!docsByRepos.containsKey(Long.valueOf(repositoryId))) {
					docsByRepos.put(Long.valueOf(repositoryId), new ArrayList<String>());
				}
				((List) docsByRepos.get(Long.valueOf(repositoryId))).add(docId);
			}
		}

		return docsByRepos;
	}

	public Document lockDocument(String documentId, SectionSet sectionSet) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("lockDocument");
		try {
			utils.validateSectionSet(sectionSet);
			// The lock is taken first and the document is read afterwards, so the returned
			// document reflects the new lock.
			RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
			repository.lockDocument(documentId);
			return getDocument(documentId, sectionSet);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public void unlockDocument(String documentId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("unlockDocument");
		try {
			// The document is read first to get the caller's lock-administrator permission, which
			// the repository receives along with the id.
			Document document = getDocument(documentId, SectionSet.of(new SectionFlag[] { SectionFlag.PERMISSIONS,
					SectionFlag.PROPERTIES }));
			RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
			repository.unlockDocument(documentId, document.getPermissions().getLockAdministrator());
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public DataHandler retrieve(String documentId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("retrieve");
		try {
			// Reading properties and permissions first also makes the call fail with TCM-02001
			// when the document cannot be found.
			Document document = getDocument(documentId, SectionSet.of(new SectionFlag[] { SectionFlag.PERMISSIONS,
					SectionFlag.PROPERTIES }));
			return internalRetrieveStoredDocument(document);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public DataHandler retrieveVersion(String documentId, long versionId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("retrieveVersion");
		try {
			Document document = getDocumentVersion(documentId, versionId, SectionSet.of(
					new SectionFlag[] { SectionFlag.PROPERTIES, SectionFlag.PERMISSIONS }));
			return internalRetrieveStoredDocument(document);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public Rendition retrieveRendition(String documentId, boolean withAnnotations, boolean preserveColor,
			RenderOptions.RenditionOutput outputType, int[] pages) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("retrieveRendition");
		try {
			// A null output type is rejected with TCM-07027 before any lookup.
			if (null == outputType) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-07027", new String[] {});
			}

			Document document = null;

			// Reuses the document set through setDocumentCacheObject when its id equals the
			// requested one and it carries both properties and permissions. In every other case
			// the document is read fresh.
			if ((this.internalDocumentCacheObject != null)
					&& (this.internalDocumentCacheObject.getId().compareTo(documentId) == 0)) {
				if (this.internalDocumentCacheObject.getProperties() != null
						&& this.internalDocumentCacheObject.getPermissions() != null) {
					System.out.println("DocumentServiceImpl.retrieveRendition - use internalDocumentCacheObject");
					document = this.internalDocumentCacheObject;
				}
			}
			if (document == null) {
				document = getDocument(documentId, SectionSet.of(new SectionFlag[] { SectionFlag.PROPERTIES,
						SectionFlag.PERMISSIONS }));
			}
			return internalRetrieveRendition(withAnnotations, preserveColor, outputType, pages, document);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	/**
	 * A single document per instance, reused by retrieveRendition and retrieveVersionRendition.
	 * setDocumentCacheObject sets it and nothing in this class clears it, so it applies to later
	 * calls on the same instance until it is replaced.
	 */
	Document internalDocumentCacheObject = null;

	static {
		// Runs once at class load. It prepares the shared connection service, tries to load the
		// streaming data handler class, and then clears temp files with this service's prefix.
		connectionService = new ConnectionServiceImpl();
		connectionService.enableSystemView(RepositoryManagerFactory.class);
		try {
			// The class is loaded by name so this class still loads when the JAX-WS class is
			// absent. In that case the field stays null and uploads skip the reflective close.
			streamingDataHandlerClass = Class.forName("com.sun.xml.ws.encoding.MIMEPartStreamingDataHandler");
		} catch (ClassNotFoundException ex) {
			IpmLogger.getServiceLogger()
					.log(Level.INFO,
							"com.sun.xml.ws.encoding.MIMEPartStreamingDataHandler class not found. " + ex.getMessage());
			ExceptionHandler.logAndIgnoreException(ex);
		}
		DocumentServiceImpl.removeAllTempFiles();
	}

	public void setDocumentCacheObject(Document document) {
		// Replaces any previously stored document; passing null stops the reuse.
		this.internalDocumentCacheObject = document;
	}

	/**
	 * Retrieves a specific version of a document's rendition, using the cached document object when it
	 * matches the requested document.
	 * 
	 * @param documentId
	 *            String The document to retrieve.
	 * @param versionId
	 *            long The document version to retrieve. If this is 0 or -1, the latest version is
	 *            retrieved
	 * @param withAnnotations
	 *            boolean true if annotations should be returned with the requested page in the
	 *            document, false if annotations should not be returned.
	 * @param preserveColor
	 *            boolean true if color should be preserved, false if the document should be returned
	 *            in grayscale.
	 * @param outputType
	 *            The requested rendition output type.
	 * @param pages
	 *            A list of page numbers to return. The numbering is 1 based, which is to say the
	 *            first page in a document is page number 1. A full list of page numbers may be
	 *            specified e.g. 3, 1, 4 (in this case: page 3, page 1, page 4 will be returned) or
	 *            omitted if the caller would prefer the entire document.
	 * @return Rendition (stream for retrieved document).
	 * @throws ImagingException
	 */
	public Rendition retrieveVersionRendition(String documentId, long versionId, boolean withAnnotations,
			boolean preserveColor, RenderOptions.RenditionOutput outputType, int[] pages) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("retrieveVersionRendition");
		try {

			if (null == outputType) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-07027", new String[] {});
			}

			// After this step, getDocumentVersion only ever sees -1 for the latest version, never
			// 0.
			if (0 == versionId) {
				versionId = -1;
			}

			Document document = null;

			// The stored document is matched by id only, so the requested version plays no part in
			// whether it is reused.
			if ((this.internalDocumentCacheObject != null)
					&& (this.internalDocumentCacheObject.getId().compareTo(documentId) == 0)) {
				if (this.internalDocumentCacheObject.getProperties() != null
						&& this.internalDocumentCacheObject.getPermissions() != null) {
					System.out.println("DocumentServiceImpl.retrieveVersionRendition - use internalDocumentCacheObject");
					document = this.internalDocumentCacheObject;
				}
			}
			if (document == null) {
				document = getDocumentVersion(documentId, versionId, SectionSet.of(new SectionFlag[] {
						SectionFlag.PROPERTIES, SectionFlag.PERMISSIONS }));
			}
			return internalRetrieveRendition(withAnnotations, preserveColor, outputType, pages, document);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	private Rendition internalRetrieveRendition(boolean withAnnotations, boolean preserveColor,
			RenderOptions.RenditionOutput outputType, int[] pages, Document document) throws ImagingException {
		RepositoryManager repository = RepositoryManagerFactory.getInstance(document.getId());
		RetrieveDocumentImpl retrieveDocumentImpl = new RetrieveDocumentImpl(repository);
		RenderResult results = retrieveDocumentImpl.retrieveDocumentRendition(document, withAnnotations, preserveColor,
				outputType, pages);

		// Only the first entry of the result's pages supplies the rendition content. The file name
		// and MIME type come from the result, and the result's document is attached to the
		// rendition.
		Rendition rendition = new Rendition(results.getFilename(), results.getMimeType(), results.getPages()[0]
				.getPageData());
		rendition.setDocument(results.getDocument());
		return rendition;
	}

	public RenderResult retrievePage(String documentId, RenderOptions renderOptions) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("retrievePage");
		try {
			// Like retrieveRendition, but the render options choose the page output, and no stored
			// document is reused.
			Document document = getDocument(documentId, SectionSet.of(new SectionFlag[] { SectionFlag.PROPERTIES,
					SectionFlag.PERMISSIONS }));
			return internalRetrieveDocument(document, renderOptions);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public RenderResult retrieveVersionPage(String documentId, long versionId, RenderOptions renderOptions)
			throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("retrieveVersionPage");
		try {
			Document document = getDocumentVersion(documentId, versionId, SectionSet
					.of(new SectionFlag[] { SectionFlag.PROPERTIES, SectionFlag.PERMISSIONS }));
			return internalRetrieveDocument(document, renderOptions);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	/**
	 * Retrieves the rendered page(s) of a document as described by the render options.
	 * 
	 * @param document
	 *            The document to retrieve.
	 * @param options
	 *            The render options.
	 * @return RenderResult (stream for retrieved document).
	 * @throws ImagingException
	 */
	private RenderResult internalRetrieveDocument(Document document, RenderOptions options) throws ImagingException {
		// A new RetrieveDocumentImpl is built on each call around the document's repository, and
		// it renders according to the options.
		RepositoryManager repository = RepositoryManagerFactory.getInstance(document.getId());
		RetrieveDocumentImpl retrieveDocumentImpl = new RetrieveDocumentImpl(repository);
		return retrieveDocumentImpl.retrieveDocumentPage(document, options);
	}

	/**
	 * Copies a document into another application. The steps are: validate the target id, load the
	 * full source document, check copy permission, resolve the target and check create permission,
	 * validate the field values for create, require a writable destination, prepare annotations,
	 * then fetch content and create the new document. If copying supporting content or annotations
	 * later fails, the new document is deleted before the exception is rethrown. Finally an audit
	 * event naming the source and new ids is fired on the source repository.
	 */
	public String copyDocument(String documentId, NameId applicationId, List<FieldValue> fieldValues,
			boolean copyAnnotations) throws ImagingException, ValidationException {

		TimingLogPoint logPoint = enterServiceOperation("copyDocument");
		InputStream sourceContent = null;
		try {
			utils.validateApplicationId(applicationId);

			long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);
			ApplicationContext sourceAppContextData = this.definitionManager.getApplicationContextData(new NameId(
					sourceAppId));

			RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(sourceAppContextData);

			Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
			appsContextData.put(sourceAppId, sourceAppContextData);

			Document sourceDocument = getSourceDocument(documentId, sourceRepository, appsContextData);
			// getSourceDocument returns null when the repository yields nothing, and that becomes
			// TCM-02001.
			if (null == sourceDocument) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001", new String[] { documentId });
			}

			this.utils.checkCanCopyDocument(sourceDocument);

			Application targetApplication = getTargetApplicationInternal(applicationId);
			this.utils.checkCanCreateDocuments(targetApplication);

			this.utils.validateFieldValues(targetApplication, fieldValues, true);

			ApplicationContext contextData = this.definitionManager.getApplicationContextData(targetApplication);
			RepositoryManager destinationRepository = RepositoryManagerFactory.getInstance(contextData);

			checkIsDestinationWriteable(destinationRepository);

			// Annotations are read and permission-checked before the new document exists, so a
			// refusal with TCM-03035 aborts the copy with nothing to clean up.
			InputStream annotationStrm = getAnnotationsForCopy(sourceDocument, targetApplication);

			try {
				// Content is fetched as the original or TIFF output, without annotations and with
				// color preserved. Annotations are carried over separately below.
				sourceContent = retrieveRendition(documentId, false, true, RenderOptions.RenditionOutput.ORIGINALORTIFF,
						null).getContent().getInputStream();
			} catch (IOException e) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-07037", new String[] {});
			}

			// Uses the private overload with the destination repository and context already
			// resolved. submitToWorkflow is always true here, so the copy enters workflow whenever
			// the target application's workflow is enabled.
			String newDocId = createDocument(sourceContent, sourceDocument.getName(), applicationId, fieldValues,
					destinationRepository, contextData, true);

			try {
				// Each supporting content entry is copied under the same key. The map's key is the
				// content key and its value is passed as the file name.
				Map<String, String> scInfo = sourceRepository.getSupportingContentInformation(documentId);
				for (Map.Entry entry : scInfo.entrySet()) {
					InputStream scDoc = sourceRepository.getSupportingContent(documentId, (String) entry.getKey());
					DataHandler scHandler = this.utils.streamToDataHandler(scDoc);
					setSupportingContent(newDocId, (String) entry.getKey(), (String) entry.getValue(), scHandler);
				}

			} catch (ImagingException e) {
				// Rolls back by deleting the new document through deleteDocument, which also
				// applies its delete-permission check.
				deleteDocument(newDocId);
				throw e;
			}

			// Annotations are written only when requested, using the stream prepared before the
			// document was created.
			if (copyAnnotations == true) {
				try {
					IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();
					annotSecurity.setAnnotations(this.definitionManager, applicationId.getId(), newDocId, annotationStrm);
				} catch (ImagingException e) {
					deleteDocument(newDocId);
					throw e;
				}
			}

			// The audit event records the source id as the first parameter and the new id as the
			// second.
			AuditEvent auditEvent = new AuditEvent();
			auditEvent.setType(AuditEvent.Type.DOCUMENT_COPY);
			auditEvent.setParam1(documentId);
			auditEvent.setParam2(newDocId);
			sourceRepository.fireEvent(auditEvent);

			return newDocId;
		} finally {
			// The rendition stream is closed on every path, and close errors are ignored.
			try {
				if (sourceContent != null) {
					sourceContent.close();
				}
			} catch (Exception e) {
			}
			exitServiceOperation(logPoint);
		}

	}

	/**
	 * Returns a re-serialized annotation stream for the target application, or null when the
	 * source has none. Read-only annotations are removed first. If a remaining hidden, restricted
	 * or standard annotation is of a kind the target's document permissions do not allow creating,
	 * the call fails with TCM-03035. Example: a set with one hidden annotation, copied into an
	 * application whose getAnnotateHidden() is false, is refused.
	 */
	private InputStream getAnnotationsForCopy(Document srcDocument, Application application) throws ImagingException {
		InputStream annotations = null;
		InputStream annotStream = null;
		try {
			annotStream = getAnnotations(srcDocument.getId()).getInputStream();
			if (null != annotStream) {
				AnnotSerializer serializer = new AnnotSerializer();
				AnnotationSet annotSet = serializer.deserializeAnnotationStream(annotStream);
				annotSet.deleteReadOnlyAnnotations();

				Document.Permissions docPerms = application.getDocumentPermissions();
				boolean annotateCreateHidden = docPerms.getAnnotateHidden();
				boolean annotateCreateRestricted = docPerms.getAnnotateRestricted();
				boolean annotateCreateStandard = docPerms.getAnnotateStandard();
				if (((annotSet.containsHidden()) && (!annotateCreateHidden))
						|| ((annotSet.containsRestricted()) && (!annotateCreateRestricted))
						|| ((annotSet.containsStandard()) && (!annotateCreateStandard))) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-03035", new String[] {});

				}

				annotations = serializer.serializeAnnotations(annotSet);
			}
		} catch (RenderingException re) {
			throw new ImagingException(SessionContext.getUserLocale(), re);
		} catch (IOException e) {
			// I/O failures while reading annotations map to TCM-03036.
			throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-03036", new String[] {});
		} finally {
			try {
				if (annotStream != null) {
					annotStream.close();
				}
			} catch (Exception e) {
			}
		}

		return annotations;
	}

	private Document getSourceDocument(String documentId, RepositoryManager sourceRepository,
			Map<Long, ApplicationContext> appsContextData) throws ImagingException {
		// Reads the latest version (-1) with every section, so the permission checks see the whole
		// document.
		List<Document> documents = getInternalGetDocuments(sourceRepository, new String[] { documentId },
				new long[] { -1L }, appsContextData, SectionSet.of(SectionFlag.values()));
		Document sourceDocument = null;
		if (documents.size() > 0) {
			sourceDocument = documents.get(0);
		}
		return sourceDocument;
	}

	/**
	 * Moves a document to another application in the same repository. The target must differ from
	 * the source application, the destination must be writable, the caller needs create permission
	 * there and move permission on the source, and the annotations must pass both source and
	 * target checks. The repository then performs the move, and the new document is precached.
	 */
	public String moveDocument(String documentId, NameId targetappId, List<FieldValue> fieldValues)
			throws ImagingException, ValidationException {
		TimingLogPoint logPoint = enterServiceOperation("moveDocument");
		try {
			utils.validateApplicationId(targetappId);

			long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);
			Application targetApplication = getTargetApplicationInternal(targetappId);
			// Moving a document into the application it already belongs to is rejected, also when
			// the target is given by name.
			if (sourceAppId == targetApplication.getId()) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-02025", new String[] {});
			}

			ApplicationContext targetContextData = this.definitionManager.getApplicationContextData(targetApplication);
			RepositoryManager destinationRepository = RepositoryManagerFactory.getInstance(targetContextData);

			// The source repository is resolved from the document id, and the destination from the
			// target application's context.
			RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(documentId);

			// Moves are allowed only within one repository; different repository ids fail with
			// TCM-99007.
			checkIsDestinationMoveSupported(sourceRepository, destinationRepository);

			checkIsDestinationWriteable(destinationRepository);

			utils.checkCanCreateDocuments(targetApplication);

			utils.validateFieldValues(targetApplication, fieldValues, true);

			// Loaded with every section so that the move permission check and the repository move
			// see the complete document.
			Document sourceDocument = getDocument(documentId, SectionSet.of(SectionFlag.values()));

			if (null == sourceDocument) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001", new String[] { documentId });
			}

			this.utils.checkCanMoveDocument(sourceDocument);

			ApplicationContext sourceApplicationContext = this.definitionManager
					.getApplicationContextData(new NameId(sourceAppId));
			checkAnnotationsForMovePermission(sourceDocument, targetApplication, sourceApplicationContext);

			IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
			int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();

			// The repository returns the document's new id. Callers must use that id afterwards,
			// because the application id is read out of document ids.
			String newDocId = sourceRepository.moveDocumentTo(sourceDocument, targetApplication, fieldValues,
					documentFileTimeOut, sourceApplicationContext, targetContextData, destinationRepository);

			cacheDocument(newDocId);

			return newDocId;
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	/**
	 * Runs two checks on the latest annotations. The caller's permissions on the source document
	 * must cover each kind present, else TCM-03035. The target application's document permissions
	 * must allow creating each kind, else TCM-03024. Unlike copying, read-only annotations are not
	 * removed first. A document without annotations passes both checks.
	 */
	private void checkAnnotationsForMovePermission(Document srcDocument, Application targetApp,
			ApplicationContext srcContextData) throws ImagingException {
		try {
			RepositoryManager repository = RepositoryManagerFactory.getInstance(srcDocument.getId());
			// -1 asks for the latest annotations, read with the source application's context.
			InputStream annotStream = repository.getAnnotations(srcDocument.getId(), -1L, srcContextData);
			if (null != annotStream) {
				AnnotSerializer serializer = new AnnotSerializer();
				AnnotationSet annotSet = serializer.deserializeAnnotationStream(annotStream);

				Document.Permissions annotPermissions = srcDocument.getPermissions();
				if (((annotSet.containsHidden()) && (!annotPermissions.getAnnotateHidden()))
						|| ((annotSet.containsRestricted()) && (!annotPermissions.getAnnotateRestricted()))
						|| ((annotSet.containsStandard()) && (!annotPermissions.getAnnotateStandard()))) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-03035", new String[] {});

				}

				Document.Permissions docPerms = targetApp.getDocumentPermissions();
				boolean annotateCreateHidden = docPerms.getAnnotateHidden();
				boolean annotateCreateRestricted = docPerms.getAnnotateRestricted();
				boolean annotateCreateStandard = docPerms.getAnnotateStandard();
				if (((annotSet.containsHidden()) && (!annotateCreateHidden))
						|| ((annotSet.containsRestricted()) && (!annotateCreateRestricted))
						|| ((annotSet.containsStandard()) && (!annotateCreateStandard))) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-03024", new String[] {});
				}
			}
		} catch (RenderingException re) {
			throw new ImagingException(SessionContext.getUserLocale(), re);
		}
	}

	public DataHandler getAnnotationsVersion(String documentId, long version) throws ImagingException {
		// The log point uses the name getAnnotations, so versioned and latest requests are timed
		// under one name.
		TimingLogPoint logPoint = enterServiceOperation("getAnnotations");
		try {
			long appId = this.utils.getApplicationIdFromDocumentId(documentId);
			IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();
			// IpmAnnotationSecurityImpl retrieves the annotations using the definition manager and
			// the application id derived from the document id.
			InputStream annotStream = annotSecurity.getAnnotations(this.definitionManager, appId, documentId, version);

			return this.utils.streamToDataHandler(annotStream);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public DataHandler getAnnotations(String documentId) throws ImagingException {
		// -1 selects the latest version.
		return getAnnotationsVersion(documentId, -1);
	}

	public void setAnnotations(String documentId, DataHandler annotData) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("setAnnotations");
		InputStream annotStream = null;
		try {
			// The document is read and its lock checked before the annotation data is opened, so a
			// lock held by another user rejects the call early.
			Document document = getDocument(documentId, SectionSet.of(new SectionFlag[] { SectionFlag.PERMISSIONS,
					SectionFlag.PROPERTIES }));
			this.validateLockState(document);

			long appId = this.utils.getApplicationIdFromDocumentId(documentId);
			annotStream = annotData.getInputStream();
			IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();

			RenderPageCache cacheCx = RenderPageCache.getInstance();
			// The document's page count from the render page cache is passed to the annotation
			// write along with the data.
			int pageCount = cacheCx.getDocumentPageCount(document);
			annotSecurity.setAnnotations(this.definitionManager, appId, documentId, annotStream, pageCount);
			// The cached annotation set is dropped after the write, so renders pick up the new
			// annotations.
			cacheCx.removeDocumentAnnotationSet(document);
		} catch (IOException e) {
			throw new ImagingException(SessionContext.getUserLocale(), e);
		} finally {
			exitServiceOperation(logPoint);
			try {
				annotStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null or empty lockedBy means the document is unlocked; otherwise only the user named there
	 * may proceed. Example: a document locked by userA passes for userA and fails with TCM-02006
	 * naming userA for anyone else.
	 */
	private void validateLockState(Document document) throws ImagingException {
		String lockedBy = document.getProperties().getLockedBy();
		if ((null != lockedBy) && (!lockedBy.isEmpty()) && (!SessionContext.getUser().getName().equals(lockedBy))) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-02006", new String[] { lockedBy });
		}
	}

	public void modifyPageOrder(String documentId, List<PageChange> pageChanges) throws ImagingException {

		String methodName = "modifyPageOrder";
		TimingLogPoint logPoint = enterServiceOperation("modifyPageOrder");
		try {
			// The arguments are checked before the document is read.
			validatePageChangeArgs(pageChanges);

			Document document = getDocument(
					documentId,
					SectionSet.of(new SectionFlag[] { SectionFlag.PROPERTIES,
							SectionFlag.PERMISSIONS }));

			if (null == document) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { methodName });
			}

			// Only image/tiff documents can be reordered; anything else fails with TCM-02020.
			if (!"image/tiff".equals(document.getProperties().getMimeType())) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-02020", new String[] {});
			}

			validateLockState(document);

			long appId = this.utils.getApplicationIdFromDocumentId(documentId);

			// ModifyPagesImpl applies the changes. Afterwards the document's annotation set is
			// removed from the render page cache, as after other changes that affect annotations.
			ModifyPagesImpl implementer = new ModifyPagesImpl();
			implementer.modifyPageOrder(this.definitionManager, appId, document, pageChanges);

			RenderPageCache cacheCx = RenderPageCache.getInstance();
			cacheCx.removeDocumentAnnotationSet(document);
		} catch (RenderingException e) {
			throw new ImagingException(SessionContext.getUserLocale(), e);

		} finally {
			exitServiceOperation(logPoint);
		}
	}

	/**
	 * Checks the entries in list order and fails with TCM-07028 plus a detail string naming the
	 * offending value. A null or empty list is refused first.
	 */
	private void validatePageChangeArgs(List<PageChange> pageChanges) throws ImagingException {
		String opName = "modifyPageOrder";
		boolean foundInsertAppend = false;

		if ((pageChanges == null) || (pageChanges.size() == 0)) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { opName,
					"pageChanges = " + pageChanges });
		}

		for (PageChange change : pageChanges) {

			if ((PageChange.ChangeType.AppendPage == change.getChangeType())
					|| (PageChange.ChangeType.InsertPage == change.getChangeType())) {
				// A second insert or append in the same list is rejected, and foundInsertAppend
				// records the first one. Example: [InsertPage, AppendPage] fails on the AppendPage
				// entry.
				if (foundInsertAppend) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { opName,
							change.getChangeType().name() });
				}

				foundInsertAppend = true;

				if ((null == change.getUploadToken()) || (change.getUploadToken().isEmpty())) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { opName,
							"uploadToken =" + change.getChangeType() });
				}

				// An append needs no position, but an insert needs a newPageNumber of at least 1.
				if (PageChange.ChangeType.AppendPage != change.getChangeType()) {
					if (0 >= change.getNewPageNumber()) {
						throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { opName,
								"newPageNumber =" + change.getChangeType() });
					}
				}

			}

			// Example: a MovePage from page 3 to page 3 fails with the newPageNumber =
			// currentPageNumber detail, while 3 to 1 passes.
			if (PageChange.ChangeType.MovePage == change.getChangeType()) {

				if (0 >= change.getNewPageNumber()) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { opName,
							"newPageNumber = " + change.getNewPageNumber() });
				} else if (0 >= change.getCurrentPageNumber()) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { opName,
							"currentPageNumber = " + change.getCurrentPageNumber() });
				} else if (change.getNewPageNumber() == change.getCurrentPageNumber()) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { opName,
							"newPageNumber = currentPageNumber" });

				}

				return;
			}

			// A delete needs a currentPageNumber of at least 1.
			if (PageChange.ChangeType.DeletePage == change.getChangeType()) {
				if (0 >= change.getCurrentPageNumber()) {
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] { opName,
							"currentPageNumber = " + change.getCurrentPageNumber() });
				}

				return;
			}
		}
	}

	// Overloaded from DocumentContentService
	public void setSupportingContentStream(String documentId, String key, String fileName, InputStream stream)
			throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("setSupportingContent");
		try {
			// The caller keeps ownership of the stream; this method does not close it.
			internalSetSupportingContent(documentId, key, fileName, stream);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	// Overloaded from DocumentService
	public void setSupportingContent(String documentId, String key, String fileName, DataHandler dataHandler)
			throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("setSupportingContent");
		InputStream stream = null;
		try {
			// Convert data handler to stream
			stream = this.utils.dataHandlerToStream(dataHandler);
			internalSetSupportingContent(documentId, key, fileName, stream);
		} finally {
			exitServiceOperation(logPoint);

			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void internalSetSupportingContent(String documentId, String key, String fileName, InputStream stream)
			throws ImagingException {
		this.utils.validateId(documentId);

		// Blank keys, including those with only whitespace, fail with TCM-02022.
		if ((key == null) || (key.trim().length() == 0)) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-02022", new String[] {});
		}

		if ((stream != null) || (fileName != null)) {
			this.utils.validateFileName(fileName);
			this.utils.validateInputStream(stream, fileName);
		}

		// Only the permissions section is read; without write permission the call fails with
		// TCM-02029.
		Document currentDoc = getDocument(documentId, SectionSet.of(new SectionFlag[] { SectionFlag.PERMISSIONS }));

		if (!currentDoc.getPermissions().getWrite()) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-02029", new String[] {});
		}

		// Get the repository context data.
		long appId = this.utils.getApplicationIdFromDocumentId(documentId);
		ApplicationContext contextData = this.definitionManager.getApplicationContextData(new NameId(appId));

		// Normalize key
		if (key != null && key.length() > 0) {
			// Keys are stored in upper case, so thumb and Thumb address the same entry. The read
			// path upper-cases keys the same way.
			key = key.toUpperCase();
		}

		// Set the supporting content.
		RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
		repository.setSupportingContent(documentId, key, fileName, stream, contextData);
	}

	// Overloaded from DocumentService
	public DataHandler getSupportingContent(String documentId, String key) throws ImagingException {
		// Times under the same name as getSupportingContentStream.
		TimingLogPoint logPoint = enterServiceOperation("getSupportingContentStream");
		try {
			InputStream stream = internalGetSupportingContent(documentId, key);
			return this.utils.streamToDataHandler(stream);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	// Overloaded from DocumentContentService
	public InputStream getSupportingContentStream(String documentId, String key) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("getSupportingContentStream");
		try {
			// The returned stream belongs to the caller, who must close it.
			return internalGetSupportingContent(documentId, key);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	private InputStream internalGetSupportingContent(String documentId, String key) throws ImagingException {
		this.utils.validateId(documentId);

		if ((key == null) || (key.trim().length() == 0)) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-02022", new String[] {});
		}
		Document currentDoc = getDocument(documentId, SectionSet.of(new SectionFlag[] { SectionFlag.PERMISSIONS }));

		// View permission is required; otherwise the call fails with TCM-02030.
		if (!currentDoc.getPermissions().getView()) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-02030", new String[] {});
		}

		if (key != null && key.length() > 0) {
			key = key.toUpperCase();
		}

		// Get the supporting content.
		RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
		InputStream stream = repository.getSupportingContent(documentId, key);

		// A key with no stored content fails with TCM-02027 naming both the document and the key.
		if (stream == null)
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-02027", new String[] { documentId,
					key });

		return stream;
	}

	private DataHandler internalRetrieveStoredDocument(Document document) throws ImagingException {
		RepositoryManager repository = RepositoryManagerFactory.getInstance(document.getId());
		RetrieveDocumentImpl retrieveDocumentImpl = new RetrieveDocumentImpl(repository);
		RenderResult results = retrieveDocumentImpl.retrieveStoredDocument(document);

		// The stored file comes back as the data of the first page entry.
		return results.getPages()[0].getPageData();
	}

	private void checkIsDestinationWriteable(RepositoryManager destinationRepository) throws ImagingException {
		// A read-only destination fails with TCM-99006.
		if (!destinationRepository.isWriteable())
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-99006", new String[] {});
	}

	private void checkIsDestinationMoveSupported(RepositoryManager srcRepository, RepositoryManager dstRepository)
			throws ImagingException {
		// Repositories are compared by id only.
		long srcRepoId = srcRepository.getNameId().getId();
		long dstRepoId = dstRepository.getNameId().getId();
		if (srcRepoId != dstRepoId)
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-99007", new String[] {});
	}

	public List<NameId> listTargetApplications(Document.Ability docAbility) throws ImagingException {
		try {
			// Uses the current session user as the security member.
			return listTargetApplications(getSessionData().getUser(), docAbility);
		} catch (ImagingException e) {
			throw e;
		}
	}

	public List<NameId> listTargetApplications(SecurityMember securityMember, Document.Ability docAbility)
			throws ImagingException {
		String permString = null;

		// VIEWDOCUMENT maps to read and CREATEDOCUMENT maps to write. Any other ability throws
		// IllegalArgumentException with its name.
		if (Document.Ability.VIEWDOCUMENT.equals(docAbility)) {
			permString = "read";
		} else {
			if (Document.Ability.CREATEDOCUMENT.equals(docAbility)) {
				permString = "write";
			} else {
				throw new IllegalArgumentException(docAbility.name());
			}
		}

		return listTargetApplications(securityMember, permString);
	}

	public List<NameId> listTargetApplications(SecurityMember securityMember, String permission)
			throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("listTargetApplications");
		try {
			HashSet<NameId> defSet = new HashSet<NameId>();

			// Each repository connection is asked for the applications the member may use with
			// this permission. The results are merged in a HashSet, so an application reported
			// twice counts once.
			List<NameId> connIds = connectionService.listConnections(Connection.Ability.REPOSITORY);

			if (!connIds.isEmpty()) {
				for (NameId connId : connIds) {
					RepositoryManager repository = RepositoryManagerFactory.getInstance(connId);
					// A repository that fails is logged as a warning and skipped, and the list is
					// built from the others.
					try {
						List<NameId> list = repository.listApplicationsForUser(securityMember.getName(),
								securityMember.getTenantName(), permission);
						defSet.addAll(list);
					} catch (ImagingException e) {
						logger.warning(logPoint,
								"Repository could not list applications for user. Check Repository log for errors: "
										+ repository.getNameId());
					}
				}
			}
			return validateRepositoryList(defSet);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public Application getTargetApplication(NameId appNameId) throws ImagingException {
		// The log point name differs from the method name; getTargetApplicationInternal itself is
		// untimed.
		TimingLogPoint logPoint = enterServiceOperation("getTargetApplicationWithSession");
		try {
			return getTargetApplicationInternal(appNameId);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	/**
	 * Resolves the application by id or name with its own entity manager, which the finally block
	 * closes on every path. A found application gets its properties, field definitions, workflow
	 * config, permissions and document permissions copied in before it is returned. A missing one
	 * fails with TCM-00026, which submitToWorkflow translates.
	 */
	public Application getTargetApplicationInternal(NameId appNameId) throws ImagingException {
		EntityManager em = null;

		DefinitionManager.validateNameId(appNameId);

		em = this.definitionManager.openEntityManager();
		try {
			Application application = this.definitionManager.retrieveDefinition(em, appNameId, false, false);

			if (application != null) {
				Application.SectionSet sectionSet = Application.SectionSet.of(new Application.SectionFlag[] {
						Application.SectionFlag.PROPERTIES, Application.SectionFlag.FIELDDEFINITIONS,
						Application.SectionFlag.WORKFLOWCONFIG, Application.SectionFlag.PERMISSIONS,
						Application.SectionFlag.DOCUMENTPERMISSIONS });

				this.appUtils.copySections(application, sectionSet);

				return application;
			} else {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[] {});
			}
		} finally {
			if (em != null)
				em.close();
		}
	}

	public Document.Permissions getRepositoryDocumentPermissions(EntityManager em, NameId appNameId)
			throws ImagingException {
		// Uses the caller's entity manager and does not close it. Returns the repository-level
		// document permissions for the application's context.
		ApplicationContext contextData = definitionManager.getApplicationContextData(em, appNameId);
		RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
		Document.Permissions repoDocPermissions = repository.getDocumentPermissions(contextData);
		return repoDocPermissions;
	}

	public boolean hasStatusChanged(String documentId, String status) throws ImagingException {

		TimingLogPoint logPoint = enterServiceOperation("hasStatusChanged");
		try {
			long appId = this.utils.getApplicationIdFromDocumentId(documentId);
			Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
			appsContextData.put(appId, definitionManager.getApplicationContextData(new NameId(appId)));

			RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
			// The status comparison itself is left to the repository.
			return repository.hasStatusChanged(documentId, status);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public void submitToWorkflow(String documentId) throws ImagingException {
		// -1 means no batch was given, so the two-argument form falls back to the document's own
		// batch id.
		submitToWorkflow(documentId, -1L);
	}

	public void submitToWorkflow(String documentId, long batchId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("submitToWorkflow");
		try {
			long appId = this.utils.getApplicationIdFromDocumentId(documentId);
			Application application = null;
			try {
				application = getTargetApplicationInternal(new NameId(appId));
			} catch (ImagingException e) {
				// Only the not-found code TCM-00026 is converted to TCM-02001; any other lookup
				// error propagates unchanged.
				if (!e.getExceptionCode().equals("TCM-00026"))
					throw e;
			}
			if (application == null) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001",
						new String[] { documentId });
			}
			// The document is read before the workflow check, so a missing document fails even
			// when workflow is disabled.
			Document document = getDocument(documentId, SectionSet.of(new SectionFlag[] { SectionFlag.PROPERTIES }));
			Application.WorkflowConfig bpelConfig = application.getWorkflowConfig();
			// Without an enabled workflow config, the call returns without sending anything.
			if ((bpelConfig == null) || (!bpelConfig.isEnabled())) {
				return;
			}

			// Example: submitToWorkflow(id) passes -1, so a document stored with batch 42 is
			// injected with 42. A batch id of 0 or higher is used as given.
			if (batchId < 0L)
				batchId = document.getProperties().getBatchId();
			JMSPublisher.getInstance().sendBpelInject(documentId, application.getId(), batchId);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	// ****************************************************************************
	// Helpers

	/**
	 * Filters the repository application definitions against the defined Imaging application
	 * definitions.
	 * 
	 * @param repositoryDefinitions
	 *            The application definitions from the repository.
	 * @return The valid application definitions for the user.
	 * @throws ImagingException
	 */
	private List<NameId> validateRepositoryList(HashSet<NameId> repositoryDefinitions) throws ImagingException {
		// Starts empty, so an empty input returns an empty list without any security lookup.
		List<NameId> validApplications = new ArrayList<NameId>();

		if (!repositoryDefinitions.isEmpty()) {
			HashSet<NameId> uniqueApplications = new HashSet<NameId>();

			DefinitionSecurityProvider defSecurityProvider = IpmSecurityManager.getDefinitionSecurityProvider();
			String defClassName = Application.class.getSimpleName();
			// The Application definitions listed with VIEW ability form the allow list against
			// which the repository entries are matched.
			List<NameId> imagingDefinitions = defSecurityProvider.listDefinitions(DefinitionManager.Ability.VIEW, null,
					defClassName, true);

			for (NameId application : repositoryDefinitions) {
				NameId foundApplication = findApplication(imagingDefinitions, application);
				// Repository entries with no Imaging match are dropped. Matching by id or by name
				// can map two repository entries onto one definition, which the set keeps once.
				if (foundApplication.getId() > 0L) {
					uniqueApplications.add(foundApplication);
				}
			}

			validApplications = new ArrayList<NameId>(uniqueApplications);
			// The result is sorted by name.
			Collections.sort(validApplications, NameId.NAME_COMPARATOR);
		}

		return validApplications;
	}

	/**
	 * A repository entry with a positive id matches by id only; any other entry matches by exact
	 * name. Example: an entry with id 0 and name Invoices matches the definition named Invoices,
	 * whatever that definition's id. When nothing matches, a fresh NameId is returned.
	 */
	private NameId findApplication(List<NameId> imagingDefinitions, NameId application) {
		NameId foundApplication = new NameId();

		for (NameId imagingApplication : imagingDefinitions) {
			if (application.getId() > 0L) {
				if (application.getId() == imagingApplication.getId()) {
					foundApplication = imagingApplication;
					break;
				}
			} else if (imagingApplication.getName().equals(application.getName())) {
				foundApplication = imagingApplication;
				break;
			}
		}

		return foundApplication;
	}

	/*
	 * Retrieves a raw document's data.
	 */
	public InputStream loadRawDocument(String documentID, long version) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("loadRawDocument");
		try {
			RepositoryManager repository = RepositoryManagerFactory.getInstance(documentID);
			// The raw stream is returned open, and the caller is responsible for closing it.
			InputStream stream = repository.retrieveRawDocument(documentID, version);
			return stream;
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public void auditDocRetrieval(String docId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("auditDocRetrieval");
		try {
			RepositoryManager repository = RepositoryManagerFactory.getInstance(docId);
			// The repository records the retrieval audit entry for this id.
			repository.makeRetrievalAuditEntry(docId);
		} finally {
			exitServiceOperation(logPoint);
		}
	}
}
