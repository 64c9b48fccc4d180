/*
 * Exports and imports imaging definitions (applications, searches and inputs) for callers who hold
 * administrator rights on all three areas. Export fetches each requested definition without its
 * permissions and history sections and strips the tenant prefix from security names. It also
 * collects the applications that the chosen searches and inputs depend on. Import first validates
 * a JAXB deep copy of the data and collects errors for each definition, aborting if there are any.
 * It then creates or modifies applications, maps file ids to the new application and field ids for
 * IdResolver, and finally writes searches and inputs. Validation stores merged applications and
 * inputs in instance lists, which later search and input checks read.
 */
package oracle.imaging.importexport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.BaseId;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Definition;
import oracle.imaging.ExportData;
import oracle.imaging.ImagingException;
import oracle.imaging.ImportData;
import oracle.imaging.ImportDefinitionType;
import oracle.imaging.ImportExportService;
import oracle.imaging.ImportSummary;
import oracle.imaging.ImportValidation;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SystemSecurity;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.input.InputServiceImpl;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.search.SearchServiceImpl;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.imaging.validation.Validator;

/**
 * performExport replaces the three service fields with instances bound to the session data, and
 * later calls on the same object keep using those. performImport and the validation lookups use
 * whatever instances the fields hold at the time they run.
 */
public class ImportExportServiceImpl extends BaseServiceImpl implements ImportExportService {

  private static IpmLogger logger = IpmLogger.getServiceLogger();
	private ApplicationService applicationService = new ApplicationServiceImpl();
  private SearchServiceImpl searchService = new SearchServiceImpl();
	private InputService inputService = new InputServiceImpl();
	
	/**
	 * Only validateApplication adds to this list, when an imported application matches an existing
	 * one. Search and input validation look names up here before anything else. Nothing in this
	 * class clears it, so entries build up over every validation run on this object.
	 */
	private	MergedApplications mergedApplications = new MergedApplications();
	private MergedInputs mergedInputs = new MergedInputs();
	
	/**
	 * Holds the application returned by modify-validation for each imported application that
	 * already exists, and can look one up by name.
	 */
	class MergedApplications {
		
		List<MergedApplication> mergedApplications = new ArrayList<MergedApplication>();
		
		public void addMergedApplication(Application application) {
			mergedApplications.add(new MergedApplication(application));
		}
		
		/**
		 * Scans in insertion order and returns the first application whose name equals the lookup
		 * name, ignoring case. The NameId's id plays no part, so "INVOICES" finds a stored
		 * "Invoices" whatever id either one carries. It returns null if nothing matches.
		 */
		public Application findApplication(NameId appNameId) {
			Application application = null;

			for (MergedApplication mergedApplication : mergedApplications){
    		if (mergedApplication.getApplication().getName().compareToIgnoreCase(appNameId.getName()) == 0) {
    			application = mergedApplication.getApplication();
    			break;
    		}
    	}
			
			return application;
		}

		class MergedApplication {
			
			private Application application;
	
			MergedApplication(Application application) {
				this.application = application;
			}
			
			public void setApplication(Application application) {
				this.application = application;
			}
			
			public Application getApplication() {
				return application;
			}
		}
	}
	
	/**
	 * The input counterpart of MergedApplications. Only validateInput adds to it, when an imported
	 * input matches an existing one.
	 */
	class MergedInputs {
		
		List<MergedInput> mergedInputs = new ArrayList<MergedInput>();
		
		public void addMergedInput(Input input) {
			mergedInputs.add(new MergedInput(input));
		}
		
		/**
		 * Same case-insensitive, first-match-wins name scan as findApplication. It returns null if
		 * no stored input has the name.
		 */
		public Input findInput(NameId appNameId) {
			Input input = null;

			for (MergedInput mergedInput : mergedInputs){
    		if (mergedInput.getInput().getName().compareToIgnoreCase(appNameId.getName()) == 0) {
    			input = mergedInput.getInput();
    			break;
    		}
    	}
			
			return input;
		}

		class MergedInput {
			
			private Input input;
	
			MergedInput(Input input) {
				this.input = input;
			}
			
			public void setInput(Input input) {
				this.input = input;
			}
			
			public Input getInput() {
				return input;
			}
		}
	}
	
	/**
	 * Both constructors only pass the caller's context to BaseServiceImpl, which supplies the
	 * session data that later calls use.
	 */
	public ImportExportServiceImpl(final WebServiceContext wsContext)
	{
		super(wsContext);
	} 
	    
	public ImportExportServiceImpl(final SessionData sessionData)
	{
		super(sessionData);
	}		
	
	/**
	 * At least one of the three lists must be non-empty, otherwise TCM-00028 is thrown, and a null
	 * list counts as empty. Explicitly requested applications go into the applications list.
	 * Applications reached only through a search or an input go into dependentApplications, each
	 * of them once.
	 */
	@Override
	public ExportData performExport(final List<NameId> appNameIds,
		final List<NameId> searchNameIds,
		final List<NameId> inputNameIds,
		final String exportComments) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("performExport");
		
		 VerifyIsAdmin();   // Does the user have admin permission?

		ExportData exportData = null;
		try {
			// Verify that some object was selected for the export
			if (	(appNameIds == null  || appNameIds.size() == 0)   &&
					(searchNameIds == null  || searchNameIds.size() == 0)   &&
					(inputNameIds == null  || inputNameIds.size() == 0))
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-00028", new String[]{});
			
			exportData = new ExportData();
			
			exportData.setExportComments(exportComments);
			exportData.setExportFileDate(new Date());
			
			// The services are rebuilt with this call's session data, so the fetches below run in
			// the caller's session.
			applicationService = new ApplicationServiceImpl(getSessionData());
			inputService = new InputServiceImpl(getSessionData());
			searchService = new SearchServiceImpl(getSessionData());
			
			List<Application> applications = new ArrayList<Application>();
			List<Search> searches = new ArrayList<Search>();
			List<Input> inputs = new ArrayList<Input>();
			// Permissions, document permissions and history are left out, so exported applications
			// carry none of them. Security sections are kept and have their tenant prefix removed
			// below.
			Application.SectionSet appSections = Application.SectionSet
			.allExcept(new Application.SectionFlag[] { Application.SectionFlag.PERMISSIONS, Application.SectionFlag.DOCUMENTPERMISSIONS, Application.SectionFlag.HISTORY });
			
			if (appNameIds != null  && appNameIds.size() > 0) {
				for (NameId appNameId : appNameIds) {
					Application application = applicationService.getApplication(appNameId, appSections);
					// removeTenantName turns names such as "t1.Admins" back into "Admins", so the
					// exported file does not depend on this system's tenant.
					removeTenantName(application);
					applications.add(application);
				}
			}
			
			exportData.setApplications(applications);
		    
			// Collects applications that are not in the explicit list but are needed by an
			// exported search or input. findApplication checks both lists, which keeps out
			// duplicates.
			List<Application> dependentApplications = new ArrayList<Application>();
			Search.SectionSet searchSectionsSet = Search.SectionSet.allExcept(new Search.SectionFlag[]
					{ Search.SectionFlag.PERMISSIONS, Search.SectionFlag.HISTORY });

			if (searchNameIds != null  && searchNameIds.size() > 0) {
				for (NameId searchNameId : searchNameIds) {
					Search search = searchService.getSearch(searchNameId, searchSectionsSet);
					removeTenantName(search);
							    	
					searches.add(search);
										    			
					// Export the applications that contain fields used in the search
		    	PersistedSearch persistedSearch = searchService.getSearchServiceUtils().createPersistedSearch(search);

					// The applications used in the search's expressions come from its persisted
					// form. Each one is fetched in full before the duplicate check.
					Collection<NameId> searchApplications = persistedSearch.getRepositoryApplicationMap().getApplicationsInSearch();
					for (NameId searchApplication : searchApplications) { 
						Application application = applicationService.getApplication(searchApplication, appSections);
						// findApplication matches by id, or by name when the NameId id is 0. An
						// application already exported explicitly or already added as a dependent
						// is skipped.
						if (	null == findApplication(applications, application.toNameId()) && 
								null == findApplication(dependentApplications, application.toNameId())) {
							removeTenantName(application);
							dependentApplications.add(application);
						}
					}
				}
			}
			exportData.setSearches(searches);
			
			if (inputNameIds != null  && inputNameIds.size() > 0) {
		    	Input.SectionSet inputSectionsSet = Input.SectionSet.allExcept(new Input.SectionFlag[]
		    				{ Input.SectionFlag.PERMISSIONS, Input.SectionFlag.HISTORY });

		    	for (NameId inputNameId : inputNameIds) {
					Input input = inputService.getInput(inputNameId, inputSectionsSet);
					removeTenantName(input);
					inputs.add(input);
				}
			}
			exportData.setInputs(inputs);
			
			// Export the input applications
			for (Input input : inputs) {
				// An input's mapped application is fetched only when it is not in the explicit
				// list. The first check uses the mapping's NameId and the second uses the fetched
				// application's own NameId.
				Input.Mappings mappings = input.getMappings();
				if (findApplication(applications, mappings.getApplication()) == null) {
					Application application = applicationService.getApplication(mappings.getApplication(), appSections);
					if (findApplication(dependentApplications, application.toNameId()) == null) {
						removeTenantName(application);
						dependentApplications.add(application);
					}
				}
			}
			exportData.setDependentApplications(dependentApplications);
		} finally {
			// exitServiceOperation runs in finally, so the timing point is closed on every path
			// through the try block.
			super.exitServiceOperation(logPoint);
		}
		
		return exportData;
	}
	
	/**
	 * Validation runs first, and a single error anywhere aborts the call before anything is
	 * written. Then applications are written, ids are resolved, and searches and inputs follow.
	 * Each summary records CREATED or MODIFIED with the target NameId, in processing order.
	 */
	@Override
	public List<ImportSummary> performImport(final ImportData importData) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("performImport");
		
		VerifyIsAdmin();   // Does the user have admin permission?
		
		List<ImportSummary> importSummary = null;
		try {
			importSummary = new ArrayList<ImportSummary>();
			if (importData == null) {
				throw new ImagingException(SessionContext.getUserLocale(), 
						"TCM-16001", new String[] {});
			}
			
			// Null lists become empty ones so the loops below can iterate over them.
			// validateImports has already thrown TCM-00028 if all three were empty.
			if (importData.getApplications() == null) {
				importData.setApplications(new ArrayList<Application> ());
			}
			
			if (importData.getSearches() == null) {
				importData.setSearches(new ArrayList<Search> ());
			}
			
			if (importData.getInputs() == null) {
				importData.setInputs(new ArrayList<Input> ());
			}
			
			// validateImports checks a copy, but its prepareImportData step edits importData
			// itself, so applications whose workflow connection name is blank reach the writes
			// below with no workflow configuration.
			List<ImportValidation> invalidDefinitions = validateImports(importData);
			// The errors of every invalid definition go into one ValidationException, so the
			// caller sees all problems at once.
			if (invalidDefinitions != null) {
			    List<ValidationError> validationErrors = new ArrayList<ValidationError>();
			    for (ImportValidation invalidDefinition : invalidDefinitions) {
			    	validationErrors.addAll(invalidDefinition.getValidationErrors());
			    }
			    if (validationErrors.size() > 0)
	   				throw new ValidationException(validationErrors);
			}
			
			// So validation succeeded.  Now perform the import.
			Map<Long, IdResolver.IdMapping> dataMapping = new HashMap<Long, IdResolver.IdMapping>();
			
			// dataMapping is keyed by each application's id as written in the import file. Each
			// value holds the target application id and a file-to-new field id map.
			for (Application importApp : importData.getApplications()) {
			    // The file id has to be saved here, because the next line clears it and it is
			    // needed as the dataMapping key.
			    Long importAppId = new Long(importApp.getId());
			    // The application, repository and workflow connection ids from the file are
			    // cleared before the lookup and the write.
			    importApp.setId(0);
			    // addTenantName puts this system's tenant prefix back on the security names, the
			    // reverse of what export did.
			    addTenantName(importApp);
			    if (importApp.getProperties() != null
							&& importApp.getProperties().getRepository() != null) {
						importApp.getProperties().getRepository().setId(0);
				}
				if (importApp.getWorkflowConfig() != null
							&& importApp.getWorkflowConfig().getConnection() != null) {
						importApp.getWorkflowConfig().getConnection().setId(0);
				}
			    // getApplication returns null only for TCM-00026, which is taken to mean the
			    // application does not exist yet. Any other error propagates.
			    Application appFound = getApplication(importApp.toNameId());
			    
			    // Before the external id is zeroed, save a map of the application fields' external ids to their names 
				Map<String, Long> fieldNameIdMap = new HashMap<String, Long>();
				// This must be captured now because the file's field ids are needed to build
				// fieldIdMap. The key is the exact field name, and if two fields share a name the
				// later id wins.
				for (Application.FieldDefinition importField : importApp.getFieldDefinitions()) 
					fieldNameIdMap.put(importField.getName(), new Long(importField.getId()));
				
				// Save the target applications external id.....
				NameId targetAppNameId = null;
			    if (appFound == null) {
			        // Create application
	    			Application.Properties props = importApp.getProperties();
	    			NameId repoId = props.getRepository();

	    			RepositoryManager repository = RepositoryManagerFactory.getInstance(repoId);
	    			
	    			repository.getConnectionDetails();
			        boolean ignoreDocSecurity = false;
			        // In Fusion Apps mode, a file with no document security section creates the
			        // application with document security ignored. Otherwise the section is applied
			        // as given.
			        if(ServerInfo.isFusionAppsMode() && importApp.getDocumentSecurity() == null){
			        	ignoreDocSecurity = true;
			        }
			        logger.fine("Going to create application and ignoreDocSecurity is " + ignoreDocSecurity);
			        targetAppNameId = applicationService.createApplication(importApp, ignoreDocSecurity);
			        importSummary.add(new ImportSummary(ImportDefinitionType.APPLICATION, 
			        		ImportSummary.DefinitionStatus.CREATED, targetAppNameId));
			    } else {
			    	// For an existing application, a null security or document security section in
			    	// the file takes that flag out of the modify set, so that section is not part
			    	// of the modify.
			    	Application.SectionSet appModifySections = Application.SectionSet
								.allExcept(new Application.SectionFlag[] { Application.SectionFlag.PERMISSIONS, Application.SectionFlag.DOCUMENTPERMISSIONS, Application.SectionFlag.HISTORY });
			     	boolean ignoreSecurity = importApp.getSecurity() == null;
			     	boolean ignoreDocSecurity = importApp.getDocumentSecurity() == null;
			     	if (ignoreSecurity)
			     		appModifySections = removeSecurityFlag(appModifySections);
			    	if (ignoreDocSecurity)
			    		appModifySections = removeDocSecurityFlag(appModifySections);
			    	
			    	// importApp's id is now 0, so the target NameId has to come from the existing
			    	// application.
			    	targetAppNameId = appFound.toNameId();
					applicationService.modifyApplication(importApp, appModifySections);
					importSummary.add(new ImportSummary(ImportDefinitionType.APPLICATION, 
		    		ImportSummary.DefinitionStatus.MODIFIED, targetAppNameId));
			    }
			    
			    // We have to get the application since the id of new fields is now available....
			    Application.SectionSet fieldDefSection = Application.SectionSet
				.of(new Application.SectionFlag[] { Application.SectionFlag.FIELDDEFINITIONS });
			    
			    // The application is read again, field definitions only, because fields created or
			    // modified above now have ids in this system.
			    Application newApp = applicationService.getApplication(targetAppNameId, fieldDefSection);
			    // Perform a binary search for each field
			    // Map from import file application field ids (old ids) to new application field ids 
			    Map<Long, Long> fieldIdMap = new HashMap<Long, Long>();
			    List<Application.FieldDefinition> newFields = newApp.getFieldDefinitions();
			    // binarySearch needs a sorted list. The sort uses BaseId.NAME_COMPARATOR and the
			    // search uses NameId.NAME_COMPARATOR, so the two must order names the same way.
			    Collections.sort(newFields, BaseId.NAME_COMPARATOR);
			    
			    // Match each imported field to the new field by name and add their ids to the map
			    for (Application.FieldDefinition importField : importApp.getFieldDefinitions()) {
		    		// For example, with new fields sorted as [Amount, Date, Vendor], an imported
		    		// "Date" with file id 412 is found at index 1 and maps 412 to Date's new id. A
		    		// field with no name match gets a negative index and stays out of the map.
		    		int index = Collections.binarySearch(newFields, importField, NameId.NAME_COMPARATOR);
		    		if (index >= 0) {
		    			long importFieldId = fieldNameIdMap.get(importField.getName()).longValue();
		    			long newFieldId = newFields.get(index).getId();
		    			fieldIdMap.put(new Long(importFieldId), new Long(newFieldId));
		    		}
			    }
			    
			    IdResolver.IdMapping idMapping = new IdResolver.IdMapping(new Long(targetAppNameId.getId()), fieldIdMap);
			    dataMapping.put(importAppId, idMapping);
			}
			
		
			// Make sure all object Id's are reset to the new id's
			IdResolver idResolver = new IdResolver(importData, dataMapping);
			// This must run after every application has been written and dataMapping is complete,
			// and before any search or input below is written.
			idResolver.resolve();
			
			// So all id's are reset.  Now create new objects or modify existing objects.
			NameId searchNameId = null;
			Search.SectionSet searchSectionSet = Search.SectionSet.allExcept(new Search.SectionFlag[]
	    				{ Search.SectionFlag.PERMISSIONS, Search.SectionFlag.HISTORY });
			
	    	// Each search has its ids reset and zeroed, and gets the tenant prefix, before the
	    	// lookup by NameId decides between create and modify.
	    	for(Search importSearch : importData.getSearches()){
	    		searchService.getSearchServiceUtils().resetIds(importSearch);
	    		Search searchFound = null;
	    		try {
					importSearch.setId(0);
					addTenantName(importSearch);
	    			searchFound = searchService.getSearch(importSearch.toNameId(), searchSectionSet);
	    		}
	    		catch (ImagingException ie) {
	    			// Only TCM-00026 means not found, compared ignoring case, and it leaves
	    			// searchFound null. Every other code aborts the import.
	    			String expectedExceptionCode = "TCM-00026";
	    			if (expectedExceptionCode.compareToIgnoreCase(ie.getExceptionCode()) != 0)
	    				throw ie;
	    		}
	    		
				if (searchFound == null) {
					// Search doesn't exist so create it
					boolean ignoreSecurity = false;
					// Same Fusion Apps rule as for applications: a file with no security section
					// creates the search with security ignored.
					if(ServerInfo.isFusionAppsMode() && importSearch.getSecurity() == null){
						ignoreSecurity = true;
					}
					searchNameId = searchService.createSearch(importSearch, ignoreSecurity);
					importSummary.add(new ImportSummary(ImportDefinitionType.SEARCH, 
				    		ImportSummary.DefinitionStatus.CREATED, searchNameId));
				}else{
					// Permissions and history are always left out. Security is also left out when
					// the file carries no security section.
					Search.SectionSet searchModifySectionsSet = Search.SectionSet.allExcept(new Search.SectionFlag[]
		    				{ Search.SectionFlag.PERMISSIONS, Search.SectionFlag.HISTORY });
					boolean ignoreSecurity = importSearch.getSecurity() == null;
			     	if (ignoreSecurity)
			     		searchModifySectionsSet = removeSecurityFlag(searchModifySectionsSet);
			    	
			    	searchNameId = searchFound.toNameId();

			        searchService.modifySearch(importSearch, searchModifySectionsSet);
			        importSummary.add(new ImportSummary(ImportDefinitionType.SEARCH, 
		    		ImportSummary.DefinitionStatus.MODIFIED, searchNameId));				
				}
	    	}

	    	NameId inputNameId = null;
	    	Input.SectionSet inputSectionSet = Input.SectionSet.allExcept(new Input.SectionFlag[]
	    				{ Input.SectionFlag.PERMISSIONS, Input.SectionFlag.HISTORY });
			
	    	for (Input importInput : importData.getInputs()) {
	    		Input inputFound = null;
	    		try {
	    			importInput.setId(0);
					addTenantName(importInput);
	    			// TCM-00026 leaves inputFound null and means create. Other errors are rethrown
	    			// below.
	    			inputFound = inputService.getInput(importInput.toNameId(), inputSectionSet);
	    		}
	    		catch (ImagingException ie) {
	    			String expectedExceptionCode = "TCM-00026";
	    			if (expectedExceptionCode.compareToIgnoreCase(ie.getExceptionCode()) != 0)
	    				throw ie;
	    		}

	    		Input.Mappings inputMapping = importInput.getMappings();
	    		// The mapped application id and each primary field id are cleared after IdResolver
	    		// ran, so the input reaches createInput or modifyInput carrying only the names of
	    		// its application and fields.
	    		inputMapping.getApplication().setId(0);
    			for (Input.FieldMap fieldMap : inputMapping.getPrimaryMappings()) {
    				fieldMap.getApplicationField().setId(0);
    			}
	    		
				if (inputFound == null) {
					// Input does not exist so create it.... Since the application has already
					// been mapped and created by now....
					boolean ignoreSecurity = false;
					if(ServerInfo.isFusionAppsMode() && importInput.getSecurity() == null){
						ignoreSecurity = true;
					}
					// Same Fusion Apps security rule as for applications and searches.
					inputNameId = inputService.createInput(importInput, ignoreSecurity);
					importSummary.add(new ImportSummary(ImportDefinitionType.INPUT, 
				    		ImportSummary.DefinitionStatus.CREATED, inputNameId));
				}else{
					Input.SectionSet inputModifySectionsSet = Input.SectionSet.allExcept(new Input.SectionFlag[]
							{ Input.SectionFlag.PERMISSIONS, Input.SectionFlag.HISTORY });
					boolean ignoreSecurity = importInput.getSecurity() == null;
			     	if (ignoreSecurity)
			     		inputModifySectionsSet = removeSecurityFlag(inputModifySectionsSet);
			    	
			    	inputNameId = inputFound.toNameId();

					// The modify set drops security when the file has none, as for searches.
					inputService.modifyInput(importInput, inputModifySectionsSet);
					importSummary.add(new ImportSummary(ImportDefinitionType.INPUT, 
		    		ImportSummary.DefinitionStatus.MODIFIED, inputNameId));				}
	    	}		
		} finally {
			super.exitServiceOperation(logPoint);
		}
		
	    return importSummary;
	}
	
	
	/**
	 * Public validation-only entry point. It returns an empty list when everything is valid. It
	 * still changes the caller's data, because null lists become empty and blank workflow
	 * connections are dropped, and it adds to the merged lists.
	 */
	public List<ImportValidation> performValidation(final ImportData importData) throws ImagingException{
		  TimingLogPoint logPoint = enterServiceOperation("performValidation");
		  try { 
		      return validateImports(importData);
		  } finally {
		      super.exitServiceOperation(logPoint);
  }
	}
	
	/**
	 * Each application, search and input is checked on a deep copy, and the failures are collected
	 * as ImportValidation entries. An ImagingException that is not a ValidationException is not
	 * caught per definition and ends the whole validation.
	 */
	private List<ImportValidation> validateImports(final ImportData importData) throws ImagingException{
		List<ImportValidation> invalidDefinitions = new ArrayList<ImportValidation>();

		// && binds tighter than ||, so this throws when importData is null or when all three lists
		// are null or empty.
		if (importData == null ||
				(importData.getApplications() == null  || importData.getApplications().size() == 0) &&
				(importData.getSearches() == null  || importData.getSearches().size() == 0) &&
				(importData.getInputs() == null  || importData.getInputs().size() == 0)
		)
  		throw new ImagingException(SessionContext.getUserLocale(), "TCM-00028", new String[]{});
	
		if (importData.getApplications() == null) {
			importData.setApplications(new ArrayList<Application> ());
    }
		
		if (importData.getSearches() == null) {
			importData.setSearches(new ArrayList<Search> ());
    }

		if (importData.getInputs() == null) {
			importData.setInputs(new ArrayList<Input> ());
    }
				
		// Prepare the import data
		 prepareImportData(importData);

		// Get a copy of the import data....
		ImportData valdationImportData = copyImportData(importData);
			    
	    // The copy's definitions get their ids zeroed and tenant prefixes added below, and the
	    // caller's importData stays untouched by those changes.
	    List<Application> applications = valdationImportData.getApplications();
	    if (applications != null) {
	      // The duplicate error is reset on each pass so one application's duplicate is not blamed
	      // on the next.
	      ValidationError veDupApp = null;
	    	for (Application application : applications) {
					veDupApp = null;
	        try {
	        	// check for duplicate import definitions
	        	veDupApp = checkForDuplicateApps(application, applications);
	        	
    			application.setId(0);
    			addTenantName(application);
    			if (application.getProperties() != null
    						&& application.getProperties().getRepository() != null) {
    					application.getProperties().getRepository().setId(0);
    			}
    			if (application.getWorkflowConfig() != null
    						&& application.getWorkflowConfig().getConnection() != null) {
    					application.getWorkflowConfig().getConnection().setId(0);
    			}
	        	validateApplication(application);
	           		        	
	           	if (veDupApp != null) {
					ValidationException ex = new ValidationException(veDupApp);
	    			// Clearing it before the throw stops the catch block from adding the same
	    			// duplicate error a second time.
	    			veDupApp = null;
	    			throw ex;
				}
	        }
	        catch (ValidationException ve) {
		        if (veDupApp != null) {
			        ve.getValidationErrors().add(veDupApp);
		        }

		        // We have a validation error.  Save it and the definition.
		        ImportValidation importValidation = new ImportValidation(ImportDefinitionType.APPLICATION, 
	        		application.toNameId(), ve.getValidationErrors());
		        // The definition's errors are recorded and the loop goes on, so every application
		        // is checked.
		        invalidDefinitions.add(importValidation);
	        }
	    	}  // Application Loop
	    }  // Application Validation

	    List<Search> searches = valdationImportData.getSearches();
	    if (searches != null) {
	    	ValidationError veDupSearch = null;
		    for (Search search : searches) {
					veDupSearch = null;
		        try {
		        	// check for duplicate import definitions
		        	veDupSearch = checkForDuplicateSearches(search, searches);
		        	
		        	// Make sure the applications in the serch exist...
		        	boolean missingApplication = false;
		        	Application application = null;
					// Each application in the search is looked up in three places: the merged
					// list, then the applications in this file by name, then the system. If any
					// lookup misses, missingApplication becomes true and stays true.
					List<Search.ApplicationExpression> appTrees = search.getSearchExpressions();
					for (Search.ApplicationExpression appTree : appTrees) {						
						// The copied NameId has its id set to 0 because findApplicationByName
						// matches only when the lookup id is 0.
						NameId mappedApp = new NameId(appTree.getApplicationId());
						mappedApp.setId(0);
						application = mergedApplications.findApplication(mappedApp);
						if (application == null) {
							application = findApplicationByName (applications, mappedApp);
							// See if the application exists
							if (application == null) {
								// getApplication returns null for TCM-00026, so null here means
								// the application exists in neither the file nor the system.
								application = getApplication(mappedApp);
							}
						}
						if (application == null) {
							missingApplication = true;
						}
					}
					
		        	search.setId(0);
		        	addTenantName(search);
		        	// The search's id is cleared and the tenant prefix added before validateSearch
		        	// looks it up and checks it.
		        	validateSearch(search, missingApplication);
			        	
		           	if (veDupSearch != null) {
						ValidationException ex = new ValidationException(veDupSearch);
		    			veDupSearch = null;
		    			throw ex;
	    			}	
		        }
		        catch (ValidationException ve) {
			        if (veDupSearch != null) {
				        ve.getValidationErrors().add(veDupSearch);
			        }
			        // We have a validation error.  Save it and the definition.
			        ImportValidation importValidation = new ImportValidation(ImportDefinitionType.SEARCH, 
		        		search.toNameId(), ve.getValidationErrors());
			        invalidDefinitions.add(importValidation);
		        }
		    }
	    }  // Search Validation
	    
	    List<Input> inputs = valdationImportData.getInputs();	    
	    if (inputs != null) {
	    	ValidationError veDupInput = null;		    
		    for (Input input : inputs) {
				veDupInput = null;
				Application application = null;
				Input.Mappings mappings = input.getMappings();
				// The application lookup runs outside the try block, so a lookup failure other
				// than TCM-00026 ends validateImports. When the mappings are missing or empty,
				// application stays null and validateInput receives null.
				if (mappings != null && mappings.getApplication() != null && !mappings.isEmpty()) { 
					NameId mappedApp = new NameId(mappings.getApplication());
					mappedApp.setId(0);
					application = mergedApplications.findApplication(mappedApp);
					if (application == null) {
						// See if the application exists
						application = findApplicationByName (applications, mappedApp);
						if (application == null) {
							application = getApplication(mappedApp);
					}
				}
				}
		        try {
		        	// check for duplicate import definitions
		        	veDupInput = checkForDuplicateInputs(input, inputs);
		        	
		        	// Validate the input source
					InputSource source = null;
					if (input.getSourceProperties() != null) {
						String inputSource = input.getSourceProperties().getInputSource();
						// The exact, case-sensitive name "Control Input Source" loads no source
						// and passes null on. Any other name is loaded through InputSourceLoader
						// inside the try block.
						if (inputSource.compareTo("Control Input Source") != 0) {
			    			InputSourceLoader loader = new InputSourceLoader();
			    			source = loader.loadInputSource(inputSource);
						}
					}			        	
		        	input.setId(0);
		        	addTenantName(input);
		        	// The input's id is cleared and the tenant prefix added before validateInput,
		        	// as for applications and searches.
		        	validateInput(input, application, source);

		           	if (veDupInput != null) {
						ValidationException ex = new ValidationException(veDupInput);
		    			veDupInput = null;
		    			throw ex;
	    			}
		        }
		        catch (ValidationException ve) {
			        if (veDupInput != null) {
				        ve.getValidationErrors().add(veDupInput);
			        }
			        // We have a validation error.  Save it and the definition.
			        ImportValidation importValidation = new ImportValidation(ImportDefinitionType.INPUT, 
		        		input.toNameId(), ve.getValidationErrors());
			        invalidDefinitions.add(importValidation);
		        }
		    }  // Input Loops
	    }  // Input Validation
	    
		return invalidDefinitions;
  }  // Validate
	
	/**
	 * The reference comparison skips the entry itself, and names are compared ignoring case. So
	 * "Invoices" and "invoices" each get VM-07004, and every copy of a duplicated name is
	 * reported. It returns null when the name is unique.
	 */
	private ValidationError checkForDuplicateApps(Application application, List<Application> applications) {
    for(Application checkDef : applications){
        if(checkDef != application){
            if(checkDef.getName().equalsIgnoreCase(application.getName())){
            	return Validator.newValidationError("VM-07004",
                		SessionContext.getUserLocale(), application.getName());
            }
        }
    }
		return null;
	}  // Check For Duplicate Applications

	/**
	 * Same duplicate rule for searches: the first other entry with an equal name, ignoring case,
	 * gives VM-07004.
	 */
	private ValidationError checkForDuplicateSearches(Search search, List<Search> searches) {
    for(Search checkDef : searches){
        if(checkDef != search){
            if(checkDef.getName().equalsIgnoreCase(search.getName())){
            	return Validator.newValidationError("VM-07004",
                		SessionContext.getUserLocale(), search.getName());
            }
        }
    }
		return null;
	}  // Check For Duplicate Searches

	/**
	 * Same duplicate rule for inputs.
	 */
	private ValidationError checkForDuplicateInputs(Input input, List<Input> inputs) {
    for(Input checkDef : inputs){
        if(checkDef != input){
            if(checkDef.getName().equalsIgnoreCase(input.getName())){
            	return Validator.newValidationError("VM-07004",
                		SessionContext.getUserLocale(), input.getName());
            	
            }
        }
    }
		return null;
	}  // Check For Duplicate Inputs

	/**
	 * A new application is checked as a create. An existing one is checked as a modify, and the
	 * merged result is stored in mergedApplications for the search and input checks that follow.
	 * Security and document security sections are handled as in performImport.
	 */
	private void validateApplication(Application application) throws ImagingException{
		Application.SectionSet appSections =
		Application.SectionSet.allExcept(new Application.SectionFlag[] { Application.SectionFlag.PERMISSIONS, Application.SectionFlag.DOCUMENTPERMISSIONS, Application.SectionFlag.HISTORY });
		Application appFound = getApplication(application.toNameId());	   	
   
		// A separate ApplicationServiceImpl is built with this session's data for the import
		// checks, while the lookup above goes through the field.
		ApplicationServiceImpl applicationServiceImpl = new ApplicationServiceImpl(super.getSessionData());
    if (appFound == null) {
  	    boolean ignoreDocSecurity = false;
		if(ServerInfo.isFusionAppsMode() && application.getDocumentSecurity() == null){
			ignoreDocSecurity = true;
		}
	   	applicationServiceImpl.validateImportAppCreate(application, ignoreDocSecurity);
    } else {
	   	boolean ignoreSecurity = application.getSecurity() == null;
	   	boolean ignoreDocSecurity = application.getDocumentSecurity() == null;
	   	if (ignoreSecurity)
	   		appSections = removeSecurityFlag(appSections);
	  	if (ignoreDocSecurity)
	  		appSections = removeDocSecurityFlag(appSections);
	  	Application mergedApp = applicationServiceImpl.validateImportAppModify(application, appSections);
	  	// Save a reference to the merged application
	  	mergedApplications.addMergedApplication(mergedApp);
    }
	}  // Validate Application

	/**
	 * The flags are taken from the section set, SECURITY is removed, and a new set is built from
	 * the remaining flags. The caller uses the returned set.
	 */
	private Application.SectionSet removeSecurityFlag(Application.SectionSet start) {
		EnumSet appFlags = start.getEnumSet();
  		appFlags.remove(Application.SectionFlag.SECURITY);
  		Application.SectionSet finish = Application.SectionSet
  				.of((Application.SectionFlag[]) appFlags.toArray(new Application.SectionFlag[0]));
		return finish;
	}
	
	/**
	 * Input version of removeSecurityFlag.
	 */
	private Input.SectionSet removeSecurityFlag(Input.SectionSet start) {
		EnumSet inputFlags = start.getEnumSet();
		inputFlags.remove(Input.SectionFlag.SECURITY);
  		Input.SectionSet finish = Input.SectionSet
  				.of((Input.SectionFlag[]) inputFlags.toArray(new Input.SectionFlag[0]));
		return finish;
	}

	/**
	 * Search version of removeSecurityFlag.
	 */
	private Search.SectionSet removeSecurityFlag(Search.SectionSet start) {
		EnumSet searchFlags = start.getEnumSet();
		searchFlags.remove(Search.SectionFlag.SECURITY);
  		Search.SectionSet finish = Search.SectionSet
  				.of((Search.SectionFlag[]) searchFlags.toArray(new Search.SectionFlag[0]));
		return finish;
	}
	
	/**
	 * Same as removeSecurityFlag, but it removes DOCUMENTSECURITY.
	 */
	private Application.SectionSet removeDocSecurityFlag(Application.SectionSet start) {
		EnumSet appFlags = start.getEnumSet();
  		appFlags.remove(Application.SectionFlag.DOCUMENTSECURITY);
  		Application.SectionSet finish = Application.SectionSet
  				.of((Application.SectionFlag[]) appFlags.toArray(new Application.SectionFlag[0]));
		return finish;
	}

	/**
	 * Any exception from the lookup is logged and ignored, so the input is then validated as new.
	 * getApplication is stricter and rethrows every code except TCM-00026.
	 */
	private void validateInput(Input input, Application application, InputSource source) throws ImagingException {
		Input.SectionSet inputSectionsSet = Input.SectionSet.allExcept(new Input.SectionFlag[]{
					Input.SectionFlag.PERMISSIONS, Input.SectionFlag.HISTORY });
				
		Input inputFound = null;
		try {
			inputFound = inputService.getInput(input.toNameId(), inputSectionsSet);
		} 
		catch (Exception e) {
			ExceptionHandler.logAndIgnoreException(e);
		}
		
		InputServiceImpl inputServiceImpl = new InputServiceImpl(super.getSessionData());
   
		if (inputFound == null) {
			// Input does not exist so validate it as a new input
			boolean ignoreSecurity = false;
			if(ServerInfo.isFusionAppsMode() && input.getSecurity() == null){
				ignoreSecurity = true;
			}
			inputServiceImpl.validateInput(input, application, source, ignoreSecurity);
		} else {
			Input.SectionSet inputModifySectionsSet = Input.SectionSet.allExcept(new Input.SectionFlag[]{
					Input.SectionFlag.PERMISSIONS, Input.SectionFlag.HISTORY });
			boolean ignoreSecurity = input.getSecurity() == null;
			if (ignoreSecurity)
				inputModifySectionsSet = removeSecurityFlag(inputModifySectionsSet);
			
			// The merged input returned by the modify check is kept in mergedInputs.
			Input mergedInput = inputServiceImpl.validateImportInputModify(input, application, source, inputModifySectionsSet);
			mergedInputs.addMergedInput(mergedInput);
		}
	}  // Validate Input
	
	/**
	 * Like validateInput, a failed lookup is logged and treated as a new search.
	 * missingApplication goes to both the create and the modify check.
	 */
	private void validateSearch(Search search, boolean missingApplication) throws ImagingException {
		Search.SectionSet searchSectionsSet = Search.SectionSet.allExcept(new Search.SectionFlag[]
				{ Search.SectionFlag.PERMISSIONS, Search.SectionFlag.HISTORY });
			
		
    Search searchFound = null;
    try {
    	searchFound = searchService.getSearch(search.toNameId(), searchSectionsSet);
    } 
    catch(Exception e) {
        ExceptionHandler.logAndIgnoreException(e);
    }

    SearchServiceImpl searchServiceImpl = new SearchServiceImpl(super.getSessionData());
       
		if (searchFound == null) {
			// New Search? 
			boolean ignoreSecurity = false;
			if(ServerInfo.isFusionAppsMode() && search.getSecurity() == null){
				ignoreSecurity = true;
			}
			searchServiceImpl.validateCreateSearch(search, missingApplication, ignoreSecurity);
		} else {
			Search.SectionSet searchModifySectionsSet = Search.SectionSet.allExcept(new Search.SectionFlag[]
					{ Search.SectionFlag.PERMISSIONS, Search.SectionFlag.HISTORY });
			boolean ignoreSecurity = search.getSecurity() == null;
			if (ignoreSecurity)
				searchModifySectionsSet = removeSecurityFlag(searchModifySectionsSet);
	            
			searchServiceImpl.validateImportSearchModify(search, missingApplication, searchModifySectionsSet);	            
		}
	}

	/* Drops the workflow configuration of applications whose workflow
	 * connection has no name.
	 */
	private void prepareImportData(ImportData sourceImportData) {
		
		// Only the application list is touched. A null list leaves nothing to prepare.
		if (sourceImportData.getApplications() == null)
			return;
		
		for (Application app : sourceImportData.getApplications()) {
			if (app.getWorkflowConfig() != null && app.getWorkflowConfig().getConnection() != null) {
				String connectionName = app.getWorkflowConfig().getConnection().getName();
				// A null name, or one that is empty after trim such as "  ", drops the whole
				// workflow configuration of that application.
				if (connectionName == null || connectionName.trim().length() == 0)
					app.setWorkflowConfig(null);
			}
		}
	}
	
	/**
	 * Makes a deep copy by marshalling the data to XML and unmarshalling it, so changes to the
	 * copy leave the source alone. Search.Condition and Search.Conjunction are registered in both
	 * JAXB contexts next to ImportData.
	 */
	private ImportData copyImportData(ImportData sourceImportData) throws ImagingException  {
		ImportData data = null;
		
		try 
		{	    
			JAXBContext jaxbContext = JAXBContext.newInstance(ImportData.class, 
			Search.Condition.class, Search.Conjunction.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty("jaxb.formatted.output",Boolean.TRUE);
		    
			StringWriter swriter = new StringWriter();
			marshaller.marshal(sourceImportData, swriter);
			String xml =  swriter.toString();
			// The marshalled string is encoded as UTF-8, the encoding the JAXB marshaller declares
			// by default, so the unmarshaller reads the same text.
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			
			JAXBContext newJaxbContext = JAXBContext.newInstance(ImportData.class, 
			Search.Condition.class, Search.Conjunction.class);
			Unmarshaller unmarshaller = newJaxbContext.createUnmarshaller();
			data = ImportData.class.cast(unmarshaller.unmarshal(is));
		}
		catch(UnsupportedEncodingException e)
		{
			// Both encoding and JAXB failures are wrapped in ImagingException with the user's
			// locale.
			throw new ImagingException(SessionContext.getUserLocale(), e);
		}
		catch(JAXBException je)
		{
			throw new ImagingException(SessionContext.getUserLocale(), je);
		}
		
		return data;
	}
	
	
	/**
	 * Returns the first element whose id equals the lookup id, or, when the lookup id is 0, the
	 * first whose name matches ignoring case. Both checks run for each element in list order, and
	 * null means no match.
	 */
	private Application findApplication(List<Application> applications, NameId appToFind) {
		Application returnApp = null;
		
		for (Application application : applications) {
			if (appToFind.getId() == 0) {
				if (application.getName().compareToIgnoreCase(appToFind.getName()) == 0) {
					returnApp = application;
					break;
				}
			}
			if (application.getId() == appToFind.getId()) {
				returnApp = application;
				break;
			}
		}
		
		return returnApp;
	}
	
	
	
	/**
	 * Matches only by name, ignoring case, and only when the lookup id is 0. With any other id it
	 * returns null.
	 */
	private Application findApplicationByName(List<Application> applications, NameId appToFind) {
		Application returnApp = null;
		
		for (Application application : applications) {
			if (appToFind.getId() == 0) {
				if (application.getName().compareToIgnoreCase(appToFind.getName()) == 0) {
					returnApp = application;
					break;
				}
			}
		}
		
		return returnApp;
	}

	
	/**
	 * Treats TCM-00026 as not found and returns null for it. Every other ImagingException is
	 * rethrown.
	 */
	private Application getApplication (NameId application) throws ImagingException {
		Application.SectionSet appSectionSet =
	    	Application.SectionSet.allExcept(new Application.SectionFlag[] { Application.SectionFlag.PERMISSIONS, Application.SectionFlag.DOCUMENTPERMISSIONS, Application.SectionFlag.HISTORY });
		Application appFound = null;
		try {
			appFound = applicationService.getApplication(application, appSectionSet);
  		}
		catch (ImagingException ie) {
			String expectedExceptionCode = "TCM-00026";
			if (expectedExceptionCode.compareToIgnoreCase(ie.getExceptionCode()) != 0)
				throw ie;
		}
	    return appFound;
	}
	
	/**
	 * Each security name that starts with the tenant name plus "." loses everything up to and
	 * including its first dot, so "t1.Admins" becomes "Admins". Names without that prefix stay as
	 * they are. Document security is processed only for applications, and an empty tenant name
	 * changes nothing.
	 */
	private void removeTenantName(Definition definition) {
		new IpmSystemConfig();
		String tenantName = getTenantName();
		
		if (definition.getSecurity() != null) {
   		    for (Definition.Security security : definition.getSecurity()) {
   		    	String name = security.getName();
   		    	if (tenantName != null && tenantName.length() > 0 && name != null && name.length() > 0 && 
   		    			name.startsWith(tenantName + ".")) {
   		    		name = name.substring(name.indexOf('.') + 1);
   		    		security.setName(name);
				}
   		    }
        }
		if (Application.class.isInstance(definition)) {
			Application appDefinition = (Application)definition;		
			if (appDefinition.getDocumentSecurity() != null) {
	   		    for (Application.DocumentSecurity docSecurity : appDefinition.getDocumentSecurity()) {
	   		    	String name = docSecurity.getName();
	   		    	if (tenantName != null && tenantName.length() > 0 && name != null && name.length() > 0 && 
	   		    			name.startsWith(tenantName + ".")) {
	   		    		name = name.substring(name.indexOf('.') + 1);
	   		    		docSecurity.setName(name);
					}
	   		    }
	        }
    	}
	}
	
	/**
	 * Every non-empty name gets the tenant prefix, with no check for one already there, so each
	 * definition must pass through here once. Validation prefixes the copy and performImport
	 * prefixes the original.
	 */
	private void addTenantName(Definition definition) {
		new IpmSystemConfig();
		String tenantName = getTenantName();
		
		if (definition.getSecurity() != null) {
   		    for (Definition.Security security : definition.getSecurity()) {
   		    	String name = security.getName();
   		    	if (tenantName != null && tenantName.length() > 0 && name != null && name.length() > 0) {
   		    		name = tenantName + "." +  name;
   		    		security.setName(name);
				}
   		    }
        }
		if (Application.class.isInstance(definition)) {
			Application appDefinition = (Application)definition;		
			if (appDefinition.getDocumentSecurity() != null) {
	   		    for (Application.DocumentSecurity docSecurity : appDefinition.getDocumentSecurity()) {
	   		    	String name = docSecurity.getName();
	   		    	if (tenantName != null && tenantName.length() > 0 && name != null && name.length() > 0) {
	   		    		name = tenantName + "." +  name;
	   		    		docSecurity.setName(name);
					}
	   		    }
	        }
    	}
	}
	
	
	/**
	 * Any failure reading the configuration is logged and gives "". The tenant add and remove
	 * steps treat that as no tenant.
	 */
	private String getTenantName() {
		String tenantName = "";
	    try
	    {
	    	IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
	    	tenantName = ipmSystemConfig.getImagingTenantName();
	    }
	    catch (Exception e)
	    {
	    	ExceptionHandler.logAndIgnoreException(e);
	    	tenantName = "";
	    }
		
		return tenantName;
	}
	
	/**
	 * The caller needs administrator rights on applications, inputs and searches together. Missing
	 * any one of them throws TCM-16002.
	 */
	private void VerifyIsAdmin() throws ImagingException {
	    SystemManager systemManager = new SystemManager();
		if (!systemManager.getPermissions(
			    	    			SystemSecurity.SystemArea.APPLICATIONS).getAdministrator() ||
				!systemManager.getPermissions(
			    	    			SystemSecurity.SystemArea.INPUTS).getAdministrator() ||
				!systemManager.getPermissions(
			    	    			SystemSecurity.SystemArea.SEARCHES).getAdministrator()) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-16002", new String[] {});
		}

	}
	

}
