// Stand-in for the server-platform portability layer's platform description.
package oracle.jrf;

/**
 * Describes the application server the program runs in.
 */
public interface ServerPlatformSupport
{
  boolean isWebLogic();

  String getPlatformName();
}
