/*
 * Creates applications whose workflow configuration names a connection, composite, service,
 * operation and payload mapping. The WorkflowHost helpers handle sign-in, definitions and error
 * codes. Each test checks either what is stored or which validation codes come back. Each refusal
 * case changes one part of an otherwise valid claim configuration. A session marked as copied from
 * another system skips the workflow server check but not the required-field check.
 */
package oracle.imaging.validation;

import static oracle.imaging.bpel.WorkflowHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.NameId;
import oracle.imaging.WorkflowFunction;
import oracle.imaging.factory.InProcessServicesFactory;

import org.junit.jupiter.api.Test;

/**
 * Applications with a workflow configuration, validated against what the workflow server
 * replacement offers when they are saved.
 */
public class BpelConfigValidatorTest
{
  @Test
  public void validatesAndSavesAWorkflowConfiguration() throws Exception
  {
    ApplicationService service = login("admin").getApplicationService();
    NameId id = service.createApplication(application("Escalations", "Local", config(
      workflow(), CLAIM_DN, "ClaimService", "escalate", item("escalation.documentId", "DOCUMENT_ID", null, null),
      item("escalation.reason", "FORMAT_VALUE", "Filed by [DOCUMENT_CREATE_BY]", null))));
    // Reads back only the workflow section of the stored application.
    Application.WorkflowConfig stored = service.getApplication(id, Application.SectionSet.of(
      Application.SectionFlag.WORKFLOWCONFIG)).getWorkflowConfig();
    assertTrue(stored.isEnabled());
    // The stored connection is the one the definition named, compared by id.
    assertEquals(workflow().getId(), stored.getConnection().getId());
    assertEquals(List.of(CLAIM_DN, "ClaimService", "escalate"), List.of(stored.getCompositeDn(), stored.getService(),
                                                                      stored.getOperation()));
    // The payload keys come back in the order given.
    assertEquals(List.of("escalation.documentId", "escalation.reason"),
                 stored.getPayloadMapping().stream().map(Application.WorkflowConfig.PayloadItem::getKey).toList());
    assertEquals(WorkflowFunction.FORMAT_VALUE, stored.getPayloadMapping().get(1).getMappingFunction());
  }

  @Test
  public void refusesWhatTheServerDoesNotOfferAndMappingsThatDoNotFit() throws Exception
  {
    ApplicationService service = login("admin").getApplicationService();
    // An id that names no connection.
    NameId nowhere = new NameId(999999L, "Nowhere");
    assertEquals(List.of("VM-06008"), codes(() -> service.createApplication(application("A1", "Local", config(
      nowhere, CLAIM_DN, "ClaimService", "review", claimItems())))));
    // No composite.
    assertEquals(List.of("VM-06005"), codes(() -> service.createApplication(application("A2", "Local", config(
      workflow(), null, "ClaimService", "review", claimItems())))));
    // A composite the server does not offer.
    assertEquals(List.of("VM-06010"), codes(() -> service.createApplication(application("A3", "Local", config(
      workflow(), "default/ClaimReview!2.0", "ClaimService", "review", claimItems())))));
    // A service the claim composite lacks.
    assertEquals(List.of("VM-06011"), codes(() -> service.createApplication(application("A4", "Local", config(
      workflow(), CLAIM_DN, "InvoiceService", "review", claimItems())))));
    // An operation the service lacks.
    assertEquals(List.of("VM-06012"), codes(() -> service.createApplication(application("A5", "Local", config(
      workflow(), CLAIM_DN, "ClaimService", "process", claimItems())))));
    // One create reports all five faults of the invoice mapping, in this order, rather than
    // stopping at the first.
    assertEquals(List.of("VM-06016", "VM-06014", "VM-06015", "VM-06013", "VM-06017"),
                 codes(() -> service.createApplication(application("A6", "Local", config(
                   workflow(), INVOICE_DN, "InvoiceService", "process",
                   item("invoice.tax", "DOCUMENT_ID", null, null),
                   item("invoice.documentId", "DOCUMENT_FIELDVALUE", "Missing", null),
                   item("invoice.amount", "VALUE_TRUE", null, null),
                   item("invoice.vendor.name", "FORMAT_VALUE", null, null))))));
    // copied from another system: the workflow server is not asked, the required fields still are
    InProcessServicesFactory copying = (InProcessServicesFactory)login("admin");
    // Only this session is marked; the sessions used above were not.
    copying.getSessionData().setT2P(true);
    // With the server not asked, the missing composite is still reported as VM-06005, the same
    // code as A2.
    assertEquals(List.of("VM-06005"), codes(() -> copying.getApplicationService().createApplication(application("A7", "Local", config(
      workflow(), null, "ClaimService", "review", claimItems())))));
  }
}
