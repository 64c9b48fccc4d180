package oracle.imaging.common;

import java.security.AccessControlException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.BaseId;
import oracle.imaging.BasePermissions;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingPackageAccess;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.SystemSecurity;
import oracle.imaging.ValidationException;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;
import oracle.imaging.validation.Validator;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Loads, stores, versions, deletes and lists definitions of one entity class, and applies the
 * current view ability when it reads them. Each change is written as a new row with a higher
 * version under the same id, and reads pick the row with the highest version.
 */
public class DefinitionManager<T extends Definition> extends IpmEntityManager {
    private Class<T> defClass;

    /**
     * enumeration for defining the view ability for the DefinitionManager (used for listing and find operations)
     */
    public enum Ability {
        VIEW,
        MANAGE,
        DELETE,
        MODIFY,
        /**
         * Uses the "view" property, but findDefinition skips its permission check for this ability
         * altogether, so lookups made for validation see every definition.
         */
        SYSTEM_VIEW { // special ability used for validation and only callable within system
            @Override
            public String getAbilityProperty() {
                return "view";
            }
        },
        GRANTACCESS          { @Override public String getAbilityProperty() { return "grantAccess"; } },
        /**
         * Keeps the default "online" property (the lower-cased name) and uses Boolean.TRUE as the
         * filter value on Input.Properties, so listing with this ability and no explicit filter
         * passes TRUE.
         */
        ONLINE               { @Override public Object getPropertyValue() {return Boolean.TRUE; }    @Override public Class getAbilityClass() {return Input.Properties.class;} },
        VIEWDOCUMENT         { @Override public String getAbilityProperty() { return "view"; }       @Override public Class getAbilityClass() { return Application.DocumentSecurity.class; } },
        CREATEDOCUMENT       { @Override public String getAbilityProperty() { return "write"; }      @Override public Class getAbilityClass() { return Application.DocumentSecurity.class; } },
        GRANTDOCUMENT        { @Override public String getAbilityProperty() { return "grantAccess"; }@Override public Class getAbilityClass() { return Application.DocumentSecurity.class; } },
        ANNOTATESTANDARD     { @Override public String getAbilityProperty() { return "annotateStandard"; }  @Override public Class getAbilityClass() { return Application.DocumentSecurity.class; } },
        ANNOTATERESTRICTED   { @Override public String getAbilityProperty() { return "annotateRestricted"; }@Override public Class getAbilityClass() { return Application.DocumentSecurity.class; } },
        ANNOTATEHIDDEN       { @Override public String getAbilityProperty() { return "annotateHidden"; } @Override public Class getAbilityClass() { return Application.DocumentSecurity.class; } },
        REPOSITORY           { @Override public String getAbilityProperty() { return "connectionType"; }     @Override public Object getPropertyValue() { return Connection.ConnectionType.REPOSITORY; }          @Override public Class getAbilityClass() { return Connection.Properties.class; } },
        WORKFLOW             { @Override public String getAbilityProperty() { return "connectionType"; }     @Override public Object getPropertyValue() { return Connection.ConnectionType.WORKFLOW; }             @Override public Class getAbilityClass() { return Connection.Properties.class; } },
        APP_BY_REPOSITORY    { @Override public String getAbilityProperty() { return "repository.id"; }  @Override public Class getAbilityClass() { return Application.Properties.class; } },
        /**
         * This is the only ability whose property lives outside the "properties" section, under
         * "workflowConfig".
         */
        APP_BY_BPEL_CONNECTION       { @Override public String getAbilityProperty() { return "connection.id"; }     @Override public String getAbilitySection() { return "workflowConfig"; }  @Override public Class getAbilityClass() { return Application.WorkflowConfig.class; } };

        /**
         * The default is the lower-cased constant name, so VIEW gives "view" and MANAGE gives
         * "manage". In findDefinition this string is mapped through Permissions.toEnum.
         */
        public String getAbilityProperty() {
            return toString().toLowerCase();
        }

        public String getAbilitySection() {
            return "properties";
        }

        /**
         * A null value means the ability checks a permission directly and does not filter on a
         * property value, and listDefinitions treats it differently.
         */
        public Object getPropertyValue() {
            return null;
        }

        public Class getAbilityClass() {
            return Definition.Security.class;
        }
    }

    private Ability viewAbility = Ability.VIEW;

    public DefinitionManager(Class<T> definitionClass) {
        super(PersistenceUnit.IPMDB);
        defClass = definitionClass;
    }

    public DefinitionManager(Class<T> definitionClass, Ability viewAbility) {
        super(PersistenceUnit.IPMDB);
        defClass = definitionClass;
        this.viewAbility = viewAbility;
    }
    

    /**
     * Performs simple request name id validation checking for null and blank
     * name and id form the NameId.
     * If the nameId is found to be invalid an INVALID_REQUEST
     * ImagingException will be thrown, otherwise the method returns.
     *
     * @param nameId - the name id to validate
     * @throws ImagingException - thrown if the name id is invalid
     */
    public static void validateNameId(NameId nameId) throws ImagingException {
        if (!ServerUtils.isValidRequestNameId(nameId)) {
            // The empty argument array is passed on purpose; the list variant below uses the
            // constructor without one.
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00006", new String[0]);
        }
    }

    /**
     * Applies <code>validateNameId(NameId nameId) </code> to each of the given
     * name ids.  If one of the NameIds is found to be invalid an INVALID_REQUEST
     * ImagingException will be thrown and processing aborted.
     *
     * @param nameIds - the name ids to validate
     * @throws ImagingException - thrown if the name id is invalid
     * @see #validateNameId(oracle.imaging.NameId)
     */
    public static void validateNameIds(List<NameId> nameIds) throws ImagingException {
        // A null list is rejected, but an empty list passes without any check.
        if (nameIds == null) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00006");
        }
        for (NameId nameId : nameIds) {
            validateNameId(nameId);
        }
    }
    /**
     * Validates that the name of the given definition is unique within the system.
     * The check is only done when the name is not blank and differs (case insensitively)
     * from the name of the existing definition.  The uniqueness check is case insensitive.
     *
     * @param definition - the definition to check
     * @param existingDef - the existing definition (or null)
     */
    public void performUniqueNameValidation(Definition definition, Definition existingDef) throws ImagingException, ValidationException {
        if (definition == null) {
            return;
        }

        String oldName;
        String newName = definition.getName();

        if (existingDef == null ) {
            oldName = null;

        } else {
            oldName = existingDef.getName();
        }

        // Renames that only change case (for example "Foo" to "foo") skip the check. A new
        // definition has no old name, so it is always checked unless its name is blank.
        if ((newName != null) && (newName.equalsIgnoreCase(oldName) == false)) {
            String name = definition.getName();
            if ((name != null ) && (name.length() > 0) ) {

                // The lookup runs under SYSTEM_VIEW so that a name the user cannot see still
                // counts as taken. The finally block restores the caller's ability even if the
                // lookup throws. This swap changes instance state, so a manager shared between
                // threads would see the ability switch while the lookup runs.
                Ability originalAbility = getViewAbility();
                setViewAbility(Ability.SYSTEM_VIEW);

                Definition findDefinition = null;

                try {
                    findDefinition = findDefinition(new NameId(name));
                } finally {
                    setViewAbility(originalAbility);
                }

                if (findDefinition != null) {
                    throw Validator.newValidationException("VM-07004", SessionContext.getUserLocale(), name);
                }
            }
        }
    }

    private static String getEntityClassName(Class entityClass) {
        // For example "oracle.imaging.Application" gives "Application". The result is put into
        // JPQL as the entity name.
        return entityClass.getName().substring(entityClass.getName().lastIndexOf(".")+1);
    }

    private static String getDefinitionType(Class entityClass) {
        String className = getEntityClassName(entityClass);
        // PersistedSearch is the only class whose security and listing type name differs from its
        // simple class name.
        if (className.equals("PersistedSearch")) {
            className = "Search";
        }
        return className;
    }

    public Ability getViewAbility() {
        return viewAbility;
    }

    public void setViewAbility(Ability viewAbility) {
        this.viewAbility = viewAbility;
    }
    /**
     * Always assigns a new id, because preserveDefId is false. When ignoreSecurity is true, no
     * security rows are written for the new definition.
     */
    public NameId storeDefinitionIgnoreSecurity(Definition definition, ApplicationContext contextData, boolean ignoreSecurity)  throws ImagingException {
        EntityManager em = null;

        try {
            em = openEntityManager();
            return storeDefinition(em, definition, contextData, false, ignoreSecurity);
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de, "TCM-00777");
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, "TCM-00777");
        } finally {
            closeEntityManager(em);
        }
    }


    /**
     * Stores a <code>Definition</code>.
     *
     * @param definition  a Definition
     * @param contextData optional application context data for the application definition (or null)
     */
    public NameId storeDefinition(Definition definition, ApplicationContext contextData) throws ImagingException {
        return storeDefinition(definition, contextData, false);
    }

    public NameId storeDefinition(Definition definition, ApplicationContext contextData, boolean preserveDefId) throws ImagingException {
        EntityManager em = null;

        try {
            em = openEntityManager();
            return storeDefinition(em, definition, contextData, preserveDefId, false);
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de, "TCM-00777");
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, "TCM-00777");
        } finally {
            closeEntityManager(em);
        }
    }

    private NameId storeDefinition(EntityManager em, Definition definition, ApplicationContext contextData, boolean preserveDefId, boolean ignoreSecurity) throws ImagingException {
        // The transaction is not rolled back here if a step fails; the public callers only wrap
        // the exception and close the entity manager.
        em.getTransaction().begin();
        if (!preserveDefId) {
            // Resetting the id to 0 lets persistence assign a new one. If the id is preserved, the
            // caller's id is stored as it is.
            definition.setId(0);
        }

        // A stored definition always starts at version 1, whatever version the object carried
        // before.
        ImagingPackageAccess.setDefinitionVersion(definition, 1);
        em.persist(definition);
        // after persist, change SEQ_NAMEID to be in sync with the largest DEFINITION_ID
        if (preserveDefId) {
            // An explicit id skips the sequence, so SEQ_NAMEID is moved up to the largest
            // DEFINITION_ID. Otherwise later generated ids could collide with the stored one.
            Query query = em.createNativeQuery(
                "Update IPM_SEQUENCE set SEQ_COUNT=(SELECT max(DEFINITION_ID) from DEFINITION) where SEQ_NAME='SEQ_NAMEID'");
            query.executeUpdate();
        }

        if (contextData != null) {
            // The context row is keyed by the definition id, so the definition must be persisted
            // first, which is when the id is assigned.
            contextData.setAppId(definition.getId());
            em.persist(contextData);
        }
        if (!ignoreSecurity)
            IpmSecurityManager.getDefinitionSecurityProvider().updateDefinitionSecurity(definition,em);

        // Calls made outside a session, such as system startup, create no DEFINITION_CREATE audit
        // entry.
        if (SessionContext.hasSession()) {  // audit only when a session is present
            List<AuditEvent.Property> properties = null;
            AuditEvent event = new AuditEvent(definition.getId(), AuditEvent.Type.DEFINITION_CREATE, SessionContext.getUser(), properties);
            em.persist(event);
        }
        em.getTransaction().commit();
        return definition.toNameId();
    }

    /**
     * Retrieves a <code>Definition</code> by name id.
     *
     * @param defNameId the name id of the definition to retrieve
     * @param loadSecurity - flag indicating whether or not the defnition security should be loaded (typically this is
     *                     only loaded in preparation for a definition modification).
     */
    public T retrieveDefinition(NameId defNameId, boolean loadSecurity) throws ImagingException {
        EntityManager em = null;

        try {
            em = openEntityManager();
            return retrieveDefinition(em, defNameId, loadSecurity, false);
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de, "TCM-00777");
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, "TCM-00777");
        } finally {
            closeEntityManager(em);
        }
    }

    public T retrieveDefinition(EntityManager em, NameId defNameId, boolean loadSecurity, boolean loadHistory) throws ImagingException {

        T definition = findDefinition(em, defNameId, loadSecurity);
        if (definition != null && loadHistory) {
            loadHistory(em, definition);
        }
        return definition;
    }

    public void loadHistory(EntityManager em, Definition definition) throws ImagingException {
        long definitionId = definition.getId();

        // An id of 0 means the definition is not resolved, and the audit query would then match
        // nothing meaningful.
        if (definitionId == 0) {
            throw new RuntimeException("Coding error: Definition Id required");
        }
        Query contextItemQuery = em.createNamedQuery("AuditEvent.Find");
        contextItemQuery.setParameter("subjectId", definitionId);

        definition.setHistory(contextItemQuery.getResultList());
    }

    public ApplicationContext getApplicationContextData(Definition definition) throws ImagingException {
        return getApplicationContextData(definition.toNameId());
    }
  
    public ApplicationContext getApplicationContextData(EntityManager em, Definition definition) throws ImagingException {
          return getApplicationContextData(em, definition.toNameId());
      }
    
    /**
     * Retrieves the <code>ApplicationContext</code> data for an Application definition.
     * @param defNameId Application nameId  
     */
    public ApplicationContext getApplicationContextData(NameId defNameId) throws ImagingException {
        EntityManager em = null;

        try {
            em = openEntityManager();
            return getApplicationContextData(em, defNameId);
        } catch (DatabaseException de) {
           
            throw new ImagingException(SessionContext.getUserLocale(), de, "TCM-00777");
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, "TCM-00777");
        } finally {
            closeEntityManager(em);
        }
    }

    public ApplicationContext getApplicationContextData(EntityManager em, NameId defNameId) throws ImagingException {
        long definitionId = defNameId.getId();
        // Looks up the id by name when the NameId has none. If no definition is found or it is not
        // viewable, findDefinition returns null and the next line throws a NullPointerException.
        if (definitionId <= 0) {
            Definition definition = findDefinition(em,defNameId,false);
            definitionId = definition.getId();
        }
        ApplicationContext contextData = em.find(ApplicationContext.class, definitionId);        
        return contextData;
    }

    /**
     * Retrieves a <code>Definition</code> by name id and filtered by the definition
     * type (for Connection type definitions this would also be the type).
     *
     * @param defNameId the name id of the definition to retrieve
     * @return the definition (null if not found)
     */
    public T findDefinition(NameId defNameId) throws ImagingException {
        EntityManager em = null;

        try {
            em = openEntityManager();
            return findDefinition(em,defNameId,false);
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de, "TCM-00777");
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, "TCM-00777");
        } finally {
            closeEntityManager(em);
        }
    }

    private void resolveDefNameId(EntityManager em, NameId nameId) throws ImagingException {
        // Only a NameId with id 0 is resolved by name, and the id is written back into the
        // caller's object. If the name is not found, the id stays 0 and the later id lookup finds
        // nothing.
        if (nameId.getId() == 0) {
            try {
                Query namedQuery = null;
                // case insensitive name lookup of the latest version
                final String queryFormat = "SELECT d.id FROM %1$s d WHERE LOWER(d.name) = LOWER(:name) and d.version = (SELECT MAX(d2.version) from %1$s d2 where d2.id = d.id)";

                String query = String.format(queryFormat, getEntityClassName(defClass));
                namedQuery = em.createQuery(query);
                namedQuery.setParameter("name",nameId.getName());
                // getSingleResult throws NonUniqueResultException if two ids share a name in
                // different case. That exception is not caught here.
                nameId.setId((Long)namedQuery.getSingleResult());
            } catch (NoResultException ne) {
               // the name was not found. We were just trying to convert it to an ID so swallow the exception
                ExceptionHandler.logAndIgnoreException(ne);
            }
        }
    }

    /**
     * Retrieves a <code>Definition</code> by name id and filtered by the definition
     * type (for Connection type definitions this would also be the type).
     *
     * @param defNameId the name id of the definition to retrieve
     * @return the definition (null if not found)
     */
    @SuppressWarnings("unchecked")
    public T findDefinition(EntityManager em, NameId defNameId, boolean loadSecurity) throws ImagingException {
        T definition = null;

        try {
            // normalized the name id to support case insensitive name comparisons
            resolveDefNameId(em,defNameId);
            Query namedQuery = null;
            final String queryFormat = "SELECT d FROM %1$s d WHERE d.id = :id and d.version = (SELECT MAX(d2.version) from %1$s d2 where d2.id = :id)";
            String query = String.format(queryFormat, getEntityClassName(defClass));
            namedQuery = em.createQuery(query);
            namedQuery.setParameter("id", defNameId.getId());
            // Only the row with the highest version is returned. A missing id gives
            // NoResultException, which the catch turns into null.
            definition = (T) namedQuery.getSingleResult();
            if (loadSecurity) {
                IpmSecurityManager.getDefinitionSecurityProvider().getDefinitionSecurity(definition);
                if (defClass.equals(Application.class)) {
                    IpmSecurityManager.getDocumentSecurity((Application)definition);
                }
            }
            // Permissions are loaded every time, even when loadSecurity is false, because the
            // ability check below needs them.
            IpmSecurityManager.getDefinitionSecurityProvider().loadDefinitionPermissions(definition, em);

            if (defClass.equals(Application.class)) {
                Document.Permissions documentPermissions = IpmSecurityManager.getDocumentPermissions((Application)definition);
                // Missing document permissions are replaced with an empty set, so later getView or
                // getGrantAccess calls never see null.
                if (documentPermissions == null) {
                    documentPermissions = new Document.Permissions();

                }
                ((Application)definition).setDocumentPermissions(documentPermissions);
                // If the user has grant access to a document in an application then the user MUST have view permission in the application.
                // The grantAccess implies the view security.
                if (documentPermissions.getGrantAccess()) {
                    Definition.Permissions permissions = definition.getPermissions();
                    permissions.setView(true);
                }
            }

            // SYSTEM_VIEW sees everything. VIEWDOCUMENT on an Application also passes when the
            // user has document view permission, even without permission on the application
            // itself. Any other failing check returns null, not an error, so callers cannot tell
            // "hidden" from "not found".
            if ((viewAbility != Ability.SYSTEM_VIEW) &&
                !(viewAbility == Ability.VIEWDOCUMENT && defClass.equals(Application.class) && ((Application)definition).getDocumentPermissions().getView()))
            {
                String abilityProperty = viewAbility.getAbilityProperty();
                BasePermissions.Permission permission = definition.getPermissions().toEnum(abilityProperty);
                if (!definition.getPermissions().getPermission(permission)) {
                    definition = null;
                }
            }
        } catch (NoResultException ne) {
            ExceptionHandler.logAndIgnoreException(ne);
            definition = null;
        }catch (ClassCastException cce) {
            ExceptionHandler.logAndIgnoreException(cce);
            definition = null;
        }

        return definition;
    }

    /**
     * Modifies an existing definition.  Takes care of building the audit event
     * and persistence of the definition.
     *
     * @param definition - the modified definition to save.  The definition MUST have a valid ID.
     */
    public void modifyDefinition(Definition definition, ApplicationContext contextData) throws ImagingException {
        // Up to 3 tries in total. Only an integrity-constraint violation, such as two writers
        // claiming the same next version, is retried. Every other PersistenceException is thrown
        // on the first failure.
        int attempts = 3;
        do {
            try {
                internalModifyDefinition(definition, contextData);
                attempts = 0;
            } catch (PersistenceException pe) {
                attempts--;
                Throwable cause = pe.getCause();
                // An exception without a cause is not treated as a constraint violation.
                // Any PersistenceException that escapes
                // internalModifyDefinition has not already been wrapped there as an
                // ImagingException.
                Throwable causeCause = cause == null ? null : cause.getCause();
                boolean isConstraintViolation =
                    cause instanceof DatabaseException &&
                    causeCause instanceof SQLIntegrityConstraintViolationException;
                if (!isConstraintViolation || attempts == 0)
                    throw new ImagingException(SessionContext.getUserLocale(), pe, "TCM-00777");
            } catch(AccessControlException ac) {
                throw new ImagingException(SessionContext.getUserLocale(), ac, "TCM-06016");
            }
        }
        while (attempts > 0);
    }
    private void internalModifyDefinition(Definition definition, ApplicationContext contextData) throws ImagingException {
        EntityManager em = null;

        try {
            em = openEntityManager();
            em.getTransaction().begin();

            // obtain current version from DB and store the definition as the next version
            Query versionQuery = em.createQuery("SELECT MAX(d.version)  FROM Definition d WHERE d.id = :id");
            versionQuery.setParameter("id", definition.getId());
            // Version numbers are read inside this transaction, so version 3 leads to storing 4. A
            // concurrent modify can read the same maximum, and the loser hits the constraint that
            // the retry above handles.
            Long version = (Long) versionQuery.getSingleResult();
            ImagingPackageAccess.setDefinitionVersion(definition, version + 1);
            em.persist(definition);
            IpmSecurityManager.getDefinitionSecurityProvider().updateDefinitionSecurity(definition,em);
            if (contextData != null) {
                contextData.merge(em);
            }
            List<AuditEvent.Property> properties = null;
            AuditEvent event = new AuditEvent(definition.getId(), AuditEvent.Type.DEFINITION_MODIFY, SessionContext.getUser(), properties);
            em.persist(event);

            em.getTransaction().commit();
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de, "TCM-00777");
        } catch (PersistenceException pe) {
            throw pe;
        } finally {
            closeEntityManager(em);
        }
    }

    

    /**
     * Deletes a <code>Definition</code>.
     *
     * @param definition
     */
    public boolean deleteDefinition(Definition definition) throws ImagingException {
        EntityManager em = null;

        try {
            em = openEntityManager();
            return  deleteDefinition(em,definition);
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de, "TCM-00777");
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, "TCM-00777");
        } finally {
            closeEntityManager(em);
        }
    }

    public boolean deleteDefinition(EntityManager em , Definition definition) throws ImagingException {
        em.getTransaction().begin();

        // remove application context
        ApplicationContext contextData = em.find(ApplicationContext.class, definition.getId());
        if (contextData != null) {
            em.remove(contextData);
        }
        // remove security entries
        IpmSecurityManager.getDefinitionSecurityProvider().deleteDefinitionSecurity(definition,em);
        // remove all versions of the definition
        Query deleteQuery = em.createQuery("Select d from Definition d where d.id = :id");
        deleteQuery.setParameter("id", definition.getId());
        List purgeObjects = deleteQuery.getResultList();
        for (Object purgeObject : purgeObjects) {
            em.remove(purgeObject);
        }

        List<AuditEvent.Property> properties = null;
        AuditEvent event = new AuditEvent(definition.getId(), AuditEvent.Type.DEFINITION_DELETE, SessionContext.getUser(), properties);
        em.persist(event);

        em.getTransaction().commit();
        // Always returns true; failures come out as exceptions instead.
        return true;
    }

    public List<NameId> listDefinitions(Ability ability) throws ImagingException {
        return listDefinitions(ability, ability.getPropertyValue());
    }

    /**
     * Lists the Definition objects according to the given entity class and security project realm.
     * 
     * @param ability - the Ability for filtering the definitions for agents and system admin.  If the property filter value is given then this parameter
     * is only used for agents and system admin filtering.
     * @param abilityFilter (optional) - if the Ability permissions hold property filtering then this is the filtering value.  Otherwise this parameter is
     * optional (and ignored).
     * @return - the name id list of the definitions according to the given search properties.
     */
    public List<NameId> listDefinitions(Ability ability, Object abilityFilter) throws ImagingException {

        String className = this.getDefinitionType(defClass);

        SystemManager systemManager = new SystemManager();      
        boolean isAgent    = SessionContext.getSessionData().isAgent();
        boolean isAreaAdmin = false;
        boolean isSystemView = false;
        boolean ignoreSecurity = false;

        // Without a filter, only abilities backed by Definition.Security grant the area-admin
        // bypass, and only a VIEW listing honours SYSTEM_VIEW. With a filter, both bypasses apply
        // whatever the ability is.
        if (abilityFilter == null) {
            // if no filter we only want to check the permissions directly and not use the Security.getPermission(ability) + builtin admin logic
            isAreaAdmin = ability.getAbilityClass().equals(Definition.Security.class) ? systemManager.getPermissions(this.getDefinitionSecurityArea()).getAdministrator() : false;
            isSystemView = ability == Ability.VIEW ? (this.viewAbility == Ability.SYSTEM_VIEW) : false;
        } else {
            // with filtering, we need all the "security" relevant filtering performed here
            isAreaAdmin = systemManager.getPermissions(this.getDefinitionSecurityArea()).getAdministrator();
            isSystemView = this.viewAbility == Ability.SYSTEM_VIEW;
        }

        if (isAgent || isAreaAdmin || isSystemView) {
            ignoreSecurity = true;
        }

        DefinitionSecurityProvider defSecurityProvider = IpmSecurityManager.getDefinitionSecurityProvider();
        // The HashSet removes duplicates when document-service results are merged below.
        Set<NameId> defSet = new HashSet<NameId>(defSecurityProvider.listDefinitions(ability, abilityFilter, className, ignoreSecurity));
        // Only checked users listing Applications for MANAGE or GRANTDOCUMENT also get
        // applications where they hold document "admin" rights.
        if (!ignoreSecurity && Application.class.equals(defClass) && (Ability.MANAGE == ability || Ability.GRANTDOCUMENT == ability))
        {
            DocumentServiceImpl docServ = new DocumentServiceImpl(ability);
            defSet.addAll(docServ.listTargetApplications(SessionContext.getSessionData().getUser(), "admin"));
        }
        List<NameId> appIds = new ArrayList<NameId>(defSet);
        // Sorts by name, so the order stays stable whatever set iteration order the HashSet gives.
        Collections.sort(appIds, BaseId.NAME_COMPARATOR);
        return appIds;
    }

    /**
     * Maps the type of Definition object associated with this DefinitionManager instance into
     * the security system area for setting up its a security and retrieving its permissions for the current user/session.
     * */
    private SystemSecurity.SystemArea getDefinitionSecurityArea() {
        if (PersistedSearch.class == this.defClass) {
            return SystemSecurity.SystemArea.SEARCHES;
        }

        // For example Application gives "APPLICATIONS". A class with no matching SystemArea
        // constant makes valueOf throw IllegalArgumentException.
        return SystemSecurity.SystemArea.valueOf(this.getEntityClassName(defClass).toUpperCase() + "S");
    }

}
