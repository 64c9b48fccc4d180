/*
 * Available only when the server is in Fusion Apps mode and the base profile reports it is
 * available.
 */
package oracle.imaging.security.opss;

import oracle.imaging.config.ServerInfo;

public class OpssFASecurityProfile extends OpssSecurityProfile
{
  @Override
  public boolean isAvailable()
  {
    return ServerInfo.isFusionAppsMode() && super.isAvailable();
  }
}
