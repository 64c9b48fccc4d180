package oracle.imaging.bpel;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.bind.JAXB;

import host.ApplicationServer;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.UserToken;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;

import org.junit.jupiter.api.function.Executable;

import weblogic.security.Security;

/**
 * The program started with the workflow server replacement (bpel.port; its user's credential
 * under bpel.admin, a wrong one under bpel.wrong), the file-system connection "Local" and the
 * content-server connection "Content"; the workflow connection "Workflow" made by the connection
 * service; applications with a workflow configuration and their documents.
 */
public class WorkflowHost
{
  public static final String INVOICE_DN = "default/InvoiceProcessing!1.0";
  public static final String CLAIM_DN = "default/ClaimReview!Default";
  private static ApplicationServer server;
  private static NameId workflow;

  public static synchronized ApplicationServer start() throws Exception
  {
    // Started once per JVM; later calls return the same server.
    if (server != null)
      return server;
    TestHost.shutdown();
    String ucmPort;
    // Binding port 0 on loopback picks a free port. Its number must be known before start because
    // the domain configuration names it.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      ucmPort = String.valueOf(socket.getLocalPort());
    }
    TestHost.prepareDomain("IPM_ADMIN=admin\nconfig.Repositories=ucm://localhost:" + ucmPort + "?name=Content\n");
    // bpel.admin holds the credential that connection() users need. bpel.wrong holds a bad one,
    // for the refusal test.
    Files.writeString(new File(TestHost.domain(), "credentials.properties").toPath(),
                      "oracle.wsm.security/bpel.admin=weblogic:welcome1\noracle.wsm.security/bpel.wrong=weblogic:nope\n");
    Properties settings = new Properties();
    // Port 0 lets the server choose; the chosen ports are read back with getSetting. ucm.port is
    // fixed because the domain already names it.
    for (String key : new String[] { "db.port", "http.port", "bpel.port" })
      settings.setProperty(key, "0");
    settings.setProperty("ucm.port", ucmPort);
    server = ApplicationServer.start(settings);
    // The server is kept for all tests, so it is stopped only when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    TestHost.seed(server, "fsr://" + new File(TestHost.domain(), "fsr").getAbsolutePath() + "?name=Local");
    return server;
  }

  public static String address() throws Exception
  {
    // The port is read after start, so it is the port actually chosen.
    return "http://127.0.0.1:" + start().getSetting("bpel.port");
  }

  /** A workflow connection (address null: the replacement's) with the credential key. */
  public static Connection connection(String name, String address, String csfKey) throws Exception
  {
    Connection connection = new Connection(name);
    connection.setProperties(new Connection.Properties(Connection.ConnectionType.WORKFLOW));
    connection.setDetails(new Connection.Details());
    // A null address means the replacement's own address.
    connection.getDetails().put("bpel.front.address", address == null ? address() : address);
    connection.getDetails().put("bpel.csf.key", csfKey);
    connection.getDetails().put("bpel.provider", "t3://127.0.0.1:7001");
    // Only Administrators may use the connection.
    connection.setSecurity(new ArrayList<Definition.Security>(List.of(
      new Definition.Security(new SecurityMember("Administrators", SecurityMember.Type.GROUP), true))));
    return connection;
  }

  /** The connection "Workflow" at the replacement, created once. */
  public static synchronized NameId workflow() throws Exception
  {
    // Created once per JVM and shared by every test.
    if (workflow == null)
      workflow = login("admin").getConnectionService().createConnection(connection("Workflow", null, "bpel.admin"));
    return workflow;
  }

  /** The services of a user of TestHost.USERS, on this host. */
  public static ServicesFactory login(String name) throws Exception
  {
    start();
    // Runs as the user's subject, so the services act for that user.
    return Security.runAs(TestHost.subject(name),
                          (PrivilegedExceptionAction<ServicesFactory>)() -> ServicesFactory.login(new UserToken(), Locale.US));
  }

  /**
   * An application on the repository connection (Local or Content) with the text fields Vendor
   * and Code and the decimal field Amount, managed by Administrators, whose documents Engineering
   * keeps, with the workflow configuration given as the elements of workflowConfig.
   */
  public static Application application(String name, String repository, String workflowConfig)
  {
    // Any repository other than Local gets DefaultFileStore.
    String volume = repository.equals("Local") ? "Media:SG" : "DefaultFileStore";
    // The name and workflowConfig are inserted unescaped and must be well-formed XML.
    String xml = "<application><name>" + name + "</name><properties><repository><id>0</id><name>" + repository
      + "</name></repository></properties>" + field("Vendor", "TEXT") + field("Code", "TEXT") + field("Amount", "DECIMAL")
      + "<security><name>Administrators</name><type>GROUP</type><permissions><view>true</view><modify>true</modify>"
      + "<delete>true</delete><grantAccess>true</grantAccess></permissions></security><security><name>Engineering</name>"
      + "<type>GROUP</type><permissions><view>true</view></permissions></security><lifecyclePolicy><storagePolicy><volume>"
      + volume + "</volume></storagePolicy><supportingContentVolume>" + volume + "</supportingContentVolume>"
      + "</lifecyclePolicy><documentSecurity><name>Engineering</name><type>GROUP</type><permissions><view>true</view>"
      + "<write>true</write><delete>true</delete><grantAccess>true</grantAccess></permissions></documentSecurity>"
      + "<workflowConfig>" + workflowConfig + "</workflowConfig></application>";
    return JAXB.unmarshal(new StringReader(xml), Application.class);
  }

  private static String field(String name, String type)
  {
    // Length 40 for every field; decimals get scale 2, so 12.50 keeps both decimals.
    return "<fieldDefinitions><name>" + name + "</name><type>" + type + "</type><length>40</length>"
      + (type.equals("DECIMAL") ? "<scale>2</scale>" : "") + "</fieldDefinitions>";
  }

  /** The elements of an enabled workflow configuration with the given payload items. */
  public static String config(NameId connection, String compositeDn, String service, String operation, String... items)
  {
    // The connection needs both id and name. A null compositeDn leaves out that element.
    return "<enabled>true</enabled><connection><id>" + connection.getId() + "</id><name>" + connection.getName()
      + "</name></connection>" + (compositeDn == null ? "" : "<compositeDn>" + compositeDn + "</compositeDn>")
      + "<service>" + service + "</service><operation>" + operation + "</operation>" + String.join("", items);
  }

  /** A payload item: key, function, value (may be null) and XML type (may be null). */
  public static String item(String key, String function, String value, String xmlType)
  {
    // A null value or xmlType leaves out that element.
    return "<payloadMapping><key>" + key + "</key><mappingFunction>" + function + "</mappingFunction>"
      + (value == null ? "" : "<value>" + value + "</value>") + (xmlType == null ? "" : "<xmlType>" + xmlType + "</xmlType>")
      + "</payloadMapping>";
  }

  /** The claim items of ClaimService.review: the code from the field Code. */
  public static String[] claimItems()
  {
    // submitted is typed date, unlike the invoice's dateTime.
    return new String[] { item("claim.claimCode", "DOCUMENT_FIELDVALUE", "Code", null),
                          item("claim.documentId", "DOCUMENT_ID", null, null),
                          item("claim.submitted", "DOCUMENT_CREATE_DATE", null, "date") };
  }

  /** Creates a text document of alice in the application with the field values (name, value ...). */
  public static String document(NameId application, boolean submitToWorkflow, Object... fields) throws Exception
  {
    Application app = login("admin").getApplicationService().getApplication(application,
      Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));
    List<Document.FieldValue> values = new ArrayList<Document.FieldValue>();
    // fields holds name, value pairs. A name the application doesn't define is skipped, and an odd
    // count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < fields.length; i += 2)
      for (Application.FieldDefinition definition : app.getFieldDefinitions())
        if (definition.getName().equals(fields[i]))
          values.add(new Document.FieldValue(definition, fields[i + 1]));
    ServicesFactory alice = login("alice");
    // The name letter.txt is what the invoice payload is expected to carry as documentName.
    String upload = alice.getDocumentService().uploadDocument(
      new DataHandler(new ByteArrayDataSource("text".getBytes(), "text/plain")), "letter.txt");
    return alice.getDocumentService().createDocument(upload, application, values, submitToWorkflow);
  }

  /** The payloads the service kept that name the document, waiting up to 20 s for count of them. */
  public static List<String> received(String service, String documentId, int count) throws Exception
  {
    List<String> payloads = new ArrayList<String>();
    await(() -> {
      // Cleared on every attempt so a retry doesn't add the same file twice.
      payloads.clear();
      // One folder per service; it may not exist before the first injection.
      Path folder = new File(TestHost.domain(), "workflow/" + service).toPath();
      if (Files.isDirectory(folder))
        try (Stream<Path> files = Files.list(folder))
        {
          // Sorted by path so the returned order is stable between runs.
          for (Path file : (Iterable<Path>)files.sorted()::iterator)
            if (Files.readString(file).contains(documentId))
              payloads.add(Files.readString(file));
        }
      // More files than count also succeed; count 0 succeeds at once.
      return payloads.size() >= count;
    });
    return payloads;
  }

  /** Waits up to 20 s for the condition; fails if it doesn't come true. */
  public static void await(Callable<Boolean> condition) throws Exception
  {
    // 200 tries with 100 ms between them make about 20 s. The condition is checked once more after
    // the loop, so it can run up to 201 times.
    for (int i = 0; i < 200 && !condition.call(); i++)
      Thread.sleep(100);
    if (!condition.call())
      throw new AssertionError("Condition not met in time");
  }

  /** The error codes of a refusal (none if the call succeeds). */
  public static List<String> codes(Executable call)
  {
    List<String> codes = new ArrayList<String>();
    try
    {
      call.execute();
    }
    catch (ValidationException e)
    {
      // Caught ahead of ImagingException so each validation error contributes its own code.
      for (ValidationError error : e.getValidationErrors())
        codes.add(error.getCode());
    }
    catch (ImagingException e)
    {
      codes.add(e.getExceptionCode());
    }
    catch (Throwable e)
    {
      // Any other throwable, an AssertionError included, fails the test wrapped in an
      // AssertionError.
      throw new AssertionError(e);
    }
    // Empty when the call succeeds.
    return codes;
  }

  public static List<String> names(List<NameId> ids)
  {
    // The list returned by toList() cannot be modified.
    return ids.stream().map(NameId::getName).toList();
  }
}
