/*
 * Starts a server of its own on a freshly prepared domain and signs in alice, then bob. It checks
 * that only alice, the first to sign in, administers each area from APPLICATIONS to SOLUTIONS.
 */
package oracle.imaging.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Properties;

import host.ApplicationServer;

import oracle.imaging.SecurityService;
import oracle.imaging.SystemSecurity.SystemArea;
import oracle.imaging.TestHost;
import oracle.imaging.security.SecurityCases;

import org.junit.jupiter.api.Test;

/**
 * A system started with no administrator named (database profile): the first user to sign in
 * becomes the administrator of every area.
 */
public class SeedSystemSecurityTest
{
  @Test
  public void firstUserToSignInAdministersTheSystem() throws Exception
  {
    TestHost.shutdown();
    TestHost.prepareDomain("");
    Properties settings = TestHost.freePorts();
    ApplicationServer server = ApplicationServer.start(settings);
    try
    {
      SecurityService alice = SecurityCases.login("alice").getSecurityService();
      SecurityService bob = SecurityCases.login("bob").getSecurityService();
      for (SystemArea area : EnumSet.range(SystemArea.APPLICATIONS, SystemArea.SOLUTIONS))
      {
        // The area name is the failure message, so a failing assertion names the area.
        assertTrue(alice.getSystemPermissions(area).getAdministrator(), area.name());
        assertFalse(bob.getSystemPermissions(area).getAdministrator(), area.name());
        // alice is the first entry in each area's security list.
        assertEquals("alice", alice.getSystemSecurity(area).get(0).getName());
      }
      // INTEGRATIONS lies outside the range checked above, and it is not handed to alice.
      assertFalse(alice.getSystemPermissions(SystemArea.INTEGRATIONS).getAdministrator());
    }
    finally
    {
      // The server is stopped in finally, so a failed assertion leaves no server running for later
      // classes.
      server.stop();
    }
  }
}
