/*
 * Starts a new application server on free ports in a freshly prepared domain. It then writes
 * ipm-init.properties into the domain folder and runs TestHost.seed. Through the agent login it
 * checks that the file's values were taken: the connections and their details, the administrator's
 * security on the seeded connection and on five system areas, and the MaxSearchResults setting. It
 * also checks that the named administrator can log in and see the connections. The server is
 * stopped in the finally block whatever the assertions do.
 */
package oracle.imaging.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.management.ObjectName;

import host.ApplicationServer;

import oracle.imaging.Connection;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.SystemSecurity;
import oracle.imaging.TestHost;
import oracle.imaging.UserToken;
import oracle.imaging.factory.AgentUserToken;

import org.junit.jupiter.api.Test;

import weblogic.security.Security;

/**
 * IpmSystemInit, run in its own JVM as an administrator runs it, seeds a new system (one
 * whose autoinit.cfg names no administrator) from ipm-init.properties in the home folder.
 */
public class IpmSystemInitTest
{
  @Test
  public void seedsNewSystemFromPropertiesFile() throws Exception
  {
    // The test host is shut down before a new domain is prepared, so the server started below runs
    // on its own domain and on the ports freePorts picks.
    TestHost.shutdown();
    TestHost.prepareDomain("");
    Properties settings = TestHost.freePorts();
    ApplicationServer server = ApplicationServer.start(settings);
    try
    {
      ServicesFactory agent = ServicesFactory.login(new AgentUserToken(), Locale.US);
      // Before seeding, the searches area has no system security at all; after it, the loop below
      // expects admin as its first entry.
      assertEquals(List.of(), agent.getSecurityService().getSystemSecurity(SystemSecurity.SystemArea.SEARCHES));
      File domain = TestHost.domain();
      // The datasource uses the database port the started server reports. config.Repositories
      // holds two URIs separated by ";", each naming its connection in the name parameter: an FSR
      // folder under the domain called Seeded and a workflow address called Flow.
      Files.writeString(new File(domain, "ipm-init.properties").toPath(),
                        "ipm_ds=127.0.0.1:" + server.getSetting("db.port") + ":ipm\nIPM_SCHEMA_NAME=ipm\nIPM_SCHEMA_PWD=ipm\n"
                        + "IPM_ADMIN=admin\nconfig.MaxSearchResults=77\nconfig.Repositories=fsr://"
                        + new File(domain, "fsr").getPath() + "?name=Seeded;bpel://localhost/soa-infra?name=Flow\n");
      // the properties file wins over the environment TestHost.seed sets
      TestHost.seed(server, "fsr:///unused?name=Unused");

      // Only the two connections from the file exist, listed as Flow then Seeded; the Unused
      // repository passed to seed does not appear.
      assertEquals(List.of("Flow", "Seeded"), agent.getConnectionService().listConnections(Connection.Ability.VIEW).stream()
                                        .map(NameId::getName).toList());
      Connection seeded = agent.getConnectionService().getConnection(new NameId("Seeded"), Connection.SectionSet.all());
      // The path of the fsr URI becomes the connection's fsr.path detail as it was written.
      assertEquals(new File(domain, "fsr").getPath(), seeded.getDetails().get("fsr.path"));
      // The user named by IPM_ADMIN is the first security entry of the seeded connection.
      assertEquals("admin", seeded.getSecurity().get(0).getName());
      // a workflow address without a port is used without one
      assertEquals("http://localhost/", agent.getConnectionService().getConnection(new NameId("Flow"), Connection.SectionSet.all())
                                          .getDetails().get("bpel.front.address"));
      // Each of these five areas must list admin first, with the administrator permission set.
      for (SystemSecurity.SystemArea area : new SystemSecurity.SystemArea[] { SystemSecurity.SystemArea.APPLICATIONS,
             SystemSecurity.SystemArea.CONNECTIONS, SystemSecurity.SystemArea.INPUTS, SystemSecurity.SystemArea.SEARCHES,
             SystemSecurity.SystemArea.SOLUTIONS })
      {
        SystemSecurity security = agent.getSecurityService().getSystemSecurity(area).get(0);
        assertEquals("admin", security.getName());
        assertTrue(security.getPermissions().getAdministrator());
      }
      // A config. key in the file sets the attribute of the same name, without the prefix, on the
      // oracle.imaging:type=config MBean; 77 is read back as a number.
      assertEquals(77, ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("oracle.imaging:type=config"),
                                                                              "MaxSearchResults"));
      // Logging in as admin under the subject TestHost builds shows that the seeded user itself,
      // not only the agent, can view both connections.
      ServicesFactory admin = Security.runAs(TestHost.subject("admin"), (PrivilegedExceptionAction<ServicesFactory>)
                                             () -> ServicesFactory.login(new UserToken(), Locale.US));
      assertEquals(List.of("Flow", "Seeded"), admin.getConnectionService().listConnections(Connection.Ability.VIEW).stream()
                                        .map(NameId::getName).toList());
    }
    finally
    {
      // Runs even when an assertion fails, so the server started above is stopped.
      server.stop();
    }
  }
}
