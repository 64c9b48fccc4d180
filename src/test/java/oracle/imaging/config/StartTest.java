/*
 * Runs a full start of the application server on a freshly prepared domain, then stops it and
 * starts it again with the same settings. The first run checks that three MBeans are registered
 * under the oracle.imaging domain, that the configured result limit comes back as the
 * MaxSearchResults attribute, and that the IPM_ADMIN user is the first applications-area system
 * security entry, with administrator rights. It then seeds a connection named Local. The second
 * run begins only after the first server has stopped, and checks that both the connection and the
 * limit are still there.
 */
package oracle.imaging.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import host.ApplicationServer;

import oracle.imaging.Connection;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.SystemSecurity;
import oracle.imaging.TestHost;
import oracle.imaging.factory.AgentUserToken;

import org.junit.jupiter.api.Test;

/**
 * The program's start as the README shows it: the host starts the listeners on $DOMAIN_HOME,
 * auto-configuration applies autoinit.cfg, the MBeans are registered, IpmSystemInit seeds a
 * file-system connection, and a second start finds the same data.
 */
public class StartTest
{
  @Test
  public void startsConfiguresSeedsAndRestarts() throws Exception
  {
    // Runs before the domain is prepared, so the start below reads the domain content written on
    // the next lines.
    TestHost.shutdown();
    File domain = TestHost.domain();
    TestHost.prepareDomain("IPM_ADMIN=admin\nconfig.MaxSearchResults=250\n");
    // The same Properties object is passed to both starts, so the restart uses the same port
    // settings.
    Properties settings = TestHost.freePorts();

    ApplicationServer server = ApplicationServer.start(settings);
    try
    {
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      ObjectName config = new ObjectName("oracle.imaging:type=config");
      assertTrue(mbs.isRegistered(config));
      assertTrue(mbs.isRegistered(new ObjectName("oracle.imaging:type=cmd")));
      assertTrue(mbs.isRegistered(new ObjectName("oracle.imaging:type=ipmt2p")));
      // The int 250 is boxed to Integer for the comparison, so a Long attribute of the same value
      // would fail this check.
      assertEquals(250, mbs.getAttribute(config, "MaxSearchResults"));

      ServicesFactory factory = ServicesFactory.login(new AgentUserToken(), Locale.getDefault());
      List<SystemSecurity> admins =
        factory.getSecurityService().getSystemSecurity(SystemSecurity.SystemArea.APPLICATIONS);
      assertEquals("admin", admins.get(0).getName());
      assertTrue(admins.get(0).getPermissions().getAdministrator());

      TestHost.seed(server, "fsr://" + new File(domain, "fsr").getAbsolutePath() + "?name=Local");
      assertTrue(connectionNames().contains("Local"));
    }
    finally
    {
      // Stopping in finally brings the server down even when an assertion above fails, before the
      // second start is attempted.
      server.stop();
    }

    // Nothing is seeded on this run, so finding Local here shows that the earlier seed was stored
    // with the domain.
    server = ApplicationServer.start(settings);
    try
    {
      assertTrue(connectionNames().contains("Local"));
      assertEquals(250, ManagementFactory.getPlatformMBeanServer()
                          .getAttribute(new ObjectName("oracle.imaging:type=config"), "MaxSearchResults"));
    }
    finally
    {
      server.stop();
    }
  }

  /**
   * Logs in again on each call and returns the names of the connections the agent user may view,
   * in the order the service lists them.
   */
  private static List<String> connectionNames() throws Exception
  {
    ServicesFactory factory = ServicesFactory.login(new AgentUserToken(), Locale.getDefault());
    return factory.getConnectionService().listConnections(Connection.Ability.VIEW).stream()
                  .map(NameId::getName).toList();
  }
}
