// Stand-in for the web services stack's WS-Inspection model: an inspection document.
package oracle.j2ee.ws.wsil;

import java.util.ArrayList;
import java.util.List;

/**
 * An &lt;inspection&gt; document: its services and links in document order.
 */
public class Inspection
{
  final List<Service> services = new ArrayList<Service>();
  final List<Link> links = new ArrayList<Link>();

  Inspection()
  {
  }

  public List<Service> getServices()
  {
    return services;
  }

  public List<Link> getLinks()
  {
    return links;
  }
}
