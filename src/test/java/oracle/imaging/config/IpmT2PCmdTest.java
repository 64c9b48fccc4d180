/*
 * Tests the ipmt2p copy and paste operations with two hosts started one after the other on
 * separate data folders. The first host gets a content server connection, an application, a
 * search, an input, a changed setting and an AXF_SOLUTIONS row, and performIPMCopyConfig returns
 * all of it as XML, which is checked by unmarshalling it to IpmT2PExportData. The second host
 * starts with only the users file; it gets the table and another setting value, receives the copy
 * with the content server port rewritten, and is checked for each kind of object, including on the
 * content server. A second paste must drop an application the copy does not hold, and text that is
 * not a copy must be refused with nothing changed.
 */
package oracle.imaging.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import javax.management.MBeanException;
import javax.xml.bind.JAXB;

import host.ApplicationServer;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ServicesFactory;
import oracle.imaging.SystemSecurity;
import oracle.imaging.TestHost;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;

import org.junit.jupiter.api.Test;

/**
 * The configuration copy MBean (oracle.imaging:type=ipmt2p): a copy of one system pasted on
 * another, empty one in a second data folder, each with its content server.
 */
public class IpmT2PCmdTest
{
  /**
   * Created on both systems; the paste on the second fills the table's rows.
   */
  private static final String AXF_TABLE = "CREATE TABLE AXF_SOLUTIONS (SOLUTION_NAMESPACE VARCHAR(100), DESCRIPTION VARCHAR(200))";

  /**
   * The copy holds definitions, settings, connections, system security and the
   * integration tables; pasted on the empty system it rebuilds them, its definitions created on
   * the content server; a second paste keeps the content server's application and removes one
   * the copy does not hold.
   */
  @Test
  public void copiesAndPastesConfiguration() throws Exception
  {
    // The shared host is stopped so that a new domain whose administrator is admin can be prepared
    // and started here.
    TestHost.shutdown();
    TestHost.prepareDomain("IPM_ADMIN=admin\n");
    File domain = TestHost.domain();
    ApplicationServer server = ApplicationServer.start(TestHost.freePorts());
    String xml;
    String port = server.getSetting("ucm.port");
    try
    {
      // MaxSearchResults is set to 321 here; the copy reports it under the setting name
      // UIMaxSearchResults as the string "321".
      Admin.set("MaxSearchResults", 321);
      File content = Admin.connectionFile("Content", Connection.ConnectionType.REPOSITORY, "repository.type", "UCM",
                                          "repository.machine", "localhost", "repository.port", port);
      Admin.invoke("cmd", "createIPMConnection", content.getPath(), Locale.US);
      ServicesFactory admin = Admin.login();
      NameId letters = Admin.application(admin, "Letters", "Content", "DefaultFileStore", "Subject");
      Admin.search(admin, "Letter Search", letters, "Subject");
      Admin.input(admin, "Letter Input", letters, "Subject");
      Admin.update(AXF_TABLE);
      Admin.update("INSERT INTO AXF_SOLUTIONS VALUES (?, ?)", "Letters", "Letter answers");
      xml = (String)Admin.invoke("ipmt2p", "performIPMCopyConfig");
    }
    finally
    {
      // Stopping the first host in finally frees it before the second starts, even when building
      // the source fails.
      server.stop();
    }
    IpmT2PExportData copy = JAXB.unmarshal(new StringReader(xml), IpmT2PExportData.class);
    assertEquals("Letters", copy.getApplications().get(0).getName());
    assertEquals("Letter Search", copy.getSearches().get(0).getName());
    assertEquals("Letter Input", copy.getInputs().get(0).getName());
    assertEquals("321", copy.getMBeanSetting("UIMaxSearchResults"));
    assertEquals("Content", copy.getConnections().get(0).getName());
    assertEquals("admin", copy.getConnectionSystemSecurity().get(0).getName());
    assertEquals("AXF_SOLUTIONS", copy.getAxfConfiguration().getTables().get(0).getName());

    // The second data folder sits beside the first with a -b suffix; any earlier one is removed
    // deepest path first, because File.delete removes only empty folders.
    File second = new File(domain.getPath() + "-b");
    if (second.exists())
      try (Stream<Path> paths = Files.walk(second.toPath()))
      {
        paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    second.mkdirs();
    // The users file is copied so that admin exists on the second host.
    Files.copy(new File(domain, "users.properties").toPath(), new File(second, "users.properties").toPath());
    Properties settings = TestHost.freePorts();
    settings.setProperty("data.dir", second.getPath());
    server = ApplicationServer.start(settings);
    try
    {
      // 50 differs from the copied 321, so reading 321 afterwards shows that the paste set it.
      Admin.set("MaxSearchResults", 50);
      Admin.update(AXF_TABLE);
      // the copy is pointed at this system's content server, as for a move to production
      String paste = xml.replace("<value>" + port + "</value>", "<value>" + server.getSetting("ucm.port") + "</value>");
      Admin.invoke("ipmt2p", "performIPMPasteConfig", paste);
      ServicesFactory admin = Admin.login();
      assertEquals(List.of("Letters"), names(admin.getApplicationService().listApplications(Application.Ability.VIEW)));
      assertEquals(List.of("Letter Search"), names(admin.getSearchService().listSearches(Search.Ability.VIEW)));
      assertEquals(List.of("Letter Input"), names(admin.getInputService().listInputs(Input.Ability.VIEW)));
      assertEquals(List.of("Content"), names(admin.getConnectionService().listConnections(Connection.Ability.VIEW)));
      assertEquals("admin", admin.getSecurityService().getSystemSecurity(SystemSecurity.SystemArea.INPUTS).get(0).getName());
      assertEquals(321, Admin.get("MaxSearchResults"));
      assertEquals(List.of("Letters"), Admin.query("SELECT SOLUTION_NAMESPACE FROM AXF_SOLUTIONS"));
      assertEquals(List.of("Letters"), contentServerApplications());

      // Extra is created on the target only; the next paste of the same copy must remove it there
      // and on the content server.
      Admin.application(admin, "Extra", "Content", "DefaultFileStore", "Subject");
      assertEquals(List.of("Extra", "Letters"), contentServerApplications());
      Admin.invoke("ipmt2p", "performIPMPasteConfig", paste);
      assertEquals(List.of("Letters"), names(Admin.login().getApplicationService().listApplications(Application.Ability.VIEW)));
      assertEquals(List.of("Letters"), contentServerApplications());
    }
    finally
    {
      server.stop();
    }
  }

  /** What is not a copy is refused before anything is cleared. */
  @Test
  public void refusesWhatIsNotACopy() throws Exception
  {
    TestHost.start();
    // The paste refuses text that is not a copy with a message starting "Illegal argument".
    assertTrue(assertThrows(MBeanException.class, () -> Admin.invoke("ipmt2p", "performIPMPasteConfig", "<settings/>"))
                 .getTargetException().getMessage().startsWith("Illegal argument"));
    // The only connection afterwards is still Local, so nothing was cleared before the refusal.
    assertEquals(List.of("Local"), names(TestHost.agent().getConnectionService().listConnections(Connection.Ability.VIEW)));
  }

  private static List<String> names(List<NameId> nameIds)
  {
    // Names are sorted so comparisons do not depend on the order of the listing.
    return nameIds.stream().map(NameId::getName).sorted().toList();
  }

  /** The applications the content server of "Content" holds. */
  private static List<String> contentServerApplications() throws Exception
  {
    // The agent's services read the Content connection as stored on the running host.
    InProcessServicesFactory agent = (InProcessServicesFactory)ServicesFactory.login(new AgentUserToken(), Locale.US);
    Connection content = agent.getConnectionService().getConnection(new NameId("Content"), Connection.SectionSet.all());
    // The repository manager is called with the agent's session data in the thread's
    // SessionContext; removing it in finally leaves the thread without that session afterwards.
    SessionContext.getThreadLocal().set(agent.getSessionData());
    try
    {
      return names(RepositoryManagerFactory.getInstance(content).listApplications());
    }
    finally
    {
      SessionContext.getThreadLocal().remove();
    }
  }
}
