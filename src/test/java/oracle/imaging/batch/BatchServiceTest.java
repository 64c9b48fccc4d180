/*
 * Follows a batch through its life. Documents are uploaded and added to it, found by sequence,
 * counted and committed, and afterwards further adds and a second commit are refused. The test
 * runs on two applications, one on a content-server connection made here and one on the
 * file-system connection Local, to show that documents are filed in the batch the same way on
 * both. The private helpers create the claims application and add one text document named after
 * its file, so each step only names the batch and the file.
 */
package oracle.imaging.batch;

import static oracle.imaging.repository.ucm.Ucm.codes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.Application;
import oracle.imaging.Batch;
import oracle.imaging.BatchService;
import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.repository.ucm.Ucm;

import org.junit.jupiter.api.Test;

public class BatchServiceTest
{
  /** Claims on the repository: Engineering (alice) writes them, Readers (bob) view them. */
  private static NameId claims(ServicesFactory admin, String name, NameId repository, String volume) throws Exception
  {
    // Claimant is the only field, and add fills it with the file name.
    Application application = Ucm.application(name, repository, volume, Ucm.field("Claimant", FieldType.TEXT, 0));
    application.getDocumentSecurity().add(new Application.DocumentSecurity(Ucm.group("Engineering"), Ucm.permissions(true, true)));
    return admin.getApplicationService().createApplication(application);
  }

  private static String add(ServicesFactory user, Batch batch, String name) throws Exception
  {
    // The upload returns a token that addDocumentToBatch consumes; the content is the file name's
    // own bytes, sent as text/plain.
    String token = user.getDocumentService().uploadDocument(new DataHandler(new ByteArrayDataSource(name.getBytes(), "text/plain")), name);
    // The returned string is the new document's id, which the test uses for lookups and sequence
    // checks.
    return user.getBatchService().addDocumentToBatch(batch, token, List.of(new Document.FieldValue("Claimant", name)), name, false);
  }

  @Test
  public void batchesFromCreationToCommit() throws Exception
  {
    // The content server's port comes from the started host's settings and is needed to create the
    // connection below.
    String port = TestHost.start().getSetting("ucm.port");
    ServicesFactory admin = TestHost.login("admin");
    NameId claims = claims(admin, "Claims", admin.getConnectionService().createConnection(Ucm.connection("Content", port)), "DefaultFileStore");
    NameId local = claims(admin, "Local claims", new NameId("Local"), "Media:SG");
    ServicesFactory alice = TestHost.login("alice");
    BatchService batches = alice.getBatchService();
    DocumentService documents = alice.getDocumentService();

    Batch batch = batches.createBatch(claims, new NameId("Scanner"));
    List<String> ids = new ArrayList<>();
    for (String name : new String[] { "a.txt", "b.txt" })
      ids.add(add(alice, batch, name));
    // Sequences count from 1, so the second document added, b.txt, is sequence 2 and is
    // ids.get(1).
    assertEquals(ids.get(1), batches.findDocumentForBatchSequence(batch.getBatchId(), 2));
    assertEquals(batch.getBatchId(), documents.getDocument(ids.get(0), Document.SectionSet.of(Document.SectionFlag.PROPERTIES))
                                              .getProperties().getBatchId());
    assertEquals(2, batches.getBatch(batch.getBatchId()).getSuccessfulDocCount());
    assertTrue(batches.listBatches().stream().anyMatch(b -> b.getBatchId() == batch.getBatchId()
                                                           && b.getCurrentState() == Batch.BatchState.OPEN));
    // Even admin can't remove a batch that holds two documents; the expected code is TCM-10008.
    assertEquals(List.of("TCM-10008"), codes(() -> admin.getBatchService().removeEmptyBatch(batch.getBatchId())));

    batches.commitBatch(batch);
    Batch closed = batches.getBatch(batch.getBatchId());
    assertEquals(Batch.BatchState.CLOSED, closed.getCurrentState());
    assertNotNull(closed.getEndTime());
    // Once committed, the closed batch takes no more documents (TCM-10002) and refuses a second
    // commit (TCM-10003).
    assertEquals(List.of("TCM-10002"), codes(() -> add(alice, batch, "c.txt")));
    assertEquals(List.of("TCM-10003"), codes(() -> batches.commitBatch(batch)));

    // A batch with no documents can be removed, and afterwards getBatch refuses its id with
    // TCM-10006.
    Batch empty = admin.getBatchService().createBatch(claims, new NameId("Scanner"));
    admin.getBatchService().removeEmptyBatch(empty.getBatchId());
    assertEquals(List.of("TCM-10006"), codes(() -> admin.getBatchService().getBatch(empty.getBatchId())));
    // bob is in Readers, who may only view, so creating a batch is refused with TCM-08005.
    assertEquals(List.of("TCM-08005"), codes(() -> TestHost.login("bob").getBatchService().createBatch(claims, new NameId("Scanner"))));

    // on the file system the documents are filed in the batch the same way
    Batch onDisk = batches.createBatch(local, new NameId("Scanner"));
    // Fetched before d.txt is added below.
    Batch copy = batches.getBatch(onDisk.getBatchId());
    String id = add(alice, onDisk, "d.txt");
    assertEquals(onDisk.getBatchId(), documents.getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES))
                                               .getProperties().getBatchId());
    // a copy taken before that add, and the commit of a copy that missed an add, count from the stored batch
    add(alice, copy, "e.txt");
    batches.commitBatch(onDisk);
    // Two counts d.txt and e.txt, even though they were added through different Batch objects and
    // onDisk itself never saw e.txt.
    assertEquals(2, batches.getBatch(onDisk.getBatchId()).getSuccessfulDocCount());
  }
}
