/*
 * End-to-end test of the cmd MBean's workflow-fault operations. Documents created in Disputes with
 * a mapping that the workflow server replacement refuses leave faults; the test lists them by date
 * and application, sums them, repairs one, clears another, mends the mapping and repairs again,
 * then submits a document directly. cmd calls MBeanServer.invoke with explicit signatures built
 * from S, L and A; only submitIPMToWorkflow is run under a subject. await waits before each count,
 * because the faults are not all recorded at the point the following call runs.
 */
package oracle.imaging.config;

import static oracle.imaging.bpel.WorkflowHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.NameId;
import oracle.imaging.TestHost;

import org.junit.jupiter.api.Test;

import weblogic.security.Security;

/**
 * The workflow fault commands of the command MBean over the platform MBean server: injections
 * the workflow server replacement refuses are recorded by the workflow agent, then listed,
 * summed, repaired (sent again) and cleared.
 */
public class IPMSystemCmdWorkflowTest
{
  /**
   * Class names used as signature entries; A is the JVM name of String[].
   */
  private static final String S = String.class.getName();
  private static final String L = Long.class.getName();
  private static final String A = String[].class.getName();

  private static Object cmd(String operation, Object[] params, String... signature) throws Exception
  {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    return server.invoke(new ObjectName("oracle.imaging:type=cmd"), operation, params, signature);
  }

  @SuppressWarnings("unchecked")
  private static List<String> faults(String start, String end, Long appId) throws Exception
  {
    // Start date, end date, application id and a fourth Long passed as null; null for the first
    // three lists faults of any date and application.
    return (List<String>)cmd("listIPMWorkflowFaults", new Object[] { start, end, appId, null }, S, S, L, L);
  }

  @Test
  public void recordsListsSumsRepairsClearsAndSubmits() throws Exception
  {
    ApplicationService applications = login("admin").getApplicationService();
    NameId disputes = applications.createApplication(application("Disputes", "Local", config(
      workflow(), CLAIM_DN, "ClaimService", "review", claimItems())));
    String first = document(disputes, true, "Code", "first");
    String second = document(disputes, true, "Code", "second");
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    // Two documents were created, so two faults are expected once both are recorded.
    await(() -> faults(null, null, null).size() == 2);
    List<String> listed = faults(today, today, disputes.getId());
    assertTrue(listed.get(0).contains(first) && listed.get(1).contains(second), listed.toString());
    assertTrue(listed.get(0).contains("cvc-pattern-valid"), listed.get(0));
    // A date range with no faults returns an empty list.
    assertEquals(List.of(), faults("2000-01-01", "2000-01-02", null));
    // "A" groups the sum by application and "D" by date, each entry written as the key and then
    // the count after a colon.
    assertEquals(List.of("APPID " + disputes.getId() + ":2"), cmd("sumIPMWorkflowFaults", new Object[] { "A" }, S));
    assertEquals(List.of("DATE " + today + ":2"), cmd("sumIPMWorkflowFaults", new Object[] { "D" }, S));

    // sent again and refused again: the document's fault is recorded anew
    assertEquals(1L, cmd("repairIPMWorkflowFaultsByDocId", new Object[] { new String[] { first } }, A));
    await(() -> faults(null, null, null).size() == 2);
    // Clearing returns the ids it cleared.
    assertEquals(List.of(second), cmd("clearIPMWorkflowFaultsByDocId", new Object[] { new String[] { second } }, A));

    // the mapping mended, the repair reaches the workflow
    Application mended = application("Disputes", "Local", config(workflow(), CLAIM_DN, "ClaimService", "review",
      item("claim.claimCode", "FORMAT_VALUE", "FIX-1", null), item("claim.documentId", "DOCUMENT_ID", null, null),
      item("claim.submitted", "DOCUMENT_CREATE_DATE", null, "date")));
    // The mended definition takes the existing id so modifyApplication changes Disputes, and only
    // its workflow configuration section.
    mended.setId(disputes.getId());
    applications.modifyApplication(mended, Application.SectionSet.of(Application.SectionFlag.WORKFLOWCONFIG));
    // After the clear, only the first document's fault remains, so repairing by application
    // repairs one.
    assertEquals(1L, cmd("repairIPMWorkflowFaults", new Object[] { null, null, disputes.getId(), null }, S, S, L, L));
    assertTrue(received("ClaimService", first, 1).get(0).contains("claimCode>FIX-1<"));
    assertEquals(List.of(), faults(null, null, null));

    // The submission runs under the admin subject.
    Security.runAs(TestHost.subject("admin"), (PrivilegedExceptionAction<Object>)() ->
      cmd("submitIPMToWorkflow", new Object[] { second, Locale.US }, S, Locale.class.getName()));
    received("ClaimService", second, 1);
  }
}
