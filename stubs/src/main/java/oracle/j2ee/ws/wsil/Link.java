// Stand-in for the web services stack's WS-Inspection model: a link to another document.
package oracle.j2ee.ws.wsil;

/**
 * A &lt;link&gt; of an inspection document, e.g. to another WS-Inspection document.
 */
public class Link
{
  private final String location;
  private final String referencedNamespace;

  Link(String location, String referencedNamespace)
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
