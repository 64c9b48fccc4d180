// Stand-in for the application server's deployed-application context.
package weblogic.application;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The context of a deployed application: its deployment parameters.
 */
public class ApplicationContext
{
  private final Map<String, String> parameters;

  public ApplicationContext(Map<String, String> parameters)
  {
    this.parameters = Collections.unmodifiableMap(new HashMap<String, String>(parameters));
  }

  /** The value of the application parameter, or null if it is not set. */
  public String getApplicationParameter(String name)
  {
    return parameters.get(name);
  }
}
