/*
 * Integration tests of the cmd MBean: listing definitions, creating and modifying connections from
 * files, resetting DMS metrics, reading parameter limits, listing export files, importing
 * applications, searches and inputs, and the codes that refusals carry. setUp starts the shared
 * TestHost once and creates Invoices with the fields Old and Number, removes Old, and then creates
 * a search and an input on Number that the tests read. exportsAndImportsDefinitions deletes these
 * definitions and recreates them, so what the other tests see depends on whether it has already
 * run. Expected messages come from the ServerStrings and ValidationMessages bundles through text
 * and validation, not from hard-coded strings.
 */
package oracle.imaging.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.management.MBeanException;
import javax.xml.bind.JAXB;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.dms.spy.TreeNode;
import oracle.imaging.Application;
import oracle.imaging.BaseSecurity;
import oracle.imaging.Connection;
import oracle.imaging.ExportData;
import oracle.imaging.ImportData;
import oracle.imaging.ImportValidation;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.ValidationError;
import oracle.imaging.importexport.ExportFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command MBean (oracle.imaging:type=cmd) over JMX, and the export and import of
 * definitions it works on, with the application Invoices on "Local" (its field Number has the
 * id 2: the field Old before it was removed), the search Invoice Search and the input Invoice
 * Input.
 */
public class IPMSystemCmdTest
{
  /**
   * Services of admin shared by every test and helper; exportFile exports whatever they can view.
   */
  private static ServicesFactory admin;
  /**
   * The id from setUp. After exportsAndImportsDefinitions deletes and recreates Invoices, it no
   * longer names the stored application.
   */
  private static NameId invoices;

  @BeforeAll
  public static void setUp() throws Exception
  {
    TestHost.start();
    admin = TestHost.login("admin");
    // Old is listed before Number, and removing it below leaves the exported Number with an id
    // that a freshly created Invoices holding Number alone need not share; the import test checks
    // that ids are resolved against the target.
    invoices = Admin.application(admin, "Invoices", "Local", "Media:SG", "Old", "Number");
    Application app = admin.getApplicationService().getApplication(invoices, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));
    app.getFieldDefinitions().removeIf(field -> field.getName().equals("Old"));
    // Only the FIELDDEFINITIONS section is written back, so the rest of the application stays as
    // created.
    admin.getApplicationService().modifyApplication(app, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));
    Admin.search(admin, "Invoice Search", invoices, "Number");
    Admin.input(admin, "Invoice Input", invoices, "Number");
  }

  /** Definitions listed for the caller, connections from files, metrics reset, limits. */
  @Test
  public void runsCommands() throws Exception
  {
    // listIPMDefinitions returns the names of one kind of definition; with no documents the result
    // is an empty list, not an error.
    assertEquals(List.of("Invoices"), Admin.invoke("cmd", "listIPMDefinitions", "applications", Locale.US));
    assertEquals(List.of("Invoice Search"), Admin.invoke("cmd", "listIPMDefinitions", "searches", Locale.US));
    assertEquals(List.of("Invoice Input"), Admin.invoke("cmd", "listIPMDefinitions", "inputs", Locale.US));
    assertEquals(List.of(), Admin.invoke("cmd", "listIPMDefinitions", "documents", Locale.US));

    // The host and port values are stored as details only; the assertions below check the stored
    // text.
    File flow = Admin.connectionFile("Flow", Connection.ConnectionType.WORKFLOW, "bpel.front.address", "http://localhost:7001/",
                               "bpel.provider", "t3://localhost:7001", "bpel.csf.key", "basic.credential");
    assertEquals(text("CONNECTION_CREATED", "Flow"), Admin.invoke("cmd", "createIPMConnection", flow.getPath(), Locale.US));
    // Creating the same file twice returns the CONNECTION_EXISTS text instead of throwing.
    assertEquals(text("CONNECTION_EXISTS"), Admin.invoke("cmd", "createIPMConnection", flow.getPath(), Locale.US));
    // The same Flow.xml is rewritten with port 7002, so the flow File now points at the changed
    // definition.
    Admin.connectionFile("Flow", Connection.ConnectionType.WORKFLOW, "bpel.front.address", "http://localhost:7002/",
                   "bpel.provider", "t3://localhost:7002", "bpel.csf.key", "basic.credential");
    assertEquals(text("CONNECTION_MODIFIED", "Flow"), Admin.invoke("cmd", "modifyIPMConnection", flow.getPath(), Locale.US));
    Connection stored = admin.getConnectionService().getConnection(new NameId("Flow"), Connection.SectionSet.all());
    // The stored detail shows that modifyIPMConnection took the rewritten file.
    assertEquals("http://localhost:7002/", stored.getDetails().get("bpel.front.address"));
    // The port is read from the running host's settings, so the new connection points at that
    // host's content server.
    File content = Admin.connectionFile("Content", Connection.ConnectionType.REPOSITORY, "repository.type", "UCM",
                                  "repository.machine", "localhost", "repository.port", TestHost.start().getSetting("ucm.port"));
    assertEquals(text("CONNECTION_CREATED", "Content"), Admin.invoke("cmd", "createIPMConnection", content.getPath(), Locale.US));

    // the content server calls are timed under /imaging-server
    assertTrue(phaseEvents().stream().anyMatch(event -> event.getCompleted() > 0));
    Admin.invoke("cmd", "resetIPMDMSMetrics");
    // allMatch is also true when no events exist, so this check relies on the earlier anyMatch
    // having found events.
    assertTrue(phaseEvents().stream().allMatch(event -> event.getCompleted() == 0));

    // A known parameter gives its limits as a list of strings.
    assertEquals(List.of("1", "60"), Admin.invoke("cmd", "getIPMParamLimits", "InputAgentCheckInterval"));
    // An unknown parameter does not fail; it returns the list of known parameter names, 9 of them,
    // one being IARetryCount.
    List<?> names = (List<?>)Admin.invoke("cmd", "getIPMParamLimits", "Unknown");
    assertEquals(9, names.size());
    assertTrue(names.contains("IARetryCount"));
  }

  /**
   * The commands act for the caller (an authenticated JMX client), and connection files the rules
   * refuse change nothing.
   */
  @Test
  public void commandsFollowTheRules() throws Exception
  {
    assertEquals(List.of("Invoices"), Admin.invokeAs("admin", "cmd", "listIPMDefinitions", "applications", Locale.US));
    // bob is authenticated but the listing is filtered for him to nothing.
    assertEquals(List.of(), Admin.invokeAs("bob", "cmd", "listIPMDefinitions", "applications", Locale.US));
    // An FSR repository on the data folder is refused with the VM-10014 message, which is carried
    // inside the MBeanException's target message.
    File local = Admin.connectionFile("Other", Connection.ConnectionType.REPOSITORY, "repository.type", "FSR",
                                "fsr.path", TestHost.domain().getPath());
    assertTrue(refusal("createIPMConnection", local.getPath(), Locale.US).contains(validation("VM-10014")));
    // Modifying a connection that was never created fails with TCM-00026.
    File missing = Admin.connectionFile("Missing", Connection.ConnectionType.WORKFLOW, "bpel.front.address", "http://localhost:7001/");
    assertTrue(refusal("modifyIPMConnection", missing.getPath(), Locale.US).startsWith("TCM-00026"));
    // A workflow connection without bpel.front.address is refused with VM-10013.
    File noAddress = Admin.connectionFile("NoAddress", Connection.ConnectionType.WORKFLOW, "bpel.provider", "t3://localhost:7001",
                                          "bpel.csf.key", "basic.credential");
    assertTrue(refusal("createIPMConnection", noAddress.getPath(), Locale.US).contains(validation("VM-10013")));
    // None of the refused files left a stored connection.
    assertTrue(admin.getConnectionService().listConnections(Connection.Ability.VIEW).stream()
                 .noneMatch(c -> c.getName().equals("Other") || c.getName().equals("Missing") || c.getName().equals("NoAddress")));
  }

  /**
   * The definitions exported with their dependencies and written to a file; the file
   * listed; the application imported as new with the repository, security and storage options,
   * then over an existing one whose field Number has another id, the search and input imported as
   * new on it, their field ids resolved to that application.
   */
  @Test
  public void exportsAndImportsDefinitions() throws Exception
  {
    // Exporting only the search still reports the application it searches as a dependent.
    ExportData searchOnly = admin.getImportExportService().performExport(List.of(), List.of(new NameId("Invoice Search")),
                                                                          List.of(), "Search");
    assertEquals("Invoices", searchOnly.getDependentApplications().get(0).getName());
    File file = exportFile("Exported");
    String listing = (String)Admin.invoke("cmd", "listIPMExportFile", file.getPath(), Locale.US);
    assertTrue(listing.contains("Exported"));
    // Each definition in the file is listed as an Update while it exists on the system.
    for (String line : new String[] { "Invoices (Update)", "Invoice Search (Update)", "Invoice Input (Update)" })
      assertTrue(listing.contains(line), line);

    // The search and input are deleted before the application they refer to; afterwards the
    // listing marks them as Add.
    admin.getSearchService().deleteSearch(new NameId("Invoice Search"));
    admin.getInputService().deleteInput(new NameId("Invoice Input"));
    admin.getApplicationService().deleteApplication(new NameId("Invoices"));
    listing = (String)Admin.invoke("cmd", "listIPMExportFile", file.getPath(), Locale.US);
    assertTrue(listing.contains("Invoices (Add)") && listing.contains("Invoice Input (Add)"), listing);

    // The import adds Invoices on Local, with alice as a member of its security, Readers for
    // document security and Media:SG as its volume.
    assertEquals(text("APPLICATION_CREATED", "Invoices"), importApplication(file, "Add", "Local", "Member", "alice",
                                                                           "Member", "Readers", "Volume", "Media:SG"));
    Application created = admin.getApplicationService().getApplication(new NameId("Invoices"), Application.SectionSet.all());
    assertEquals(List.of("alice"), names(created.getSecurity()));
    assertEquals(List.of("Readers"), names(created.getDocumentSecurity()));
    assertEquals("Media:SG", created.getLifecyclePolicy().getSupportingContentVolume());

    admin.getApplicationService().deleteApplication(new NameId("Invoices"));
    NameId target = Admin.application(admin, "Invoices", "Local", "Media:SG", "Number");
    long number = Admin.fieldId(admin, target, "Number");
    // With the Existing options, the import updates the target and keeps its security and storage;
    // the id of Number must stay what the target gave it.
    assertEquals(text("APPLICATION_MODIFIED", "Invoices"), importApplication(file, "Update", null, "Existing", null,
                                                                            "Existing", null, "Existing", null));
    assertEquals(number, Admin.fieldId(admin, target, "Number"));
    // The search import returns its message followed by a line separator, so the expected text
    // adds one.
    assertEquals(text("SEARCH_CREATED", "Invoice Search") + System.lineSeparator(),
                 Admin.invoke("cmd", "importIPMSearch", file.getPath(), "Add", "Invoice Search", "Import", null, Locale.US));
    assertEquals(text("INPUT_CREATED", "Invoice Input") + System.lineSeparator(),
                 Admin.invoke("cmd", "importIPMInput", file.getPath(), "Add", "Invoice Input", "Member", "bob", Locale.US));

    Search search = admin.getSearchService().getSearch(new NameId("Invoice Search"), Search.SectionSet.all());
    // The search's application and field ids are those of the target, not the ids in the exported
    // file.
    assertEquals(target.getId(), search.getSearchExpressions().get(0).getApplicationId().getId());
    assertEquals(number, ((Search.Condition)search.getSearchExpressions().get(0).getSearchTree()).getFieldDefinition().getId());
    assertEquals(number, search.getResultColumns().get(0).getSelectedFields().get(0).getFieldId().getId());
    Input input = admin.getInputService().getInput(new NameId("Invoice Input"), Input.SectionSet.all());
    assertEquals(target.getId(), input.getMappings().getApplication().getId());
    assertEquals(number, input.getMappings().getPrimaryMappings().get(0).getApplicationField().getId());
    // The input takes the member given in the import (bob), not the exported security.
    assertEquals(List.of("bob"), names(input.getSecurity()));
    // Importing the search again as Update over the one just created gives SEARCH_MODIFIED.
    assertEquals(text("SEARCH_MODIFIED", "Invoice Search") + System.lineSeparator(),
                 Admin.invoke("cmd", "importIPMSearch", file.getPath(), "Update", "Invoice Search", "Existing", null, Locale.US));
  }

  /**
   * An import is checked before it starts: import parameters by their TCM codes (returned as the
   * command's text), definitions by their validation codes.
   */
  @Test
  public void refusesImportsByCode() throws Exception
  {
    File file = exportFile("Checked");
    String path = file.getPath();
    // Most refusals come back as the command's text, starting with their TCM code; here the action
    // Replace gives TCM-16004.
    assertTrue(importApplication(file, "Replace", null, null, null, null, null, null, null).startsWith("TCM-16004"));
    assertTrue(importApplication(file, "Add", "Local", null, null, null, null, null, null).startsWith("TCM-16005"));
    // importIPMSearch's arguments are file, action, name, security option, member and locale;
    // updating a search named Unknown gives TCM-16006.
    assertTrue(((String)Admin.invoke("cmd", "importIPMSearch", path, "Update", "Unknown", null, null, Locale.US))
                 .startsWith("TCM-16006"));
    assertTrue(importApplication(file, "Update", null, "Everyone", null, null, null, null, null).startsWith("TCM-16007"));
    assertTrue(((String)Admin.invoke("cmd", "importIPMInput", path, "Add", "Other Input", "Existing", null, Locale.US))
                 .startsWith("TCM-16008"));
    // Member as document security option without a group, and Volume as storage option without a
    // volume, both give TCM-16009.
    assertTrue(importApplication(file, "Update", null, null, null, "Member", null, null, null).startsWith("TCM-16009"));
    assertTrue(importApplication(file, "Update", null, null, null, null, null, "Volume", null).startsWith("TCM-16009"));
    // This case throws an MBeanException instead of returning text.
    assertTrue(refusal("importIPMSearch", path, "Add", "Other Search", null, null, Locale.US).startsWith("TCM-16003"));
    // A missing file is reported as text beginning with the exception's class name.
    assertTrue(((String)Admin.invoke("cmd", "listIPMExportFile", new File(TestHost.domain(), "none.xml").getPath(),
                                     Locale.US)).startsWith("java.io.FileNotFoundException"));

    ImportData twice = new ImportData();
    // Validation without importing: the same application twice yields one VM-07004 for each copy.
    twice.setApplications(List.of(ExportFile.getInstance(path).getApplications().get(0),
                                  ExportFile.getInstance(path).getApplications().get(0)));
    assertEquals(List.of("VM-07004", "VM-07004"), codes(TestHost.login("admin").getImportExportService().performValidation(twice)));
    ImportData orphan = new ImportData();
    Search search = ExportFile.getInstance(path).getSearches().get(0);
    // A search whose application name is changed to Gone yields VM-09009.
    search.getSearchExpressions().get(0).getApplicationId().setName("Gone");
    orphan.setSearches(List.of(search));
    assertEquals(List.of("VM-09009"), codes(TestHost.login("admin").getImportExportService().performValidation(orphan)));
  }

  private static String importApplication(File file, String action, String repository, String security, String member,
                                          String docSecurity, String group, String storage, String volume) throws Exception
  {
    // The application name is fixed to Invoices; trim drops the trailing line separator so
    // startsWith and equals compare the message alone.
    return ((String)Admin.invoke("cmd", "importIPMApplication", file.getPath(), action, "Invoices", repository, security,
                                 member, docSecurity, group, storage, volume, Locale.US)).trim();
  }

  /** The definitions of the system exported to a file, as an export is written out. */
  private static File exportFile(String comments) throws Exception
  {
    // Every application, search and input admin can view is exported, so the file holds whatever
    // the earlier tests left.
    ExportData export = admin.getImportExportService()
      .performExport(admin.getApplicationService().listApplications(Application.Ability.VIEW),
                     admin.getSearchService().listSearches(Search.Ability.VIEW),
                     admin.getInputService().listInputs(Input.Ability.VIEW), comments);
    File file = new File(TestHost.domain(), comments + ".xml");
    JAXB.marshal(export, file);
    return file;
  }

  private static String refusal(String operation, Object... args)
  {
    // Expects the operation to throw an MBeanException and returns the message of the exception it
    // wraps.
    return assertThrows(MBeanException.class, () -> Admin.invoke("cmd", operation, args)).getTargetException().getMessage();
  }

  private static String text(String key, Object... args)
  {
    // Fills the US bundle text with the arguments; CONNECTION_CREATED with "Flow" puts Flow where
    // the text's first placeholder is.
    return MessageFormat.format(ResourceBundle.getBundle("oracle.imaging.resources.ServerStrings", Locale.US).getString(key), args);
  }

  private static String validation(String code)
  {
    return ResourceBundle.getBundle("oracle.imaging.resources.ValidationMessages", Locale.US).getString(code);
  }

  private static List<String> names(List<? extends BaseSecurity> security)
  {
    return security.stream().map(BaseSecurity::getName).toList();
  }

  private static List<String> codes(List<ImportValidation> validations)
  {
    // Flattens the errors of all validations in order, so two failing definitions with one error
    // each give two codes.
    List<String> codes = new ArrayList<String>();
    for (ImportValidation validation : validations)
      for (ValidationError error : validation.getValidationErrors())
        codes.add(error.getCode());
    return codes;
  }

  private static List<PhaseEvent> phaseEvents()
  {
    List<PhaseEvent> events = new ArrayList<PhaseEvent>();
    // Collects the PhaseEvent nodes below the /imaging-server noun; the other node types are
    // skipped.
    for (TreeNode node : Noun.get("/imaging-server").getDescendants(true))
      if (node instanceof PhaseEvent)
        events.add((PhaseEvent)node);
    return events;
  }
}
