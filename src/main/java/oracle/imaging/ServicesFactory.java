/*
 * Acts as the abstract session object of the API: the static login builds an
 * InProcessServicesFactory, authenticates it with the token and a locale, and returns it.
 * Subclasses supply authentication, deauthentication, user details and one create method per
 * service. Each public getter calls its create method while its cached field is still null, then
 * returns the cached instance. Logout only calls deauthenticate; the cached service fields are not
 * cleared.
 */
package oracle.imaging;

import java.util.List;
import java.util.Locale;

import oracle.imaging.factory.InProcessServicesFactory;

/**
 * Entry point of the Imaging API: a login returns a factory bound to the new
 * session, which hands out the services. Each service is created once per
 * factory and then reused.
 */
public abstract class ServicesFactory {
	/**
	 * Each of these twelve fields caches one service and stays null until its getter first
	 * succeeds; each has exactly one matching create method.
	 */
	private ApplicationService applicationService;
	private SearchService searchService;
	private InputService inputService;
	private DocumentContentService documentContentService;
	private DocumentService documentService;
	private SecurityService securityService;
	private PreferenceService preferenceService;
	private BatchService batchService;
	private LifecycleService lifecycleService;
	private ImportExportService importExportService;
	private TicketService ticketService;
	private ConnectionService connectionService;

	/**
	 * Logs the user of the token in and returns the in-process factory of the
	 * new session.
	 */
	public static ServicesFactory login(UserToken credentials, Locale locale) throws ImagingException {
		// The concrete class is fixed here, so login always produces an in-process factory
		// whatever token is passed.
		ServicesFactory factory = new InProcessServicesFactory();
		// A null locale falls back to the JVM default, so authenticate never receives null through
		// this path. If authenticate throws, the factory is dropped and not returned.
		factory.authenticate(credentials, (locale != null) ? locale : Locale.getDefault());
		return factory;
	}

	/** Ends the session of this factory. */
	public void logout() throws ImagingException {
		// Delegates entirely to the subclass; nothing in this class changes state on logout.
		deauthenticate();
	}

	/**
	 * When called through login, the locale is never null.
	 */
	protected abstract void authenticate(UserToken credentials, Locale locale) throws ImagingException;

	protected abstract void deauthenticate() throws ImagingException;

	/**
	 * Each create method is called by its getter only while the cached field is null. If it
	 * throws, nothing is cached and the next getter call tries again; if it returns null, the next
	 * call creates again.
	 */
	protected abstract ApplicationService createApplicationService() throws ImagingException;

	protected abstract SearchService createSearchService() throws ImagingException;

	protected abstract InputService createInputService() throws ImagingException;

	protected abstract DocumentContentService createDocumentContentService() throws ImagingException;

	protected abstract DocumentService createDocumentService() throws ImagingException;

	protected abstract SecurityService createSecurityService() throws ImagingException;

	protected abstract PreferenceService createPreferenceService() throws ImagingException;

	protected abstract BatchService createBatchService() throws ImagingException;

	protected abstract LifecycleService createLifecycleService() throws ImagingException;

	protected abstract ImportExportService createImportExportService() throws ImagingException;

	protected abstract TicketService createTicketService() throws ImagingException;

	protected abstract ConnectionService createConnectionService() throws ImagingException;

	/** The user of this session. */
	public abstract SecurityMember getUserInfo() throws ImagingException;

	/** The groups of the user of this session. */
	public abstract List<SecurityMember> getUserGroups() throws ImagingException;

	/** The application roles of the user of this session. */
	public abstract List<SecurityMember> getUserRoles() throws ImagingException;

	/**
	 * Every getter below follows the same pattern: the first successful call creates and caches
	 * the service, and later calls return that same object for the life of this factory.
	 */
	public ApplicationService getApplicationService() throws ImagingException {
		if (applicationService == null)
			applicationService = createApplicationService();
		return applicationService;
	}

	public SearchService getSearchService() throws ImagingException {
		if (searchService == null)
			searchService = createSearchService();
		return searchService;
	}

	public InputService getInputService() throws ImagingException {
		if (inputService == null)
			inputService = createInputService();
		return inputService;
	}

	public DocumentContentService getDocumentContentService() throws ImagingException {
		if (documentContentService == null)
			documentContentService = createDocumentContentService();
		return documentContentService;
	}

	public DocumentService getDocumentService() throws ImagingException {
		if (documentService == null)
			documentService = createDocumentService();
		return documentService;
	}

	public SecurityService getSecurityService() throws ImagingException {
		if (securityService == null)
			securityService = createSecurityService();
		return securityService;
	}

	public PreferenceService getPreferenceService() throws ImagingException {
		if (preferenceService == null)
			preferenceService = createPreferenceService();
		return preferenceService;
	}

	public BatchService getBatchService() throws ImagingException {
		if (batchService == null)
			batchService = createBatchService();
		return batchService;
	}

	public LifecycleService getLifecycleService() throws ImagingException {
		if (lifecycleService == null)
			lifecycleService = createLifecycleService();
		return lifecycleService;
	}

	public ImportExportService getImportExportService() throws ImagingException {
		if (importExportService == null)
			importExportService = createImportExportService();
		return importExportService;
	}

	public TicketService getTicketService() throws ImagingException {
		if (ticketService == null)
			ticketService = createTicketService();
		return ticketService;
	}

	public ConnectionService getConnectionService() throws ImagingException {
		if (connectionService == null)
			connectionService = createConnectionService();
		return connectionService;
	}
}
