// Stand-in for the web services stack's WS-Inspection model: a service description reference.
package oracle.j2ee.ws.wsil;

/**
 * A &lt;description&gt; of a service: where the description (e.g. a WSDL) is and its namespace.
 */
public class Description
{
  private final String location;
  private final String referencedNamespace;

  Description(String location, String referencedNamespace)
  {
    this.location = location;
    this.referencedNamespace = referencedNamespace;
  }

  public String getLocation()
  {
    return location;
  }

  /** The referencedNamespace attribute; "" when absent. */
  public String getReferencedNamespace()
  {
    return referencedNamespace;
  }
}
