// Stand-in for the server-platform portability layer's factory.
package oracle.jrf;

/**
 * Gives the platform description of this host. The host (host.ApplicationServer) plays the
 * application server whose interfaces the weblogic.* stand-ins provide, so it reports as one.
 */
public class ServerPlatformSupportFactory
{
  private static final ServerPlatformSupport HOST = new ServerPlatformSupport()
  {
    public boolean isWebLogic()
    {
      return true;
    }

    public String getPlatformName()
    {
      return "weblogic";
    }
  };

  public static ServerPlatformSupport getInstance() throws PortabilityLayerException
  {
    // This always reports WebLogic, whereas the real factory detects the server it runs in.
    return HOST;
  }
}
