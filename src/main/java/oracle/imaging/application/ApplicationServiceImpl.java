package oracle.imaging.application;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.Application.SectionFlag;
import oracle.imaging.Application.SectionSet;
import oracle.imaging.ApplicationService;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SystemSecurity;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.InternalConstants;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.input.InputApplicationListener;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.ModifyApplicationData;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.repository.RepositoryManagerUtils;
import oracle.imaging.search.SearchApplicationListener;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.imaging.validation.ApplicationValidator;
import oracle.imaging.validation.Validator;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Implementation of the Application Service. An application is stored twice: as a definition in
 * the Imaging database and as an application of its repository; the application context, stored
 * with the definition, links the two (REPOSITORY_ID names the repository connection).
 */
public class ApplicationServiceImpl extends BaseServiceImpl implements ApplicationService {

    private DefinitionManager<Application> definitionManager =
            new DefinitionManager<Application>(Application.class);

    private ApplicationServiceUtils utils = new ApplicationServiceUtils();

    private PolicyManager policyManager = PolicyManager.getInstance();

    public ApplicationServiceImpl() {
        super();
    }

    public ApplicationServiceImpl(WebServiceContext wsContext) {
        super(wsContext);
    }

    public ApplicationServiceImpl(SessionData sessionData) {
        super(sessionData);
    }

    /**
     * The listeners of the other definition areas, asked before fields are changed or an
     * application is deleted.
     */
    private List<ApplicationChangeListener> getChangeListeners() {
        // A fresh list is built on each call. Search is asked before input, so when both report
        // errors the exception code comes from a search error.
        List<ApplicationChangeListener> listeners = new ArrayList<ApplicationChangeListener>();
        listeners.add(new SearchApplicationListener());
        listeners.add(new InputApplicationListener());
        return listeners;
    }

    public NameId createApplication(Application application) throws ImagingException {
        return createApplication(application, false);
    }

    /**
     * Creates the application in its repository, then stores the definition with the application
     * context that the repository returned. If the definition cannot be stored, the repository
     * rolls back its part.
     *
     * @param ignoreDocSecurity when true the document security section is not validated
     */
    public NameId createApplication(Application application, boolean ignoreDocSecurity)
            throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("createApplication");
        try {
            ApplicationServiceUtils.validateApplication(application);

            SystemManager systemManager = new SystemManager();
            // Creation is checked against the system permission on applications, since no
            // application permission exists yet.
            if (!systemManager.getPermissions(SystemSecurity.SystemArea.APPLICATIONS).getCreate()) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
            }

            // Resolved before validation, so the validators see the connection as resolved.
            utils.resolveBpelConfigConnection(application.getWorkflowConfig());
            performCreateValidation(application, ignoreDocSecurity);
            // Field ids are made after validation and before the repository create, so the
            // repository receives them.
            utils.generateFieldIds(application);

            RepositoryManager repository =
                    RepositoryManagerFactory.getInstance(application.getProperties().getRepository());
            ApplicationContext contextData = repository.createApplication(application);
            // Modify and delete later find their repository through this REPOSITORY_ID in the
            // stored context.
            contextData.put(InternalConstants.REPOSITORY_ID,
                    Long.toString(repository.getNameId().getId()));
            // Stored with %s unfilled, as a format for later use.
            contextData.put(InternalConstants.IPM_VIEWER_URL_FORMAT,
                    RepositoryManagerUtils.getDocumentUrl("%s"));

            NameId nameId;
            try {
                // Only an ImagingException rolls the repository back. The rollback returns the
                // exception to throw.
                nameId = definitionManager.storeDefinition(application, contextData);
            } catch (ImagingException e) {
                throw repository.rollbackCreateApplication(contextData, e);
            }
            // Runs only once the definition is stored.
            repository.postCreateApplication(contextData);

            // the caller's object carries the new id
            application.setId(nameId.getId());
            return nameId;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validates an application to be created: its name must be unused and every section the
     * caller can set must be valid.
     *
     * @param ignoreDocSecurity when true the document security section is not validated
     * @throws ValidationException with every error found
     */
    public void performCreateValidation(Application application, boolean ignoreDocSecurity)
            throws ImagingException {
        // With no existing application, no definition is exempt from the name check.
        definitionManager.performUniqueNameValidation(application, null);

        // Permissions and history are never validated on create. ignoreDocSecurity also leaves out
        // document security.
        SectionSet sections = ignoreDocSecurity
                ? SectionSet.allExcept(SectionFlag.PERMISSIONS, SectionFlag.DOCUMENTPERMISSIONS,
                        SectionFlag.HISTORY, SectionFlag.DOCUMENTSECURITY)
                : SectionSet.allExcept(SectionFlag.PERMISSIONS, SectionFlag.DOCUMENTPERMISSIONS,
                        SectionFlag.HISTORY);
        // A null existing application marks the context as a create.
        validate(application, new ApplicationValidator.Context(sections, null));
    }

    /**
     * Validates an application that an import would create.
     */
    public void validateImportAppCreate(Application application, boolean ignoreDocSecurity)
            throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateImportAppCreate");
        try {
            ApplicationServiceUtils.validateApplication(application);
            performCreateValidation(application, ignoreDocSecurity);
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validates the modify that an import would make to an existing application.
     *
     * @return the application as the modify would store it
     */
    public Application validateImportAppModify(Application application, SectionSet sectionSet)
            throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateImportAppModify");
        try {
            ApplicationServiceUtils.validateApplication(application);
            utils.validateSectionSet(sectionSet, false);

            Application existingApp = retrieveExisting(application.toNameId());
            Application mergedApp = utils.mergeSections(application, existingApp, sectionSet);
            // Nothing is stored and no change listener runs here, so a modify can still be refused
            // after this check passes.
            performModifyValidation(existingApp, mergedApp, sectionSet);
            return mergedApp;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Modifies the given sections of an application. The repository application is changed
     * first, then a new version of the definition is stored. A change of the fields (or of full
     * text search) is refused when a search or input would be broken by it.
     */
    public void modifyApplication(Application application, SectionSet sectionSet)
            throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("modifyApplication");
        try {
            ApplicationServiceUtils.validateApplication(application);
            utils.validateSectionSet(sectionSet, true);

            Application existingApp = retrieveExisting(application.toNameId());
            Application mergedApp = utils.mergeSections(application, existingApp, sectionSet);
            // Resolved after the merge, so it applies to the workflow config that will be stored,
            // whether kept or changed.
            utils.resolveBpelConfigConnection(mergedApp.getWorkflowConfig());

            // Validation runs before field ids are generated.
            performModifyValidation(existingApp, mergedApp, sectionSet);
            utils.generateFieldIds(mergedApp);

            List<List<FieldDefinition>> fieldChangeLists =
                    utils.getFieldChangeLists(mergedApp, existingApp, sectionSet);
            // Null means the modify changes neither the fields nor full text search, and the
            // listeners are not asked.
            if (fieldChangeLists != null) {
                List<ValidationError> errors = new ArrayList<ValidationError>();
                // Every listener is asked before throwing, so the caller sees all breaks at once;
                // nothing has been changed yet.
                for (ApplicationChangeListener listener : getChangeListeners()) {
                    errors.addAll(listener.applicationUpdate(mergedApp,
                            fieldChangeLists.get(ApplicationServiceUtils.DELETE_FIELDS),
                            fieldChangeLists.get(ApplicationServiceUtils.MODIFY_FIELDS)));
                }
                if (errors.size() > 0) {
                    throw new ValidationException(errors);
                }
            }

            // The context comes from the stored application, so the repository is the one named by
            // its REPOSITORY_ID.
            ApplicationContext contextData = definitionManager.getApplicationContextData(existingApp);
            RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
            // The repository is changed before the new definition version is stored.
            ApplicationContext newContextData = repository.modifyApplication(
                    new ModifyApplicationData(mergedApp, existingApp, sectionSet, fieldChangeLists),
                    contextData);

            // a repository that keeps no context returns null: the stored one stays
            definitionManager.modifyDefinition(mergedApp, newContextData);
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Deletes an application: refused while a search or input uses it. The repository
     * application is deleted first, then every version of the definition with its context.
     */
    public void deleteApplication(NameId nameId) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("deleteApplication");
        // em is null until opened, so the finally block also runs when opening fails.
        EntityManager em = null;
        try {
            DefinitionManager.validateNameId(nameId);

            em = definitionManager.openEntityManager();
            Application application = definitionManager.findDefinition(em, nameId, false);
            if (application == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
            }
            if (!application.getPermissions().getDelete()) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
            }

            List<ValidationError> errors = new ArrayList<ValidationError>();
            // Listeners are asked before anything is deleted, so any error leaves both the
            // repository and the definition untouched.
            for (ApplicationChangeListener listener : getChangeListeners()) {
                errors.addAll(listener.applicationDelete(application.getId()));
            }
            if (errors.size() > 0) {
                throw new ValidationException(errors);
            }

            ApplicationContext contextData = definitionManager.getApplicationContextData(em, application);
            // Without a stored context no repository application is deleted; only the definition
            // goes.
            if (contextData != null) {
                RepositoryManagerFactory.getInstance(contextData).deleteApplication(contextData);
            }
            definitionManager.deleteDefinition(em, application);
        } catch (DatabaseException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        } catch (PersistenceException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        } finally {
            // Closed before the operation exit, so the timing includes it.
            definitionManager.closeEntityManager(em);
            exitServiceOperation(logPoint);
        }
    }

    public Application getApplication(NameId nameId, SectionSet sectionSet) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getApplication");
        try {
            DefinitionManager.validateNameId(nameId);
            utils.validateSectionSet(sectionSet, false);

            Application application = getSingleApplication(nameId, sectionSet);
            if (application == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
            }
            return application;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Applications not found (or not visible) are left out of the result.
     */
    public List<Application> getApplications(List<NameId> nameIds, SectionSet sectionSet)
            throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getApplications");
        try {
            DefinitionManager.validateNameIds(nameIds);
            utils.validateSectionSet(sectionSet, false);

            List<Application> applications = new ArrayList<Application>();
            // Results keep the order of nameIds. A missing application is dropped, so the list can
            // be shorter.
            for (NameId nameId : nameIds) {
                Application application = getSingleApplication(nameId, sectionSet);
                if (application != null) {
                    applications.add(application);
                }
            }
            return applications;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    public List<NameId> listApplications(Application.Ability ability) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("listApplications");
        try {
            // Mapped by constant name. A null ability throws NullPointerException, and a name that
            // DefinitionManager.Ability lacks throws IllegalArgumentException.
            return definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Loads one application with the requested sections only; null if not found. Security is
     * loaded for the SECURITY and the DOCUMENTSECURITY sections (both come with it).
     */
    private Application getSingleApplication(NameId nameId, SectionSet sectionSet)
            throws ImagingException {
        // History and security are read only when a requested section needs them.
        boolean loadHistory = sectionSet.contains(SectionFlag.HISTORY);
        boolean loadSecurity = sectionSet.contains(SectionFlag.SECURITY)
                || sectionSet.contains(SectionFlag.DOCUMENTSECURITY);
        EntityManager em = null;
        try {
            em = definitionManager.openEntityManager();
            Application application = definitionManager.retrieveDefinition(em, nameId, loadSecurity, loadHistory);
            if (application == null) {
                logger.log(Level.FINER, "NameId {0}, not found.", nameId.toString());
                return null;
            }
            utils.copySections(application, sectionSet);
            if (sectionSet.contains(SectionFlag.SECURITY)) {
                policyManager.ensureSecurityItems(application.getSecurity());
            }
            // Document security may be absent, and is then left null.
            if (sectionSet.contains(SectionFlag.DOCUMENTSECURITY) && application.getDocumentSecurity() != null) {
                policyManager.ensureSecurityItems(application.getDocumentSecurity());
            }
            return application;
        } catch (DatabaseException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        } catch (PersistenceException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        } finally {
            definitionManager.closeEntityManager(em);
        }
    }

    /**
     * The stored application with its security, for a modify.
     */
    private Application retrieveExisting(NameId nameId) throws ImagingException {
        Application existingApp = definitionManager.retrieveDefinition(nameId, true);
        // A modify of a missing application fails with TCM-00026 before any validation.
        if (existingApp == null) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
        }
        return existingApp;
    }

    /**
     * Validates a modify: the name must stay unique, the caller must be allowed to change the
     * sections, and the merged application must be valid in those sections.
     */
    private void performModifyValidation(Application existingApp, Application mergedApp,
            SectionSet sectionSet) throws ImagingException {
        // Passing the existing application keeps its own name from counting as a clash.
        definitionManager.performUniqueNameValidation(mergedApp, existingApp);
        // Permissions are checked before the content, so a caller lacking them gets TCM-06002 or
        // TCM-06016 rather than validation errors.
        performModifySecurityValidation(sectionSet, existingApp);
        validate(mergedApp, new ApplicationValidator.Context(sectionSet, existingApp));
    }

    /**
     * Without modify permission only the security sections may be changed. Changing the security
     * needs grant access on the application; changing the document security needs grant access
     * on its documents.
     */
    private void performModifySecurityValidation(SectionSet sectionSet, Application existingApp)
            throws ImagingException {
        if (!existingApp.getPermissions().getModify()) {
            // Without modify permission, one section other than the two security ones is enough to
            // refuse the whole change.
            for (SectionFlag sectionFlag : sectionSet.getEnumSet()) {
                if (sectionFlag != SectionFlag.SECURITY && sectionFlag != SectionFlag.DOCUMENTSECURITY) {
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
                }
            }
        }
        // Grant access is needed even by a caller who may modify.
        if (sectionSet.contains(SectionFlag.SECURITY) && !existingApp.getPermissions().getGrantAccess()) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-06016", new String[0]);
        }
        if (sectionSet.contains(SectionFlag.DOCUMENTSECURITY)
                && !existingApp.getDocumentPermissions().getGrantAccess()) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-06016", new String[0]);
        }
    }

    private void validate(Application application, ApplicationValidator.Context context)
            throws ImagingException {
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();
        // Every error is gathered first and thrown together; the exception code is that of the
        // first.
        Validator.validate(application, context, validationErrors, ApplicationValidator.class);
        if (validationErrors.size() > 0) {
            throw new ValidationException(validationErrors);
        }
    }
}
