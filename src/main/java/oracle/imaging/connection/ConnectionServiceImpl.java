package oracle.imaging.connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.Connection.SectionFlag;
import oracle.imaging.Connection.SectionSet;
import oracle.imaging.ConnectionService;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SystemSecurity;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.MachinePort;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.repository.RepositoryInitializer;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.repository.RepositoryManagerUtils;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.imaging.validation.ConnectionValidator;
import oracle.imaging.validation.Validator;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * A service implementing the ConnectionService operations.
 */
public class ConnectionServiceImpl extends BaseServiceImpl 
                                   implements ConnectionService
{
  private DefinitionManager<Connection> definitionManager = new DefinitionManager<Connection>(Connection.class);
  private ConnectionServiceUtils utils = new ConnectionServiceUtils();
  private PolicyManager policyManager = PolicyManager.getInstance();
  /**
   * Shared by every instance, so creates from all service objects run one at a time; this keeps
   * the unique-name check and the store in createConnection from interleaving.
   */
  static Object lock = new Object();

  /**
   * No-arg constructor for standard services to use.  In this case the 
   * current session context will be used to obtain session information. 
   */
  public ConnectionServiceImpl()
  {
    super();
  }

  /**
   * Constructor used by the web service stubs.
   */
  public ConnectionServiceImpl(WebServiceContext wsContext)
  {
    super(wsContext);
  }

  /**
   * Constructor used internally to make internal calls to a service
   * between users.
   * 
   * @param sessionData
   */
  public ConnectionServiceImpl(SessionData sessionData)
  {
    super(sessionData);
  }

  /**
   * Allow the use of the SYSTEM_VIEW ability for this service.
   * This must only be called by the RepositoryManagerFactory.
   * 
   * @param callingClass
   */
  public void enableSystemView(Class callingClass)
  {
    //Ensure this is being called by the RepositoryManagerFactory, so that
    //this method cannot be used as a security hole opening.
    if( callingClass != RepositoryManagerFactory.class )
      throw new IllegalArgumentException();
    definitionManager.setViewAbility( DefinitionManager.Ability.SYSTEM_VIEW );
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.ConnectionService#createConnection(oracle.imaging.Connection)
   */
  public NameId createConnection(Connection connection)
            throws ImagingException, ValidationException
  {
    return createConnection( connection, /*preserveDefId*/ false );
  }
  
  /**
   * An internal alternative to createConnection, where the caller can decide
   * to preserve the Connection's definition ID.  
   * 
   * @return a NameId matching the newly created connection
   * @throws ImagingException
   * @throws ValidationException
   */
  public NameId createConnection(Connection connection, boolean preserveDefId) 
            throws ImagingException, ValidationException
  {
    // The permission check, unique-name validation and store must run under one lock; two
    // concurrent creates with the same name could otherwise both pass validation.
    synchronized (lock)
    {
      TimingLogPoint logPoint = enterServiceOperation("createConnection");
  
      try
      {
        SystemManager systemManager = new SystemManager();
        if( !systemManager.getPermissions( SystemSecurity.SystemArea.CONNECTIONS ).getCreate() )
        {
          throw new ImagingException( SessionContext.getUserLocale(), "TCM-06002");
        }
  
        // Logged before validation so a rejected connection still leaves its details in the log.
        logger.getJavaLogger().log( Level.INFO, "TCM-15002", getConnectionDetails(connection) );
        validateCreateConnection( connection );

        //check to see if the repository is properly configured
        if( connection.getProperties().getType() == Connection.ConnectionType.REPOSITORY )
        {
          RepositoryInitializer repository = RepositoryInitializer.getInstance( connection, SessionContext.getSessionData() );
          boolean isConfigured = repository.isRepositoryConfigured();
          
          //If the repository is not configured and this is a UCM connection, return an error
          if( !isConfigured  &&
              ( repository.getRepositoryType() == RepositoryDetail.TYPE.UCM10G || 
                repository.getRepositoryType() == RepositoryDetail.TYPE.UCM11G ) ) {
            throw new ImagingException( SessionContext.getUserLocale(), "TCM-99009" );
          }
        }
        //we may have a connection which already has the systemguid, so we will mark it as updated
        //if it's going to be replaced
        if( connection.getProperties().getType() == Connection.ConnectionType.REPOSITORY )
        connection.getDetails().put( 
                    "repository.updated.systemguid", 
                    Boolean.toString(true) );
        
        // With preserveDefId false the stored definition receives a new ID; true keeps the ID
        // already on the connection.
        NameId nameId = definitionManager.storeDefinition( connection, /*validation*/ null, preserveDefId );
        // The caller's object is updated in place so it carries the assigned ID after the call.
        connection.setId( nameId.getId() );
  
        //don't return connection on a create operation.
        logger.getJavaLogger().log( Level.INFO, "TCM-15003" );
        return nameId;
      }
      catch( ValidationException e )
      {
        logger.getJavaLogger().log( Level.WARNING, "TCM-15004", e.toString() );
        throw e;
      }
      finally
      {
        exitServiceOperation( logPoint );
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.ConnectionService#modifyConnection(oracle.imaging.Connection, oracle.imaging.Connection.SectionSet)
   */
  public void modifyConnection(Connection connection, SectionSet sectionSet)
            throws ImagingException, ValidationException
  {
    TimingLogPoint logPoint = enterServiceOperation("modifyConnection");
    try
    {
      // forModify rejects read-only sections unless every section is requested.
      utils.validateSectionSet( sectionSet, /*forModify*/ true );

      // Security is loaded because performModifySecurityValidation reads the permissions of the
      // stored connection, not those sent by the caller.
      Connection existingConn = definitionManager.retrieveDefinition(
                      connection.toNameId(), /*includeSecurity*/ true );
      if( existingConn == null )
        throw new ImagingException( SessionContext.getUserLocale(), "TCM-00026");
      // Sections outside sectionSet keep their stored values, so a partial update cannot blank
      // them.
      Connection mergedConnection = utils.mergeSections( connection, existingConn, sectionSet );

      logger.getJavaLogger().log( Level.INFO, "TCM-15002", getConnectionDetails(connection) );
      // Validation runs on the merged result, since a section left out of the request may still
      // affect validity.
      validateModifyConnection( existingConn, mergedConnection, sectionSet );
      
      definitionManager.modifyDefinition( mergedConnection, null );

      logger.getJavaLogger().log( Level.INFO, "TCM-15003" );
    }
    catch( ValidationException e )
    {
      logger.getJavaLogger().log( Level.WARNING, "TCM-15004", e.toString() );
      throw e;
    }
    finally
    {
      exitServiceOperation( logPoint );
    }
  }

  private String getConnectionDetails( Connection connection )
  {
    return connection != null ? connection.toString() : "null";
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.ConnectionService#listConnections(oracle.imaging.Connection.Ability)
   */
  public List<NameId> listConnections(Connection.Ability ability) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation( "listConnections" );
    try
    {
      // Relies on Connection.Ability and DefinitionManager.Ability sharing constant names; valueOf
      // throws IllegalArgumentException for a name with no match.
      List<NameId> connIds = definitionManager.listDefinitions( DefinitionManager.Ability.valueOf( ability.name() ));
      return connIds;
    }
    finally
    {
      exitServiceOperation( logPoint );
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.ConnectionService#getConnection(oracle.imaging.NameId, oracle.imaging.Connection.SectionSet)
   */
  public Connection getConnection(NameId connNameId, SectionSet sectionSet) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation( "getConnection" );
    try
    {
      DefinitionManager.validateNameId( connNameId );
      utils.validateSectionSet( sectionSet, /*forModify*/ false );

      // A missing connection is an error here, but getConnections silently skips it.
      Connection conn = getSingleConnection(connNameId, sectionSet);
      if( conn == null )
      {
        throw new ImagingException( SessionContext.getUserLocale(), "TCM-00026");
      }
      return conn;
    }
    finally
    {
      exitServiceOperation( logPoint );
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.ConnectionService#getConnections(java.util.List, oracle.imaging.Connection.SectionSet)
   */
  public List<Connection> getConnections(List<NameId> connNameIds, SectionSet sectionSet) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation( "getConnections" );
    try
    {
      DefinitionManager.validateNameIds( connNameIds );
      utils.validateSectionSet( sectionSet, /*forModify*/ false );
      
      List<Connection> connList = new ArrayList<Connection>();
      for( NameId nameId : connNameIds )
      {
        Connection conn = getSingleConnection(nameId, sectionSet);
        // Unknown or invisible IDs are dropped, so the result may be shorter than the input list.
        if( conn != null )
          connList.add(conn);
      }
      return connList;
    }
    finally
    {
      exitServiceOperation( logPoint );
    }
    
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.ConnectionService#deleteConnection(oracle.imaging.NameId)
   */
  public void deleteConnection(NameId connNameId) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation( "deleteConnection" );
    EntityManager em = null;
    try
    {
      DefinitionManager.validateNameId( connNameId );
      em = definitionManager.openEntityManager();
      
      // The same entity manager is used for the find and the delete so the delete acts on the
      // loaded entity.
      Connection conn = definitionManager.findDefinition( em, connNameId, false );
      if( conn == null )
        throw new ImagingException( SessionContext.getUserLocale(), "TCM-00026");
      if( !conn.getPermissions().getDelete() )
        throw new ImagingException( SessionContext.getUserLocale(), "TCM-06002");

      // Checked before any removal, so a connection still in use keeps both its keystore file and
      // its definition.
      verifyConnectionNotUsed( conn );
      checkAndDeleteJksFile(conn);
      definitionManager.deleteDefinition( em, conn );
    }
    finally
    {
      definitionManager.closeEntityManager(em);
      exitServiceOperation( logPoint );
    }
  }

  /**
   * Checks for the JKS keystore file of the connection in the domain
   * configuration directory. If found, it is removed from the file system.
   *
   * @param conn the connection.
   */
  private void checkAndDeleteJksFile(Connection conn) {
    // If DOMAIN_HOME is unset, getenv returns null and the path begins with
    // "null/config/fmwconfig".
    final String JPS_CONFIG_DIR = System.getenv("DOMAIN_HOME") + "/config/fmwconfig";
    // Keyed by connection ID, e.g. ID 42 gives imaging-keystore-42.jks.
    String fileName = JPS_CONFIG_DIR + "/imaging-keystore-" + conn.getId() + ".jks";

    if (ServerUtils.fileExists(fileName)) {
      ServerUtils.deleteFile(fileName);
    }
  }

  private void verifyConnectionNotUsed( Connection conn ) throws ImagingException
  {
    // SYSTEM_VIEW lists applications regardless of the caller's own rights, so a connection used
    // by an app the caller cannot see still blocks the delete.
    DefinitionManager adminManager = new DefinitionManager<Application>(
          Application.class, DefinitionManager.Ability.SYSTEM_VIEW );
    List<NameId> applicationsByRepository = adminManager.listDefinitions(
                                      DefinitionManager.Ability.APP_BY_REPOSITORY,
                                      conn.getId() );
    List<NameId> applicationsByBpel = adminManager.listDefinitions(
        DefinitionManager.Ability.APP_BY_BPEL_CONNECTION,
        conn.getId() );
    // Repository usage is reported before BPEL usage; only the first non-empty list appears in the
    // message.
    if( applicationsByRepository.size() > 0 )
    {
      throw new ImagingException( SessionContext.getUserLocale(), "TCM-15001",
                                  new String[]{ applicationsByRepository.toString() } );
    }
    if( applicationsByBpel.size() > 0 )
    {
      throw new ImagingException( SessionContext.getUserLocale(), "TCM-15001",
                                  new String[]{ applicationsByBpel.toString() } );
    }
  }

  private void validateCreateConnection( Connection conn ) throws ImagingException
  {
    if( conn == null )
      throw new ImagingException( SessionContext.getUserLocale(), "TCM-15000");
    // A null existing definition means the name must be unique among all connections.
    definitionManager.performUniqueNameValidation( conn, /*existingDef*/ null );
    validateConnection( conn );
  }
  
  private void validateModifyConnection( Connection existingConn, Connection mergedConn, SectionSet sectionSet ) throws ImagingException
  {
    // Passing the existing definition lets the connection keep its own name without tripping the
    // uniqueness check.
    definitionManager.performUniqueNameValidation( mergedConn, existingConn );
    performModifySecurityValidation( sectionSet, existingConn );
    validateConnection( mergedConn );
  }

  /**
   * Screen for incorrect access.  A user must have granted modify or
   * grant-access permission.  Always, the user needs to have the grant-access
   * permission to change the security section information.
   * 
   * @param sectionSet
   * @param definition
   * @throws ImagingException
   */
  private void performModifySecurityValidation(SectionSet sectionSet,
        Definition definition ) throws ImagingException
  {
    // Without modify permission, a request is accepted only when SECURITY is its sole section.
    if( !definition.getPermissions().getModify() )
    {
      boolean accessOk = false;

      //  only the security section may have been modified
      if( sectionSet.contains( SectionFlag.SECURITY ) )
      {
        accessOk = true;

        EnumSet<SectionFlag> sectionFlags = sectionSet.getEnumSet();
        for( SectionFlag sectionFlag : sectionFlags )
          if( !sectionFlag.equals( SectionFlag.SECURITY ))
            accessOk = false;
      }

      if( !accessOk )
        throw new ImagingException( SessionContext.getUserLocale(), "TCM-06002");
    }
    // Applies even to users with modify permission: changing security always needs grant-access.
    if( sectionSet.contains( SectionFlag.SECURITY ) &&
        !definition.getPermissions().getGrantAccess() )
      throw new ImagingException( SessionContext.getUserLocale(), "TCM-06016");
  }
  
  /**
   * Perform validation of a Connection object.
   * 
   * @param conn - the connection to validate
   * @throws ImagingException
   * @throws ValidationException
   */
  public void validateConnection( Connection conn ) 
              throws ImagingException
  {
    // Permissions and history are computed, not supplied, so they are left out of validation.
    ConnectionValidator.Context context = new ConnectionValidator.Context( 
        Connection.SectionSet.allExcept( 
            SectionFlag.PERMISSIONS, SectionFlag.HISTORY ), conn );
    List<ValidationError> validationErrors = new ArrayList<ValidationError>();

    //if possible, get the errors from all validators, rather than just the first.
    Validator.validate( conn, context, validationErrors, ConnectionValidator.class );
    if( validationErrors.size() > 0 )
      throw new ValidationException( validationErrors );
  }
  
  /**
   * @param connectionId
   * @param sectionSet
   * @return the connection, or null if it was not found
   */
  private Connection getSingleConnection( 
            NameId connectionId,
            SectionSet sectionSet ) throws ImagingException
  {
    Connection returnConnection = null;
    // Only the sections requested are loaded, to avoid fetching history and security
    // unnecessarily.
    boolean loadHistory = sectionSet.contains( SectionFlag.HISTORY );   
    boolean loadSecurity = sectionSet.contains( SectionFlag.SECURITY );
    EntityManager em = null;
    
    try
    {
      em = definitionManager.openEntityManager();
      returnConnection = definitionManager.retrieveDefinition( em, connectionId, loadSecurity, loadHistory );
      if( returnConnection != null )
      {
        // Clears every section not in sectionSet before the detail fix-ups below, so they run only
        // when DETAILS was requested.
        utils.copySections( returnConnection, sectionSet );
        if( sectionSet.contains( SectionFlag.SECURITY ) )
        {
          List<Definition.Security> securityList = returnConnection.getSecurity();
          // Sorted to give callers a stable order of security entries.
          Collections.sort( securityList );
          policyManager.ensureSecurityItems( securityList );
          returnConnection.setSecurity( securityList );
        }

        //handle prior connection details if found
        if (returnConnection.getDetails() != null) {
          //remove the UCM version key, which should only be part of the persisted object
          final String CONNECTION_REPOSITORY_UCM_VERSION_KEY = "repository.UCM.version";
          Connection.Details details = returnConnection.getDetails();
          // The key set is a view of the details, so removing from it removes the entry; the break
          // ends the loop straight after the removal so iteration never resumes over the changed
          // set.
          Set<String> detailKeys = details.keySet();
          for (String detailKey : detailKeys) {
            if (detailKey.compareToIgnoreCase(CONNECTION_REPOSITORY_UCM_VERSION_KEY) == 0) {
              detailKeys.remove(detailKey);
              break;
            }
          }
          //handle legacy repository detail
          //if repository.admin is found we will remove it
          String deprecatedAdminKey = "repository.admin";
          if (details.containsKey(deprecatedAdminKey)) {
            details.remove(deprecatedAdminKey);            
          }
          //handle secondaries
          if (details.containsKey("repository.type")) {
            String repoType = details.get("repository.type");
            if (repoType != null && 
                (repoType.equalsIgnoreCase("UCM") || repoType.equalsIgnoreCase("IMR")) )  {
              //ucm or imr type, see if old patterned db exists
              if (details.containsKey("repository.machine")) {
                String machineName = details.get("repository.machine");                
                // A localhost machine is left under the old keys and is not moved into the
                // secondaries pool.
                if (machineName != null && machineName.compareTo("localhost") != 0) {
                  // Must run before the removes below, since updateMachinePool reads
                  // repository.machine and repository.port.
                  updateMachinePool(details);
                  //finally remove the old key
                  details.remove("repository.machine");
                  details.remove("repository.port");
                }
              }
            }
          }

          //handle backend Connections
          if (details.containsKey("bpel.machine") && 
              (details.containsKey("bpel.sslport") || details.containsKey("bpel.port")) && 
              !details.containsKey("bpel.front.address") == true ) {
            //get machine
            String machine = details.get("bpel.machine");
            // When both ports exist the SSL port wins.
            boolean usesSSL = details.containsKey("bpel.sslport");
            //get port
            String port = usesSSL ? details.get("bpel.sslport") : details.get("bpel.port");
            //set the provider and frontaddress keys
            String providerProtocol = null;
            String protocol = null;
            if (usesSSL) {
              //t3s
              providerProtocol = "t3s";
              //https
              protocol = "https";
            } else {
              providerProtocol = "t3";
              protocol = "http";
            }
            String frontMachine = machine;
            if (frontMachine.contains(",")) {
              //keep only the first machine
              int index = frontMachine.indexOf(",");
              frontMachine = frontMachine.substring(0, index);
              frontMachine = frontMachine.trim();
            }
            String provider = String.format("%s://%s:%s", providerProtocol, machine, port);
            String frontAddr = String.format("%s://%s:%s", protocol, frontMachine, port);
            details.remove("bpel.machine");
            details.remove("bpel.port");
            details.remove("bpel.sslport");
            details.put("bpel.front.address", frontAddr);
            details.put("bpel.provider", provider);
          }
        }
        
        // A connection type exposed as BPEL is converted to WORKFLOW, the type
        // the backend model uses, so that the Connection object is valid.
        if ( (returnConnection.getProperties() != null) && 
             (returnConnection.getProperties().getType().toString().equalsIgnoreCase("bpel")) )  {
          returnConnection.getProperties().setType(Connection.ConnectionType.WORKFLOW);
        }
      }
      else {
        // Not-found is logged at FINER and returned as null; callers decide whether that is an
        // error.
        logger.log(Level.FINER, "NameId {0}, not found.", connectionId.toString());
      }
    }
    catch( DatabaseException e )
    {
      // Both persistence failures are rethrown as the same TCM-00777 error with the cause kept.
      throw new ImagingException( SessionContext.getUserLocale(), e, "TCM-00777" );
    }
    catch( PersistenceException e )
    {
      throw new ImagingException( SessionContext.getUserLocale(), e, "TCM-00777" );
    }
    finally
    {
      // We need to tidy up!
      definitionManager.closeEntityManager(em);
    }

    return returnConnection;
  }
  
  /**
   * Moves the legacy repository machine and port into the secondary
   * MachinePort pool of the details.
   * @param details
   */
  private void updateMachinePool(Connection.Details details) {
    //obtain the secondary from details
    String machineName = details.get("repository.machine");
    String machinePort = details.get("repository.port");                
    String pool = details.get("repository.secondaries");
    MachinePort addToPool = new MachinePort(machineName, machinePort, MachinePort.Type.SECONDARY);
    List<MachinePort> machinePool = null;
    if (pool != null) {
      //parse them, and add the new one to the pool
      machinePool = MachinePort.parseMachines(MachinePort.Type.SECONDARY, pool);
      // Matching is by machine name only, ignoring case, so an existing entry with a different
      // port is kept unchanged.
      boolean found = false;
      for (MachinePort testMachine : machinePool) {
        if (testMachine.getMachineName().equalsIgnoreCase(machineName)) {
          found = true;
          break;
        }
      }
      if (!found) {
        //add to the front of the list
        machinePool.add(0, addToPool);
      }
    } else {
      //create a new pool
      machinePool = new ArrayList<MachinePort>();
      machinePool.add(addToPool);
    }
    //add it to the connection details
    details.remove("repository.secondaries");
    // The pool is written back in full, replacing the previous repository.secondaries value.
    String poolValue = MachinePort.createPersistenceString(MachinePort.Type.SECONDARY, machinePool);
    details.put("repository.secondaries", poolValue); 
  }

  public List<Connection> listRepositoryConnections(String repositoryType)
    throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation( "listRepositoryConnections" );
    try
    {
      SectionSet sectionSet = SectionSet.of(SectionFlag.PROPERTIES, SectionFlag.DETAILS);
      List<Connection> repositoryConnections = new ArrayList<Connection>();
      List<NameId> repoNameIds = this.listConnections(Connection.Ability.REPOSITORY);
      List<Connection> conns = this.getConnections(repoNameIds, sectionSet);
      
      //filter for the connections of the requested repository type
      for (Connection conn : conns) {
        // Assumes every repository connection has a repository.type detail; a missing value throws
        // NullPointerException.
        String otherRepositoryType = conn.getDetails().get("repository.type");
        // Type match ignores case, so "ucm" selects connections stored as "UCM".
        if (otherRepositoryType.equalsIgnoreCase(repositoryType)) {
          repositoryConnections.add(conn);
        }
      }
      return repositoryConnections;
    }
    finally
    {
      exitServiceOperation( logPoint );
    }
  }

  public RepositoryDetail getRepositoryDetails(Connection connection)
                          throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("getRepositoryDetails");
    try {
      return RepositoryManagerUtils.getRepositoryDetail(connection);
    }
    finally {
      exitServiceOperation(logPoint);
    }
  }
  
  public RepositoryDetail isRepositoryConfigured(Connection connection)
     throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("isRepositoryConfigured");
    try {
      RepositoryDetail repositoryDetail = new RepositoryDetail();
      //Need to get the configured information from repository for imaging
                  
      //Obtain some repository information            
      if( connection.getProperties().getType() == Connection.ConnectionType.REPOSITORY ) {
        RepositoryInitializer repository = RepositoryInitializer.getInstance( connection, SessionContext.getSessionData() );   
        repositoryDetail.setImagingCapable( repository.isRepositoryConfigured() );
        repositoryDetail.setRepositoryType( repository.getRepositoryType() );
      }
      return repositoryDetail;       
    } finally {
      exitServiceOperation(logPoint);
    }    
  }

  
}
