/*
 * Runs its own server with a content server on a free port, after shutting the shared test host
 * down. It checks content-server connections through ConnectionService: create, read, modify, list
 * and delete, plus refusals for bad details, an unreachable server, and a connection still used by
 * an application. The domain is prepared with an admin user and a repository named Content at that
 * port, so both tests find Content already listed. The second test restarts the server and
 * reassigns the static field, so the AfterAll stop acts on whichever server is current.
 */
package oracle.imaging.repository.ucm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import host.ApplicationServer;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.repository.RepositoryDetail;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Content-server connections, with the program started as the README shows: the content server
 * on ucm.port and an autoinit.cfg whose config.Repositories points at it.
 */
public class UcmConnectionTest
{
  /**
   * Kept static so the restart in the second test starts from the same settings, including the
   * same content-server port.
   */
  private static final Properties settings = new Properties();
  private static ApplicationServer server;
  private static String port;

  @BeforeAll
  static void start() throws Exception
  {
    // The shared host goes down first so this class can start its own server on the prepared
    // domain.
    TestHost.shutdown();
    port = freePort();
    TestHost.prepareDomain("IPM_ADMIN=admin\nconfig.Repositories=ucm://localhost:" + port + "?name=Content\n");
    settings.setProperty("db.port", "0");
    settings.setProperty("http.port", "0");
    settings.setProperty("ucm.port", port);
    server = ApplicationServer.start(settings);
  }

  @AfterAll
  static void stop()
  {
    server.stop();
  }

  private static String freePort() throws Exception
  {
    // Binding port 0 on loopback lets the system pick an unused port. The socket closes on leaving
    // the try block, freeing the port for the caller.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return String.valueOf(socket.getLocalPort());
    }
  }

  @Test
  public void createModifyGetListDelete() throws Exception
  {
    ConnectionService service = Ucm.login("admin").getConnectionService();
    assertTrue(Ucm.names(service.listConnections(Connection.Ability.REPOSITORY)).contains("Content"));

    // A direct client connection to the content server's idc address, made before any connection
    // record is created.
    assertTrue(RidcConnection.getConnection(null, "Content", "admin", "idc://localhost:" + port).isIntradocConnection());
    Connection archive = Ucm.connection("Archive", port);
    // Checks the content server before the connection is stored: it must report imaging capability
    // and the expected repository type.
    RepositoryDetail detail = ((ConnectionServiceImpl)service).isRepositoryConfigured(archive);
    assertTrue(detail.isImagingCapable());
    assertEquals(RepositoryDetail.TYPE.UCM11G, detail.getRepositoryType());
    NameId id = service.createConnection(archive);

    Connection stored = service.getConnection(id, Connection.SectionSet.of(Connection.SectionFlag.PROPERTIES,
                                                                           Connection.SectionFlag.DETAILS));
    // Details filled in on creation: type, the port as given, and the system guid marked as
    // updated.
    assertEquals("UCM", stored.findDetailValue("repository.type"));
    assertEquals(port, stored.findDetailValue("repository.port"));
    assertEquals("true", stored.findDetailValue("repository.updated.systemguid"));
    // A secondaries value with spaces around host and port is stored trimmed as localhost:port.
    stored.getDetails().put("repository.secondaries", " localhost : " + port);
    service.modifyConnection(stored, Connection.SectionSet.of(Connection.SectionFlag.DETAILS));
    assertEquals("localhost:" + port, service.getConnection(id, Connection.SectionSet.of(Connection.SectionFlag.DETAILS))
                                             .findDetailValue("repository.secondaries"));

    assertTrue(Ucm.names(service.listConnections(Connection.Ability.REPOSITORY)).containsAll(List.of("Content", "Archive")));
    // Archive is listed as a repository but not as a workflow connection.
    assertFalse(Ucm.names(service.listConnections(Connection.Ability.WORKFLOW)).contains("Archive"));

    service.deleteConnection(id);
    assertFalse(Ucm.names(service.listConnections(Connection.Ability.VIEW)).contains("Archive"));
    // After deletion, Archive is gone from the VIEW list and reading it gives a single code.
    // Ucm.codes collects the codes a call throws, in order.
    assertEquals(List.of("TCM-00026"), Ucm.codes(() -> service.getConnection(id, Connection.SectionSet.all())));
  }

  @Test
  public void refusesBadDetailsAServerNotThereAndDeletingWhatApplicationsUse() throws Exception
  {
    ServicesFactory admin = Ucm.login("admin");
    ConnectionService service = admin.getConnectionService();
    Connection remote = Ucm.connection("Remote", port);
    remote.getDetails().put("repository.machine", "content.example.com");
    // A machine other than localhost gives one code.
    assertEquals(List.of("VM-10012"), Ucm.codes(() -> service.createConnection(remote)));
    Connection badPort = Ucm.connection("Bad port", "70000");
    badPort.getDetails().put("repository.user", "weblogic");
    // Port 70000, above 65535, together with a user detail gives two codes from one call, in this
    // order.
    assertEquals(List.of("VM-10004", "VM-10010"), Ucm.codes(() -> service.createConnection(badPort)));
    Connection noMachine = Ucm.connection("No machine", port);
    noMachine.getDetails().remove("repository.machine");
    assertEquals(List.of("VM-10011"), Ucm.codes(() -> service.createConnection(noMachine)));
    // A free port with nothing listening is refused with a code of its own.
    assertEquals(List.of("TCM-00787"), Ucm.codes(() -> service.createConnection(Ucm.connection("Nobody", freePort()))));

    NameId shared = service.createConnection(Ucm.connection("Shared", port));
    NameId app = admin.getApplicationService().createApplication(
      Ucm.application("Letters", shared, "DefaultFileStore", Ucm.field("Sender", FieldType.TEXT, 0)));
    // An application built on Shared blocks deleting the connection.
    assertEquals(List.of("TCM-15001"), Ucm.codes(() -> service.deleteConnection(shared)));

    // the connection, the application and the content server's part of it outlive a restart
    server.stop();
    // Reassigned so that the AfterAll stop acts on the restarted server and not on the one already
    // stopped.
    server = ApplicationServer.start(settings);
    admin = Ucm.login("admin");
    // admin is reassigned and so cannot be captured by a lambda; restarted is a fresh effectively
    // final local that can.
    ConnectionService restarted = admin.getConnectionService();
    assertEquals(List.of("TCM-15001"), Ucm.codes(() -> restarted.deleteConnection(shared)));
    // After the restart the application keeps its two document security entries, and deleting the
    // application first lets the connection be deleted.
    assertEquals(2, admin.getApplicationService().getApplication(app, Application.SectionSet.of(
      Application.SectionFlag.DOCUMENTSECURITY)).getDocumentSecurity().size());
    admin.getApplicationService().deleteApplication(app);
    restarted.deleteConnection(shared);
    assertFalse(Ucm.names(restarted.listConnections(Connection.Ability.VIEW)).contains("Shared"));
  }
}
