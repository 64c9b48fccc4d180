// Stand-in for the workflow (BPEL) server: its WSIL listing, the WSDLs and schemas and the SOAP endpoints of two composites.
package host.workflow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Serves on loopback, as the workflow server does:
 * <ul>
 * <li>GET /inspection.wsil/ - the WS-Inspection listing of the services, for the user whose name
 * and password the credential store keeps under the given key (map oracle.wsm.security), by
 * Basic authentication;</li>
 * <li>GET /soa-infra/services/{partition}/{composite}/{service}?WSDL - the service's WSDL, and
 * .../{composite}/{file} the WSDL and schemas it refers to;</li>
 * <li>POST /soa-infra/services/{partition}/{composite}/{service} - the SOAP 1.1 endpoint: the
 * payload must be the input element of an operation and valid against the schema, else the
 * answer is a SOAP fault; a valid payload is kept as {data}/{service}/{n}-{operation}.xml and
 * answered with 202 (one-way operation) or the output element holding n.</li>
 * </ul>
 * The WSDLs and schemas are the resources of this package.
 */
public class WorkflowServer
{
  private static final Logger logger = Logger.getLogger(WorkflowServer.class.getName());
  private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String SERVICES = "/soa-infra/services/";
  /** The deployed services: composite (partition/name[!revision]), service, its schema. */
  private static final String[][] DEPLOYED = {
    { "default/InvoiceProcessing!1.0", "InvoiceService", "xsd/Invoice.xsd" },
    { "default/ClaimReview", "ClaimService", "xsd/Claim.xsd" } };

  private final HttpServer http;
  private final File data;
  private final String credentialKey;
  /** service path (composite/service) -> service */
  private final Map<String, Deployed> services = new HashMap<String, Deployed>();

  /** A deployed service: its operations by input element, and its schema. */
  private static class Deployed
  {
    String composite;
    String name;
    String wsdl;
    Schema schema;
    final Map<QName, Operation> operations = new HashMap<QName, Operation>();
  }

  /**
   * Starts serving on 127.0.0.1:port, keeping the payloads received under data.
   */
  public WorkflowServer(int port, File data, String credentialKey) throws Exception
  {
    this.data = data;
    this.credentialKey = credentialKey;
    WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
    reader.setFeature("javax.wsdl.verbose", false);
    for (String[] deployed : DEPLOYED)
    {
      Deployed service = new Deployed();
      service.composite = deployed[0];
      service.name = deployed[1];
      URL wsdl = resource(service.name + ".wsdl");
      try (InputStream in = wsdl.openStream())
      {
        service.wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      service.schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(resource(deployed[2]));
      Definition definition = reader.readWSDL(wsdl.toExternalForm());
      for (Object portType : definition.getAllPortTypes().values())
        for (Object operation : ((PortType)portType).getOperations())
          service.operations.put(element(((Operation)operation).getInput().getMessage().getParts()), (Operation)operation);
      services.put(service.composite + "/" + service.name, service);
    }
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/inspection.wsil", this::listing);
    http.createContext(SERVICES, this::service);
    http.start();
    logger.info("Workflow server on http://127.0.0.1:" + port);
  }

  public void stop()
  {
    http.stop(0);
  }

  private static URL resource(String name)
  {
    return WorkflowServer.class.getResource(name);
  }

  /** The element of the (single) part of a message. */
  private static QName element(Map parts)
  {
    return ((Part)parts.values().iterator().next()).getElementName();
  }

  private void listing(HttpExchange exchange) throws IOException
  {
    if (!authorized(exchange.getRequestHeaders().getFirst("Authorization")))
    {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"soa-infra\"");
      send(exchange, 401, null, "");
      return;
    }
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + SERVICES;
    StringBuilder wsil = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<inspection xmlns=\"http://schemas.xmlsoap.org/ws/2001/10/inspection/\">\n");
    for (Deployed service : services.values())
    {
      wsil.append(" <service>\n  <abstract>Application: soa-infra</abstract>\n")
          .append("  <abstract>Partition: ").append(service.composite.substring(0, service.composite.indexOf('/')))
          .append("</abstract>\n  <name>").append(service.name).append("</name>\n")
          .append("  <description referencedNamespace=\"http://schemas.xmlsoap.org/wsdl/\" location=\"")
          .append(base).append(service.composite).append('/').append(service.name).append("?WSDL\"/>\n </service>\n");
    }
    send(exchange, 200, "text/xml; charset=UTF-8", wsil.append("</inspection>\n").toString());
  }

  /** Whether the Basic credentials are the name and password kept under the credential key. */
  private boolean authorized(String header)
  {
    if (header == null || !header.startsWith("Basic "))
      return false;
    try
    {
      CredentialStore store = JpsContextFactory.getContextFactory().getContext().getServiceInstance(CredentialStore.class);
      store.refresh();
      // Basic credentials pass only when they equal the one name and password stored under the
      // credential key. A real workflow server checks them against its server's user store, so
      // other valid users are refused here.
      PasswordCredential credential = (PasswordCredential)store.getCredential("oracle.wsm.security", credentialKey);
      return credential != null && (credential.getName() + ":" + new String(credential.getPassword()))
        .equals(new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      logger.warning("Checking the credentials: " + e);
      return false;
    }
  }

  private void service(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath().substring(SERVICES.length());
    Deployed service = services.get(path);
    String query = exchange.getRequestURI().getQuery();
    if ("GET".equals(exchange.getRequestMethod()) && service != null && "wsdl".equalsIgnoreCase(query))
    {
      String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + SERVICES + path;
      send(exchange, 200, "text/xml; charset=UTF-8", service.wsdl.replace("${address}", address));
    }
    else if ("GET".equals(exchange.getRequestMethod()) && document(path) != null)
    {
      try (InputStream in = document(path).openStream())
      {
        send(exchange, 200, "text/xml; charset=UTF-8", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    else if ("POST".equals(exchange.getRequestMethod()) && service != null)
      invoke(exchange, service);
    else
      send(exchange, 404, null, "");
  }

  /** The WSDL or schema a WSDL refers to (path: composite/file), or null. */
  private URL document(String path)
  {
    for (String[] deployed : DEPLOYED)
      if (path.startsWith(deployed[0] + "/") && (path.endsWith(".wsdl") || path.endsWith(".xsd")))
        return resource(path.substring(deployed[0].length() + 1));
    return null;
  }

  /** The SOAP endpoint of a service. */
  private void invoke(HttpExchange exchange, Deployed service) throws IOException
  {
    Element payload;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
      payload = firstElement(firstElement(envelope, SOAP_NS, "Body"), null, null);
    }
    catch (Exception e)
    {
      fault(exchange, "Client", "Not a SOAP 1.1 message: " + e.getMessage());
      return;
    }
    Operation operation = payload == null ? null
      : service.operations.get(new QName(payload.getNamespaceURI(), payload.getLocalName()));
    if (operation == null)
    {
      fault(exchange, "Client", "No operation of " + service.name + " takes "
            + (payload == null ? "an empty body" : "{" + payload.getNamespaceURI() + "}" + payload.getLocalName()));
      return;
    }
    try
    {
      service.schema.newValidator().validate(new DOMSource(payload));
    }
    catch (SAXException e)
    {
      fault(exchange, "Client", "Invalid payload for " + operation.getName() + ": " + e.getMessage());
      return;
    }
    int instance;
    try
    {
      instance = keep(service, operation, payload);
    }
    catch (Exception e)
    {
      fault(exchange, "Server", "Cannot keep the instance: " + e);
      return;
    }
    if (operation.getOutput() == null)
    {
      send(exchange, 202, null, "");
      return;
    }
    // A real composite answers with whatever its process replies. This stub always answers with
    // the output element holding only the number of the kept payload file.
    QName output = element(operation.getOutput().getMessage().getParts());
    send(exchange, 200, "text/xml; charset=UTF-8", "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><out:"
         + output.getLocalPart() + " xmlns:out=\"" + output.getNamespaceURI() + "\">" + instance + "</out:"
         + output.getLocalPart() + "></soap:Body></soap:Envelope>");
  }

  /** Keeps the payload as the next instance of the service; returns its number. */
  private synchronized int keep(Deployed service, Operation operation, Element payload) throws Exception
  {
    File folder = new File(data, service.name);
    folder.mkdirs();
    // The instance number is the count of files already in the service's folder plus one. It is
    // not an id the workflow server assigns.
    int instance = folder.list().length + 1;
    TransformerFactory.newInstance().newTransformer()
      .transform(new DOMSource(payload), new StreamResult(new File(folder, instance + "-" + operation.getName() + ".xml")));
    return instance;
  }

  private static Element firstElement(Element parent, String namespace, String localName)
  {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI())))
        return (Element)n;
    return null;
  }

  private static void fault(HttpExchange exchange, String code, String message) throws IOException
  {
    String text = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    send(exchange, 500, "text/xml; charset=UTF-8", "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault>"
         + "<faultcode>soap:" + code + "</faultcode><faultstring>" + text + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    if (contentType != null)
      exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
