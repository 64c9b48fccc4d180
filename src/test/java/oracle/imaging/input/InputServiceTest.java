/*
 * Tests the input service as an administrator. The first test covers sample files saved under the
 * CSV input source and the column names read from them, then the full life of an input: create,
 * fetch by name, state changes, a mapping change and delete. The second test covers the error
 * codes for refused samples, refused inputs and application changes that would break an input. A
 * @BeforeAll method sets the input and sample folders once and keeps the admin factory in a static
 * field that both tests use. Inputs come from Definitions.input, and the xml helper alters them
 * through their XML text.
 */
package oracle.imaging.input;

import static oracle.imaging.application.Definitions.application;
import static oracle.imaging.application.Definitions.code;
import static oracle.imaging.application.Definitions.input;
import static oracle.imaging.application.Definitions.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataHandler;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.Input;
import oracle.imaging.Input.SectionFlag;
import oracle.imaging.Input.SectionSet;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.application.Definitions;
import oracle.imaging.common.Persistence;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class InputServiceTest
{
  /**
   * The input source under which samples are saved and listed, and which sample lookups must name.
   */
  private static final String CSV = "CSV Input Source";
  /**
   * Set once in folders and shared by both tests.
   */
  private static ServicesFactory admin;

  /** The input and sample folders, set as an administrator sets them. */
  @BeforeAll
  public static void folders() throws Exception
  {
    admin = Definitions.admin();
    File input = new File(TestHost.domain(), "input");
    input.mkdirs();
    // The input folder is created before it is registered as the only input directory.
    admin.getPreferenceService().setInputDirectories(new String[] { input.getPath() });
    admin.getPreferenceService().setSystemPreference("InputSampleDirectory", new File(TestHost.domain(), "samples").getPath());
  }

  /**
   * Turns the input into XML, replaces every occurrence of from with to, and reads it back as an
   * Input. This lets a test change a delimiter, a field name or a priority by its XML text; if
   * from does not occur, the input comes back unchanged.
   */
  private static Input xml(Input input, String from, String to) throws Exception
  {
    return (Input)Persistence.xmlToObj(Persistence.objToXml(input).replace(from, to), Input.class);
  }

  /** A sample file and its columns, then the input on them: create, get, states, modify, delete. */
  @Test
  public void managesCsvInputsAndTheirSamples() throws Exception
  {
    admin.getApplicationService().createApplication(application("Invoices", ""));
    InputService inputs = admin.getInputService();
    // A two-line pipe-delimited sample: the first line has five values, the second has six.
    inputs.saveSampleDataSource(CSV, new DataHandler("Acme|17|12.50|2024-03-01|a.tif\nBolt Ltd|18|7.25|2024-03-02|b.tif|late\n",
                                                     "text/plain"), "invoices.txt");
    assertTrue(inputs.listSampleDataSources(CSV).contains("invoices.txt"));
    Input input = input("Invoice scans", "Invoices", "invoices.txt");
    // With the arguments 2 and 5, only the second line comes back, since the sample holds just two
    // lines.
    assertEquals(List.of("Bolt Ltd|18|7.25|2024-03-02|b.tif|late"), inputs.getDataSourceContent(input, "invoices.txt", 2, 5));
    assertEquals(List.of("1", "2", "3", "4", "5", "6"), inputs.getInputSectionsForDataSource(input, true, 1, 2));
    // a tab delimiter keeps the empty columns
    inputs.saveSampleDataSource(CSV, new DataHandler("Acme\t\t12.50\n", "text/plain"), "tabs.txt");
    // The pipe delimiter in the XML is swapped for a tab, so "Acme", an empty value and "12.50"
    // count as three columns.
    assertEquals(List.of("1", "2", "3"), inputs.getInputSectionsForDataSource(
      xml(input("Tab scans", "Invoices", "tabs.txt"), "<value>|</value>", "<value>\t</value>"), true, 0, 1));

    NameId id = inputs.createInput(input);
    // The input is fetched as "invoice SCANS" though it was created as "Invoice scans", so lookup
    // by name ignores case.
    Input stored = inputs.getInput(new NameId("invoice SCANS"), SectionSet.all());
    assertEquals("Invoices", stored.getMappings().getApplication().getName());
    // Definitions.input maps four primary fields in this order; removing index 3 below drops
    // Received.
    assertEquals("Supplier Number Amount Received", stored.getMappings().getPrimaryMappings().stream()
                 .map(m -> m.getApplicationField().getName()).collect(Collectors.joining(" ")));
    assertEquals("|", stored.getSourceProperties().getProperty("Delimiter"));
    assertTrue(names(inputs.listInputs(Input.Ability.VIEW)).contains("Invoice scans"));

    // Both modifyState and modifyStates change a state; the priority of 9 is read back through the
    // PROPERTIES section alone.
    inputs.modifyState(id, new Input.StateUpdate(Input.StateFlag.ONLINE, Boolean.TRUE));
    inputs.modifyStates(id, new Input.StateUpdate[] { new Input.StateUpdate(Input.StateFlag.PRIORITY, 9) });
    assertEquals(9, inputs.getInput(id, SectionSet.of(SectionFlag.PROPERTIES)).getProperties().getPriority());
    // Once online, the input appears among the online inputs.
    assertTrue(names(inputs.getOnlineInputs()).contains("Invoice scans"));

    Input changed = inputs.getInput(id, SectionSet.of(SectionFlag.MAPPINGS));
    changed.getMappings().getPrimaryMappings().remove(3);
    // Only the MAPPINGS section is written, leaving three primary mappings.
    inputs.modifyInput(changed, SectionSet.of(SectionFlag.MAPPINGS));
    // The unknown id 9999 does not make the call fail; the first result is the stored input with
    // its three mappings.
    assertEquals(3, inputs.getInputs(List.of(id, new NameId(9999)), SectionSet.of(SectionFlag.MAPPINGS)).get(0)
                 .getMappings().getPrimaryMappings().size());

    inputs.deleteInput(id);
    // After deletion, the input is no longer listed.
    assertFalse(names(inputs.listInputs(Input.Ability.VIEW)).contains("Invoice scans"));
  }

  /** Inputs and samples that are refused, and application changes that would break an input. */
  @Test
  public void refusesInvalidInputsAndTheChangesThatBreakThem() throws Exception
  {
    ApplicationService apps = admin.getApplicationService();
    NameId letters = apps.createApplication(application("Letters", ""));
    InputService inputs = admin.getInputService();
    // A one-line sample on which the Letters input is built; the application keeps that input for
    // the checks below.
    inputs.saveSampleDataSource(CSV, new DataHandler("a|1|2.00|2024-01-01|a.tif\n", "text/plain"), "letters.txt");
    NameId id = inputs.createInput(input("Letter scans", "Letters", "letters.txt"));

    Application fields = apps.getApplication(letters, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));
    // Removes the second field definition of an application whose input still maps its fields; the
    // change is refused with VM-08016.
    fields.getFieldDefinitions().remove(1);
    assertEquals("VM-08016", code(() -> apps.modifyApplication(fields, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS))));
    // The application cannot be deleted while an input uses it: VM-08015.
    assertEquals("VM-08015", code(() -> apps.deleteApplication(letters)));

    // A sample name that is already taken is refused with TCM-71007; an .exe name is refused with
    // TCM-71015.
    assertEquals("TCM-71007", code(() -> inputs.saveSampleDataSource(CSV, new DataHandler("x", "text/plain"), "letters.txt")));
    assertEquals("TCM-71015", code(() -> inputs.saveSampleDataSource(CSV, new DataHandler("x", "text/plain"), "letters.exe")));
    // A name that differs only in case from an existing input is a duplicate: VM-07004.
    assertEquals("VM-07004", code(() -> inputs.createInput(input("LETTER scans", "Letters", "letters.txt"))));
    // An application name that does not exist is refused with VM-08004.
    assertEquals("VM-08004", code(() -> inputs.createInput(input("Memo scans", "Memos", "letters.txt"))));
    // Mapping to Count, a field the application lacks, gives VM-08008; renaming Supplier to
    // Number, so that Number is mapped twice, gives VM-08017.
    assertEquals("VM-08008", code(() -> inputs.createInput(xml(input("Scans 2", "Letters", "letters.txt"), "Number</name>", "Count</name>"))));
    assertEquals("VM-08017", code(() -> inputs.createInput(xml(input("Scans 3", "Letters", "letters.txt"), "Supplier</name>", "Number</name>"))));
    // A priority of 9 was accepted in the first test, but 10 in the XML gives VM-08019 and 12
    // through modifyState gives TCM-04055.
    assertEquals("VM-08019", code(() -> inputs.createInput(xml(input("Scans 4", "Letters", "letters.txt"), "<priority>0</priority>", "<priority>10</priority>"))));
    assertEquals("TCM-04055", code(() -> inputs.modifyState(id, new Input.StateUpdate(Input.StateFlag.PRIORITY, 12))));
    assertEquals("TCM-00026", code(() -> inputs.getInput(new NameId(9999), SectionSet.all())));
    // bob is refused create, state change and delete alike with TCM-06002.
    InputService bob = TestHost.login("bob").getInputService();
    assertEquals("TCM-06002", code(() -> bob.createInput(input("Bobs", "Letters", "letters.txt"))));
    assertEquals("TCM-06002", code(() -> bob.modifyState(id, new Input.StateUpdate(Input.StateFlag.ONLINE, Boolean.TRUE))));
    assertEquals("TCM-06002", code(() -> bob.deleteInput(id)));
    Input unmapped = inputs.getInput(id, SectionSet.of(SectionFlag.MAPPINGS));
    // An input with its mappings set to null cannot be saved: VM-07008.
    unmapped.setMappings(null);
    assertEquals("VM-07008", code(() -> inputs.modifyInput(unmapped, SectionSet.of(SectionFlag.MAPPINGS))));
  }
}
