/*
 * Wraps a workflow-type Connection and reads BPEL endpoint settings and credentials from its
 * details. The static factories load connections through a shared connection service, which the
 * static initializer switches to system view. A wrapper then builds JNDI properties from the
 * provider URL and a credential found by the configured CSF key.
 */
package oracle.imaging.connection;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.security.opss.CSFManager;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.credstore.PasswordCredential;

public class BpelConnectionUtil
{
  /**
   * Shared by all instances and static methods, and switched to system view once when the class
   * initializes.
   */
  private static ConnectionServiceImpl connectionService = new ConnectionServiceImpl();
  protected Connection connection;
  protected Connection.Details connectionDetails;


  protected BpelConnectionUtil(Connection connection)
  {
    // Rejects connections of any other type, so every instance wraps a WORKFLOW connection.
    if (connection.getProperties().getType() != Connection.ConnectionType.WORKFLOW)
    {
      throw new IllegalArgumentException("Not a Workflow connection");
    }
    this.connection = connection;
    this.connectionDetails = connection.getDetails();
  }

  public static BpelConnectionUtil getInstance(NameId connectionNameId) throws ImagingException
  {
    // Loads every section except history and security.
    Connection.SectionSet sections = Connection.SectionSet.allExcept(new Connection.SectionFlag[]{
      Connection.SectionFlag.HISTORY, Connection.SectionFlag.SECURITY});
    Connection connection = connectionService.getConnection(connectionNameId, sections);
    // Returns null when the service finds no connection. Otherwise it returns a wrapper, whose
    // constructor throws IllegalArgumentException for a non-workflow connection.
    if (connection != null)
    {
      return getInstance(connection);
    }
    return null;
  }

  public static List<NameId> listConnections() throws ImagingException
  {
    return connectionService.listConnections(Connection.Ability.WORKFLOW);
  }

  public static BpelConnectionUtil getInstance(Connection connection)
  {
    return new BpelConnectionUtil(connection);
  }

  public String getProviderUrl()
  {
    String provider = this.connectionDetails.get("bpel.provider");
    return provider;
  }
  public String getFrontEndUrl()
  {
    String provider = this.connectionDetails.get("bpel.front.address");
    return provider;
  }
  public String getProviderUrlWsil()
  {
    String frontAddr = this.connectionDetails.get("bpel.front.address");
    return String.format("%s/inspection.wsil/", frontAddr);
  }
  public PasswordCredential getCredential() throws ImagingException
  {
    String csfKey = this.connectionDetails.get("bpel.csf.key");
    return getCredentialFromKey(csfKey);
  }
  public PasswordCredential getCredentialFromKey(String csfKey) throws ImagingException
  {
    PasswordCredential credential = CSFManager.getCSFCredential(csfKey);
    // Turns a missing credential into an ImagingException that carries the key, so callers never
    // receive null.
    if (credential == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-09035", new String[]{csfKey});
    }
    return credential;
  }
  
  public Hashtable getJndiProperties() throws ImagingException
  {
    String initialContextFactory = "weblogic.jndi.WLInitialContextFactory"; 
    // The credential is fetched first, so a missing one throws before any property is set.
    PasswordCredential credential = getCredential();
    
    Hashtable jndiProps = new Hashtable();
    jndiProps.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
    jndiProps.put(Context.PROVIDER_URL, getProviderUrl());
    jndiProps.put(Context.SECURITY_PRINCIPAL, credential.getName());
    // The password is converted to a String with String.valueOf before being stored.
    jndiProps.put(Context.SECURITY_CREDENTIALS, String.valueOf(credential.getPassword()));

    return jndiProps;
  }
  public Connection getConnection()
  {
    return connection;
  }

  /**
   * Static initializers run in textual order, so connectionService has already been created when
   * this block runs.
   */
  static
  {
    connectionService.enableSystemView(RepositoryManagerFactory.class);
  }
}
