// Stand-in for the web services stack's WS-Inspection model: an abstract (free text).
package oracle.j2ee.ws.wsil;

/**
 * The text of an &lt;abstract&gt; element.
 */
public class Abstract
{
  private final String value;

  Abstract(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }
}
