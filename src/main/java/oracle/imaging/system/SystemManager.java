package oracle.imaging.system;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.AuditEvent;
import oracle.imaging.Batch;
import oracle.imaging.Connection;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.SystemSecurity;
import oracle.imaging.Ticket;
import oracle.imaging.UserToken;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.application.ApplicationServiceUtils;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.IpmEntityManager;
import oracle.imaging.common.PreferenceItem;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.input.inputagent.FilingStateEJB;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.security.SystemSecurityProvider;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.validation.SecurityValidator;
import oracle.ldap.util.Guid;
import oracle.security.idm.IMException;
import oracle.security.idm.User;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * The SystemManager class contains methods related to system preferences,
 * security, and managing specialized entity classes.
*/
public class SystemManager extends IpmEntityManager
{

  protected static final IpmLogger logger = IpmLogger.getSecurityLogger(IpmSecurityManager.class);
  
  /**
   * The preference key used to store this systems GUID value.
   */
  public static final String SYSTEM_GUID_PREFERENCE_KEY = "IPM_SYSTEM_GUID";
  
  /**
   * The preference key used to store the state of document security migration
   */
  public static final String SYSTEM_MIGRATED_DOCUMENT_SECURITY_KEY = "IPM_SYSTEM_MIGRATED_DOCUMENT_SECURITY";
  
  /**
   * The key of the preference item used to indicate that a null value was cached.
   */
  public static final String NULL_KEY_VALUE = "<null>";
  
  //-- static flag to convert GUID based user preferences once
  private static Boolean preferencesConverted = false;
  
  //-- static flag for GUID handling
  private static Boolean normalizeGuids = false;
  
  //-- static flag to seed system security once
  private static Boolean securityInitialized = false;
  
  //-- flag to check security migration once
  private static Boolean checkedDocumentSecurityMigration = false;
  
    /**
   * Provides access to IPM system security information.
   */
  protected final SystemSecurityProvider systemSecurityProvider = 
    IpmSecurityManager.getSystemSecurityProvider();

  //-- cache of system preference values  
  private static ConcurrentHashMap <PreferenceItem.Key,String> systemPreferences = new ConcurrentHashMap<PreferenceItem.Key,String>();
  
  private static long lastCacheRefreshTimeStamp = 0;
  
  /**
   * Default to the Imaging database.
   */
  public SystemManager()
  {
    super(PersistenceUnit.IPMDB);
  }
  
  /**
   * Creates or changes a database stored system-wide preference value. If the preference value
   * is null then the setting will be removed from the database. 
   * @param contextKey A unique ID for the preference item
   * @param preferenceValue The stored preference value
   * @throws ImagingException when an error with the database.
   */
  public void setSystemPreference(String contextKey, String preferenceValue) throws ImagingException
  {
    PreferenceItem.Key itemKey =
        new PreferenceItem.Key(contextKey, "SYSTEM_PREFERENCE");
    setPreference(itemKey,preferenceValue);
    
    //-- update the cache
    if (preferenceValue == null) preferenceValue = NULL_KEY_VALUE;
    systemPreferences.put(itemKey, preferenceValue);
  }
  
  /**
   * Creates or changes a database stored user-specific preference value. If the preference value
   * is null then the setting will be removed from the database. 
   * The user in the current session context is used to 
   * store or retrieve the preference. 
   * @param contextKey A unique ID for the preference item
   * @param preferenceValue The stored preference value
   * @throws ImagingException when an error with the database.
   */
  public void setUserPreference(String contextKey, String preferenceValue) throws ImagingException
  {
    PreferenceItem.Key itemKey =
        new PreferenceItem.Key(contextKey, "USER_PREFERENCE:" + SessionContext.getUser().getName());
    setPreference(itemKey,preferenceValue);
    
    //--  update the cache
    if (preferenceValue == null) preferenceValue = NULL_KEY_VALUE;
    SessionContext.getSessionData().getUserPreferences().put(itemKey, preferenceValue);
    
  }
  
  private void setPreference(PreferenceItem.Key itemKey, String preferenceValue) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      PreferenceItem si = new PreferenceItem(itemKey, preferenceValue);
      // A null value removes the stored row; any other value is merged, so it inserts a new row or
      // overwrites the existing one with the same key.
      if (preferenceValue == null)
        em.remove(em.merge(si));
      else
        em.merge(si);
      // The audit row is written only for keys built by setSystemPreference, and it is persisted
      // in the same transaction as the preference change, so both commit together or neither does.
      if ("SYSTEM_PREFERENCE" == itemKey.getUserGuid())
      {
        AuditEvent audit =
          new AuditEvent(-1L, AuditEvent.Type.MBEAN_MODIFIED,
                        "SYSTEM_PREFERENCE",itemKey.getContext(),
                        preferenceValue);

        em.persist(audit);
      }
      em.getTransaction().commit();
    }
    catch(DatabaseException e) 
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    catch(PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  /**
   * Retrieves a database stored system-wide preference value. If the preference value does not
   * exist a null value will be returned.
   * @param contextKey A unique ID for the preference item
   * @throws ImagingException when an error with the database.
   * @return the stored preference value
   */
  public String getSystemPreference(String contextKey) throws ImagingException
  {
    PreferenceItem.Key itemKey = 
      new PreferenceItem.Key(contextKey, "SYSTEM_PREFERENCE");

    //-- if cached for 15 minutes then clear the cache and retrieve items again.
    if (System.currentTimeMillis() - lastCacheRefreshTimeStamp > 900000)
    {
      lastCacheRefreshTimeStamp = System.currentTimeMillis();
      systemPreferences.clear();
    }
    
    String preferenceValue = systemPreferences.get(itemKey);  
       
    // Absent values are cached as NULL_KEY_VALUE, so a preference that does not exist is looked up
    // in the database only once per cache period. A null from the map therefore always means "not
    // yet looked up".
    if(preferenceValue == null)  
    {
      preferenceValue = getPreference(itemKey);
      if(preferenceValue == null)
        preferenceValue = NULL_KEY_VALUE;
      systemPreferences.put(itemKey, preferenceValue); 
    }
    // The NULL_KEY_VALUE marker never leaves this method; callers always see null for a missing
    // preference. A preference whose real stored value equals "<null>" is also returned as null.
    if (preferenceValue.equals(NULL_KEY_VALUE))
      preferenceValue = null;
    return preferenceValue;
  }

  /**
   * Retrieves a database stored user-specific preference value. If the preference value does not
   * exist a null value will be returned. The user in the current session context 
   * is used to store or retrieve the preference. 
   * @param contextKey A unique ID for the preference item
   * @throws ImagingException when an error with the database.
   * @return the stored preference value
   */
  public String getUserPreference(String contextKey) throws ImagingException
  {
    PreferenceItem.Key itemKey = 
      new PreferenceItem.Key(contextKey, "USER_PREFERENCE:" + SessionContext.getUser().getName());
    
    // The value is read from the cache held in the current session data, not from the shared
    // system cache, and this cache has no time-based expiry.
    String preferenceValue = SessionContext.getSessionData().getUserPreferences().get(itemKey);

    if(preferenceValue == null)  
    {
      preferenceValue = getPreference(itemKey);
      if(preferenceValue == null)
        preferenceValue = NULL_KEY_VALUE;
      SessionContext.getSessionData().getUserPreferences().put(itemKey, preferenceValue); 
    }
    if (preferenceValue.equals(NULL_KEY_VALUE))
      preferenceValue = null;
    return preferenceValue;
  }
  
  /**
   * Determine the field type of an AppDetail from the detail value
   * @param detailValue AppDetail value that has the key for the specific application field definition
   * @return the field type as defined in the application definition
   * @throws ImagingException when an error with the database.
   */
  public FieldType getFieldType(String detailValue) throws ImagingException
  {
    FieldType fieldType = null;
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      
      Query query = em.createNamedQuery("AppDetail.FindAppDetails");
      query.setParameter("detailValue", detailValue);
      @SuppressWarnings("unchecked")
      List<ApplicationContext.Detail> appDetailList = query.getResultList();
      
      // Only the first matching detail is used; if none match, the method returns null instead of
      // a field type.
      if(null != appDetailList && !appDetailList.isEmpty())
      {
        query = em.createNamedQuery("AppFieldDefinition.FindFieldType");
        query.setParameter("appId", Long.valueOf(appDetailList.get(0).getAppId()));
        // The field definition id is taken from the detail key, starting at index 6 and ending at
        // the first underscore found from index 6 onwards. For example, a key of "ABCDEF42_X"
        // yields id 42. A key without an underscore after index 6 makes indexOf return -1, and
        // substring then throws.
        query.setParameter("id", Long.parseLong(appDetailList.get(0).getDetailKey().substring(6, 
                                                appDetailList.get(0).getDetailKey().indexOf("_",6))));
        
        @SuppressWarnings("unchecked")
        List<Application.FieldDefinition> fieldDefinitions = query.getResultList();
        // Assumes the named query returns at least one definition; an empty result throws
        // IndexOutOfBoundsException, which the DatabaseException handler does not catch.
        fieldType = fieldDefinitions.get(0).getType(); 
      }
    }
    catch(DatabaseException e) 
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
    return fieldType;      
  }
  
  private String getPreference(PreferenceItem.Key itemKey)throws ImagingException
  {
    EntityManager em = null;
    try
    {
      //-- check the database directly if cached value is null
      em = openEntityManager();
      PreferenceItem si = em.find(PreferenceItem.class, itemKey);
      return si != null ? si.getSetting() : null;
    }
    catch(DatabaseException e) 
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    catch(PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }

  }
  
  /**
   * Convert preferences not already converted for startup of SystemManager classes instance
   * @throws ImagingException
   */
  public static synchronized void validatePreferences() throws ImagingException
  { 
    if(!preferencesConverted)
    {
      LogPoint logPoint = logger.logEnteringMethod("validatePreferences",SystemManager.class);
      try
      {
        String userGuid = null;
        SystemManager systemManager = new SystemManager();
        List<PreferenceItem> PreferenceItems = systemManager.listGuidUserPreferences();
        for(PreferenceItem preferenceItem: PreferenceItems)
        {
          userGuid = preferenceItem.getUserGuid();
          // Rows already keyed with the "USER_PREFERENCE:" prefix are left alone; only rows still
          // keyed by a raw GUID are converted or removed.
          if(!userGuid.startsWith("USER_PREFERENCE:"))
          {
            IdentityManager identityManager = IdentityManager.getInstance();
            List<User> users = identityManager.findUsers("GUID", userGuid);
            // When the identity store has a user for the GUID, the row is re-keyed to that user
            // name; when it has none, the row is deleted, because no session could ever read it.
            if(users.size() > 0)
            {
              try
              {
                systemManager.convertUserGuidPreference(preferenceItem.getContext(),preferenceItem.getUserGuid(),users.get(0).getName());
              }
              catch (IMException ime)
              {
                ExceptionHandler.logAndIgnoreException(logPoint, ime);
              }
            }
            else
            {
                systemManager.deletePreference(preferenceItem.getContext(),preferenceItem.getUserGuid());
            }
          }
        }
        // The flag is set only after the loop finishes without an exception, so a failed pass is
        // retried on the next call.
        preferencesConverted = true;
      }
      finally
      {
        logger.exiting(logPoint);
      }
    }
  }
  
  private void deletePreference(String context, String key) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      
      Query deleteQuery = (em.createNamedQuery("PreferenceItem.DeletePreference"));
      
      deleteQuery.setParameter("context",context);
      deleteQuery.setParameter("guid",key);
      deleteQuery.executeUpdate();
      
      em.getTransaction().commit();
      return;
    }
    catch(DatabaseException dbe) 
    {
        throw new ImagingException(SessionContext.getUserLocale(),
                                dbe,
                                "TCM-00777",
                                new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
 }
  
  /**
   * Validates whether the {@link Application.DocumentSecurity} objects need to be migrated and does so if necessary
   * @throws ImagingException
   */
  public static synchronized void migrateDocumentSecurity() throws ImagingException
  {
    if (!checkedDocumentSecurityMigration)
    {
      SystemManager systemManager = new SystemManager();
      String migrated = 
        systemManager.getSystemPreference(SYSTEM_MIGRATED_DOCUMENT_SECURITY_KEY);
      
      // Any stored value other than "TRUE", compared without regard to case, counts as not yet
      // migrated.
      if (migrated == null || migrated.compareToIgnoreCase("TRUE") != 0)
      {
        LogPoint logPoint = logger.logEnteringMethod("migrateDocumentSecurity",SystemManager.class);
        try
        {
          boolean allApplicationsMigrated = true;
          
          // Migration runs with an agent session built here, because it is called at startup where
          // no user session is available; the view ability then covers every application the agent
          // can see.
          SessionData sessionData = new SessionData(Locale.getDefault());
          sessionData.setUser(new SecurityMember("IPM_AgentServiceUser", SecurityMember.Type.USER));
          sessionData.setAgent(true);
          ApplicationService applicationService = new ApplicationServiceImpl(sessionData);
          
          List<NameId> applicationNameIds = applicationService.listApplications(Application.Ability.VIEW);
          Application.SectionSet sectionSet = Application.SectionSet.of(Application.SectionFlag.DOCUMENTSECURITY);
          List<Application> applications = applicationService.getApplications(applicationNameIds, sectionSet);
          
          for(Application application : applications)
          {
            List<Application.DocumentSecurity> documentSecurity = 
              IpmSecurityManager.getDocumentSecurityProvider().getDocumentSecurity(application);
            
            // Applications with no security entries in the provider are skipped, so they neither
            // change nor affect the migrated flag.
            if(documentSecurity.size() > 0)
            {
              ApplicationServiceUtils.mergeDocumentSecurity(application.getDocumentSecurity(), documentSecurity);

              try
              {
                logger.info(logPoint, "Migrating Document Security for Application(" + application.getName() + ")");
                applicationService.modifyApplication(application, sectionSet);
                // The provider's entries are deleted only after modifyApplication succeeded, so a
                // failed application keeps them for a later pass.
                IpmSecurityManager.getDocumentSecurityProvider().deleteDocumentSecurity(application);
              }
              catch (ImagingException ie)
              {
                allApplicationsMigrated = false;
                logger.warning(logPoint, "Unable to migrate Document Security for Application(" + application.getName() + "). " +
                    "\nPlease update the application to correct the following problem and restart IPM: \n\t" + ie.getMessage());
              }

            }
          }
          
          // The preference is recorded only when every application migrated, so a failure causes
          // the whole check to run again on the next start; the flag below still stops reruns
          // within this run.
          if (allApplicationsMigrated)
            systemManager.setSystemPreference(SYSTEM_MIGRATED_DOCUMENT_SECURITY_KEY, "TRUE");
        }
        finally
        {
          logger.exiting(logPoint);
        }
      }
      // Set whether or not migration succeeded, so the check is made at most once per class
      // loader.
      checkedDocumentSecurityMigration = true;
    }
   }
  
  private List<PreferenceItem> listGuidUserPreferences() throws ImagingException
  {
    EntityManager em = null;
    try 
    {
      em = openEntityManager();
     
      Query query = (em.createNamedQuery("PreferenceItem.FindUserGuidPreferences"));
      @SuppressWarnings("unchecked")
      List<PreferenceItem> preferenceList = query.getResultList();
      return preferenceList;
    } 
    catch(DatabaseException e) 
    {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   e,
                                   "TCM-00777",
                                   new String[] {});
    }
    finally
    {
        closeEntityManager(em);
    } 
   }
  
  private void convertUserGuidPreference(String context, String key, String userName) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();

      Query updateQuery = (em.createNamedQuery("PreferenceItem.UpdatePreference"));

      updateQuery.setParameter("context", context);
      updateQuery.setParameter("guid", key);
      // The user name is used as is, matching the key format that the preference lookups
      // expect for converted rows.
      updateQuery.setParameter("name", "USER_PREFERENCE:"
          + userName);
      updateQuery.executeUpdate();
      em.getTransaction().commit();
    }
    catch (DatabaseException dbe)
    {
      // A constraint violation means a row with the converted name key already exists for this
      // context; the GUID-keyed row is then deleted instead of re-keyed, so the existing user-name
      // row wins.
      if (dbe.getCause() instanceof SQLIntegrityConstraintViolationException)
        deletePreference(context, key);
      else
        throw new ImagingException(SessionContext.getUserLocale(), dbe,
            "TCM-00777", new String[]{});
    }
    finally
    {
      closeEntityManager(em);
    }
  }

  /**
   * For a given system area, sets the passed list of security grantees
   * through the system security provider.
   *
   * @param systemArea Entitlement system area to which security 
   *        list items are granted.
   * @param systemSecurityList The list of security grantees 
   *        to be granted to the passed system area.
   * @param validate optional validation of input list
   * @throws  ImagingException
   *
   */
  public void setSecurity(SystemSecurity.SystemArea systemArea, 
                          List<SystemSecurity> systemSecurityList,
                          boolean validate) 
           throws ImagingException
  {
    if (validate)
    {
      SecurityValidator sv = new SecurityValidator();
      sv.validate(systemSecurityList);
    }
    systemSecurityProvider.setSecurity(systemArea, systemSecurityList);
  }
  
  /**
    * It returns system security list for the system area
    *
    * @param systemArea SystemArea whose granted users are going to return
    * 
    * @throws  ImagingException
    *
    * @return List of SystemSecurity objects for the passed in the system area
    */
  public List<SystemSecurity> getSecurity(SystemSecurity.SystemArea systemArea) 
         throws ImagingException
  {
    return systemSecurityProvider.getSecurity(systemArea);
  }
  
  /**
   * Return control value for GUID handling
   * @return the GUID normalization flag
   */
  public static Boolean getNormalizeGuids()
  {
    return normalizeGuids;
  }
  
  /**
   * Set control value for GUID handling
   * @param normalize
   */
  public static void setNormalizeGuids(Boolean normalize)
  {
    normalizeGuids = normalize;
  }

  /**
   * Removes security entries from the system.
   * @param em the entity manager in active transaction
   */
  public void clearSecurity(EntityManager em)
  {
      Query deleteQuery = em.createQuery("Delete from SystemSecurity");
      deleteQuery.executeUpdate();
      
      // Resetting the flag lets the next seedSystemSecurity call seed the table again after this
      // delete. The caller owns the transaction passed in.
      securityInitialized = false;
  }
  
  
  /**
   * Seed System Security for OPSS or Non-OPSS
   * @param sessionData
   * @throws ImagingException
   */
  public static synchronized boolean seedSystemSecurity(SessionData sessionData) 
    throws ImagingException
  {
    if (!securityInitialized)
    {
      // The flag is set before seeding starts, so a seeding attempt that throws is not retried by
      // later calls.
      securityInitialized = true;

      LogPoint logPoint = 
          logger.logEnteringMethod("seedSystemSecurity", SystemManager.class);
      
      SystemManager systemManager = new SystemManager();
      
      //-- get the system GUID if it exists and create a new one if it doesnt
      systemManager.getSystemGUID();
    
      boolean result = systemManager._seedSystemSecurity(sessionData);
     
      //-- initialize input cleanup configuration property
      systemManager._initializeCleanupInputFilesConfig();
      
      // Failures while tagging connections are only logged, so seeding still returns its result.
      try
      {
        //-- associate all repository connections with this system GUID value
        int updateCount = systemManager._associateAppsWithSystemGUID("UCM");
        logger.info(logPoint, "Connections updated with system GUID: " + updateCount);
      }
      catch (Exception e)
      {
        logger.logException(logPoint, e);
      }
      
      return result;
    }
    else return false;
  }
  
  /**
   * Seed System Security for OPSS or Non-OPSS
   * @param sessionData
   * @throws ImagingException
   */
  protected boolean _seedSystemSecurity(SessionData sessionData) 
    throws ImagingException
  {
    return systemSecurityProvider.seedSystemSecurityItems(sessionData.getUser(), 
                                                          getDefaultGroupSecurityMember(), 
                                                          getDefaultRoleSecurityMember());
  }
  
  /**
   * Initialize the cleanupInputFiles property to either true or false
   * @throws ImagingException
   */
  protected void _initializeCleanupInputFilesConfig() throws ImagingException
  {
    /*--------------------------------------------------------
     * Get the Imaging system configuration object and check
     * if the CleanupInputFiles property exists.
     *-------------------------------------------------------*/
    IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
    
    // The property is set only when it has not been configured yet, so a value set by an
    // administrator is never replaced.
    if (ipmSystemConfig.getCleanupInputFiles(null) == null)
    {
      boolean inputFileCleanup = true;

      /*----------------------------------------------------------
       * Get the Imaging services factory and get the input service
       *---------------------------------------------------------*/
      UserToken credentials = new AgentUserToken();
      ServicesFactory servFac = 
        ServicesFactory.login(credentials, Locale.getDefault());
    
      InputService inputService = servFac.getInputService();

      /*-------------------------------------------------------
       * Get the list of inputs in the system and if there are
       * any inputs set the configuration property to false.
       *------------------------------------------------------*/
      List<NameId> listInputs = inputService.listInputs(Input.Ability.VIEW);
    
      // Cleanup defaults to on only for a system with no inputs and zero expire days; any existing
      // input or a non-zero expire setting turns it off.
      if (listInputs.size() > 0)
         inputFileCleanup = false;
    
      /*--------------------------------------------------------
       * If we have not changed the boolean then check whether
       * the CleanupExpireDays property is non zero
       *-------------------------------------------------------*/
      else if (ipmSystemConfig.getCleanupExpireDays().intValue() != 0)
         inputFileCleanup = false;
    
      ipmSystemConfig.setCleanupInputFiles(inputFileCleanup);
     }
  }
  
  /**
   * Associates all applications using a connection type with this system GUID value.
   * @throws ImagingException if there is an error
   * @return number of connections updated
   */
  protected int _associateAppsWithSystemGUID(String connectionType) throws ImagingException
  {
    LogPoint logPoint = logger.logEnteringMethod ("associateAppsWithSystemGUID", this.getClass());
    
    int updateCount = 0;
    
    //-- save the current session in a separate object
    SessionData previousSessionData =
        SessionContext.hasSession() ? SessionContext.getSessionData() : null;
    
    
    try
    {
      /*----------------------------------------------------------
       * Get the Imaging services factory and connection service 
       * with agent credentials.
       * The system provider used by the connection service must
       * be enabled for system view in order to see all the apps.
       *---------------------------------------------------------*/
      UserToken credentials = new AgentUserToken();
      ServicesFactory servFac = ServicesFactory.login(credentials, Locale.getDefault());
      ConnectionServiceImpl connectionService = 
        (ConnectionServiceImpl)servFac.getConnectionService();
      // Without system view the connection service would only list the repositories visible to the
      // agent's own grants.
      connectionService.enableSystemView(RepositoryManagerFactory.class);
    
      /*-------------------------------------------------------------
       * Get and enumerate the connection collection.
       * Validate the collection is not empty and
       * only keep those which are not already updated.
       *------------------------------------------------------------*/
      List<Connection> connections = 
        connectionService.listRepositoryConnections(connectionType);

      if (connections.isEmpty())
      {
        logger.warning(logPoint, "No Connections in system for type: " + connectionType); 
        return 0;
      }
      
      List<Connection> connectionsToUpdate = new ArrayList<Connection>(connections.size());

      for(Connection connection : connections)
      {
        Connection.Details details = connection.getDetails();
        // A connection is skipped only when its details hold the flag with the value "true"; a
        // missing flag or any other value means it still needs updating.
        if(details.containsKey("repository.updated.systemguid"))
        {
          //-- convert the string to a boolean value
          Boolean updated = Boolean.parseBoolean(details.get("repository.updated.systemguid")); 
          if (!updated) connectionsToUpdate.add(connection);
        }
        else
          connectionsToUpdate.add(connection);
      }
      
      //-- end processing if all connections are updated
      if (connectionsToUpdate.isEmpty())
      {
        logger.info(logPoint, "No repositories need to be updated with system GUID."); 
        return 0;
      }
      
      /*-------------------------------------------------------------
       * Get and enumerate the application list to associate
       * applications with connections.
       * Validate the collection has apps to process.
       *------------------------------------------------------------*/
      HashMap<Long,List<String>> connectionAppMap = 
        new HashMap<Long,List<String>>(connectionsToUpdate.size());
      ApplicationService appService = servFac.getApplicationService();
      List<NameId> applications = appService.listApplications(Application.Ability.VIEW);
      if (applications.isEmpty())
      {
        logger.warning(logPoint, "No application definitions in system."); 
        return 0;
      }
      
      for (Connection connection : connectionsToUpdate)
      {
        // Every connection to update gets an entry, even one with no applications, so the later
        // lookup returns an empty list instead of null.
        connectionAppMap.put(connection.getId(), new ArrayList<String>());
      }
      
      /*-------------------------------------------------------------
       * For each application location in repository, get the connection id for that app.
       * Add the application id to the list for that connection.
       *------------------------------------------------------------*/
      DefinitionManager defManager = new DefinitionManager(Application.class);
      for (NameId appId : applications)
      {
        ApplicationContext appContext = defManager.getApplicationContextData(appId);
        // Applications stored in other repositories, or in connections already updated, are left
        // out of the map.
        Long connId = Long.valueOf(appContext.get("REPOSITORY_ID"));
        if (connectionAppMap.containsKey(connId))
        {
          String repoAppId = appContext.get("REPOSITORY_APP_ID");
          connectionAppMap.get(connId).add(repoAppId);
        }
      }
      
      //-- create an agent session to access application and connection data through
      SessionData agentSession = connectionService.getInProcessSessionData(); 
      // The repository managers read the session from the thread local, so the agent session must
      // be in place before the update loop.
      SessionContext.getThreadLocal().set(agentSession);
      
      // Each connection is handled on its own: a failure is logged and the next connection still
      // runs.
      for(Connection connection : connectionsToUpdate)
      {
        Boolean connSuccess = Boolean.FALSE;
        try
        {
          //-- get the correct repository manager for this connection type and
          //-- set the system guid
          RepositoryManager manager = RepositoryManagerFactory.getInstance(connection);
          if(manager != null)
          {
            List<String> repoAppIds = connectionAppMap.get(connection.getId());
            manager.setSystemGuidForApplications(repoAppIds);
            connSuccess = Boolean.TRUE;
            // Counts only connections whose repository accepted the system GUID.
            updateCount++;
          }
          else
          {
            logger.warning(logPoint, "RepositoryManager could not be located for connection: " + connection.getName());           
          }
        }
        catch(Exception e)
        {
          logger.logException(logPoint, e);
          logger.warning(logPoint, "Repository could not be updated with System GUID. Check Repository log for errors: " + connection.getName());           
        }
        
        //-- mark this connection as updated with connection properties
        try
        {
          // The flag is written as "false" when the update failed or no manager was found, so that
          // connection is tried again on the next start.
          connection.getDetails().put("repository.updated.systemguid", Boolean.toString(connSuccess)); 
          connectionService.modifyConnection(connection, 
                                             Connection.SectionSet.of(Connection.SectionFlag.DETAILS));
        }
        catch(ImagingException e)
        {
          logger.warning(logPoint, "Connection details could not be updated:  " + connection.getName());           
          logger.logException(logPoint, e);
        }
      }
    }
    catch(Exception e)
    {
      logger.logException(logPoint, e);
    }
    finally
    {
      //-- clear the agent session and restore the previous session
      SessionContext.getThreadLocal().set(previousSessionData);
      
      logger.exiting(logPoint);
    }
    
    return updateCount;
  }
  
  /**
   * The method returns the security member associated with the default security group configuration
   * @return the security member or null
   */
  public static SecurityMember getDefaultGroupSecurityMember()
  {
    SecurityMember securityMember = null;
    String groupName = null;

    try
    {
      IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
      groupName = ipmSystemConfig.getDefaultSecurityGroup();
    }
    catch (Exception e)
    {
      ExceptionHandler.logAndIgnoreException(e);
      groupName = null;
    }
    
    // A missing, empty or unreadable configuration value yields a null member instead of an error.
    if (groupName != null && groupName.length() > 0)
    {
      IdentityManager idManager = IdentityManager.getInstance();
      try
      { 
        securityMember = idManager.getGroupMemberByName(groupName);
      }
      catch  (ImagingException ime)
      {
        logger.warning("The DefaultSecurityGroup(" + groupName + ") does not exist!");
        ExceptionHandler.logAndIgnoreException(ime);
      }
    }
    return securityMember;
  }
  
  /**
   * The method returns the security role associated with the default security role configuration
   * @return the security role or null
   */
  public static SecurityMember getDefaultRoleSecurityMember()
  {
    SecurityMember securityMember = null;
    String roleName = null;
    
    try
    {
      IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
      roleName = ipmSystemConfig.getDefaultSecurityRole();
    }
    catch (Exception e)
    {
      ExceptionHandler.logAndIgnoreException(e);
      roleName = null;
    }
    
    if(roleName != null && !roleName.isEmpty())
    {
      // Outside OPSS mode the configured role is ignored with a warning, and the method returns
      // null.
      if(!IpmSecurityManager.isOPSSMode())
      {
        logger.warning("Setting of the DefaultSecurityRole(" + roleName + ") is only allowed in OPSS mode!");
        roleName = null;
      }
    }

    if (roleName != null && roleName.length() > 0)
    {
      IdentityManager idManager = IdentityManager.getInstance();
      try
      {
        securityMember = idManager.getAppRoleMemberByName(roleName);
      }
      catch (ImagingException ime)
      {
        logger.warning("The DefaultSecurityRole(" + roleName + ") does not exist!");
        ExceptionHandler.logAndIgnoreException(ime);
      }
    }
    return securityMember;
  }

  /**
   * Returns the permissions object from the security provider
   * @param systemArea
   * @return permission object to enforce grants on this screen object.
   * @throws ImagingException
   */
  public SystemSecurity.Permissions getPermissions(SystemSecurity.SystemArea systemArea) throws ImagingException
  {
    return systemSecurityProvider.getPermissions(systemArea);
  }
  
  /**
   * Saves the batch entity changes to the IPM metadata in the database
   * @param batch the transient batch entity
   * @throws ImagingException
   */
  public void saveBatch(Batch batch) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      // merge returns a managed copy; the generated id is copied back onto the caller's object
      // after commit, because the passed batch itself is not managed.
      Batch savedBatch = em.merge(batch);
      em.getTransaction().commit();
      batch.setBatchId(savedBatch.getBatchId());
    }
    catch(DatabaseException e) 
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    catch(PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   * Returns a batch object that is saved in the database
   * @param batchId the batch id
   * @return the batch or null if it does not exit
   * @throws ImagingException
   */
  public Batch getBatch(long batchId) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      return em.find(Batch.class, batchId);
    }
    catch(DatabaseException e) 
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    catch(PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   * Returns the open batches for the given input.
   * @param inputId
   * @return the set of open batches against the input
   */
  public List<Batch> listOpenBatchesAgainstInput(NameId inputId)
  {
    // Database errors are not wrapped here, so they reach the caller unchanged.
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      Query batchQuery = (em.createNamedQuery("Batch.FindOpenAgainstInput"));
      batchQuery.setParameter("inputId", inputId);
      @SuppressWarnings("unchecked")
      List<Batch> batchSet = batchQuery.getResultList();
      return batchSet;
    }
    finally
    {
      closeEntityManager(em);
    }
  }

  /**
   * Saves a Ticket to the database.
   * Previously saved tickets will be overwritten.
   * @param ticket the Ticket to save
   * @throws ImagingException
   */
  public void saveTicket(Ticket ticket) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      // merge inserts a new ticket or overwrites the stored one with the same id.
      em.merge(ticket);
      em.getTransaction().commit();
    }
    catch(DatabaseException e) 
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    catch(PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   * Retrieve a Ticket from the database using the
   * Ticket ID value to identify.
   * @param ticketId Id of the ticket to retrieve.
   * @return the retrieved Ticket, or null if not found.
   * @throws ImagingException
   */
  public Ticket getTicket(String ticketId) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      return em.find(Ticket.class, ticketId);
    }
    catch(DatabaseException e) 
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    catch(PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   * Deletes all Ticket items from the database which have
   * expired.
   * @return Number of expired tickets removed.
   * @throws ImagingException
   */
  public int deleteExpiredTickets() throws ImagingException
  {
    List<Ticket> expTickets;
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      Query selTickets = (em.createNamedQuery("Ticket.selectExpired"));
      expTickets = selTickets.getResultList();

      // The expired tickets are read outside the transaction and removed inside it, so all
      // removals commit together or are rolled back together.
      em.getTransaction().begin();
      
      for(Ticket oldTicket : expTickets)
        em.remove(oldTicket);

      em.getTransaction().commit();
      return expTickets.size();
    }
    catch(Exception e)
    {
      if (em != null)
        em.getTransaction().rollback();
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   * Deletes a ticket item from the metadata database.
   * @param delTicket ticket to delete.
   * @throws ImagingException
   */
  public void deleteTicket(Ticket delTicket) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      // The ticket is merged first because remove only accepts a managed entity and the argument
      // may be detached.
      Ticket managedTicket = em.merge(delTicket);
      em.remove(managedTicket);
      em.getTransaction().commit();
    }
    catch(Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777",
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
 }
  
  /**
   * Delete an entry from the outstanding Batch entries.
   * @param delBatch
   * @throws ImagingException
   */
  public void deleteBatchEntry(Batch delBatch) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      // Merged first because remove only accepts a managed entity; the argument may be detached.
      Batch managedBatch = em.merge(delBatch);
      em.remove(managedBatch);
      em.getTransaction().commit();
    }
    catch(Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   * Saved a Filing State object in the Imaging database.
   * The id generated as part of the save is set on the passed state.
   * @param state the FilingState instance to save.
   * @throws ImagingException
   */
  public void saveFilingState(FilingStateEJB state) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      // The generated id is copied back onto the passed state after commit, since merge works on a
      // managed copy.
      FilingStateEJB savedState = em.merge(state);
      em.getTransaction().commit();
      state.setId(savedState.getId());
    }
    catch(Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }    
  }
  
  /**
   * Retrieve a previously saved FilingState instance from
   * the database given its identifier.
   * @param stateId Id of the state to retrieve
   * @return the retrieved FilingState instance, or null if
   * not found.
   * @throws ImagingException
   */
  public FilingStateEJB getFilingState(long stateId) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      return em.find(FilingStateEJB.class, stateId);
    }
    catch(Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   * Deleted a saved FilingState object from the database,
   * using that object's Id to identify it for removal.
   * @param removeFilingState FilingState instance to remove.
   * @throws ImagingException
   */
  public void deleteFilingState(FilingStateEJB removeFilingState)
    throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      // Merged first because remove only accepts a managed entity.
      FilingStateEJB managedTicket = 
      em.merge(removeFilingState);
      em.remove(managedTicket);
      em.getTransaction().commit();
    }
    catch(Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), 
                                 e, 
                                 "TCM-00777", 
                                 new String[] {});
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   * Load a saved FilingState instance as it was persisted
   * for some datasource and for some input id.
   * @param dataSourceName identifying the data source to load for.
   * @param inputId the NameId that was referenced in the 
   * state to retrieve.
   * @return the state object from the database
   * @throws DatabaseException
   */
  public FilingStateEJB loadFilingStateForDataSource(String dataSourceName, NameId inputId)
    throws DatabaseException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      Query stateQuery = (em.createNamedQuery("FilingStateEJB.findByDataSourceAndInputId"));
      stateQuery.setParameter("sourceName", dataSourceName);
      stateQuery.setParameter("inputId", Long.valueOf(inputId.getId()));
      FilingStateEJB loadedState = 
      (FilingStateEJB)stateQuery.getSingleResult();
      return loadedState;
    }
    finally
    {
      closeEntityManager(em);
    }
  }
  
  /**
   *  Get the Imaging system GUID.
   *  - attempts to get from session data first
   *  - gets the GUID from database preferences if not found in session
   *  - generates a new GUID if not found in database preferences and stores
   *    it in the database preferences and session data
   * @return the system GUID
   * @throws ImagingException
   */
  public String getSystemGUID() throws ImagingException
  {
    LogPoint logPoint = logger.entering(this.getClass(), "getSystemGUID");
    
    String guid = null;
    try
    {
      // The session is checked first so that repeated calls in one session avoid the preference
      // lookup.
      boolean useSession = SessionContext.hasSession();
      if (useSession)
      {
        SessionData sessionData = SessionContext.getSessionData();
        guid = sessionData.getSystemGUID();
      }
      
      //-- return the system GUID of one exists
      if (guid != null) return guid;
      
      //-- see if a system GUID has already been created and used, use it as the system GUID
      guid = getSystemPreference(SYSTEM_GUID_PREFERENCE_KEY);

      //-- create a system GUID if one does not exist
      if (guid == null)
      {
        // A new GUID is created only when neither the session nor the stored preferences hold one,
        // and it is stored right away so later calls reuse it.
        guid = Guid.newInstance().toString();
        setSystemPreference(SYSTEM_GUID_PREFERENCE_KEY, guid);
        logger.info(logPoint, "System GUID established: " + guid);
      }

      //-- store the guid in session data
      if (useSession)
      {
        SessionData sessionData = SessionContext.getSessionData();
        sessionData.setSystemGUID(guid);
      }
      return guid;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Return the list of batch entities whose target application matches
   * one of the passed application NameId objects
   * @param apps List<NameId> of applications to get batches against
   * @return matching List<Batch> entities
   * @throws ImagingException
   */
  public List<Batch> listBatches(List<NameId> apps) throws ImagingException
  {
    LogPoint logPoint = logger.entering(this.getClass(), "listBatches");
    
    List<Batch> results;
    EntityManager em = null;
    try
    {
      // An empty list returns an empty result without opening an entity manager, since an empty IN
      // clause is not valid.
      if (apps.isEmpty()) 
      {
        results = Collections.emptyList();
      }
      else
      {
        // Builds a comma-separated list of application ids. For example, ids 3, 7 and 9 give
        // "(3,7,9)".
        StringBuffer inClause = new StringBuffer("(");
        Iterator <NameId> appIter = apps.iterator();
        while(appIter.hasNext())
        {
          inClause.append(appIter.next().getId());
          if(appIter.hasNext())
            inClause.append(",");
        }
        inClause.append(")");
        
        String query = 
            "SELECT b FROM Batch b WHERE b.targetApp.id IN " + 
            inClause.toString();
        
        em = openEntityManager();
        Query listQuery = em.createQuery(query);
        results = listQuery.getResultList();

      }
    }
    catch (Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),
                                 e,
                                 "TCM-00777",
                                 new String[] {});
    }
    finally 
    {
        // em stays null on the empty-list path, so closeEntityManager receives null there.
        closeEntityManager(em);
        logger.exiting(logPoint);
    }
    
    return results;
  }
}
