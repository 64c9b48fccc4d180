/*
 * Tests the document service and the document content service on three applications built once in
 * applications(). Letters sits on a content-server connection made from the host's ucm.port, Local
 * letters sits on the Local file-system connection, and Archive, which has a single Note field,
 * shares the content-server connection. Helpers wrap text as text/plain data handlers, read
 * content back, create a document from uploaded text, flatten field values to strings and reduce
 * history to "TYPE user" strings. Each test makes its own documents. The logins and application
 * ids are static and shared, and refused calls are checked against the list of codes from
 * Ucm.codes.
 */
package oracle.imaging.document;

import static oracle.imaging.Document.SectionFlag.FIELDVALUES;
import static oracle.imaging.Document.SectionFlag.HISTORY;
import static oracle.imaging.Document.SectionFlag.PROPERTIES;
import static oracle.imaging.repository.ucm.Ucm.codes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.Document;
import oracle.imaging.Document.FieldValue;
import oracle.imaging.Document.SectionSet;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.common.Persistence;
import oracle.imaging.repository.ucm.Ucm;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Documents on a content-server application (Letters) and a file-system one (Local letters):
 * Engineering (alice) and Sales (bob) write them, only Administrators delete and unlock; Archive
 * is the content server's, where Readers only view.
 */
public class DocumentServiceTest
{
  /**
   * Builds a new FieldValue on each call, so no two calls share one instance.
   */
  private static FieldValue a1()
  {
    return new FieldValue("Code", "A1");
  }

  /**
   * Set once in applications() before any test runs; the tests only read them.
   */
  private static ServicesFactory admin, alice, bob;
  private static NameId letters, local, archive;

  @BeforeAll
  static void applications() throws Exception
  {
    String port = TestHost.start().getSetting("ucm.port");
    admin = TestHost.login("admin");
    NameId content = admin.getConnectionService().createConnection(Ucm.connection("Content", port));
    letters = admin.getApplicationService().createApplication(letters("Letters", content, "DefaultFileStore"));
    // The repository is named as new NameId("Local"), with the Media:SG volume instead of
    // DefaultFileStore.
    local = admin.getApplicationService().createApplication(letters("Local letters", new NameId("Local"), "Media:SG"));
    // Archive gets only the Note field and does not receive the Engineering and Sales grants that
    // letters adds, so alice's create in it fails with TCM-08005.
    archive = admin.getApplicationService().createApplication(
      Ucm.application("Archive", content, "DefaultFileStore", Ucm.field("Note", FieldType.TEXT, 0)));
    alice = TestHost.login("alice");
    bob = TestHost.login("bob");
  }

  /** Code (required, A1 or B2, 5 long), Count, Amount, Note; Engineering and Sales write, Readers nothing. */
  private static Application letters(String name, NameId repository, String volume) throws Exception
  {
    // Code is read from XML so that it can carry a length of 5, the required flag and a pick list
    // of A1 and B2; Count, Amount and Note are built with Ucm.field.
    Application application = Ucm.application(name, repository, volume, (Application.FieldDefinition)Persistence.xmlToObj(
      "<f><name>Code</name><type>TEXT</type><length>5</length><required>true</required><pickList type='TEXT'><text>A1</text>"
        + "</pickList><pickList type='TEXT'><text>B2</text></pickList></f>", Application.FieldDefinition.class),
      Ucm.field("Count", FieldType.NUMBER, 0), Ucm.field("Amount", FieldType.DECIMAL, 2), Ucm.field("Note", FieldType.TEXT, 0));
    // Removes the Readers entry from the document security that Ucm.application set up, then
    // grants Engineering and Sales through Ucm.permissions(true, true).
    application.getDocumentSecurity().removeIf(s -> s.getName().equals("Readers"));
    for (String group : new String[] { "Engineering", "Sales" })
      application.getDocumentSecurity().add(new Application.DocumentSecurity(Ucm.group(group), Ucm.permissions(true, true)));
    return application;
  }

  static DataHandler data(String content)
  {
    // Encodes with the platform charset, and text decodes with the same charset, so the ASCII
    // strings used here come back unchanged.
    return new DataHandler(new ByteArrayDataSource(content.getBytes(), "text/plain"));
  }

  static String text(DataHandler data) throws Exception
  {
    return new String(data.getInputStream().readAllBytes());
  }

  /** Uploads content, stored as content.txt, and creates a document of it with the values. */
  static String create(ServicesFactory user, NameId app, String content, FieldValue... values) throws Exception
  {
    DocumentService documents = user.getDocumentService();
    // The upload token goes straight into createDocument, and the file name is the content plus
    // .txt, so "hello" is stored as hello.txt.
    return documents.createDocument(documents.uploadDocument(data(content), content + ".txt"), app, List.of(values), false);
  }

  static Map<String, String> values(Document document)
  {
    Map<String, String> values = new HashMap<>();
    // String.valueOf turns a Long 3 into "3" and a BigDecimal 1.5 into "1.5"; a null value becomes
    // the string "null".
    document.getFieldValues().forEach(v -> values.put(v.getName(), String.valueOf(v.getValue())));
    return values;
  }

  /** "TYPE user" per history entry, oldest first. */
  static List<String> history(Document document) throws Exception
  {
    List<String> history = new java.util.ArrayList<>();
    // The entries keep the order in which getHistory returns them.
    for (AuditEvent event : document.getHistory())
      history.add(event.getType() + " " + event.getUserName());
    return history;
  }

  @Test
  public void createsDocumentsWithCheckedFieldValues() throws Exception
  {
    for (NameId app : List.of(letters, local))
    {
      // Count is passed as a Long and Amount as a BigDecimal, one for each of the NUMBER and
      // DECIMAL fields.
      String id = create(alice, app, "hello", a1(), new FieldValue("Count", 3L), new FieldValue("Amount", new BigDecimal("1.5")));
      Map<String, String> values = values(alice.getDocumentService().getDocument(id, SectionSet.of(FIELDVALUES)));
      assertEquals(List.of("A1", "3"), List.of(values.get("Code"), values.get("Count")));
    }
    DocumentService documents = alice.getDocumentService();
    // Leaving out the required Code field gives VM-02003.
    assertEquals(List.of("VM-02003"), codes(() -> create(alice, letters, "x", new FieldValue("Count", 1L))));
    // a refused value leaves its required field unset
    assertEquals(List.of("VM-02005", "VM-02003"), codes(() -> create(alice, letters, "x", new FieldValue("Code", "ZZ"))));
    // A Note of 41 characters is refused with VM-01008, a non-number for Count with VM-01009, and
    // an undefined field name with VM-02001.
    assertEquals(List.of("VM-01008"), codes(() -> create(alice, letters, "x", a1(), new FieldValue("Note", "n".repeat(41)))));
    assertEquals(List.of("VM-01009"), codes(() -> create(alice, letters, "x", a1(), new FieldValue("Count", "three"))));
    assertEquals(List.of("VM-02001"), codes(() -> create(alice, letters, "x", a1(), new FieldValue("Colour", "red"))));
    // alice has no create right in Archive.
    assertEquals(List.of("TCM-08005"), codes(() -> create(alice, archive, "x")));
    // Empty content gives TCM-02035, a file name without an extension gives TCM-02016, and an
    // upload id that does not exist gives TCM-02024.
    assertEquals(List.of("TCM-02035"), codes(() -> documents.uploadDocument(data(""), "x.txt")));
    assertEquals(List.of("TCM-02016"), codes(() -> documents.uploadDocument(data("x"), "x")));
    assertEquals(List.of("TCM-02024"), codes(() -> documents.createDocument("unknown", letters, List.of(a1()), false)));
  }

  @Test
  public void getsSectionsSeveralDocumentsAndVersions() throws Exception
  {
    DocumentService documents = alice.getDocumentService();
    String first = create(alice, letters, "one", a1());
    // New content with null values adds version 2, and the document takes the new file name
    // two.txt.
    documents.updateDocument(first, documents.uploadDocument(data("two"), "two.txt"), null, false);
    String second = create(alice, letters, "other", new FieldValue("Code", "B2"));
    String onDisk = create(alice, local, "disk", a1());

    Document document = documents.getDocument(first, SectionSet.all());
    Document.Properties properties = document.getProperties();
    assertEquals(List.of("two.txt", 2L, "Letters", "text/plain", "alice", true), List.of(document.getName(),
      properties.getVersion(), properties.getApplicationName(), properties.getMimeType(), properties.getCreator(), properties.isLatestVersion()));
    assertEquals("A1", values(document).get("Code"));
    assertTrue(document.getPermissions().getWrite() && !document.getPermissions().getDelete());
    assertEquals(List.of("DOCUMENT_CREATE alice", "DOCUMENT_VERSION alice"), history(document));
    // Version 1 keeps its own name, one.txt.
    assertEquals("one.txt", documents.getDocumentVersion(first, 1, SectionSet.of(PROPERTIES)).getName());
    Document disk = documents.getDocument(onDisk, SectionSet.all());
    assertEquals("A1", values(disk).get("Code"));
    assertTrue(disk.getProperties().isLatestVersion()); // the only version kept on the file system

    // several at once, over both repositories, each with the version at its position
    List<Document> several = documents.getDocuments(new String[] { onDisk, first, second, first }, new long[] { -1, 1, -1, 2 },
                                                    SectionSet.of(PROPERTIES));
    // Versions are matched to ids by position: -1 for onDisk and second, 1 and 2 for the two
    // entries of first. That gives four results, with first appearing twice. The file-system
    // document's version is left out of its label, and the labels are sorted, so the order of the
    // results is not checked.
    assertEquals(List.of("disk.txt", "one.txt 1", "other.txt 1", "two.txt 2"), several.stream().map(d -> d.getName()
      + (d.getId().equals(onDisk) ? "" : " " + d.getProperties().getVersion())).sorted().collect(Collectors.toList()));

    // An empty section set gives TCM-00008 and an id without a dot gives TCM-00007; a well-formed
    // id for an unknown document, or a version past the last one, gives TCM-02001.
    assertEquals(List.of("TCM-00008"), codes(() -> documents.getDocument(first, SectionSet.of())));
    assertEquals(List.of("TCM-00007"), codes(() -> documents.getDocument("nodot", SectionSet.all())));
    assertEquals(List.of("TCM-02001"), codes(() -> documents.getDocument(letters.getId() + ".IPM_999999", SectionSet.all())));
    assertEquals(List.of("TCM-02001"), codes(() -> documents.getDocumentVersion(first, 3, SectionSet.all())));
  }

  @Test
  public void updatesValuesContentOrBothAndRecordsEachChange() throws Exception
  {
    Date start = new Date();
    String id = create(alice, letters, "v1", a1(), new FieldValue("Count", 1L));
    DocumentService documents = alice.getDocumentService();
    documents.updateDocument(id, null, List.of(new FieldValue("Count", 2L)), false);
    assertEquals(1, documents.getDocument(id, SectionSet.of(PROPERTIES)).getProperties().getVersion());
    documents.updateDocument(id, documents.uploadDocument(data("v2"), "v2.txt"), null, false);
    // bob changes the content and Code in one call; Count keeps the 2 set by alice's update.
    bob.getDocumentService().updateDocument(id, bob.getDocumentService().uploadDocument(data("v3"), "v3.txt"),
                                            List.of(new FieldValue("Code", "B2")), false);
    Document document = documents.getDocument(id, SectionSet.all());
    assertEquals(3, document.getProperties().getVersion());
    assertEquals(List.of("B2", "2"), List.of(values(document).get("Code"), values(document).get("Count")));
    assertEquals("v3", text(alice.getDocumentContentService().retrieve(id)));
    Document changes = documents.getDocument(id, SectionSet.of(HISTORY));
    assertEquals(List.of("DOCUMENT_CREATE alice", "DOCUMENT_MODIFY_METADATA alice", "DOCUMENT_VERSION alice",
                         "DOCUMENT_VERSION bob", "DOCUMENT_RETRIEVE alice"), history(changes));
    // each event dated when it happened, in the order of the changes
    List<Date> dates = changes.getHistory().stream().map(AuditEvent::getDate).collect(Collectors.toList());
    // Equal to its own sorted copy only if the dates never go backwards.
    assertEquals(dates.stream().sorted().collect(Collectors.toList()), dates);
    assertFalse(dates.get(0).before(start) || dates.get(dates.size() - 1).after(new Date()), dates.toString());

    String onDisk = create(alice, local, "disk", a1());
    // On the file system, a content update replaces what retrieve returns.
    documents.updateDocument(onDisk, documents.uploadDocument(data("disk 2"), "disk2.txt"), null, false);
    assertEquals("disk 2", text(alice.getDocumentContentService().retrieve(onDisk)));

    // Giving neither content nor values is refused with TCM-02036, and a value outside the pick
    // list is checked on update as well (VM-02005).
    assertEquals(List.of("TCM-02036"), codes(() -> documents.updateDocument(id, null, null, false)));
    assertEquals(List.of("VM-02005"), codes(() -> documents.updateDocument(id, null, List.of(new FieldValue("Code", "ZZ")), false)));
  }

  @Test
  public void lockedDocumentsChangeOnlyForTheirHolderUntilTheLockAdministratorUnlocks() throws Exception
  {
    String id = create(alice, letters, "locked", a1());
    assertEquals("alice", alice.getDocumentService().lockDocument(id, SectionSet.of(PROPERTIES)).getProperties().getLockedBy());
    DocumentService bobs = bob.getDocumentService();
    List<FieldValue> count = List.of(new FieldValue("Count", 5L));
    // While alice holds the lock, bob's update, lock and unlock are refused with three different
    // codes.
    assertEquals(List.of("TCM-02011"), codes(() -> bobs.updateDocument(id, null, count, false)));
    assertEquals(List.of("TCM-02004"), codes(() -> bobs.lockDocument(id, SectionSet.of(PROPERTIES))));
    assertEquals(List.of("TCM-02006"), codes(() -> bobs.unlockDocument(id)));
    // The lock holder can still update; after the administrator unlocks, bob's update goes through
    // and LockedBy reads null.
    alice.getDocumentService().updateDocument(id, null, count, false);
    admin.getDocumentService().unlockDocument(id);
    bobs.updateDocument(id, null, List.of(new FieldValue("Count", 6L)), false);
    Document document = bobs.getDocument(id, SectionSet.of(PROPERTIES, FIELDVALUES));
    assertNull(document.getProperties().getLockedBy());
    assertEquals("6", values(document).get("Count"));
  }

  @Test
  public void copiesAndMovesDocumentsWithValuesForTheTarget() throws Exception
  {
    String id = create(alice, letters, "original", a1());
    alice.getDocumentService().setSupportingContent(id, "notes", "notes.txt", data("a note"));
    DocumentService documents = admin.getDocumentService();
    // The copy takes its values for the target from the list given, while the content and the
    // notes supporting content come from the source; the source's history records the copy.
    String copy = documents.copyDocument(id, archive, List.of(new FieldValue("Note", "copied")), false);
    assertEquals("copied", values(documents.getDocument(copy, SectionSet.of(FIELDVALUES))).get("Note"));
    assertEquals("original", text(admin.getDocumentContentService().retrieve(copy)));
    assertEquals("a note", text(documents.getSupportingContent(copy, "notes")));
    assertTrue(history(documents.getDocument(id, SectionSet.of(HISTORY))).contains("DOCUMENT_COPY admin"));
    // from the file system into the content server
    String fromDisk = documents.copyDocument(create(alice, local, "on disk", a1()), letters, List.of(a1()), false);
    assertEquals("on disk", text(admin.getDocumentContentService().retrieve(fromDisk)));
    // Copying needs create rights in the target, which alice lacks in Archive.
    assertEquals(List.of("TCM-08005"), codes(() -> alice.getDocumentService().copyDocument(id, archive, List.of(), false)));

    // A moved document gets a new id that begins with the target application's id and a dot.
    String moved = documents.moveDocument(id, archive, List.of(new FieldValue("Note", "moved")));
    assertTrue(moved.startsWith(archive.getId() + "."));
    Document document = documents.getDocument(moved, SectionSet.all());
    assertEquals(List.of("Archive", "moved"), List.of(document.getProperties().getApplicationName(), values(document).get("Note")));
    assertTrue(history(document).contains("DOCUMENT_MOVE admin"));
    // Moving to the application the document is already in, named here only by NameId("Archive"),
    // gives TCM-02025; moving to the file-system application gives TCM-99007.
    assertEquals(List.of("TCM-02025"), codes(() -> documents.moveDocument(moved, new NameId("Archive"), List.of())));
    assertEquals(List.of("TCM-99007"), codes(() -> documents.moveDocument(moved, local, List.of(a1()))));
  }

  @Test
  public void deletesOneDocumentAndSeveral() throws Exception
  {
    String one = create(alice, letters, "one", a1());
    String two = create(alice, letters, "two", a1());
    String three = create(bob, letters, "three", a1());
    // bob, in Sales, may not delete alice's document, while the administrator may.
    assertEquals(List.of("TCM-08006"), codes(() -> bob.getDocumentService().deleteDocument(one)));
    DocumentService documents = admin.getDocumentService();
    documents.deleteDocument(one);
    assertEquals(List.of("TCM-02001"), codes(() -> documents.getDocument(one, SectionSet.all())));
    // A repeated id in the array does not make the call fail, and getDocuments returns an empty
    // list for deleted ids instead of an error.
    documents.deleteDocuments(new String[] { two, three, two });
    assertEquals(List.of(), documents.getDocuments(new String[] { two, three }, SectionSet.of(PROPERTIES)));
  }

  @Test
  public void listsTheApplicationsTheCallerMayCreateInOrView() throws Exception
  {
    // alice can create only in Letters but can view Archive as well; the administrator can create
    // in both. Local letters appears in none of these lists.
    assertEquals(List.of("Letters"), Ucm.names(alice.getDocumentService().listTargetApplications(Document.Ability.CREATEDOCUMENT)));
    assertEquals(List.of("Archive", "Letters"), Ucm.names(alice.getDocumentService().listTargetApplications(Document.Ability.VIEWDOCUMENT)));
    assertEquals(List.of("Archive", "Letters"), Ucm.names(admin.getDocumentService().listTargetApplications(Document.Ability.CREATEDOCUMENT)));
  }

  @Test
  public void setsGetsReplacesAndRemovesSupportingContent() throws Exception
  {
    DocumentService documents = alice.getDocumentService();
    for (NameId app : List.of(letters, local))
    {
      String id = create(alice, app, "main", a1());
      // Keys are matched regardless of case: stored as Notes, then read as NOTES and removed as
      // notes by passing a null name and data.
      documents.setSupportingContent(id, "Notes", "notes.txt", data("first"));
      assertEquals("first", text(documents.getSupportingContent(id, "NOTES")));
      documents.setSupportingContent(id, "notes", null, null);
      // After the removal, get fails with TCM-02027, and the key can then be set again.
      assertEquals(List.of("TCM-02027"), codes(() -> documents.getSupportingContent(id, "notes")));
      documents.setSupportingContent(id, "notes", "notes.txt", data("second"));
      assertEquals("second", text(documents.getSupportingContent(id, "notes")));
    }
    String id = create(alice, letters, "main", a1());
    documents.setSupportingContent(id, "notes", "notes.txt", data("kept"));
    // the content server keeps a key's content until it is removed
    assertEquals(List.of("TCM-02037"), codes(() -> documents.setSupportingContent(id, "NOTES", "other.txt", data("other"))));
    // The refused replacement left the first content in place.
    assertEquals("kept", text(documents.getSupportingContent(id, "notes")));
    // A blank key is refused with TCM-02022.
    assertEquals(List.of("TCM-02022"), codes(() -> documents.setSupportingContent(id, " ", "n.txt", data("x"))));
    String archived = create(admin, archive, "archived");
    // alice may not attach supporting content to a document in Archive, which the administrator
    // created there.
    assertEquals(List.of("TCM-02029"), codes(() -> documents.setSupportingContent(archived, "notes", "n.txt", data("x"))));
  }

  @Test
  public void retrievesTheStoredFileOfADocumentAndOfAnEarlierVersion() throws Exception
  {
    String id = create(alice, letters, "first", a1());
    alice.getDocumentService().updateDocument(id, alice.getDocumentService().uploadDocument(data("second"), "second.txt"), null, false);
    DocumentContentService content = bob.getDocumentContentService();
    assertEquals("second", text(content.retrieve(id)));
    assertEquals("first", text(content.retrieveVersion(id, 1)));
    // Entries 0 and 1 are the create and the new version, so entries 2 and 3 are bob's two
    // retrievals, one for the latest content and one for version 1.
    assertEquals(List.of("DOCUMENT_RETRIEVE bob", "DOCUMENT_RETRIEVE bob"),
                 history(admin.getDocumentService().getDocument(id, SectionSet.of(HISTORY))).subList(2, 4));
    assertEquals("disk", text(content.retrieve(create(alice, local, "disk", a1()))));
    // The document has only two versions, so asking for version 3 fails with TCM-02001.
    assertEquals(List.of("TCM-02001"), codes(() -> content.retrieveVersion(id, 3)));
  }
}
