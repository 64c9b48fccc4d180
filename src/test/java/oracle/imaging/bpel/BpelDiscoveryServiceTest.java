/*
 * Tests the workflow features against WorkflowHost. The first tests discover composites, services,
 * operations and payload definitions from the workflow server replacement, and check the refusals
 * for a bad credential or a missing service. Another injects documents of two applications whose
 * workflow configurations map fields and functions to payload items. It checks each payload by
 * reading what received finds under the domain's workflow folder, waiting until enough files name
 * the document. The last two tests call the implementation directly: one formats a date in a time
 * zone, the other reads an rpc-style WSDL whose message part is declared by type.
 */
package oracle.imaging.bpel;

import static oracle.imaging.bpel.WorkflowHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import oracle.imaging.AuditEvent;
import oracle.imaging.Document;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.factory.InProcessServicesFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Discovery of what the workflow server replacement offers, and the injection of documents of
 * two applications mapped to different operations, through the workflow agent.
 */
public class BpelDiscoveryServiceTest
{
  private static BpelDiscoveryService discovery() throws Exception
  {
    // login starts the host if needed, so discovery can be the first call of a test.
    return ((InProcessServicesFactory)login("admin")).getBpelDiscoveryService();
  }

  @Test
  public void listsCompositesServicesOperationsAndPayload() throws Exception
  {
    BpelDiscoveryService discovery = discovery();
    // Keyed by DN so the checks don't depend on the order in which composites are listed; toMap
    // throws if two composites share a DN.
    Map<String, BpelComposite> composites = discovery.getComposites(workflow()).stream()
      .collect(Collectors.toMap(BpelComposite::getCompositeDn, c -> c));
    // Once sorted, the claim DN comes first, because ClaimReview sorts before InvoiceProcessing.
    assertEquals(List.of(CLAIM_DN, INVOICE_DN), composites.keySet().stream().sorted().toList());
    BpelComposite.Service claims = composites.get(CLAIM_DN).getServices().get(0);
    assertEquals("ClaimService", claims.getName());
    assertEquals(address() + "/soa-infra/services/default/ClaimReview/ClaimService?WSDL", claims.getWsdlUrl());
    // Operations are expected in the order the service declares them.
    assertEquals(List.of("review", "escalate"), discovery.getOperations(claims).stream().map(BpelOperation::getName).toList());

    BpelOperation process = discovery.getOperations(composites.get(INVOICE_DN).getServices().get(0)).get(0);
    assertEquals("Starts the approval of an invoice", process.getDescription());
    List<BpelPayloadItem> payload = discovery.getPayloadDefinition(process);
    assertEquals(1, payload.size());
    // Part 2 is the vendor, a complex item whose own two parts are checked below; part 3, amount,
    // is an optional decimal with minOccurs 0.
    BpelPayloadItem vendor = payload.get(0).getComplexItemParts().get(2);
    assertEquals(List.of("invoice.documentId", "invoice.documentName", "invoice.vendor", "invoice.amount", "invoice.received",
                         "invoice.urgent", "invoice.summary"),
                 payload.get(0).getComplexItemParts().stream().map(BpelPayloadItem::getId).toList());
    assertEquals("Vendor", vendor.getType());
    assertEquals(List.of("invoice.vendor.name", "invoice.vendor.number"),
                 vendor.getComplexItemParts().stream().map(BpelPayloadItem::getId).toList());
    assertTrue(vendor.getComplexItemParts().get(0).isRequired());
    assertEquals(0, payload.get(0).getComplexItemParts().get(3).getMinOccurs());
    assertEquals("decimal", payload.get(0).getComplexItemParts().get(3).getType());
  }

  @Test
  public void refusesAWrongCredentialAndAServiceTheServerDoesNotHave() throws Exception
  {
    BpelDiscoveryService discovery = discovery();
    // The key bpel.wrong holds a credential the server rejects (TCM-09030), while no.such.key is
    // absent from credentials.properties (TCM-09035). A service the server lacks also gives
    // TCM-09030.
    assertEquals(List.of("TCM-09030"), codes(() -> discovery.getComposites(connection("Wrong", null, "bpel.wrong"))));
    assertEquals(List.of("TCM-09035"), codes(() -> discovery.getComposites(connection("Unknown", null, "no.such.key"))));
    assertEquals(List.of("TCM-09030"), codes(() -> discovery.getOperations(new BpelComposite.Service(
      CLAIM_DN, "Missing", address() + "/soa-infra/services/default/ClaimReview/Missing?WSDL"))));
  }

  @Test
  public void injectsTheDocumentsOfTwoApplicationsWithTheirMappedValues() throws Exception
  {
    ServicesFactory admin = login("admin");
    // Invoices lives on Local and maps seven items to InvoiceService.process: the document id,
    // name and create date, two field values, a constant true, and a summary whose bracketed
    // tokens stand for the document name and the Vendor field.
    NameId invoices = admin.getApplicationService().createApplication(application("Invoices", "Local", config(
      workflow(), INVOICE_DN, "InvoiceService", "process",
      item("invoice.documentId", "DOCUMENT_ID", null, null),
      item("invoice.documentName", "DOCUMENT_NAME", null, null),
      item("invoice.vendor.name", "DOCUMENT_FIELDVALUE", "Vendor", null),
      item("invoice.amount", "DOCUMENT_FIELDVALUE", "Amount", null),
      item("invoice.received", "DOCUMENT_CREATE_DATE", null, "dateTime"),
      item("invoice.urgent", "VALUE_TRUE", null, null),
      item("invoice.summary", "FORMAT_VALUE", "[DOCUMENT_NAME] from [DOCUMENT_FIELDVALUE:Vendor]", null))));
    // Claims lives on Content and uses the three claim items for ClaimService.review.
    NameId claims = admin.getApplicationService().createApplication(application("Claims", "Content", config(
      workflow(), CLAIM_DN, "ClaimService", "review", claimItems())));

    // Submitted at creation, so one payload naming this document should reach InvoiceService.
    String invoice = document(invoices, true, "Vendor", "ACME", "Amount", new BigDecimal("12.50"));
    String payload = received("InvoiceService", invoice, 1).get(0);
    // Each fragment is searched for as text. The received date is checked only by its leading
    // digits because its value is not fixed, and the summary must show both tokens replaced.
    for (String element : new String[] { "documentId>" + invoice + "<", "documentName>letter.txt<", "name>ACME<",
                                         "amount>12.50<", "urgent>true<", "summary>letter.txt from ACME<", "received>20" })
      assertTrue(payload.contains(element), element + " in " + payload);

    // Created without submitting; the end of the test checks that no payload names it.
    String unsent = document(invoices, false, "Vendor", "Initech", "Amount", BigDecimal.ONE);
    String claim = document(claims, true, "Code", "ABC-12");
    assertTrue(received("ClaimService", claim, 1).get(0).contains("claimCode>ABC-12<"));
    // submitted again: a second injection to the same service
    login("alice").getDocumentService().submitToWorkflow(claim);
    received("ClaimService", claim, 2);
    // With count 0 the wait succeeds on its first look, so this reads the folder once, after the
    // claim's two injections have been waited for.
    assertEquals(List.of(), received("InvoiceService", unsent, 0));

    List<AuditEvent.Type> history = new ArrayList<AuditEvent.Type>();
    // The claim's history section must record the injection.
    for (AuditEvent event : login("alice").getDocumentService().getDocument(claim, Document.SectionSet.of(
           Document.SectionFlag.HISTORY)).getHistory())
      history.add(event.getType());
    assertTrue(history.contains(AuditEvent.Type.WORKFLOW_INJECT), history.toString());
  }

  @Test
  public void printsTheOffsetInForceAtTheDate()
  {
    // The calendar's own time is in winter, when New York is at -05:00. The expected text carries
    // -04:00, so getDate must take the offset in force at the printed date, not at the calendar's
    // time.
    Calendar winter = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
    winter.setTime(new Date(1577880000000L)); // 2020-01-01
    assertEquals("2020-07-01T08:00:00-04:00", BpelFunctionImpl.getDate(new Date(1593604800000L), "dateTime", Locale.ENGLISH, winter));
  }

  @Test
  public void readsRpcPartsDeclaredByType(@TempDir File dir) throws Exception
  {
    File wsdl = new File(dir, "rpc.wsdl");
    // A minimal rpc-style WSDL: the message part code is declared with type, not element, and the
    // schema in types is empty.
    Files.writeString(wsdl.toPath(), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
      + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:r' targetNamespace='urn:r'>"
      + "<types><xsd:schema targetNamespace='urn:r'/></types>"
      + "<message name='In'><part name='code' type='xsd:string'/></message>"
      + "<portType name='P'><operation name='op'><input message='tns:In'/></operation></portType>"
      + "<binding name='B' type='tns:P'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
      + "<operation name='op'><soap:operation soapAction=''/><input><soap:body use='literal' namespace='urn:r'/></input></operation></binding>"
      + "<service name='S'><port name='SP' binding='tns:B'><soap:address location='http://localhost/r'/></port></service></definitions>");
    // Called directly on GetOperationsImpl, with the WSDL's file URI as the service address.
    List<BpelPayloadItem> payload = new GetOperationsImpl().getPayloadDefinition(new BpelOperation(
      new BpelComposite.Service("default/R!1.0", "S", wsdl.toURI().toString()), "op"));
    // An rpc part declared by type gives an item named after the part with the type's local name,
    // here code:string.
    assertEquals(List.of("code:string"), payload.stream().map(p -> p.getId() + ":" + p.getType()).toList());
    WsdlDefinition definition = WsdlDefinition.getWsdlDefinition(wsdl.toURI().toString());
    // The payload message built for op has the part's name as its root element.
    assertEquals("code", definition.getPayloadMessage(definition.getBindingOperation("op")).getDocumentElement().getNodeName());
  }
}
