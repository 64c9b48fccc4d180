// Stand-in for the web services stack's WS-Inspection model: a service name.
package oracle.j2ee.ws.wsil;

/**
 * The text of a service's &lt;name&gt; element.
 */
public class Name
{
  private final String value;

  Name(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }
}
