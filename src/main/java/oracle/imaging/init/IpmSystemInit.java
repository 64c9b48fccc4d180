/*
 * Sets up an imaging system's schema connection, preferences, security and repository or workflow
 * connections from a flat key/value map. The map comes from a properties file or environment
 * variables in main, or from the server's auto-init file in autoConfigure. main opens its own JPA
 * entity manager through initDatabase, while autoConfigure runs inside the server.
 * ManageSecurity.setSecurity must run first to turn the admin name into a SecurityMember. init
 * then sends "config." keys to reflective IpmSystemConfig setters and connection URI lists to
 * configureConnections. updateDocCreationDateToDATETIME is a separate one-time search field update
 * over the server's JNDI data source.
 */
package oracle.imaging.init;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.IpmEntityManager;
import oracle.imaging.common.StringHelper;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

/**
 * This class is used to configure the Oracle WebCenter Content: Imaging
 * system. It sets the preferences, connections and security settings.
 * This also can be run from the command line.
 * 
 */

public class IpmSystemInit {
    /**
     * Shared by all static methods and by ManageSecurity; the constructor only reassigns the same
     * named logger.
     */
    private static Logger logger = Logger.getLogger( "oracle.imaging.service");
    static final String newline = System.getProperty("line.separator");

    /**
    * Creates the IpmInit object
    */
    public IpmSystemInit() {
        logger = Logger.getLogger( "oracle.imaging.service");
    }
    
    /**
     * Inits the IPM system. Loads ipm-init.properties from the user's home directory, or the
     * environment variables when that file is missing, and then calls initDatabase to set up
     * the entity manager for the IPM schema.
     * 
     *  Then call init method to set preferences, security and connections.
     * 
     * @param args unused
     * @throws oracle.imaging.ImagingException
     */
    public static void main(String[] args) throws IOException, ImagingException {
        String userHome = System.getProperty("user.home");
        String fileSep = System.getProperty("file.separator");
        // For a home directory of /home/u this gives /home/u/ipm-init.properties on a platform
        // that uses "/" as the separator.
        String fileName = userHome + fileSep + "ipm-init.properties";
        
        // Load file
        File propsFile = new File(fileName);
        Map<String, String> configVariables = new HashMap<String, String>();
        // When the file exists it wins completely, and no environment variable is read, not even
        // for keys the file leaves out.
        if (propsFile.exists()) {
            configVariables = IpmSystemInit.loadFile(fileName);
        } else {
            String ipm_ds = System.getenv("IPM_DS");
            String ipm_schema_name = System.getenv("IPM_SCHEMA_NAME");
            String ipm_schema_pwd = System.getenv("IPM_SCHEMA_PWD");
            String ipm_admin = System.getenv("IPM_ADMIN");
            String repositories = System.getenv("IPM_REPOS");
            String bpelConnections = System.getenv("IPM_BPEL_CONFIG");
            // IPM_ADMIN and IPM_BPEL_CONFIG are optional. A null admin makes setSecurity return
            // null, so init skips every connection key, and a null BPEL value fails init's
            // non-null check.
            if ((ipm_ds == null) || (ipm_schema_name == null) || (ipm_schema_pwd == null) || (repositories == null)) {
                throw new RuntimeException(("IPM_DS, IPM_SCHEMA_NAME, IPM_SCHEMA_PWD, and IPM_REPOS environment variables required."));
            }
            configVariables.put("IPM_DS", ipm_ds);
            configVariables.put("IPM_SCHEMA_NAME", ipm_schema_name);
            configVariables.put("IPM_SCHEMA_PWD", ipm_schema_pwd);
            configVariables.put("IPM_ADMIN", ipm_admin);
            // Connection lists are stored under the "config." names that init routes to
            // configureConnections.
            configVariables.put("config.Repositories", repositories);
            configVariables.put("config.BpelConnections", bpelConnections);
        }
        // initialize the database
        InitEntityManager initEntityManager = IpmSystemInit.initDatabase(configVariables);
        try {
            String admin = configVariables.get("IPM_ADMIN");
            ManageSecurity manageSecurity = new ManageSecurity();
            // Passing true grants the admin the five system areas directly, with no identity store
            // lookup and no new-system check.
            SecurityMember securityMember = manageSecurity.setSecurity(admin, true);
            // Passing false for initializeRepository means connections are stored as definitions
            // through DefinitionManager, not created through the connection service.
            IpmSystemInit.init(configVariables, securityMember, false, manageSecurity);
        } finally {
            if (initEntityManager != null)
                initEntityManager.closeEmf();
        }
    }
    
    /**
     * Configures Imaging automatically from the auto init file supplied by
     * {@code ServerInfo}, if that file exists.
     */
    public static void autoConfigure() {
        // Any exception, including a malformed file or an unknown admin, is logged as SEVERE and
        // swallowed, so the caller never sees a failure.
        try {
            ServerInfo serverInfo = ServerInfo.getServerInfo();
            File autoConfigFile = serverInfo.getAutoInitFile();
            // With no auto-init file nothing happens, and nothing is logged either.
            if (autoConfigFile.exists()) {
                 logger.info("Start automatic configuration");
                 Map<String, String> configVariables = IpmSystemInit.loadFile(autoConfigFile.getAbsolutePath());
                 
                String admin = configVariables.get("IPM_ADMIN");
                ManageSecurity manageSecurity = new ManageSecurity();
                // Passing false looks the admin up in the identity store and seeds system
                // security, which also tells whether the installation is new.
                SecurityMember securityMember = manageSecurity.setSecurity(admin, false);
                      
                // On an existing installation init is skipped, so the file's settings only apply
                // the first time. A null admin returns before newSystem changes, so init still
                // runs: preferences are applied and connections are skipped.
                if (manageSecurity.isNewSystem()) {
                    // Passing true sends connections through ConnectionServiceImpl, using the
                    // session that setSecurity built.
                    IpmSystemInit.init(configVariables, securityMember, true, manageSecurity);
                }
                 logger.info("End automatic configuration");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error auto configuring Oracle WebCenter Content: Imaging", e);
        } 
    }
    
    /**
     * This method creates an <code>InitEntityManager</code> for
     * initializing the database. 
     * 
     * @param configVariables A map that includes configuration values for Imaging.
     * @return An <code>InitEntityManager</code>. The caller is responsible for cleanup.
     * @throws oracle.imaging.ImagingException
     */
    public static InitEntityManager initDatabase(Map<String, String> configVariables) throws ImagingException {
        String ipm_ds = configVariables.get("IPM_DS");
        String ipm_schema_name = configVariables.get("IPM_SCHEMA_NAME");
        String ipm_schema_pwd = configVariables.get("IPM_SCHEMA_PWD");
        // loadFile upper-cases keys that have no "config." prefix, so these lookups match whatever
        // case the file used.
        String ipm_ddl = configVariables.get("IPM_DDL"); //Optional parameter
        
        // IPM_DS needs at least three colon-separated pieces, for example "dbhost:1521:orcl",
        // which getEmfProperties turns into jdbc:oracle:thin:@dbhost:1521/orcl.
        return new InitEntityManager(ipm_ds, ipm_schema_name, ipm_schema_pwd, ipm_ddl);
    }
    
    /**
     * Configures Imaging from the supplied map of values. 
     * 
     * Keys with the "config." prefix name IpmSystemConfig properties; the part after the
     * prefix selects the setter, matched without regard to case.
     * 
     * For the keys "config.Repositories", "config.BpelConnections" and "Connections", the supplied URIs are
     * passed to {@code configureConnections}.
     * 
     * @param configVariables A map that includes configuration values for Imaging.
     * @param securityMember The member to seed the connection with.
     * @param initializeRepository Whether the repository should be initialized when setting the connection.
     * @param manageSecurity The security state supplying the session used to create connections.
     * @throws oracle.imaging.ImagingException
     */
    public static void init(Map<String, String> configVariables, SecurityMember securityMember, boolean initializeRepository, ManageSecurity manageSecurity) throws ImagingException {
        // Every preference setter is invoked on this one instance.
        IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
        
        // Keys are visited in the map's iteration order, which is unspecified for the HashMaps
        // built in main and loadFile.
        for (String key : configVariables.keySet()){
            String value = configVariables.get(key);
            // These names are matched without regard to case. loadFile turns "Connections" into
            // "CONNECTIONS", and that still matches here.
            if ((key.equalsIgnoreCase("config.Repositories")) || (key.equalsIgnoreCase("config.BpelConnections")) || (key.equalsIgnoreCase("Connections"))){
                // Connection lists are skipped when there is no member, for example when no admin
                // was given or the installation already existed.
                if (securityMember != null && value != null && !value.isEmpty()){
                    IpmSystemInit.configureConnections(value, securityMember, initializeRepository, manageSecurity);
                }
            } else {
                // The prefix test is case-sensitive, which is why loadFile leaves config.* keys
                // unchanged. Keys such as IPM_DS fail this test and are ignored.
                if (key.startsWith("config.") && value != null && !value.isEmpty()) {
                    IpmSystemInit.setPreference(ipmSystemConfig, key, configVariables.get(key));
                }
            }
        }
    }
    
    /**
     * Finds the setter by name and converts the string to its first parameter type. Every failure
     * is logged and the preference is skipped, never thrown.
     */
    private static void setPreference(IpmSystemConfig ipmSystemConfig, String prop, String value) {
        // the property name follows the "config." prefix
        String methodName = "set"+prop.split("\\.")[1];
        Method setMethod=null;
        Method[] methods = IpmSystemConfig.class.getMethods();
        Object param = null;
        for (Method method : methods) {
            // Takes the first public method, inherited ones included, whose name matches without
            // regard to case. With overloads, the choice follows getMethods order.
            if (methodName.equalsIgnoreCase(method.getName())) {
                setMethod = method;
                break;
            }
        }
        if (setMethod == null) {
            StringBuffer msgBuilder = new StringBuffer();
            msgBuilder.append("Invalid IpmSystemConfig property:"+prop);
            logger.warning(msgBuilder.toString());
            return;
        }
        
        // Only the first parameter type is checked. String is passed as is, and String[] is split
        // on semicolons, so "a;b" becomes {"a","b"}. Any other type needs a public static
        // valueOf(String), as wrapper classes and enums have; for example, Integer.valueOf("30")
        // gives 30.
        Class[] paramTypes = setMethod.getParameterTypes();
        if (paramTypes[0] == String.class)
            param = value;
        else if (paramTypes[0] == String[].class)
            param = value.split(";");
        else {
            try {
            Method valueOfMethod = paramTypes[0].getMethod("valueOf", String.class);
                param = valueOfMethod.invoke(null, value);
            } catch (Exception e) {
                StringBuffer msgBuilder = new StringBuffer();
                msgBuilder.append("Failed to set property "+prop+" with value "+value);
                logger.severe(msgBuilder.toString());
                ExceptionHandler.logAndIgnoreException(e);
                return;
            }
        }    
        try {
            // Errors thrown by the setter, such as a rejected value, are logged and ignored.
            setMethod.invoke(ipmSystemConfig, param);
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
        }
    }
    
   /**
    * On an Oracle database, this retypes 'Document Creation Date' search fields to DATETIME once,
    * then records that in a preference so later calls skip the work. Naming, SQL and preference
    * errors are logged and not thrown.
    */
   public static void updateDocCreationDateToDATETIME(){
        boolean isOracle = true;
        boolean isDB2 = false;
        boolean isSQLServer = false;
        Statement statement = null;
        IpmSystemConfig config = new IpmSystemConfig();
        Context ctx;
        Connection dbConnection = null;
        try {
            ctx = new InitialContext();
            DataSource dataSource =
                (DataSource) ctx.lookup("jdbc/IPMDS");
             dbConnection = dataSource.getConnection();
        
            String databaseProductName = dbConnection.getMetaData().getDatabaseProductName();
            // The product name is tested by substring. Any name without "Oracle" leaves the data
            // unchanged.
            isOracle = databaseProductName.indexOf("Oracle") > -1;
            isDB2 = databaseProductName.indexOf("DB2") > -1;
            isSQLServer = databaseProductName.indexOf("SQL Server") > -1;
            if (isOracle){
                // This flag is what makes repeated calls, for example on every startup, do nothing
                // after the first success.
                if ( !config.getUpdatedDocCreationDateToDATETIME()){
                    logger.warning("IPM Init : Before making all the 'Document Creation Date' search fields as DATETIME");
                    statement = dbConnection.createStatement();
                    // The first update covers search nodes with no field id, and the second covers
                    // search parameters still typed DATE. The flag is set only after both succeed;
                    // if either throws, the flag stays false and the update runs again next time.
                    statement.executeUpdate("update search_node set searchvaluetype = 7 , field_type = 'DATETIME'"+
                                            " where parametername like 'Document Creation Date%' AND field_id is NULL");
                    statement.executeUpdate("update search_parameter set searchvaluetype = 7 , field_type = 'DATETIME'"+
                                            " where name like 'Document Creation Date%' AND field_type = 'DATE'");
                    logger.warning("IPM Init : After making all the 'Document Creation Date' search fields as DATETIME");
                    config.setUpdatedDocCreationDateToDATETIME(true);
                    logger.warning("IPM Init: Setting the value of 'UpdatedDocCreationDateToDATETIME' to 'true' in preferences table");
                }
            }
        
            
        } catch (ImagingException ie) {
            logger.severe(ie.getMessage());
        } catch (SQLException sqle){
            logger.severe(sqle.getMessage());
        } catch(NamingException ne){
            logger.severe(ne.getMessage());
        } finally {
            // The connection is released on every path, including when the lookup or the updates
            // failed.
            if ( dbConnection != null ) {
                try { dbConnection.close(); }
                catch ( SQLException sqle ) {
                    logger.severe(sqle.getMessage());
                }
            }
        }
    }
    
    /**
     * Splits the value on semicolons into one URI each. A "bpel" scheme, compared without case,
     * becomes a workflow connection, and any other scheme becomes a repository connection. A
     * URISyntaxException skips only that entry; other exceptions propagate and stop the remaining
     * entries.
     */
    private static void configureConnections(String value, SecurityMember adminUser, boolean initializeRepository, ManageSecurity manageSecurity) throws ImagingException {
        DefinitionManager<oracle.imaging.Connection> definitionManager = new DefinitionManager<oracle.imaging.Connection>(oracle.imaging.Connection.class);
        String[] uriStrings = value.split(";");
        for (String uriString : uriStrings){
            try {
                oracle.imaging.Connection connection = null;
                URI uri = new URI(uriString);
                if (uri == null) {
                    logger.info("Invalid URI: " + uriString);
                    continue;
                }
                if (uri.getScheme().equalsIgnoreCase("bpel"))
                    connection = parseBpelURI(uri);
                else
                    connection = parseRepoURI(uri);
                
                // This path needs setSecurity(admin, false) to have run on manageSecurity, since
                // the connection service is built from its session.
                if (initializeRepository) {
                    parseConnectionParams(uri);
                                        
                    ConnectionServiceImpl service = new ConnectionServiceImpl(manageSecurity.getNewSessionData());
                    service.isRepositoryConfigured(connection);
                    // The grant goes to the member stored in manageSecurity, which is the same
                    // object init received when both come from one setSecurity call.
                    Definition.Security security = new Definition.Security(manageSecurity.securityMember, true);
                    List<Definition.Security> securityList = new ArrayList<Definition.Security>();
                    securityList.add(security);
                    connection.setSecurity(securityList);
                    service.createConnection(connection);
                }
                else {
                    // Direct-store path: the admin passed by init gets the grant, and the
                    // definition is saved through the DefinitionManager created above.
                    List<Definition.Security> security = new ArrayList<Definition.Security>();
                    security.add(new Definition.Security(adminUser, true));
                    connection.setSecurity(security);
                    definitionManager.storeDefinition(connection, null);
                }
            } catch (URISyntaxException e) {
                StringBuffer msgBuilder = new StringBuffer();
                msgBuilder.append("Invalid Connection uri:"+uriString);
                logger.severe(msgBuilder.toString());
                ExceptionHandler.logAndIgnoreException(e);
            }
        }
    }

    private static oracle.imaging.Connection parseRepoURI(URI uri) throws URISyntaxException {
        final String NAME_PARAM = "name";
        final String SECONDARY_PARAM = "addr";
     
        oracle.imaging.Connection.Details details = new oracle.imaging.Connection.Details();
        // The scheme, upper-cased, becomes the repository type and also decides the default name
        // below.
        String type = uri.getScheme().toUpperCase();
     
        String port = String.valueOf(uri.getPort());
     
        details.put("repository.type", type);
     
        if (!StringHelper.isNullOrEmpty(uri.getHost())) {
           details.put("repository.machine", uri.getHost());
        }
     
        if (!StringHelper.isNullOrEmpty(port)) {
           details.put("repository.port", port);
        }
     
        if (!StringHelper.isNullOrEmpty(uri.getPath())) {
           details.put("fsr.path", uri.getPath());
        }
     
        String nameStr = null;
        String secondaryAddressList = "";
     
        if (!StringHelper.isNullOrEmpty(uri.getQuery())) {
           String[] params = uri.getQuery().split("&");
           for (String param : params) {
            String[] nvp = param.split("=");
        
            // The name is the text after the first "=" of a name parameter; a later name parameter
            // replaces an earlier one.
            if (NAME_PARAM.equals(nvp[0])) {
               nameStr = nvp[1];
            }
            else if (SECONDARY_PARAM.equals(nvp[0])) {
               // Secondaries keep the whole "addr=..." text and are joined with semicolons, so
               // "addr=a&addr=b" gives "addr=a;addr=b".
               if (!secondaryAddressList.isEmpty()) {
                  secondaryAddressList = secondaryAddressList + ";";
               }
               secondaryAddressList = secondaryAddressList + param;
            }
           }
        }
        if (!secondaryAddressList.isEmpty()) {
           details.put("repository.secondaries", secondaryAddressList);
        }
     
     
        // With no name parameter, UCM connections are named "UCM host:port" and all other types
        // use the full URI text.
        if (nameStr == null || nameStr.isEmpty()) {
            if (type.equals("UCM"))
                nameStr = type + " " + uri.getHost()+":"+port;
            else
                nameStr = uri.toString();
        }
     
        oracle.imaging.Connection connection = new oracle.imaging.Connection(nameStr);
        // REPOSITORY type, unlike the WORKFLOW type that parseBpelURI sets.
        connection.setProperties(new oracle.imaging.Connection.Properties(oracle.imaging.Connection.ConnectionType.REPOSITORY));
        connection.setDetails(details);
     
        return connection;
    }

    /**
     * Maps the query's adminUser, adminPassword, node and webAddress values to repository.* keys.
     * An empty query gives an empty map, and unknown names or empty values are left out.
     */
    private static Map<String, String> parseConnectionParams(URI uri) throws URISyntaxException {
        final String ADMIN_USER_PARAM = "adminUser";
        final String ADMIN_PW_PARAM = "adminPassword";
        final String NODE_PARAM = "node";
        final String WEB_ADDRESS_PARAM = "webAddress";
        
        Map<String, String> connectionParams = new HashMap<String, String>();
        if (StringHelper.isNullOrEmpty(uri.getQuery())) {
            return connectionParams;
        }
        String[] params = uri.getQuery().split("&");
        for (String param : params) {
            String[] nvp = param.split("=");
            if (ADMIN_USER_PARAM.equals(nvp[0])) {
                if (!StringHelper.isNullOrEmpty(nvp[1])) {
                    connectionParams.put("repository.serverAdmin", nvp[1]);
                }
            }
            else if (ADMIN_PW_PARAM.equals(nvp[0])) {
                if (!StringHelper.isNullOrEmpty(nvp[1])) {
                    connectionParams.put("repository.serverAdminPw", nvp[1]);
                }
            }
            else if (NODE_PARAM.equals(nvp[0])) {
                if (!StringHelper.isNullOrEmpty(nvp[1])) {
                    connectionParams.put("repository.node", nvp[1]);
                }
            }
            else if (WEB_ADDRESS_PARAM.equals(nvp[0])) {
                if (!StringHelper.isNullOrEmpty(nvp[1])) {
                    connectionParams.put("repository.adminServerHttpAddress", nvp[1]);
                }
            }
        }
        return connectionParams;
    }
    
    private static oracle.imaging.Connection parseBpelURI(URI uri) {
       final String NAME_PARAM = "name";
    
       oracle.imaging.Connection.Details details = new oracle.imaging.Connection.Details();
       String type = uri.getScheme().toUpperCase();
    
       String host = uri.getHost();
       // A missing port shows as -1 from getPort and is mapped to null, so the address and default
       // name below leave it out.
       String port = uri.getPort() == -1 ? null : String.valueOf(uri.getPort());
    
       if (!StringHelper.isNullOrEmpty(host) && !StringHelper.isNullOrEmpty(port)) {
          details.put("bpel.front.address", "http://" + host + ":" + port + "/");
       }
       else if (!StringHelper.isNullOrEmpty(host)) {
          details.put("bpel.front.address", "http://" + host + "/");
       }
       
       if (!StringHelper.isNullOrEmpty(uri.getUserInfo())) {
            details.put("bpel.csf.key", uri.getUserInfo());
         }
    
       if (!StringHelper.isNullOrEmpty(uri.getPath())) {
          details.put("bpel.wsdl.path", uri.getPath());
       }
    
       String nameStr = null;
    
       if (!StringHelper.isNullOrEmpty(uri.getQuery())) {
          String[] params = uri.getQuery().split("&");
          for (String param : params) {
             String[] nvp = param.split("=");
    
             if (NAME_PARAM.equals(nvp[0])) {
                nameStr = nvp[1];
             }
          }
       }
    
       if (nameStr == null || nameStr.isEmpty()) {
          // With no name parameter the default is, for example, "BPEL wf:8001", or "BPEL wf" when
          // there is no port.
          nameStr = type + " " + host + (port != null ? ":" + port : "");
       }
    
       oracle.imaging.Connection connection = new oracle.imaging.Connection(nameStr);
       // WORKFLOW type marks this as a workflow connection rather than a repository.
       connection.setProperties(new oracle.imaging.Connection.Properties(
                   oracle.imaging.Connection.ConnectionType.WORKFLOW));
       connection.setDetails(details);
    
       return connection;
    }
    
    /**
     * A missing file gives an empty map. Otherwise the file is parsed with standard
     * java.util.Properties rules.
     */
    private static Map<String, String> loadFile(String fileName) throws IOException {
        Map<String, String> configVariables = new HashMap<String, String>();
        File propsFile = new File(fileName);
        if (propsFile.exists()){
            Properties properties  = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(propsFile);
                properties.load(fis);
                Enumeration names = properties.propertyNames();
                while (names.hasMoreElements()) {
                    String key = (String)names.nextElement();
                    String value = properties.getProperty(key);
                    // Leave the config.* variables case sensitive
                    if (!key.startsWith("config.")) {
                        key = key.toUpperCase();
                    }
                    configVariables.put(key, value);
                }
            } finally {
                // The stream is closed even when parsing throws, and the IOException still
                // propagates.
                if ( fis != null )
                    fis.close();
            }
        }
        return configVariables;
    }
    
    /**
     * A standalone entity manager for the IPMDB persistence unit over a direct thin JDBC
     * connection, used by main outside the server.
     */
    private static class InitEntityManager extends IpmEntityManager {
        public InitEntityManager(String ipm_ds, String ipm_schema_name, String ipm_schema_pwd, String ipm_ddl) {
            super(IpmEntityManager.PersistenceUnit.IPMDB,
                  getEmfProperties(ipm_ds, ipm_schema_name, ipm_schema_pwd, ipm_ddl));
        }

        private static Map<String, String> getEmfProperties(String ipm_ds, String ipm_schema_name, String ipm_schema_pwd, String ipm_ddl){
            // Splitting "dbhost:1521:orcl" gives three pieces, and the third is joined with "/" to
            // form "dbhost:1521/orcl".
            String[] connectionPieces = ipm_ds.split("\\:");
            String urlConnection = MessageFormat.format("{0}:{1}/{2}", connectionPieces[0], connectionPieces[1], connectionPieces[2]);
            Map<String, String> properties = new LinkedHashMap<String, String>();
            properties.put("javax.persistence.jdbc.driver", "oracle.jdbc.OracleDriver");
            properties.put("javax.persistence.jdbc.url", "jdbc:oracle:thin:@"+urlConnection);
            properties.put("javax.persistence.jdbc.user", ipm_schema_name);
            properties.put("javax.persistence.jdbc.password", ipm_schema_pwd);
            // Keeps at least one write connection and one read connection in EclipseLink's pools.
            properties.put("eclipselink.jdbc.write-connections.min", "1");
            properties.put("eclipselink.jdbc.read-connections.min", "1");
            properties.put("eclipselink.target-database", "Oracle");
            properties.put("eclipselink.logging.level", IpmEntityManager.getLoggerLevel(IpmEntityManager.PersistenceUnit.IPMDB));
            // Schema generation is requested only for these two values, in any case; any other
            // value, or none, leaves the property unset.
            if (ipm_ddl != null && (ipm_ddl.equalsIgnoreCase("drop-and-create-tables") || ipm_ddl.equalsIgnoreCase("create-tables")))
                properties.put("eclipselink.ddl-generation", ipm_ddl);
            return properties;
        }
        
        /**
         * Lets main release the factory and its connections in its finally block.
         */
        public void closeEmf(){
            super.closeEntityManagerFactory();
        }
    }
    
    /**
     * Holds the outcome of the last setSecurity call: the admin member, whether the installation
     * is new, and, on the automatic path, the admin's session. configureConnections reads
     * securityMember directly.
     */
    public static class ManageSecurity {
        /**
         * Starts true and turns false only when seeding finds an existing installation, so a null
         * admin leaves it true.
         */
        boolean newSystem = true;
        SecurityMember securityMember = null;
        SessionData newSessionData = null;

        public ManageSecurity() {
            super();
        }

        public SecurityMember setSecurity(String admin, boolean  seedManually) throws ImagingException {
            // Reset on every call, so an early return yields null instead of an earlier call's
            // member.
            securityMember  = null;
            
            // A null admin changes no security at all.
            if (admin == null)
                return null;
            
            if (seedManually) {
                securityMember = new SecurityMember(admin, SecurityMember.Type.USER);
                SystemManager systemManager = new SystemManager();
                List<SystemSecurity> systemSecurity = new ArrayList<SystemSecurity>();
                systemSecurity.add(new SystemSecurity(securityMember, true));
                systemManager.setSecurity(SystemSecurity.SystemArea.CONNECTIONS, systemSecurity, false);
                systemManager.setSecurity(SystemSecurity.SystemArea.APPLICATIONS, systemSecurity, false);
                systemManager.setSecurity(SystemSecurity.SystemArea.INPUTS, systemSecurity, false);
                systemManager.setSecurity(SystemSecurity.SystemArea.SEARCHES, systemSecurity, false);
                systemManager.setSecurity(SystemSecurity.SystemArea.SOLUTIONS, systemSecurity, false);
            }
            else {
                // The session uses the JVM default locale, and its user comes from the identity
                // store by admin name.
                newSessionData = new SessionData(Locale.getDefault());
                IdentityManager identityManager = IdentityManager.getInstance();
                newSessionData.setUser(identityManager.getUserMemberByName(admin));

                // A false result means the installation was already configured. The method then
                // returns null and marks newSystem false, which makes autoConfigure skip init.
                boolean isNewSystem = SystemManager.seedSystemSecurity(newSessionData);
                if (!isNewSystem) {
                    logger.info("Oracle WebCenter Content: Imaging installation already configured, adminstrative user already exists.");
                    newSystem = false;
                    return null;
                }

                logger.info("New Oracle WebCenter Content: Imaging installation detected.");
                PolicyManager policyManager = PolicyManager.getInstance();
                // Groups are filled in first, and roles are then looked up from the session that
                // now holds the user and groups.
                newSessionData.setGroups(policyManager.getUserSecurityGroupMembers(admin));
                newSessionData.setRoles(policyManager.getUserSecurityRoleMembers(newSessionData));
                // The returned member is the identity store's user, not a newly built
                // SecurityMember as in the manual branch.
                securityMember = newSessionData.getUser();
            }
            return securityMember;
        }
        
        public boolean isNewSystem() {
            return newSystem;
        }

        /**
         * Null unless setSecurity took the automatic branch with a non-null admin.
         */
        public SessionData getNewSessionData() {
            return newSessionData;
        }
    }

}
