package oracle.imaging.repository;

import java.lang.reflect.Constructor;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.document.DocumentServiceUtils;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

/**
 * When executing API operations against a particular repository, this factory class uses a
 * supplied connection to return a repository-specific manager whose sole purpose is
 * to carry out the request against the identified repository.
 *
 * The repository used as the default repository is the first one returned by the
 * connection service listConnections API.
 */

public class RepositoryManagerFactory {

    private static ConnectionServiceImpl connectionService = new ConnectionServiceImpl();

    // Enable a system view for the shared static connectionService instance.
    static {
        // Runs once when the class loads, before any static method can use connectionService.
        connectionService.enableSystemView(RepositoryManagerFactory.class);
    }

    /**
     * request an instance of a RepositoryManager for a given connection name.
     *
     * @param connectionNameId The connection name identifier
     * @return RepositoryManager instance for connection name, or null if the connection is not found
     * @throws ImagingException if an error occurs
     */
    public static RepositoryManager getInstance( NameId connectionNameId ) throws ImagingException {

        // Only history, security and permissions sections are skipped; the manager needs the rest
        // of the connection definition.
        Connection.SectionSet sections = Connection.SectionSet.allExcept(Connection.SectionFlag.HISTORY,
                Connection.SectionFlag.SECURITY, Connection.SectionFlag.PERMISSIONS);
        Connection connection = connectionService.getConnection(connectionNameId, sections);
        if ( connection != null ) {
            return getInstance(connection);
        }
        return null;
    }

    /**
     * request an instance of a RepositoryManager for a given documentId. The documentId is an object
     * Id used by imaging to track the object in the repository.
     *
     * The given document id's application will determine the correct repository.
     *
     * @param documentId The Imaging document identifier
     * @return RepositoryManager instance for connection name
     * @throws ImagingException if an error occurs
     */
    public static RepositoryManager getInstance( String documentId ) throws ImagingException {

        DocumentServiceUtils documentServiceUtils = new DocumentServiceUtils();
        documentServiceUtils.validateId(documentId);

        // Extract application id from documentId and fetch application col
        // values.
        int index = documentId.indexOf(".", 0);
        long docAppId = Long.parseLong(documentId.substring(0, index));

        DefinitionManager< Application> definitionManager = new DefinitionManager<Application>(Application.class);
        ApplicationContext contextData = definitionManager.getApplicationContextData( new NameId(docAppId));

        return getInstance(contextData);
    }

    /**
     * request an instance of a RepositoryManager for the repository referenced by the given
     * application context data.
     *
     * @param contextData The Imaging application context data
     * @return RepositoryManager instance for connection name
     * @throws ImagingException if an error occurs
     */
    public static RepositoryManager getInstance( ApplicationContext contextData ) throws ImagingException {

        // Long.valueOf parses the string and then unboxes; a missing REPOSITORY_ID makes this
        // throw NumberFormatException rather than ImagingException.
        long repositoryId = Long.valueOf(contextData.get("REPOSITORY_ID"));

        return getInstance(new NameId(repositoryId));
    }

    /**
     * request the NameId of the default repository.  In this implementation, the default
     * connection is arbitrarily chosen.
     *
     * @return default repository name identifier
     * @throws ImagingException if an error occurs
     */
    public static NameId getDefaultRepositoryNameId() throws ImagingException {
        List<NameId> connections =  connectionService.listConnections(Connection.Ability.REPOSITORY);
        // The first listed repository connection is the default; with none configured the method
        // returns null, not an exception.
        if ( connections.size() > 0 ) {
            return connections.get(0);
        }
        return null;
    }

    /**
     * Calling disconnect if you know you are no longer going to use a repository service.
     * Disconnects every RepositoryManager held in the current session data.
     *
     * @throws ImagingException if an error occurs
     */
    public static void disconnect() throws ImagingException {

        SessionData sessionData = SessionContext.getSessionData();
        // Managers are disconnected and then removed from session data, so a later getInstance
        // call creates and connects a new instance.
        for ( String key : sessionData.getRepositoryData().keySet() ) {
            RepositoryManager repoMan = (RepositoryManager)sessionData.getRepositoryData().get(key);
            repoMan.disconnect();
        }
        sessionData.getRepositoryData().clear();
    }

    /**
     * request an instance of a RepositoryManager for a given connection.
     *
     * @param connection The connection of interest
     * @return RepositoryManager instance for connection name
     * @throws ImagingException if an error occurs
     */
    public static RepositoryManager getInstance( Connection connection ) throws ImagingException {

        // Guards the reflective construction below, which assumes a repository connection.
        if (connection.getProperties().getType() != Connection.ConnectionType.REPOSITORY ) {
            throw new IllegalArgumentException( "Not a repository connection" );
        }

        RepositoryManager manager = null;

        SessionData sessionData = SessionContext.getSessionData();
        String repoKey = deriveRepositoryKey( connection );
        // One manager is cached per session and key, so repeated calls within a session reuse the
        // already connected instance instead of reconnecting.
        if ( sessionData.getRepositoryData().containsKey(repoKey)) {
            manager = (RepositoryManager)sessionData.getRepositoryData().get(repoKey);
        } else {
            manager = deriveManager(connection);
            // The new manager is connected before being stored, so cached managers are always ones
            // whose connect call succeeded.
            setRepositoryDataInSession(repoKey, manager, sessionData);
        }
        
        return manager;
    }

    /**
     * Generates a unique key used to cache a RepositoryManager for specific connection object.
     *
     * @param connection The connection of interest
     * @return String unique repository key
     */
    private static String deriveRepositoryKey( Connection connection ) {

        String repoType = connection.findDetailValue("repository.type");
        // Key is the repository type plus the connection id, for example "ucm_42"; a missing type
        // yields "null_42".
        String repoKey = repoType + "_" + connection.getId();

        return repoKey;
    }

    /**
     * This method will create an instance of a specific RepositoryManager based by inspecting
     * the details of the given connection.
     *
     * @param connection The connection of interest
     * @return RepositoryManager instance for connection name
     * @throws ImagingException if an error occurs
     */
    public static RepositoryManager deriveManager( Connection connection ) throws ImagingException {

        RepositoryManager manager = null;

        // Inspect connection's repository.type
        String repoType = connection.findDetailValue("repository.type");
        
        // An unknown repository type leaves the manager null, and a null type throws
        // NullPointerException here; callers that connect the result then fail on null.
        if ( repoType.equalsIgnoreCase("ucm") ) {
            String className = "oracle.imaging.repository.ucm.UcmRepositoryManager";
            manager = getClassInstance(connection, className);
        } else if ( repoType.equalsIgnoreCase("imr") ) {
            String className = "oracle.imaging.testutils.TestRepositoryManager";
            manager = getClassInstance(connection, className);
        } else if ( repoType.equalsIgnoreCase("fsr") ) {
            String className = "oracle.imaging.repository.fsr.FsrRepositoryManager";
            manager = getClassInstance(connection,className);
        } 
        
        // We should check for null and throw an exception.
        
        return manager;
    }

    /**
     * request an instance of a RepositoryManager for a given connection and session data.
     *
     * @param connection The connection of interest
     * @param sessionData The current local session data
     * @return void
     * @throws ImagingException if an error occurs
     */
    public static void setRepositoryDataInSession( Connection connection , SessionData sessionData ) throws ImagingException {
        RepositoryManager manager;

        // Inspect connection's repository.type
        manager = deriveManager(connection);

        String repoKey = deriveRepositoryKey( connection );
        setRepositoryDataInSession( repoKey, manager, sessionData );
    }

    /**
     * Add a session specific RepositoryManager in the session data for the specific repository key.
     *
     * @param repositoryKey The repository identifier string
     * @param manager The RepositoryManager instance
     * @param sessionData The current local session data
     * @return void
     * @throws ImagingException if an error occurs
     */
    public static void setRepositoryDataInSession( String repositoryKey, RepositoryManager manager , SessionData sessionData ) throws ImagingException {

        // Connect happens before the put, so if connect throws, nothing is cached for this key.
        manager.connect(sessionData.getLocale(), sessionData.getUser(), sessionData.getGroups() );
        sessionData.getRepositoryData().put( repositoryKey, manager );
    }

    /**
     * This method will create an instance of a specific RepositoryManager based on the non-ECM
     * repository given by the repository type provided with the given connection details. This
     * implementation leverages reflection to create the desired instance of the RepositoryManager.
     *
     * @param connection details The connection of interest
     * @param className The class name used in the reflection API
     * @throws ImagingException if an error occurs
     */
    private static RepositoryManager getClassInstance( Connection connection, String className) throws ImagingException {

        RepositoryManager manager = null;
        String errorMessage = "Failed to create " + className;

        try {
            Class<?>[] ctorParamTypes = { Connection.class };
            Object[] ctorParams = {connection};
            // Loaded through this class's loader so that implementations packaged alongside the
            // factory are found; each must expose a public constructor taking a Connection.
            Class<?> managerClass = Class.forName(className, true, RepositoryManagerFactory.class.getClassLoader());

            Constructor<?> ctor = managerClass.getConstructor(ctorParamTypes);
            Object managerObject = ctor.newInstance(ctorParams);
            manager = RepositoryManager.class.cast(managerObject);

        } catch (Exception e) {
            // Any reflective failure, including a class that is not a RepositoryManager, surfaces
            // as an unchecked RuntimeException, not ImagingException.
            throw new RuntimeException(errorMessage, e);
        }

        return manager;
    }
}
