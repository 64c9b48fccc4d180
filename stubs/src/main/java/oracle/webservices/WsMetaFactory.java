// Stand-in for the web services stack's factory of client factories, handing on to JAX-WS.
package oracle.webservices;

/**
 * Gives the client factory of one web services implementation.
 */
public class WsMetaFactory
{
  private WsMetaFactory()
  {
  }

  /** Only {@link ImplType#JRF} exists: the JAX-WS implementation on the class path. */
  public static WsMetaFactory newInstance(ImplType implType)
  {
    return new WsMetaFactory();
  }

  public ClientFactory createClientFactory()
  {
    return new ClientFactory();
  }
}
