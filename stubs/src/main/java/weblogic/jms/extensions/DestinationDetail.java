// Stand-in for the application server's JMS destination detail.
package weblogic.jms.extensions;

/**
 * Describes a JMS destination that became available or unavailable.
 */
public class DestinationDetail
{
  private final String jndiName;
  private final Object destination;

  public DestinationDetail(String jndiName, Object destination)
  {
    this.jndiName = jndiName;
    this.destination = destination;
  }

  public String getJNDIName()
  {
    return jndiName;
  }

  public Object getDestination()
  {
    return destination;
  }
}
