/*
 * Drives the input agent end to end on the shared InputFixture. Each test writes PNG images and
 * pipe-delimited input files into the input folders, calls checkForWork to queue jobs for matching
 * files, then calls fileQueuedJobs to end the queue's delay and wait for filing. Results are read
 * from the folders Processed/<day>, Errors, Stage and Holding, and from documents(), which scans
 * the FSR .DOCDEF files. Every test shares the same applications and inputs, so each test uses its
 * own key prefix (A-, B-, C-, R-) and file names, and keys() filters by prefix. Settings change
 * through config on the MBean and stay changed for later tests.
 */
package oracle.imaging.input.inputagent;

import static oracle.imaging.input.inputagent.InputFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.imaging.Batch;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.TestHost;
import oracle.imaging.bpel.WorkflowHost;
import oracle.imaging.common.CharsetStreamReader;
import oracle.imaging.common.WildcardFilenameFilter;
import oracle.imaging.input.inputsources.DataBlock;
import oracle.imaging.input.inputsources.util.FileUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The input agent's jobs from the start: input files of two inputs filed as documents (found as
 * FSR keeps them and read back through the document service), line commands, failing lines,
 * retries, the agent's answers, offline inputs and the cleanup of input files.
 */
public class InputAgentTest
{
  @BeforeAll
  public static void setUpAll() throws Exception
  {
    // setUp returns at once after its first run, so this class shares the fixture with any other
    // caller in the JVM.
    InputFixture.setUp();
  }

  @Test
  public void filesInputFilesOfTwoInputs() throws Exception
  {
    // image returns the bytes it wrote; they are compared with the content the document service
    // later returns.
    byte[] scan1 = image("scan1.png", 20, 10), scan2 = image("scan2.png", 30, 10);
    image("note1.png", 10, 10);
    // After the image file, columns 2 to 5 are Number, Amount, Received and Vendor. @Locale|de-DE
    // makes "1.234,50" read as 1234.50, and dates follow the mapping's dd.MM.yyyy, so "31.01.2024"
    // becomes "2024-01-31". A record line may begin with @New. The empty Vendor of A-2 takes the
    // default "Unknown", because that mapping uses defaults.
    write("inv-a.txt", "@Locale|de-DE", "scan1.png|A-1|1.234,50|31.01.2024|Acme", "@New|scan2.png|A-2|7,00|01.02.2024|");
    write("let-a.txt", "note1.png|Hello|3");
    // One job per file: inv-a.txt matches inv*.txt and let-a.txt matches let*.txt.
    assertEquals(2, agent().checkForWork());
    fileQueuedJobs();

    assertTrue(new File(dir, "Processed/" + today() + "/inv-a.txt").isFile());
    assertTrue(new File(dir, "Processed/" + today() + "/let-a.txt").isFile());
    Map<String, Document> docs = documents(invoices, "Number"), letterDocs = documents(letters, "Subject");
    assertEquals(Map.of("Number", "A-1", "Amount", "1234.50", "Received", "2024-01-31", "Vendor", "Acme"), values(docs.get("A-1")));
    assertEquals("Unknown", values(docs.get("A-2")).get("Vendor"));
    // Both records of one file go into the same batch, which is closed once filed.
    assertEquals(docs.get("A-1").getProperties().getBatchId(), docs.get("A-2").getProperties().getBatchId());
    assertEquals(Batch.BatchState.CLOSED, admin.getBatchService().getBatch(docs.get("A-1").getProperties().getBatchId()).getCurrentState());
    assertArrayEquals(scan1, content(docs.get("A-1")));
    assertArrayEquals(scan2, content(docs.get("A-2")));
    assertEquals(Map.of("Subject", "Hello", "Pages", "3"), values(letterDocs.get("Hello")));
  }

  @Test
  public void filesSupportingContentAnnotationsAndWorkflowLines() throws Exception
  {
    image("scan3.png", 20, 20);
    Files.writeString(new File(dir, "notes.txt").toPath(), "some notes");
    Files.writeString(new File(dir, "annot.xml").toPath(), "<annotations><highlight><uniqueId>h1</uniqueId>" +
                      "<startPoint x=\"1\" y=\"1\"/><endPoint x=\"5\" y=\"5\"/></highlight></annotations>");
    // Invoices has no workflow: submitting its document sends nothing, submitting an unknown one fails
    write("inv-b.txt", "scan3.png|B-1|10.00||V", "@Support|NOTES|notes.txt", "@Annotation|annot.xml", "@WorkflowInjectDoc",
          "@WorkflowInjectDoc|" + invoices.getId() + ".1");
    assertEquals(1, agent().checkForWork());
    fileQueuedJobs();

    String id = documents(invoices, "Number").get("B-1").getId();
    // @Support|NOTES|notes.txt attaches notes.txt under the name NOTES, and @Annotation reads the
    // highlight from annot.xml.
    assertEquals("some notes", new String(admin.getDocumentContentService().getSupportingContentStream(id, "NOTES").readAllBytes()));
    assertTrue(new String(admin.getDocumentService().getAnnotations(id).getInputStream().readAllBytes()).contains("h1"));
    // The error file repeats the failed line and appends the error code after a further "|".
    List<String> errors = Files.readAllLines(errorFiles("inv-b")[0].toPath());
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).startsWith("@WorkflowInjectDoc|" + invoices.getId() + ".1|TCM-02001"), errors.get(0));
  }

  @Test
  public void submitsFiledDocumentsOfAWorkflowApplicationAndWorkflowLines() throws Exception
  {
    admin.getApplicationService().createApplication(WorkflowHost.application("Claims", "Local", WorkflowHost.config(
      WorkflowHost.workflow(), WorkflowHost.CLAIM_DN, "ClaimService", "review", WorkflowHost.claimItems())));
    // The input is added to the fixture's inputs list, so fileQueuedJobs also waits for its jobs.
    input("Claim Input", "Claims", "claim*.txt", map("2", "Code", null));
    image("scan12.png", 20, 20);
    write("claim-a.txt", "scan12.png|WFL-1", "@WorkflowInjectDoc");
    assertEquals(1, agent().checkForWork());
    fileQueuedJobs();
    // filed, then submitted again: two messages through jms/ipm/BpelInjectorQueue to the replacement
    assertEquals(2, WorkflowHost.received("ClaimService", "claimCode>WFL-1<", 2).size());
  }

  @Test
  public void failingLinesGoToTheErrorFileAndTheRestIsFiled() throws Exception
  {
    image("scan4.png", 20, 20);
    image("scan5.png", 20, 20);
    // Only C-1 is valid. The others fail on an image that does not exist, the amount "abc", a date
    // not in dd.MM.yyyy, a blank required Number, and an @Support line naming a document id.
    write("inv-c.txt", "scan4.png|C-1|5.00|01.03.2024", "missing.png|C-2|1.00", "scan5.png|C-3|abc",
          "scan5.png|C-4|1.00|2024-03-01", "scan5.png||1.00", "@Support|NOTES|notes.txt|" + invoices.getId() + ".1");
    assertEquals(1, agent().checkForWork());
    fileQueuedJobs();

    assertEquals(Set.of("C-1"), keys(invoices, "C-"));
    assertTrue(new File(dir, "Processed/" + today() + "/inv-c.txt").isFile());
    File[] errors = errorFiles("inv-c");
    assertEquals(1, errors.length);
    // When some lines are filed, the error file is named after the input file followed by
    // "-Partial Success.".
    assertTrue(errors[0].getName().startsWith("inv-c-Partial Success."), errors[0].getName());
    List<String> lines = Files.readAllLines(errors[0].toPath());
    assertEquals(5, lines.size(), lines.toString());
    // Failed record lines are written back with a leading @New, in the order of the input file,
    // followed by the reason; the reasons name the bad value, the date or the field.
    assertTrue(lines.get(0).startsWith("@New|missing.png|C-2|1.00|"), lines.get(0));
    assertTrue(lines.get(1).startsWith("@New|scan5.png|C-3|abc|") && lines.get(1).contains("abc"), lines.get(1));
    assertTrue(lines.get(2).contains("2024-03-01"), lines.get(2));
    assertTrue(lines.get(3).startsWith("@New|scan5.png||1.00|") && lines.get(3).contains("Number"), lines.get(3));
    assertTrue(lines.get(4).startsWith("@Support|NOTES|notes.txt|"), lines.get(4));
  }

  @Test
  public void retriesAFailedJobFromItsStateThenCancelsIt() throws Exception
  {
    // One retry only: a job that fails twice is cancelled.
    config("InputAgentRetryCount", 1);
    image("scan6.png", 20, 20);
    // The copies go into dir2, the second input directory, where inv-r.txt is picked up by the
    // Invoice Input.
    for (String name : new String[] { "scan7.png", "scan8.png" })
      Files.copy(new File(dir, "scan6.png").toPath(), new File(dir2, name).toPath());
    write("let-r.txt", "scan6.png|Retry|1");
    Files.writeString(new File(dir2, "inv-r.txt").toPath(), "scan7.png|R-1\nscan8.png|R-2\n");
    File blocker = new File(dir2, "Processed/" + today()); // a file where the folder of the day goes: the move fails
    Files.writeString(blocker.toPath(), "");
    assertEquals(2, agent().checkForWork());
    // checkForWork has already moved let-r.txt into Stage; the lock on it is held until both
    // filing rounds are done.
    try (FileChannel staged = FileChannel.open(new File(dir, "Stage/let-r.txt").toPath(), StandardOpenOption.WRITE))
    {
      FileLock lock = staged.lock(); // the staged file can't be opened for filing
      fileQueuedJobs();
      // After the first round, each input still has one job queued again for its retry, although
      // both invoice records were already filed.
      assertEquals(1, agent().countJobsInQueueForInput(letterInput));
      assertEquals(1, agent().countJobsInQueueForInput(invoiceInput));
      assertEquals(Set.of("R-1", "R-2"), keys(invoices, "R-"));

      // With the blocker gone, the invoice job can move its file to Processed. The letter file is
      // still locked, so its retry fails and the job is cancelled.
      blocker.delete();
      fileQueuedJobs();
      lock.release();
    }
    assertEquals(0, agent().countJobsInQueueForInput(letterInput) + agent().countJobsInQueueForInput(invoiceInput));
    assertEquals(Set.of("R-1", "R-2"), keys(invoices, "R-")); // resumed after its last record: none twice
    assertTrue(new File(dir2, "Processed/" + today() + "/inv-r.txt").isFile());
    // A cancelled job's error file carries "-Cancelled." after the input file name.
    assertTrue(errorFiles("let-r")[0].getName().startsWith("let-r-Cancelled."));
    assertFalse(documents(letters, "Subject").containsKey("Retry"));
  }

  @Test
  public void agentAnswersForItsJobsAndAnInputWithQueuedJobsIsNotDeleted() throws Exception
  {
    NameId spare = input("Spare Input", "Letters", "spare*.txt", map("2", "Subject", null));
    assertEquals(List.of("CSV Input Source"), agent().listAvailableInputSources());
    image("scan9.png", 20, 20);
    write("spare-1.txt", "scan9.png|Spare|1");
    // One data block per matching file, named by its absolute path.
    List<DataBlock> blocks = agent().listAvailableJobs(admin.getInputService().getInput(spare, Input.SectionSet.all()));
    assertEquals(new File(dir, "spare-1.txt").getAbsolutePath(), blocks.get(0).getDataBlockName());
    assertEquals(1, blocks.size());
    admin.getInputService().modifyState(spare, new Input.StateUpdate(Input.StateFlag.PRIORITY, 7));
    assertEquals(1, agent().checkForWork());
    // Spaces are stripped from the broker's JSON so the priority of 7, set before checkForWork,
    // matches however the JSON is spaced.
    assertTrue(scheduledJobs().replace(" ", "").contains("\"priority\":7"), scheduledJobs());
    assertEquals(1, agent().countJobsInQueueForInput(spare));
    assertEquals(0, agent().countJobsInQueueForInput(letterInput));
    // An input with a job in the queue cannot be deleted: TCM-04046.
    ImagingException refused = assertThrows(ImagingException.class, () -> admin.getInputService().deleteInput(spare));
    assertEquals("TCM-04046", refused.getExceptionCode());

    fileQueuedJobs();
    assertEquals(0, agent().countJobsInQueueForInput(spare));
    admin.getInputService().deleteInput(spare);
    // The deleted input is dropped from the fixture list, so fileQueuedJobs stops counting jobs
    // for it.
    inputs.remove(spare);
  }

  @Test
  public void leavesTheFilesOfAnOfflineInputAndOfADisabledAgent() throws Exception
  {
    image("scan10.png", 20, 20);
    File file = write("let-o.txt", "scan10.png|Offline|1");
    // While the input is offline, checkForWork queues nothing and the file stays;
    // DisableInputAgent has the same effect until it is switched off again.
    admin.getInputService().modifyState(letterInput, new Input.StateUpdate(Input.StateFlag.ONLINE, false));
    assertEquals(0, agent().checkForWork());
    assertTrue(file.isFile());
    admin.getInputService().modifyState(letterInput, new Input.StateUpdate(Input.StateFlag.ONLINE, true));
    config("DisableInputAgent", true);
    assertEquals(0, agent().checkForWork());
    assertTrue(file.isFile());
    config("DisableInputAgent", false);
    assertEquals(1, agent().checkForWork());
    fileQueuedJobs();
    assertEquals(Set.of("Offline"), keys(letters, "Offline"));
  }

  @Test
  public void cleanupRemovesHeldImagesAndProcessedFoldersOnlyWhenOn() throws Exception
  {
    // Files named in the exclusion list stay in the input folder after filing. Other images are
    // moved into a Holding folder named after the input and the input file.
    config("CleanupFileExclusionList", new String[] { "keep.png" });
    image("keep.png", 20, 20);
    image("scan11.png", 20, 20);
    write("let-k.txt", "keep.png|Kept|1", "scan11.png|Held|1");
    assertEquals(1, agent().checkForWork());
    fileQueuedJobs();
    assertTrue(new File(dir, "keep.png").isFile());
    File held = new File(dir, "Holding").listFiles((d, name) -> name.startsWith("Letter Input-let-k.txt-"))[0];
    assertTrue(new File(held, "scan11.png").isFile());

    File old = new File(dir, "Processed/2000-01-01");
    old.mkdirs();
    // The held folder is made three days old, and CleanupExpireDays is set to 2, so it counts as
    // expired, as does the Processed folder for 2000-01-01. Nothing is removed while
    // CleanupInputFiles is false; once it is true, both are removed but today's Processed folder
    // stays.
    held.setLastModified(System.currentTimeMillis() - 3 * 86400000L);
    config("CleanupExpireDays", 2);
    config("CleanupInputFiles", false);
    InputAgentImpl.getInstance().cleanupInputFiles();
    assertTrue(held.exists() && old.exists());
    config("CleanupInputFiles", true);
    InputAgentImpl.getInstance().cleanupInputFiles();
    assertFalse(held.exists() || old.exists());
    assertTrue(new File(dir, "Processed/" + today() + "/let-k.txt").isFile());
  }

  /**
   * The documents of the application by the value of their key field, found as FSR keeps them
   * (it lists no documents of a batch and has no search): a definition file per document.
   */
  static Map<String, Document> documents(NameId app, String keyField) throws Exception
  {
    Map<String, Document> docs = new HashMap<String, Document>();
    // Builds each document id as "<application id>.<DOCDEF base name>".
    for (File file : new File(TestHost.domain(), "fsr").listFiles((d, name) -> name.endsWith(".DOCDEF")))
    {
      String id = app.getId() + "." + file.getName().replace(".DOCDEF", "");
      try
      {
        if (admin.getDocumentService().getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES))
                 .getProperties().getApplicationId() != app.getId())
          continue;
      }
      catch (ImagingException e)
      {
        // Ids that do not resolve under this application's id throw and are skipped, like
        // documents whose properties name another application.
        continue; // a document of another application
      }
      Document doc = admin.getDocumentService().getDocument(id, Document.SectionSet.of(Document.SectionFlag.FIELDVALUES,
                                                                                        Document.SectionFlag.PROPERTIES));
      // Key values must be unique within an application across all tests, or this assertion fails.
      assertNull(docs.put(values(doc).get(keyField), doc));
    }
    return docs;
  }

  static Set<String> keys(NameId app, String prefix) throws Exception
  {
    // The key field is chosen by identity: any application other than invoices is keyed by
    // Subject.
    return documents(app, app == invoices ? "Number" : "Subject").keySet().stream().filter(key -> key.startsWith(prefix))
                                                                 .collect(Collectors.toSet());
  }

  static String today()
  {
    // Uses the default time zone, as the day folders under Processed are checked by this name.
    return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
  }

  static File[] errorFiles(String name)
  {
    // listFiles gives null when no Errors folder exists yet.
    return new File(dir, "Errors").listFiles((d, file) -> file.startsWith(name + "-"));
  }

  static Map<String, String> values(Document doc)
  {
    Map<String, String> values = new HashMap<String, String>();
    for (Document.FieldValue value : doc.getFieldValues())
      if (value.getValue() != null)
        values.put(value.getName(), value.getValue() instanceof Date ?
          new SimpleDateFormat("yyyy-MM-dd", Locale.US).format((Date)value.getValue()) : value.getStringValue());
    return values;
  }

  static byte[] content(Document doc) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // retrieve returns the stored document content, which is written into memory to compare with
    // the original bytes.
    admin.getDocumentContentService().retrieve(doc.getId()).writeTo(out);
    return out.toByteArray();
  }

  @Test
  public void readsFileNamesMasksAndEncodingsOfInputFiles() throws Exception
  {
    // Parentheses in the mask are matched literally.
    assertTrue(new WildcardFilenameFilter("scan(1)*.txt").accept(null, "scan(1)-a.txt"));
    // With these flags, the base name "inv1" comes back, and the dot in the folder "in.box" is not
    // taken for an extension.
    assertEquals("inv1", FileUtilities.getFileNameParts(File.separator + "in.box" + File.separator + "inv1", false, true, false));
    File utf32 = File.createTempFile("utf32", ".txt");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // FF FE 00 00 is the UTF-32LE byte order mark; the reader must skip it for the first line to
    // equal the text alone.
    bytes.write(new byte[] { (byte)0xFF, (byte)0xFE, 0, 0 });
    bytes.write("1|A-1|2.50".getBytes("UTF-32LE"));
    Files.write(utf32.toPath(), bytes.toByteArray());
    try (java.io.BufferedReader reader = new java.io.BufferedReader(new CharsetStreamReader(new java.io.FileInputStream(utf32), "UTF-32LE")))
    {
      assertEquals("1|A-1|2.50", reader.readLine());
    }
    utf32.delete();
  }
}
