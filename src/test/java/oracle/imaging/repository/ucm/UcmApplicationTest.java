/*
 * Exercises applications on a content-server repository connection created once for the whole
 * class. Each test builds its applications with the shared Ucm helpers, creates them as admin, and
 * reads them back as admin or as other users signed in through the test host; refusals are
 * compared through the codes that Ucm.codes collects. The tests cover the mapping of fields to
 * server names, value round trips per type, field changes, listing and deletion, document security
 * with its effect on each user's permissions, checks against what the server offers, and the
 * volumes and retention policies the connection reports.
 */
package oracle.imaging.repository.ucm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.FieldType;
import oracle.imaging.LifecycleService;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.Volume;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.Persistence;
import oracle.imaging.repository.ApplicationContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Applications and lifecycle on a content-server connection.
 */
public class UcmApplicationTest
{
  /**
   * Set once in connect and shared by every test, so each test creates its applications under
   * names of its own.
   */
  private static ServicesFactory admin;
  private static NameId content;

  @BeforeAll
  static void connect() throws Exception
  {
    // Starts the test host and reads its ucm.port setting, the port the connection is given for
    // the content server.
    String port = TestHost.start().getSetting("ucm.port");
    admin = TestHost.login("admin");
    content = admin.getConnectionService().createConnection(Ucm.connection("Content", port));
  }

  /**
   * Collects the field values by name, so get returns null both for a field without a value and
   * for a name the document lacks; containsKey tells the two apart.
   */
  private static Map<String, Object> values(Document document)
  {
    Map<String, Object> values = new HashMap<>();
    document.getFieldValues().forEach(v -> values.put(v.getName(), v.getValue()));
    return values;
  }

  @Test
  public void createModifyListDelete() throws Exception
  {
    ApplicationService applications = admin.getApplicationService();
    NameId id = applications.createApplication(Ucm.application("Invoices", content, "DefaultFileStore",
      Ucm.field("Vendor", FieldType.TEXT, 0), Ucm.field("Count", FieldType.NUMBER, 0),
      Ucm.field("Amount", FieldType.DECIMAL, 2), Ucm.field("Due", FieldType.DATE, 0),
      Ucm.field("Stamp", FieldType.DATETIME, 0)));
    // Reads the application's context data directly, which is expected to hold a non-empty
    // REPOSITORY_APP_ID and, for each field id, a FIELD_<id>_REPOSITORY_NAME beginning with
    // xIPM_APP_.
    ApplicationContext context = new DefinitionManager<>(Application.class).getApplicationContextData(id);
    assertFalse(context.get("REPOSITORY_APP_ID").isEmpty());
    Application created = applications.getApplication(id, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));
    for (Application.FieldDefinition field : created.getFieldDefinitions())
      assertTrue(context.get("FIELD_" + field.getId() + "_REPOSITORY_NAME").startsWith("xIPM_APP_"));

    // the server's columns keep each type
    DocumentService documents = admin.getDocumentService();
    Timestamp stamp = Timestamp.valueOf("2024-03-05 14:07:09");
    String token = documents.uploadDocument(new DataHandler(new ByteArrayDataSource("invoice".getBytes(), "text/plain")), "a.txt");
    String document = documents.createDocument(token, id, List.of(new Document.FieldValue("Vendor", "ACME"),
      new Document.FieldValue("Count", 7L), new Document.FieldValue("Amount", new BigDecimal("12.5")),
      new Document.FieldValue("Stamp", stamp)), false);
    Map<String, Object> values = values(documents.getDocument(document, Document.SectionSet.of(Document.SectionFlag.FIELDVALUES)));
    // Count went in as the Long 7, but the expected 7 boxes to an Integer and assertEquals
    // compares objects here, so the server's value must come back as an Integer.
    assertEquals(7, values.get("Count"));
    // Amount went in as 12.5 and must come back as 12.50, because BigDecimal equality includes
    // scale; this shows the field's scale of 2 being applied.
    assertEquals(new BigDecimal("12.50"), values.get("Amount"));
    // Compared as epoch milliseconds, since the value is read back as a Date and may not be a
    // Timestamp.
    assertEquals(stamp.getTime(), ((Date)values.get("Stamp")).getTime());
    assertNull(values.get("Due"));

    // Vendor renamed (its column and values stay), Count removed, Note added
    List<Application.FieldDefinition> fields = new ArrayList<>();
    // Supplier is given Vendor's field id, which is what the checks below rely on to find ACME
    // under Supplier after the change.
    for (Application.FieldDefinition field : created.getFieldDefinitions())
    {
      if (field.getName().equals("Vendor"))
      {
        Application.FieldDefinition renamed = Ucm.field("Supplier", FieldType.TEXT, 0);
        renamed.setId(field.getId());
        fields.add(renamed);
      }
      else if (!field.getName().equals("Count"))
        fields.add(field);
    }
    fields.add(Ucm.field("Note", FieldType.TEXT, 0));
    created.setFieldDefinitions(fields);
    applications.modifyApplication(created, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));
    // No new content is given, only a value for the Note field added above.
    documents.updateDocument(document, null, List.of(new Document.FieldValue("Note", "paid")), false);
    values = values(documents.getDocument(document, Document.SectionSet.of(Document.SectionFlag.FIELDVALUES)));
    assertEquals("ACME", values.get("Supplier"));
    assertEquals("paid", values.get("Note"));
    assertFalse(values.containsKey("Count") || values.containsKey("Vendor"));

    assertTrue(Ucm.names(applications.listApplications(Application.Ability.VIEW)).contains("Invoices"));
    assertTrue(Ucm.names(documents.listTargetApplications(Document.Ability.CREATEDOCUMENT)).contains("Invoices"));
    // Deleting while a document still belongs to the application is refused with TCM-01018; once
    // the document is deleted, the same call succeeds.
    assertEquals(List.of("TCM-01018"), Ucm.codes(() -> applications.deleteApplication(id)));
    documents.deleteDocument(document);
    applications.deleteApplication(id);
    assertFalse(Ucm.names(applications.listApplications(Application.Ability.VIEW)).contains("Invoices"));
    assertFalse(Ucm.names(documents.listTargetApplications(Document.Ability.VIEWDOCUMENT)).contains("Invoices"));
  }

  @Test
  public void documentSecurityAndPermissionsForUsersAndTheirGroups() throws Exception
  {
    // Keeps the helper's Administrators and Readers entries and adds Sales with view and write.
    Application application = Ucm.application("Orders", content, "DefaultFileStore", Ucm.field("Customer", FieldType.TEXT, 0));
    application.getDocumentSecurity().add(new Application.DocumentSecurity(Ucm.group("Sales"), Ucm.permissions(true, true)));
    NameId id = admin.getApplicationService().createApplication(application);
    Application.SectionSet security = Application.SectionSet.of(Application.SectionFlag.DOCUMENTSECURITY,
                                                                Application.SectionFlag.DOCUMENTPERMISSIONS);
    Application stored = admin.getApplicationService().getApplication(id, security);
    // Sorted by name so that the check does not depend on the order the server returns.
    assertEquals(List.of("Administrators", "Readers", "Sales"),
                 stored.getDocumentSecurity().stream().map(s -> s.getName()).sorted().toList());
    assertTrue(stored.getDocumentPermissions().getGrantAccess());

    ApplicationService alice = TestHost.login("alice").getApplicationService();
    ApplicationService bob = TestHost.login("bob").getApplicationService();
    // Each user gets the permissions that apply to them: the checks expect alice to have view only
    // and bob view and write, and neither of them delete.
    Document.Permissions reader = alice.getApplication(id, security).getDocumentPermissions();
    Document.Permissions seller = bob.getApplication(id, security).getDocumentPermissions();
    assertTrue(reader.getView() && !reader.getWrite() && !reader.getDelete());
    assertTrue(seller.getView() && seller.getWrite() && !seller.getDelete());
    // View without write does not make Orders a target for creating documents.
    assertFalse(Ucm.names(TestHost.login("alice").getDocumentService().listTargetApplications(Document.Ability.CREATEDOCUMENT))
                   .contains("Orders"));

    // Readers is removed and Engineering added with view and write; only the DOCUMENTSECURITY
    // section is sent.
    stored.getDocumentSecurity().removeIf(s -> s.getName().equals("Readers"));
    stored.getDocumentSecurity().add(new Application.DocumentSecurity(Ucm.group("Engineering"), Ucm.permissions(true, true)));
    admin.getApplicationService().modifyApplication(stored, Application.SectionSet.of(Application.SectionFlag.DOCUMENTSECURITY));
    // a session keeps the permissions it read; a new one reads the server's
    assertTrue(TestHost.login("alice").getApplicationService().getApplication(id, security).getDocumentPermissions().getWrite());
    // alice's new session now has write, so Orders appears among her creation targets.
    assertTrue(Ucm.names(TestHost.login("alice").getDocumentService().listTargetApplications(Document.Ability.CREATEDOCUMENT))
                  .contains("Orders"));
  }

  @Test
  public void applicationsAreCheckedAgainstWhatTheServerOffers() throws Exception
  {
    // Each create below is refused, and the list holds one code for each validation error.
    ApplicationService applications = admin.getApplicationService();
    Application fast = Ucm.application("Fast", content, "DefaultFileStore", Ucm.field("Code", FieldType.TEXT, 0));
    fast.getProperties().setFastCheckIn(true);
    assertEquals(List.of("VM-01040"), Ucm.codes(() -> applications.createApplication(fast)));
    // The helper uses the volume both for storage and for supporting content, so the unknown
    // volume Tape yields VM-03003 twice.
    assertEquals(List.of("VM-03003", "VM-03003"), Ucm.codes(() -> applications.createApplication(
      Ucm.application("Elsewhere", content, "Tape", Ucm.field("Code", FieldType.TEXT, 0)))));
    // 101 text fields F0 to F100, refused with VM-01042.
    Application.FieldDefinition[] tooMany = new Application.FieldDefinition[101];
    for (int i = 0; i < tooMany.length; i++)
      tooMany[i] = Ucm.field("F" + i, FieldType.TEXT, 0);
    assertEquals(List.of("VM-01042"), Ucm.codes(() -> applications.createApplication(
      Ucm.application("Wide", content, "DefaultFileStore", tooMany))));
  }

  @Test
  public void volumesDefaultVolumeAndRetentionPolicies() throws Exception
  {
    LifecycleService lifecycle = admin.getLifecycleService();
    List<Volume> volumes = lifecycle.listVolumes(content);
    // The connection lists the server's two volumes in this order.
    assertEquals(List.of("DefaultFileStore", "DatabaseStore"), volumes.stream().map(Volume::getName).toList());
    // as a web service caller receives them
    assertTrue(Persistence.objToXml(volumes.get(1)).contains("<description>Database DatabaseStore</description><mediaType>DATABASE</mediaType>"));
    assertEquals("DefaultFileStore", lifecycle.getDefaultVolume(content).getName());
    // A server with no retention policies gives an empty list, not null.
    assertEquals(List.of(), lifecycle.listRetentionPolicies(content));
  }
}
