/*
 * Copies imaging configuration between environments through a management bean. The copy operation
 * logs in as the agent user and gathers definitions, system settings, connections, system security
 * and Axf configuration into one IpmT2PExportData, which it marshals to formatted XML. The paste
 * operation unmarshals that XML, wipes preferences, security, application contexts, definitions,
 * audit events and sequence counters, and then restores settings, security and connections in that
 * order. Applications whose names match one in the first UCM repository are stored against that
 * repository application; the others are imported as new definitions, and unmatched UCM
 * applications are deleted. The service fields are shared state that each entry point fills before
 * the helpers read them.
 */
package oracle.imaging.config;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.management.MBeanException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.ExportData;
import oracle.imaging.ImagingException;
import oracle.imaging.ImportData;
import oracle.imaging.ImportExportService;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchService;
import oracle.imaging.SecurityService;
import oracle.imaging.ServicesFactory;
import oracle.imaging.SystemSecurity;
import oracle.imaging.SystemSecurity.SystemArea;
import oracle.imaging.UserToken;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.axf.config.AxfT2PExportData;
import oracle.imaging.axf.config.AxfT2PImpl;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.config.IpmT2PExportData.NameValue;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.repository.RepositoryManagerUtils;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

import org.eclipse.persistence.exceptions.DatabaseException;

public class IpmT2PCmd implements IpmT2PCmdMBean {
    private IpmLogger logger = IpmLogger.getServiceLogger();
    /**
     * Services taken from the logged-in factory. They stay null until performIPMCopyConfig or
     * performIPMPasteConfig assigns them, so every helper that reads these fields must run after
     * that assignment within the same call.
     */
    private SecurityService securityService;
    private ConnectionService connectionService;
    private ApplicationService applicationService;
    private SearchService searchService;
    private InputService inputService;
    private ImportExportService importExportService;

    public IpmT2PCmd() {
        super();
    }

    
    /**
     * Exports T2P data into an Xml formatted string and returns that string to the
     * client.
     * @return String Xml formatted Xml data
     * @throws MBeanException from an ImagingException
     */
    @Override
    public String performIPMCopyConfig() throws MBeanException {
        try {
            // Logs in with an agent token rather than a caller-supplied user, under the JVM
            // default locale, and takes every service the export helpers need from that one
            // factory.
            UserToken userToken = new AgentUserToken();
            ServicesFactory servicesFactory = 
                ServicesFactory.login(userToken, Locale.getDefault());
            applicationService = servicesFactory.getApplicationService();
            inputService = servicesFactory.getInputService();
            searchService = servicesFactory.getSearchService();
            connectionService = servicesFactory.getConnectionService();
            securityService  = servicesFactory.getSecurityService();
            importExportService = servicesFactory.getImportExportService();
            
            IpmT2PExportData exportData = new IpmT2PExportData();
            // Records when the snapshot was taken; the date travels inside the XML to the paste
            // side.
            exportData.setExportFileDate(new Date());
            exportData.setAdminUser("");
            
            // Definitions...
            performT2PDefinitionExport(exportData);

            // MBean configuration data...
            performT2PMBeanExport(exportData);
            
            // Connection data...
            performT2PConnectionExport(exportData);
            
            // Security settings...
            performT2PSecurityExport(exportData);
            
            // Axf specific
            performT2PAxfExport(exportData);
            
            // Serialize
            String xmlExportData = serializeToXML(exportData);
            // The returned XML is the exact text that performIPMPasteConfig later expects as its
            // argument.
            return xmlExportData;
            
        } catch (ImagingException ex){
            logger.log(Level.SEVERE, "Exception in WLST performIPMCopyConfig : " + ex.getMessage(), ex);
            // Only the message reaches the JMX client; the cause is logged here but not attached
            // to the MBeanException.
            throw new MBeanException(null, ex.getMessage());
        }
    }

    /**
     * Take Xml data passed in from the client and use it to populate the IPM/EDG db.
     * @param data String Xml data
     * @throws MBeanException from an ImagingException
     */
    @Override
    public void performIPMPasteConfig(String data) throws MBeanException {
        IpmT2PExportData exportData = null;
        try {
            // Any parse or binding failure is reported as an illegal argument, and the underlying
            // ImagingException is neither logged nor attached.
            try {
                // Un-serialize
                exportData = deSerializeFromXML(data);
            }catch (ImagingException e){
                 throw new MBeanException(null,
                     "Illegal argument. This operation is for internal use only must not be invoked " +
                     "directly.");
             }

            // Delete existing data...
            clearExistingData();
            
            UserToken userToken = new AgentUserToken();
            // The cast requires the in-process factory, because the session data and the UCM
            // helpers below need it; any other factory type fails with a ClassCastException, which
            // the generic catch turns into an MBeanException.
            InProcessServicesFactory servicesFactory =
                (InProcessServicesFactory) ServicesFactory.login(userToken, Locale.getDefault());
            // Marks this session as a copy-paste session before anything is imported, and the same
            // session data is later placed on the thread for repository calls.
            servicesFactory.getSessionData().setT2P(true);
           
           // Import MBean Configuration
           performT2PMBeanImport(exportData);
           
           
            // The security and connection imports below read these fields, so they must be
            // assigned first; otherwise the helpers would use services from an earlier call or hit
            // null.
            applicationService = servicesFactory.getApplicationService();
            inputService = servicesFactory.getInputService();
            searchService = servicesFactory.getSearchService();
            connectionService = servicesFactory.getConnectionService();
            securityService  = servicesFactory.getSecurityService();
            importExportService = servicesFactory.getImportExportService();
  
           // Import Security
           performT2PSecurityImport(exportData);

           // Import Connection
           performT2PConnectionImport(exportData);


           // To figure out which applications are already existing, need in memory skip over       
           // any apps that are already existing.
           List<Connection> ucmConnections = 
                       ((ConnectionServiceImpl) connectionService).listRepositoryConnections("UCM");

           // With no UCM connection, the method returns here, so application sync, definition
           // import (including searches and inputs), purge and the Axf import are all skipped.
           if (ucmConnections.size() < 1) {
               // No UCM connection exists
               return;
           }
           
           Connection connection = ucmConnections.get(0);
           
           List<NameId> ucmAppsList = listExistingUCMApps(servicesFactory, connection);
           // binarySearch below needs the list sorted by the same comparator. Example: UCM apps
           // [B, A, C] become [A, B, C]; an exported app named B is found at index 1, and an
           // exported app named D gets a negative index and is queued for import.
           Collections.sort(ucmAppsList, NameId.NAME_COMPARATOR);
           
           List<AppSyncDataItem> syncAppsList = new ArrayList<AppSyncDataItem>();
           List<Application> importAppsList = new ArrayList<Application>();
           
           // Sync matching apps
           for (Application exportFileApp : exportData.getApplications()) {
               int index = Collections.binarySearch(ucmAppsList, exportFileApp.toNameId(), NameId.NAME_COMPARATOR);
               if (index >= 0) {
                    AppSyncDataItem syncDataItem = 
                         new AppSyncDataItem(exportFileApp, connection, ucmAppsList.get(index));
                    syncAppsList.add(syncDataItem);
                    // Removing the matched entry keeps the list sorted and leaves only unmatched
                    // UCM apps for purgeUCM. A second exported app with the same name no longer
                    // finds it and is imported instead.
                    ucmAppsList.remove(index);
               } else {
                   importAppsList.add(exportFileApp);
               }
           }
           
           // Stores each matched application against its existing repository application instead
           // of creating a new one.
           performT2PApplicationSync(syncAppsList, servicesFactory);
           
           // Narrows the export to unmatched applications, so the definition import below creates
           // only those and does not recreate the synced ones.
           exportData.setApplications(importAppsList);
           
           // Import Definitions
           performT2PDefinitionImport(exportData);

           // Delete remaining unsynced apps
           purgeUCM(ucmAppsList, servicesFactory, connection);
           
           // Import Axf data     
           performT2PAxfImport(exportData);
         
        } catch (ImagingException ex){
            logger.log(Level.SEVERE, "Exception in WLST performIPMPasteConfig : " + ex.getMessage(), ex);

            throw new MBeanException(null, ex.getMessage());
        } catch(Exception ex) {
            throw new MBeanException(null, ex.getMessage());
        }
        
    }
    
    /**
     * Removes all the existing data before the import.
     * @throws MBeanException 
     */
    private void clearExistingData() throws MBeanException{
        // All deletes below run in one transaction on one entity manager and become visible
        // together at commit.
        SystemManager manager = new SystemManager();
        EntityManager em = null;
        try{
            em = manager.openEntityManager();
            em.getTransaction().begin();
            // Security is cleared through the system manager inside the same transaction before
            // the JPQL deletes run.
            manager.clearSecurity(em);      
            // Remove preferences
            Query query = em.createQuery("Delete from PreferenceItem"); //$NON-NLS-1$
            query.executeUpdate();
            // Remove Security
            query = em.createQuery("Delete from Definition$Security"); //$NON-NLS-1$
            query.executeUpdate();
            // Remove App docSecurity
            query = em.createQuery("Delete from Application$DocumentSecurity"); //$NON-NLS-1$
            query.executeUpdate();
            
             // Remove App Contexts
             query = em.createQuery("Select a from ApplicationContext a"); //$NON-NLS-1$
             List deleteObjects = query.getResultList();
             for (Iterator iterator = deleteObjects.iterator(); iterator.hasNext();) {
                 Object deleteObj = iterator.next();
                 em.remove(deleteObj);
             }
            
            // Remove definitions one by one
            query = em.createQuery("Select d from Definition d"); //$NON-NLS-1$
            deleteObjects = query.getResultList();
            for (Iterator iterator = deleteObjects.iterator(); iterator.hasNext();) {
                Object deleteObj = iterator.next();
                em.remove(deleteObj);
            }

            // Clear audit events
            query = em.createQuery("Delete from AuditEvent"); //$NON-NLS-1$
            query.executeUpdate();
            
            // clear existing sequencer data
            query = em.createNativeQuery("Update IPM_SEQUENCE set SEQ_COUNT=0"); //$NON-NLS-1$
            query.executeUpdate();

            em.getTransaction().commit();
            
        }catch(DatabaseException e){
            // Both EclipseLink and JPA persistence failures are logged and rethrown with only
            // their message.
            logger.log(Level.SEVERE, "Exception in WLST clearExistingData : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        catch(PersistenceException e){
            logger.log(Level.SEVERE, "Exception in WLST clearExistingData : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        finally{
            // Runs on success and on failure, so the entity manager opened above is released
            // either way.
            manager.closeEntityManager(em);
        }
     }
    
    /**
     * Returns the applications held in the repository behind the given connection. The paste
     * session is placed on the thread first so the repository manager runs under it; it is left
     * there afterwards for the sync that follows.
     */
    private List<NameId> listExistingUCMApps(InProcessServicesFactory servicesFactory, 
                                             Connection connection) 
        throws MBeanException {
        try {
            SessionData sessionData = servicesFactory.getSessionData();         
            SessionContext.getThreadLocal().set(sessionData);
            
            RepositoryManager repoMan = RepositoryManagerFactory.getInstance(connection);
            return repoMan.listApplications();
        } catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST listExistingUCMApps : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }
    
    /**
     * Deletes each given UCM application by passing its numeric id, as a string, in the
     * application context. For example, id 42 is passed as "42" under REPOSITORY_APP_ID.
     */
    private void purgeUCM(List<NameId> ucmPurgeApps, 
                          InProcessServicesFactory servicesFactory,
                          Connection connection) 
    {
        for (NameId ucmAppId : ucmPurgeApps) {
            try {
                SessionData sessionData = servicesFactory.getSessionData();         
                SessionContext.getThreadLocal().set(sessionData);
                RepositoryManager repoMan = RepositoryManagerFactory.getInstance(connection);
                ApplicationContext contextData = new ApplicationContext();
                String ucmIdStr = String.valueOf(ucmAppId.getId());
                contextData.put("REPOSITORY_APP_ID", ucmIdStr); //$NON-NLS-1$
                repoMan.deleteApplication(contextData);
                
            } catch (ImagingException e) {
            } finally {
                // Clears the thread-local session after each application, whether or not the
                // delete succeeded, so the next iteration starts by setting it again.
                SessionContext.getThreadLocal().remove();
            }
        }
    }
    
    /**
     * Applies exported system security area by area, but only when connection-level security is
     * present in the export; when it is absent, no area is set. Areas that are present are applied
     * in the order applications, connections, inputs, searches.
     */
    private void performT2PSecurityImport(IpmT2PExportData exportData) throws ImagingException {
        if (exportData.getConnectionSystemSecurity() == null) {
            return;
        }

        if (exportData.getAppSystemSecurity() != null) {
            securityService.setSystemSecurity(SystemArea.APPLICATIONS,
                                              exportData.getAppSystemSecurity());
        }

        if (exportData.getConnectionSystemSecurity() != null) {
            securityService.setSystemSecurity(SystemArea.CONNECTIONS,
                                              exportData.getConnectionSystemSecurity());
        }

        if (exportData.getInputSystemSecurity() != null) {
            securityService.setSystemSecurity(SystemArea.INPUTS, exportData.getInputSystemSecurity());
        }
        
        if (exportData.getSearchSystemSecurity() != null) {
            securityService.setSystemSecurity(SystemArea.SEARCHES, exportData.getSearchSystemSecurity());
        }
    }
    
    /**
     * Recreates each exported connection through the concrete connection service. This must run
     * before the UCM lookup in performIPMPasteConfig, which lists the connections created here.
     */
    private void performT2PConnectionImport(IpmT2PExportData exportData) throws ImagingException {
        if (exportData.getConnections() == null) {
            return;
        }

        for (Connection connection : exportData.getConnections()) {
            ConnectionServiceImpl connectionServiceImpl = (ConnectionServiceImpl)connectionService;
            connectionServiceImpl.createConnection(connection, true);
        }
    }
    
    /**
     * Writes each setting present in the export to a fresh IpmSystemConfig, and leaves absent keys
     * untouched. Boolean.valueOf yields true only for "true" in any letter case, so "yes" becomes
     * false. Integer.valueOf throws NumberFormatException on text that is not a number, which
     * aborts the paste.
     */
    private void performT2PMBeanImport(IpmT2PExportData exportData) throws ImagingException {

        if (exportData.getMbeanSettings() == null) {
            return;
        }
        
        // Systems Config
        IpmSystemConfig config = new IpmSystemConfig();

            if (exportData.getMBeanSetting("UIDefaultColorSet") != null) {
                config.setDefaultColorSet(exportData.getMBeanSetting("UIDefaultColorSet"));
            }
        
            if (exportData.getMBeanSetting("UIViewerUseAdvancedByDefault") != null) {
                config.setViewerUseAdvancedByDefault(Boolean.valueOf(exportData.getMBeanSetting("UIViewerUseAdvancedByDefault")));
            }

            if (exportData.getMBeanSetting("UIMaxSearchResults") != null) {
                config.setMaxSearchResults(Integer.valueOf(exportData.getMBeanSetting("UIMaxSearchResults")));
            }

            if (exportData.getMBeanSetting("UILogDetailedTimes") != null) {
                config.setLogDetailedTimes(Boolean.valueOf(exportData.getMBeanSetting("UILogDetailedTimes")));
            }

            if (exportData.getMBeanSetting("DefaultSecurityGroup") != null) {
                config.setDefaultSecurityGroup(exportData.getMBeanSetting("DefaultSecurityGroup"));
            }

            if (exportData.getMBeanSetting("DefaultSecurityRole") != null) {
                config.setDefaultSecurityRole(exportData.getMBeanSetting("DefaultSecurityRole"));
            }


            if (exportData.getMBeanSetting("InputAgentInputDirectories") != null) {
                String inputDirectories = exportData.getMBeanSetting("InputAgentInputDirectories");
                // Reverses the pipe-joining done on export. For example, "/in1|/in2" becomes
                // ["/in1", "/in2"], while a value without a pipe becomes a one-element array.
                String[] inputDirectoryArray = {inputDirectories};
                if (inputDirectories.contains("|")) { //$NON-NLS-1$
                    inputDirectoryArray = inputDirectories.split("\\|"); //$NON-NLS-1$
                }
                config.setInputDirectories(inputDirectoryArray);
            }
           
            if (exportData.getMBeanSetting("InputAgentCheckInterval") != null) {
               config.setCheckInterval(Integer.valueOf(exportData.getMBeanSetting("InputAgentCheckInterval")));
            }

            String path = exportData.getMBeanSetting("InputSampleDirectory");
            // Path settings are skipped when empty as well as when null, because the export writes
            // null paths as empty strings through safeString.
            if (path!= null && !path.isEmpty()) {
                config.setSampleDirectory(path);
            }
            
            if (exportData.getMBeanSetting("IARetryCount") != null) {
                config.setInputAgentRetryCount(Integer.valueOf(exportData.getMBeanSetting("IARetryCount")));
            }

            if (exportData.getMBeanSetting("InputAgentFileCleanupExpireDays") != null) {
                config.setCleanupExpireDays(Integer.valueOf(exportData.getMBeanSetting("InputAgentFileCleanupExpireDays")));
            }

            if (exportData.getMBeanSetting("InputAgentCleanupFileExclusionList") != null) {
                String exclusionList = exportData.getMBeanSetting("InputAgentCleanupFileExclusionList");
                String[] exclusionListArray = {exclusionList};
                if (exclusionList.contains("|")) { //$NON-NLS-1$
                    exclusionListArray = exclusionList.split("\\|"); //$NON-NLS-1$
                }
                config.setCleanupFileExclusionList(exclusionListArray);
            }            
            
            path = exportData.getMBeanSetting("RenderCacheLocation");
            if (path!= null && !path.isEmpty()) {
                config.setCacheLocation(path);
            }
            
            if (exportData.getMBeanSetting("RenderCacheAgeLimit") != null) {
                config.setCacheAgeLimit(Integer.valueOf(exportData.getMBeanSetting("RenderCacheAgeLimit")));
            }

            if (exportData.getMBeanSetting("RenderJpegImageQuality") != null) {
                config.setJpegImageQuality(Integer.valueOf(exportData.getMBeanSetting("RenderJpegImageQuality")));
            }

            path = exportData.getMBeanSetting("RenderGDFontPath");
            if (path!= null && !path.isEmpty()) {
                config.setGDFontPath(path);
            }    

            if (exportData.getMBeanSetting("RequireBasicAuthSSL") != null) {
                config.setRequireBasicAuthSSL(Boolean.valueOf(exportData.getMBeanSetting("RequireBasicAuthSSL")));
            }

            if (exportData.getMBeanSetting("DocumentFileTimeout") != null) {
                config.setDocumentFileTimeout(Integer.valueOf(exportData.getMBeanSetting("DocumentFileTimeout")));
            }
    }
    
    /**
     * Imports applications, searches and inputs in one call, and does nothing only when all three
     * lists are null. An ImagingException with code TCM-00028 is swallowed, matching how the
     * export treats the same code; any other code is rethrown.
     */
    private void performT2PDefinitionImport(IpmT2PExportData exportData) throws ImagingException {
        try {
            if (exportData.getApplications() == null && 
                exportData.getSearches() == null && 
                exportData.getInputs() == null) {
                return;
            }
            
            ImportData importData = new ImportData();
            importData.setApplications(exportData.getApplications());
            importData.setSearches(exportData.getSearches());
            importData.setInputs(exportData.getInputs());
            
            importExportService.performImport(importData);  
        } catch (ImagingException e) {
            if (!e.getExceptionCode().equals("TCM-00028")) {
                throw e;
            }
        }
    }
    
    
    /**
     * For each matched pair, stores the exported application definition tied to the existing UCM
     * application instead of creating a repository application. The first failure stops the loop,
     * and pairs already processed stay stored.
     */
    private void performT2PApplicationSync(List<AppSyncDataItem> syncAppsList, 
                                          InProcessServicesFactory servicesFactory) 
        throws MBeanException
    {
        try {
            DefinitionManager definitionManager = new DefinitionManager<Application>(Application.class);
            for (AppSyncDataItem appSyncData: syncAppsList) {
                Connection connection = appSyncData.getConnection(); 
                SessionData sessionData = servicesFactory.getSessionData();         
                // The session is set on the thread on every iteration before the repository
                // manager is obtained for the pair's connection.
                SessionContext.getThreadLocal().set(sessionData);
                
                RepositoryManager repoMan = RepositoryManagerFactory.getInstance(connection);
                long ucmId = appSyncData.getUcmAppId().getId();
                Application application = appSyncData.getApplication();
                ApplicationServiceImpl appService = (ApplicationServiceImpl)servicesFactory.getApplicationService();
                // Points the application at the target connection before validation, because the
                // exported definition still names the repository it came from.
                application.getProperties().setRepository( connection.toNameId());
                appService.performCreateValidation(application, false); // Validate Application
                // Builds the context from the existing UCM id, then records this repository's own
                // id under REPOSITORY_ID before the definition is stored.
                ApplicationContext contextData = repoMan.getApplicationContext(ucmId, application);
                contextData.put("REPOSITORY_ID", 
                                Long.toString(repoMan.getNameId().getId())); //$NON-NLS-1$
                definitionManager.storeDefinition(application, contextData, true);
                // The viewer URL format, built with a %s placeholder, goes into the context only
                // after the definition is stored, just before postCreateApplication receives it.
                String viewerUrlFormat = RepositoryManagerUtils.getDocumentUrl("%s"); //$NON-NLS-1$
                contextData.put("IPM_VIEWER_URL_FORMAT", viewerUrlFormat); //$NON-NLS-1$

                repoMan.postCreateApplication(contextData);
            }
        } catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST performT2PApplicationSync : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }
       
    /**
     * Pairs an exported application with the UCM connection and the NameId of the same-named
     * application already in that repository.
     */
    private static class AppSyncDataItem{
        private Application application;
        private Connection connection;
        private NameId ucmAppId;
        
        public AppSyncDataItem(Application application, 
                               Connection connection, 
                               NameId ucmAppId) {
            this.ucmAppId = ucmAppId;
            this.application = application;
            this.connection = connection;
        }

        public void setUcmAppId(NameId ucmAppId) {
            this.ucmAppId = ucmAppId;
        }

        public NameId getUcmAppId() {
            return ucmAppId;
        }

        public void setApplication(Application application) {
            this.application = application;
        }

        public Application getApplication() {
            return application;
        }

        public void setConnection(Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() {
            return connection;
        }
    }
    
    /**
     * Reads system security for the four areas into the export. performT2PSecurityImport applies
     * them back only when connection security is present.
     */
    private void performT2PSecurityExport(IpmT2PExportData exportData)
            throws ImagingException {
        
        List<SystemSecurity> appSystemSecurity =
            securityService.getSystemSecurity(SystemArea.APPLICATIONS);
        if(appSystemSecurity!= null){
            exportData.setAppSystemSecurity(appSystemSecurity);
        }

        List<SystemSecurity> inputSystemSecurity =
            securityService.getSystemSecurity(SystemArea.INPUTS);
        if(appSystemSecurity!= null){
            exportData.setInputSystemSecurity(inputSystemSecurity);
        }

        List<SystemSecurity> searchSystemSecurity =
            securityService.getSystemSecurity(SystemArea.SEARCHES);
        if(appSystemSecurity!= null){
            exportData.setSearchSystemSecurity(searchSystemSecurity);
        }
        
        List<SystemSecurity> connectionSystemSecurity =
            securityService.getSystemSecurity(SystemArea.CONNECTIONS);
        if(appSystemSecurity!= null){
            exportData.setConnectionSystemSecurity(connectionSystemSecurity);
        }
    }
    
    private void performT2PConnectionExport(IpmT2PExportData exportData)
            throws ImagingException {

        // Connection Data
        List<NameId> connectionNameIds = connectionService.listConnections(Connection.Ability.VIEW);
        Connection.SectionSet connectionSections = 
            Connection.SectionSet.allExcept(Connection.SectionFlag.HISTORY);
        List<Connection> connections =
            connectionService.getConnections(connectionNameIds, connectionSections);
        for (Connection connection : connections) {
            // Fetch "GET" properties.
            connection.getSecurity();   // Fetch SecurityInfo
            if (connection.getDetails().containsKey("repository.updated.systemguid")) { //$NON-NLS-1$
                // Drop the repository-specific system guid
                connection.getDetails().remove("repository.updated.systemguid"); //$NON-NLS-1$
            }            
        }
        exportData.setConnections(connections);
    }
    
    /**
     * Turns null into an empty string so each setting has text in the XML; the import then treats
     * empty paths as unset.
     */
    private String safeString(String value) {
        if (value == null) {
            return ""; //$NON-NLS-1$
        }
        return value;
        
    }
    
    /**
     * Flattens the current system settings into name-value pairs of strings. Numbers and booleans
     * go through toString, and string settings go through safeString. The key names must match the
     * ones performT2PMBeanImport looks up.
     */
    private void performT2PMBeanExport(IpmT2PExportData exportData)
            throws ImagingException {

        // Misc MBean attribute data...
        IpmSystemConfig config = new IpmSystemConfig();

        // Create name-value pairs for each mbean type name / value data item...
        List<NameValue> mbeanSettings = new ArrayList<NameValue>();

        mbeanSettings.add(new NameValue("UIDefaultColorSet", 
                                        safeString(config.getDefaultColorSet())));
        mbeanSettings.add(new NameValue("UIViewerUseAdvancedByDefault", 
                                        config.getViewerUseAdvancedByDefault().toString()));
        mbeanSettings.add(new NameValue("UIMaxSearchResults", 
                                        config.getMaxSearchResults().toString()));
        mbeanSettings.add(new NameValue("UILogDetailedTimes", 
                                        config.getLogDetailedTimes().toString()));

        mbeanSettings.add(new NameValue("DefaultSecurityGroup", 
                                        safeString(config.getDefaultSecurityGroup())));
        mbeanSettings.add(new NameValue("DefaultSecurityRole", 
                                        safeString(config.getDefaultSecurityRole())));

        // Joins the directories with a pipe and no leading separator. For example, ["/in1",
        // "/in2"] becomes "/in1|/in2", which the import splits back apart.
        String inputDirectories = ""; //$NON-NLS-1$
        String[] inputDirectoryArray = config.getInputDirectories();
        for (String dir : inputDirectoryArray) {
             if(!inputDirectories.isEmpty()){
                 inputDirectories += "|"; //$NON-NLS-1$
             }
             inputDirectories += dir;
        }
        mbeanSettings.add(new NameValue("InputAgentInputDirectories", 
                                        inputDirectories));

        mbeanSettings.add(new NameValue("InputAgentCheckInterval", 
                                        config.getCheckInterval().toString()));
        
        mbeanSettings.add(new NameValue("InputSampleDirectory",
                                        safeString(config.getSampleDirectory())));  
        
        mbeanSettings.add(new NameValue("IARetryCount", 
                                        config.getInputAgentRetryCount().toString()));

        mbeanSettings.add(new NameValue("InputAgentFileCleanupExpireDays", 
                                        config.getCleanupExpireDays().toString()));
        
        // Uses the same pipe-joining scheme as the input directories, so the import can split both
        // lists the same way.
        String exlusionList = ""; //$NON-NLS-1$
        String[] exclusionListArray = config.getCleanupFileExclusionList();
        for (String dir : exclusionListArray) {
             if(!exlusionList.isEmpty()){
                 exlusionList+="|"; //$NON-NLS-1$
             }
             exlusionList += dir;
        }
        mbeanSettings.add(new NameValue("InputAgentCleanupFileExclusionList", 
                                        exlusionList));
                               
        mbeanSettings.add(new NameValue("RenderCacheLocation",
                                        safeString(config.getCacheLocation())));
        
        mbeanSettings.add(new NameValue("RenderCacheAgeLimit", 
                                        config.getCacheAgeLimit().toString()));

        mbeanSettings.add(new NameValue("RenderJpegImageQuality", 
                                        config.getJpegImageQuality().toString()));
                               
        mbeanSettings.add(new NameValue("RenderGDFontPath",
                                        safeString(config.getGDFontPath())));

        mbeanSettings.add(new NameValue("RequireBasicAuthSSL",
                                        config.getRequireBasicAuthSSL().toString()));
                                        
        mbeanSettings.add(new NameValue("DocumentFileTimeout",
                                        config.getDocumentFileTimeout().toString()));

        mbeanSettings.add(new NameValue("SearchTimeout",
                                        config.getSearchTimeout().toString()));

        exportData.setMbeanSettings(mbeanSettings);
    }

    /**
     * Exports every application, search and input the agent user may view in one call. For code
     * TCM-00028, the lists are set to non-null empty lists instead of failing, so the paste loop
     * over applications has a list to iterate; any other code is rethrown.
     */
    private void performT2PDefinitionExport(IpmT2PExportData exportData)
            throws ImagingException {
        // Definitions...
        List<NameId> appNameIds = applicationService.listApplications(Application.Ability.VIEW);
        List<NameId> searchNameIds = searchService.listSearches(Search.Ability.VIEW);
        List<NameId> inputNameIds = inputService.listInputs(Input.Ability.VIEW);
        String exportComments = "T2P Export"; //$NON-NLS-1$
        try {
            ExportData ieExportData =
                importExportService.performExport(appNameIds, searchNameIds, inputNameIds,
                                                  exportComments);
            exportData.setApplications(ieExportData.getApplications());
            exportData.setSearches(ieExportData.getSearches());
            exportData.setInputs(ieExportData.getInputs());
        } catch (ImagingException e){
            if (!e.getExceptionCode().equals("TCM-00028")) { //$NON-NLS-1$
                throw e;
            }
            exportData.setApplications(new ArrayList<Application>());
            exportData.setSearches(new ArrayList<Search>());
            exportData.setInputs(new ArrayList<Input>());
        }

    }
    
    /**
     * The Axf configuration is attached only when copyConfig returns one, so a paste of this XML
     * finds none and skips the Axf import.
     */
    private void performT2PAxfExport(IpmT2PExportData exportData)
        throws ImagingException {
        AxfT2PImpl axfT2P = new AxfT2PImpl();
        AxfT2PExportData axfConfig = axfT2P.copyConfig();
        if (axfConfig != null){
            exportData.setAxfConfiguration(axfConfig);
        }
    }
    
    /**
     * Runs last in the paste and only when the export carried Axf configuration.
     */
    private void performT2PAxfImport(IpmT2PExportData exportData)  {
        // Import Axf Data
        AxfT2PExportData axfConfig = exportData.getAxfConfiguration();
        if (axfConfig != null) {
            AxfT2PImpl axfT2P = new AxfT2PImpl();
            axfT2P.pasteConfig(axfConfig);
        }
    }

    /**
     * Builds a new JAXB context per call, bound to IpmT2PExportData, and writes indented XML.
     * Because the output goes to a Writer, the UTF-8 setting affects only the encoding named in
     * the XML declaration.
     */
    private String serializeToXML(IpmT2PExportData exportData) throws ImagingException {
        try {
            Class[] schemaClasses = {IpmT2PExportData.class};
            JAXBContext jaxbContext = JAXBContext.newInstance(schemaClasses);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8"); //$NON-NLS-1$
            StringWriter swriter = new StringWriter();
            marshaller.marshal(exportData, swriter);
            return swriter.toString();
        } catch (JAXBException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    /**
     * Unmarshals through a StAX reader rather than directly from the string, so the reader
     * factory's parsing properties apply. Binding and stream errors are both wrapped in
     * ImagingException, which the caller reports as an illegal argument.
     */
    private IpmT2PExportData deSerializeFromXML(String importData) throws ImagingException {
        try {
            Class[] schemaClasses = {IpmT2PExportData.class};
            JAXBContext jaxbContext = JAXBContext.newInstance(schemaClasses);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            StringReader sreader = new StringReader(importData);
            // Parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(sreader);
            return (IpmT2PExportData) unmarshaller.unmarshal(xmlReader);
        } catch (JAXBException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } catch (XMLStreamException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }
}
