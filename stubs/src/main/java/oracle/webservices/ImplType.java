// Stand-in for the web services stack's choice of client implementation.
package oracle.webservices;

/**
 * The web services implementation a {@link WsMetaFactory} serves.
 */
public enum ImplType
{
  /** The JAX-WS implementation on the class path. */
  JRF
}
