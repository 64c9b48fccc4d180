// Stand-in for the web services stack's WS-Inspection model: a service entry.
package oracle.j2ee.ws.wsil;

import java.util.ArrayList;
import java.util.List;

/**
 * A &lt;service&gt; of an inspection document with its abstracts, names and descriptions in
 * document order.
 */
public class Service
{
  final List<Abstract> abstracts = new ArrayList<Abstract>();
  final List<Name> names = new ArrayList<Name>();
  final List<Description> descriptions = new ArrayList<Description>();

  Service()
  {
  }

  public List<Abstract> getAbstracts()
  {
    return abstracts;
  }

  public List<Name> getNames()
  {
    return names;
  }

  public List<Description> getDescriptions()
  {
    return descriptions;
  }
}
