// Stand-in for the web services stack's client factory, handing on to JAX-WS.
package oracle.webservices;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Creates JAX-WS client services.
 */
public class ClientFactory
{
  ClientFactory()
  {
  }

  /** A service with no WSDL; the caller adds its ports. */
  public Service create(QName serviceName)
  {
    return Service.create(serviceName);
  }
}
