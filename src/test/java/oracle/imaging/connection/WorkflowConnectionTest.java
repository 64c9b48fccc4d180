/*
 * Drives the connection service through create, get, modify, list and delete for workflow
 * connections, using helpers statically imported from WorkflowHost (login, connection, address,
 * workflow, application, config, names, codes). A refused call is checked by comparing the list of
 * codes that codes collects from it. The second test creates connections with a bad address or
 * key, changes the key of the connection returned by workflow(), and binds an application to that
 * connection, which makes deleting it fail.
 */
package oracle.imaging.connection;

import static oracle.imaging.bpel.WorkflowHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;

import org.junit.jupiter.api.Test;

/**
 * Workflow connections through the connection service, checked against the workflow server
 * replacement's WSIL listing.
 */
public class WorkflowConnectionTest
{
  @Test
  public void createsModifiesGetsListsAndDeletes() throws Exception
  {
    ConnectionService service = login("admin").getConnectionService();
    NameId id = service.createConnection(connection("Flow", null, "bpel.admin"));
    // Only the PROPERTIES and DETAILS sections are requested, and these are the two sections read
    // on the next lines.
    Connection stored = service.getConnection(id, Connection.SectionSet.of(Connection.SectionFlag.PROPERTIES,
                                                                           Connection.SectionFlag.DETAILS));
    assertEquals(Connection.ConnectionType.WORKFLOW, stored.getProperties().getType());
    assertEquals(address(), stored.findDetailValue("bpel.front.address"));

    // what get gives can be modified again (and is checked again)
    stored.setDescription("Invoices and claims");
    stored.getDetails().put("bpel.provider", "t3://127.0.0.1:8001");
    service.modifyConnection(stored, Connection.SectionSet.of(Connection.SectionFlag.DESCRIPTION,
                                                              Connection.SectionFlag.DETAILS));
    Connection modified = service.getConnection(id, Connection.SectionSet.all());
    assertEquals("Invoices and claims", modified.getDescription());
    assertEquals("t3://127.0.0.1:8001", modified.findDetailValue("bpel.provider"));

    // Listing filters by ability: Flow appears under WORKFLOW but not REPOSITORY, while Local is
    // not listed under WORKFLOW.
    assertTrue(names(service.listConnections(Connection.Ability.WORKFLOW)).contains("Flow"));
    assertFalse(names(service.listConnections(Connection.Ability.WORKFLOW)).contains("Local"));
    assertFalse(names(service.listConnections(Connection.Ability.REPOSITORY)).contains("Flow"));

    service.deleteConnection(id);
    // Once deleted, the same id fails on get with TCM-00026 instead of returning an empty
    // connection.
    assertEquals(List.of("TCM-00026"), codes(() -> service.getConnection(id, Connection.SectionSet.all())));
  }

  @Test
  public void refusesAWrongAddressOrCredentialAndDeletingWhatAnApplicationUses() throws Exception
  {
    ServicesFactory admin = login("admin");
    ConnectionService service = admin.getConnectionService();
    // An unreachable address (port 1) and a wrong credential key both give VM-06008, while a key
    // that is not known at all gives VM-10009.
    assertEquals(List.of("VM-06008"), codes(() -> service.createConnection(connection("Nowhere", "http://127.0.0.1:1", "bpel.admin"))));
    assertEquals(List.of("VM-06008"), codes(() -> service.createConnection(connection("Wrong", null, "bpel.wrong"))));
    assertEquals(List.of("VM-10009"), codes(() -> service.createConnection(connection("Unknown", null, "no.such.key"))));

    Connection changed = service.getConnection(workflow(), Connection.SectionSet.of(Connection.SectionFlag.DETAILS));
    changed.getDetails().put("bpel.csf.key", "bpel.wrong");
    assertEquals(List.of("VM-06008"), codes(() -> service.modifyConnection(changed, Connection.SectionSet.of(
      Connection.SectionFlag.DETAILS))));
    assertEquals("bpel.admin", service.getConnection(workflow(), Connection.SectionSet.of(Connection.SectionFlag.DETAILS))
                                      .findDetailValue("bpel.csf.key"));

    // The Reviews application on Local uses the workflow() connection in its config, so the delete
    // that follows is refused with TCM-15001.
    admin.getApplicationService().createApplication(application("Reviews", "Local", config(
      workflow(), CLAIM_DN, "ClaimService", "review", claimItems())));
    assertEquals(List.of("TCM-15001"), codes(() -> service.deleteConnection(workflow())));
  }
}
