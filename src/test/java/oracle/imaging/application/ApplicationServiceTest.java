/*
 * Exercises the application service on the shared test host through several paths: creating,
 * reading section by section, modifying, listing and deleting definitions on the repository Local.
 * It also covers the codes given for callers without rights or for unreadable requests, and the
 * validation of definitions against their repository. Definitions supplies the administrator's
 * services and the builders used here. Each test creates applications under its own names, and
 * listings are checked by containment because other tests' applications share the host.
 */
package oracle.imaging.application;

import static oracle.imaging.application.Definitions.application;
import static oracle.imaging.application.Definitions.code;
import static oracle.imaging.application.Definitions.field;
import static oracle.imaging.application.Definitions.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.imaging.Application;
import oracle.imaging.Application.SectionFlag;
import oracle.imaging.Application.SectionSet;
import oracle.imaging.ApplicationService;
import oracle.imaging.AuditEvent;
import oracle.imaging.BasePermissions;
import oracle.imaging.BaseSecurity;
import oracle.imaging.Definition;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.TestHost;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.InternalConstants;
import oracle.imaging.common.Persistence;

import org.junit.jupiter.api.Test;

public class ApplicationServiceTest
{
  /**
   * A group security entry with the flag that, in the tests below, lets the group manage the
   * application, as alice of Engineering does.
   */
  private static Definition.Security full(String group)
  {
    return new Definition.Security(new SecurityMember(group, SecurityMember.Type.GROUP), true);
  }

  /** Create, get, modify every section a caller sets, list by ability, delete. */
  @Test
  public void managesApplicationsOnTheFileSystemRepository() throws Exception
  {
    ApplicationService apps = Definitions.admin().getApplicationService();
    NameId invoices = apps.createApplication(application("Invoices", ""));
    NameId receipts = apps.createApplication(application("Receipts", field("Store", "TEXT", "<length>40</length>")));
    // the context names the repository connection that document and search calls use
    String local = Long.toString(apps.getApplication(invoices, SectionSet.of(SectionFlag.PROPERTIES)).getProperties().getRepository().getId());
    DefinitionManager<Application> definitions = new DefinitionManager<Application>(Application.class);
    // The context data that DefinitionManager stores must hold the same repository id that the
    // application properties report.
    assertEquals(local, definitions.getApplicationContextData(invoices).get(InternalConstants.REPOSITORY_ID));

    // fields: Number removed, Supplier changed, Due added (with the next id)
    Application fields = apps.getApplication(invoices, SectionSet.of(SectionFlag.FIELDDEFINITIONS));
    // Removes the second field, Number with id 2; the expected list below shows Supplier, Amount
    // and Received keeping ids 1, 3 and 4.
    fields.getFieldDefinitions().remove(1);
    // The XML round trip raises Supplier's length from 100 to 150 and appends a Due DATE field
    // without an id. Due then gets 5, after the highest id 4, and not the freed id 2.
    fields = (Application)Persistence.xmlToObj(Persistence.objToXml(fields).replace("<length>100</length>", "<length>150</length>")
                                               .replace("</application>", field("Due", "DATE", "") + "</application>"), Application.class);
    apps.modifyApplication(fields, SectionSet.of(SectionFlag.FIELDDEFINITIONS));
    // name, description and properties; security (Engineering may manage); document security (Readers may view)
    Application changed = apps.getApplication(invoices, SectionSet.of(SectionFlag.NAME, SectionFlag.PROPERTIES, SectionFlag.SECURITY,
                                                                        SectionFlag.DOCUMENTSECURITY));
    changed.setName("Supplier invoices");
    changed.setDescription("Invoices of our suppliers");
    changed.getSecurity().add(full("Engineering"));
    changed.getDocumentSecurity().add(new Application.DocumentSecurity(new SecurityMember("Readers", SecurityMember.Type.GROUP), false));
    // Index 1 is the Readers entry just added, as the size check below finds two entries, and only
    // VIEW is switched on for it.
    changed.getDocumentSecurity().get(1).getPermissions().setPermission(BasePermissions.Permission.VIEW, true);
    apps.modifyApplication(changed, SectionSet.of(SectionFlag.NAME, SectionFlag.DESCRIPTION, SectionFlag.PROPERTIES,
                                                  SectionFlag.SECURITY, SectionFlag.DOCUMENTSECURITY));

    // The renamed application is found by its new name in lower case, with every section but the
    // workflow configuration.
    Application stored = apps.getApplication(new NameId("supplier invoices"), SectionSet.allExcept(SectionFlag.WORKFLOWCONFIG));
    assertEquals("Invoices of our suppliers", stored.getDescription());
    assertEquals("Supplier:1:150 Amount:3:0 Received:4:0 Due:5:0", stored.getFieldDefinitions().stream()
                 .map(f -> f.getName() + ":" + f.getId() + ":" + f.getLength()).collect(Collectors.joining(" ")));
    // The added Engineering entry joins the two entries the definition was created with.
    assertEquals(List.of("Engineering", "Readers", "admin"),
                 stored.getSecurity().stream().map(BaseSecurity::getName).collect(Collectors.toList()));
    assertEquals(2, stored.getDocumentSecurity().size());
    assertTrue(TestHost.login("bob").getApplicationService().getApplication(invoices, SectionSet.of(SectionFlag.DOCUMENTPERMISSIONS))
               .getDocumentPermissions().getView());
    // The history holds the create and the two modify calls, fields then the other sections, in
    // that order.
    assertEquals(List.of(AuditEvent.Type.DEFINITION_CREATE, AuditEvent.Type.DEFINITION_MODIFY, AuditEvent.Type.DEFINITION_MODIFY),
                 stored.getHistory().stream().map(AuditEvent::getType).collect(Collectors.toList()));

    // only the sections asked for; applications not found are left out
    Application named = apps.getApplication(receipts, SectionSet.of(SectionFlag.NAME));
    assertEquals("Receipts", named.getName());
    assertNull(named.getFieldDefinitions());
    // The missing id 9999 is left out without an error, and the names come back in the order
    // asked.
    assertEquals(List.of("Supplier invoices", "Receipts"),
                 names(apps.getApplications(List.of(invoices, receipts, new NameId(9999)), SectionSet.of(SectionFlag.NAME))));

    // the other tests' applications aside
    List<String> aliceManages = names(TestHost.login("alice").getApplicationService().listApplications(Application.Ability.MANAGE));
    // Alice manages the application whose security names Engineering, but not Receipts.
    assertTrue(aliceManages.contains("Supplier invoices") && !aliceManages.contains("Receipts"));
    ApplicationService bob = TestHost.login("bob").getApplicationService();
    assertTrue(names(bob.listApplications(Application.Ability.VIEW)).containsAll(List.of("Supplier invoices", "Receipts")));
    assertTrue(bob.listApplications(Application.Ability.MANAGE).isEmpty());

    // Local keeps each definition as a file named by its context id with the .APPDEF extension,
    // and deleting the application removes that file.
    File definition = new File(TestHost.domain(), "fsr/" + definitions.getApplicationContextData(receipts).get("id") + ".APPDEF");
    assertTrue(definition.exists());
    apps.deleteApplication(receipts);
    assertFalse(names(apps.listApplications(Application.Ability.VIEW)).contains("Receipts"));
    assertFalse(definition.exists());
  }

  /** What the caller may not see or change, and requests the service can't read. */
  @Test
  public void refusesWhatTheCallerMayNotDo() throws Exception
  {
    ApplicationService apps = Definitions.admin().getApplicationService();
    Application hidden = application("Hidden", "");
    // Replaces the second security entry with Engineering; as the codes below show, bob can then
    // neither read nor delete the application.
    hidden.getSecurity().set(1, full("Engineering"));
    NameId id = apps.createApplication(hidden);

    ApplicationService bob = TestHost.login("bob").getApplicationService();
    assertEquals("TCM-06002", code(() -> bob.createApplication(application("Bobs", ""))));
    // Bob gets the same TCM-00026 here as any caller gets below for an id or name that does not
    // exist.
    assertEquals("TCM-00026", code(() -> bob.getApplication(id, SectionSet.all())));
    assertEquals("TCM-00026", code(() -> bob.deleteApplication(id)));
    // alice manages the application but may not grant access to its documents
    ApplicationService alice = TestHost.login("alice").getApplicationService();
    Application security = apps.getApplication(id, SectionSet.of(SectionFlag.DOCUMENTSECURITY));
    // Managing the application is not enough to change its document security, which fails with
    // TCM-06016, while alice's description change goes through.
    assertEquals("TCM-06016", code(() -> alice.modifyApplication(security, SectionSet.of(SectionFlag.DOCUMENTSECURITY))));
    alice.modifyApplication(apps.getApplication(id, SectionSet.of(SectionFlag.DESCRIPTION)), SectionSet.of(SectionFlag.DESCRIPTION));

    assertEquals("TCM-00026", code(() -> apps.getApplication(new NameId(9999), SectionSet.all())));
    assertEquals("TCM-00026", code(() -> apps.deleteApplication(new NameId("Nowhere"))));
    // A null id gives TCM-00006, a null application TCM-01037, an empty section set TCM-00008, and
    // HISTORY as a section to modify TCM-00029.
    assertEquals("TCM-00006", code(() -> apps.getApplication(null, SectionSet.all())));
    assertEquals("TCM-01037", code(() -> apps.createApplication(null)));
    assertEquals("TCM-00008", code(() -> apps.getApplication(id, SectionSet.of())));
    assertEquals("TCM-00029", code(() -> apps.modifyApplication(security, SectionSet.of(SectionFlag.HISTORY))));
    // HIDDEN differs from the existing Hidden only in case, and is refused with VM-07004.
    assertEquals("VM-07004", code(() -> apps.createApplication(application("HIDDEN", ""))));
    Application noPolicy = application("No policy", "");
    noPolicy.setLifecyclePolicy(null);
    assertEquals("VM-07008", code(() -> apps.createApplication(noPolicy)));
  }

  /** Fields, properties, storage and document security checked against the repository "Local". */
  @Test
  public void validatesApplicationsAgainstTheirRepository() throws Exception
  {
    ApplicationService apps = Definitions.admin().getApplicationService();
    NameId id = apps.createApplication(application("Checked", ""));
    // Turns the stored NUMBER field into TEXT through its XML, and changing an existing field's
    // type fails with VM-02006.
    Application numberAsText = (Application)Persistence.xmlToObj(Persistence.objToXml(
      apps.getApplication(id, SectionSet.of(SectionFlag.FIELDDEFINITIONS))).replace("<type>NUMBER</type>", "<type>TEXT</type>"), Application.class);
    assertEquals("VM-02006", code(() -> apps.modifyApplication(numberAsText, SectionSet.of(SectionFlag.FIELDDEFINITIONS))));

    // Supplier is already among the default fields shown below, so adding it a second time fails
    // with VM-01011.
    assertEquals("VM-01011", code(() -> apps.createApplication(application("Twice", field("Supplier", "TEXT", "<length>9</length>")))));
    // Each case changes one thing and gets its own code: a text length of 201, a decimal scale of
    // 16, the name RESERVED_1, and a default that is not a date.
    assertEquals("VM-01003", code(() -> apps.createApplication(application("Long", field("Note", "TEXT", "<length>201</length>")))));
    assertEquals("VM-01004", code(() -> apps.createApplication(application("Scale", field("Rate", "DECIMAL", "<scale>16</scale>")))));
    assertEquals("VM-01014", code(() -> apps.createApplication(application("Reserved", field("RESERVED_1", "NUMBER", "")))));
    assertEquals("VM-01005", code(() -> apps.createApplication(application("Default", field("Due", "DATE", "<defaultValue>soon</defaultValue>")))));
    Application fullText = application("Full text", "");
    fullText.getProperties().setFullTextSearch(true);
    // Full-text search on Local, a repository named Elsewhere, the content volume Tape:1, and
    // document security given to a user rather than a group are each refused.
    assertEquals("VM-01044", code(() -> apps.createApplication(fullText)));
    Application elsewhere = application("Elsewhere", "");
    elsewhere.getProperties().setRepository(new NameId("Elsewhere"));
    assertEquals("VM-01037", code(() -> apps.createApplication(elsewhere)));
    Application volume = application("Volume", "");
    volume.getLifecyclePolicy().setSupportingContentVolume("Tape:1");
    assertEquals("VM-03003", code(() -> apps.createApplication(volume)));
    Application userDocs = application("User documents", "");
    userDocs.setDocumentSecurity(new ArrayList<>(List.of(new Application.DocumentSecurity(new SecurityMember("admin", SecurityMember.Type.USER), true))));
    assertEquals("VM-04013", code(() -> apps.createApplication(userDocs)));
  }

  @Test
  public void givesEachRenumberedFieldItsOwnId() throws Exception
  {
    ApplicationService apps = Definitions.admin().getApplicationService();
    // The ids written into the added fields, 9999 and 5, are not kept. After the four defaults
    // numbered 1 to 4, Reference becomes 5 and Branch 6, so Branch's requested 5 cannot clash with
    // Reference.
    NameId id = apps.createApplication(application("Numbered", field("Reference", "TEXT", "<id>9999</id><length>20</length>")
                                                   + field("Branch", "TEXT", "<id>5</id><length>20</length>")));
    assertEquals("Supplier:1 Number:2 Amount:3 Received:4 Reference:5 Branch:6",
                 apps.getApplication(id, SectionSet.of(SectionFlag.FIELDDEFINITIONS)).getFieldDefinitions().stream()
                 .map(f -> f.getName() + ":" + f.getId()).collect(Collectors.joining(" ")));
  }
}
