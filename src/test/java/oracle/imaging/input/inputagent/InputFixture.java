/*
 * Builds, once per JVM, the environment the input agent tests share, and offers helpers over it.
 * setUp starts WorkflowHost, registers two input folders and creates the Invoices and Letters
 * applications with a CSV input on each. setUp must have run before any helper that uses dir or
 * admin. The other helpers write files, create inputs, change settings through the config MBean,
 * look up the agent over JNDI and query the filing queue through the broker's management queue.
 * fileQueuedJobs joins the two sides: it ends the queue's delay, then polls until the agent's job
 * counts match the broker's scheduled count.
 */
package oracle.imaging.input.inputagent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueRequestor;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.management.Attribute;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.xml.bind.JAXB;

import oracle.imaging.Application;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.bpel.WorkflowHost;

import org.apache.activemq.artemis.api.jms.ActiveMQJMSClient;
import org.apache.activemq.artemis.api.jms.management.JMSManagementHelper;

/**
 * The program started with the workflow server replacement (WorkflowHost), with an input
 * directory, two applications on the connection "Local" and a CSV input on each (Invoices:
 * inv*.txt, Letters: let*.txt, delimiter |), and what the container does in time: the agent's
 * timer (checkForWork through JNDI) and the end of the filing queue's delivery delay.
 */
public class InputFixture
{
  /**
   * dir is where image and write put their files; dir2 is a second folder the agent also scans.
   */
  public static File dir, dir2;
  /**
   * Ids of the two applications and of their inputs, which tests compare and pass to the agent.
   */
  public static NameId invoices, letters, invoiceInput, letterInput;
  public static ServicesFactory admin;
  /** the inputs whose jobs fileQueuedJobs waits for */
  public static final List<NameId> inputs = new ArrayList<NameId>();

  /**
   * synchronized, together with the admin check, makes repeat calls return at once. admin is
   * assigned before application and input are called, because both use it.
   */
  public static synchronized void setUp() throws Exception
  {
    if (admin != null)
      return;
    WorkflowHost.start();
    dir = new File(TestHost.domain(), "input");
    dir2 = new File(TestHost.domain(), "input2");
    config("InputDirectories", new String[] { dir.getPath(), dir2.getPath() });
    config("SampleDirectory", new File(TestHost.domain(), "samples").getPath());
    config("InputAgentInputFileAgeSeconds", 0);
    admin = WorkflowHost.login("admin");
    // Number is a required text field; Amount is a decimal with scale 2; Vendor defaults to
    // "Unknown".
    invoices = application("Invoices", field("Number", "TEXT", 20, true, null) + field("Amount", "DECIMAL", 10, false, null) +
                                       field("Received", "DATE", 0, false, null) + field("Vendor", "TEXT", 40, false, "Unknown"));
    letters = application("Letters", field("Subject", "TEXT", 60, true, null) + field("Pages", "NUMBER", 0, false, null));
    // Column 1 is the image file (fileInputSection 1), and columns 2 to 5 map to the fields.
    // Received is parsed with dd.MM.yyyy, and Vendor alone uses defaults.
    invoiceInput = input("Invoice Input", "Invoices", "inv*.txt", map("2", "Number", null) + map("3", "Amount", null) +
                         map("4", "Received", "dd.MM.yyyy") + map("5", "Vendor", null, true));
    letterInput = input("Letter Input", "Letters", "let*.txt", map("2", "Subject", null) + map("3", "Pages", null));
  }

  public static void config(String name, Object value) throws Exception
  {
    // Sets one attribute on the oracle.imaging:type=config MBean; the new value holds for all
    // later tests in the JVM.
    ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName("oracle.imaging:type=config"),
                                                            new Attribute(name, value));
  }

  /**
   * Returns one fieldDefinitions element. DECIMAL always gets a scale of 2, and defaultValue is
   * added only when def is not null; for example, field("Pages", "NUMBER", 0, false, null) yields
   * length 0 and required false with no default.
   */
  private static String field(String name, String type, int length, boolean required, String def)
  {
    return "<fieldDefinitions><name>" + name + "</name><type>" + type + "</type><length>" + length + "</length>" +
      (type.equals("DECIMAL") ? "<scale>2</scale>" : "") + "<required>" + required + "</required>" +
      (def == null ? "" : "<defaultValue>" + def + "</defaultValue>") + "</fieldDefinitions>";
  }

  private static NameId application(String name, String fields) throws Exception
  {
    // The application sits on the connection Local and grants the Administrators group full
    // rights. Documents and supporting content go to the volume Media:SG.
    String xml = "<application><name>" + name + "</name><properties><repository><id>0</id><name>Local</name></repository>" +
      "</properties>" + fields + "<security><name>Administrators</name><type>GROUP</type><permissions><view>true</view>" +
      "<modify>true</modify><delete>true</delete><grantAccess>true</grantAccess></permissions></security>" +
      "<documentSecurity><name>Administrators</name><type>GROUP</type><permissions><view>true</view><write>true</write><grantAccess>true</grantAccess>" +
      "<delete>true</delete><annotateStandard>true</annotateStandard></permissions></documentSecurity><lifecyclePolicy>" +
      "<storagePolicy><volume>Media:SG</volume></storagePolicy><supportingContentVolume>Media:SG</supportingContentVolume>" +
      "</lifecyclePolicy></application>";
    return admin.getApplicationService().createApplication(JAXB.unmarshal(new StringReader(xml), Application.class));
  }

  public static String map(String column, String field, String dateFormat, boolean... useDefault)
  {
    // useDefault is true whenever any extra argument is passed, even false.
    return "<primaryMappings><inputSection>" + column + "</inputSection><applicationField><id>0</id><name>" + field +
      "</name></applicationField><useDefault>" + (useDefault.length > 0) + "</useDefault>" +
      (dateFormat == null ? "" : "<dateFormat>" + dateFormat + "</dateFormat>") + "</primaryMappings>";
  }

  public static NameId input(String name, String app, String mask, String mappings) throws Exception
  {
    // Each input is online with priority 1, reads CSV files matching mask with a "|" delimiter,
    // and takes the image file from column 1.
    String xml = "<input><name>" + name + "</name><properties><online>true</online><priority>1</priority></properties>" +
      "<mappings><application><id>0</id><name>" + app + "</name></application><fileInputSection>1</fileInputSection>" +
      mappings + "</mappings><sourceProperties><inputSource>CSV Input Source</inputSource><dataSource>" + mask +
      "</dataSource><properties><entry><key>Delimiter</key><value>|</value></entry></properties></sourceProperties>" +
      "<security><name>Administrators</name><type>GROUP</type><permissions><view>true</view><modify>true</modify>" +
      "<delete>true</delete><grantAccess>true</grantAccess></permissions></security></input>";
    NameId input = admin.getInputService().createInput(JAXB.unmarshal(new StringReader(xml), Input.class));
    // Recorded so that fileQueuedJobs waits for this input's jobs.
    inputs.add(input);
    return input;
  }

  /** A PNG image of w x h in the input directory; returns its bytes. */
  public static byte[] image(String name, int w, int h) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An all-black RGB image encoded as PNG; the same bytes are written to dir and returned.
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
    Files.write(new File(dir, name).toPath(), out.toByteArray());
    return out.toByteArray();
  }

  public static File write(String name, String... lines) throws Exception
  {
    File file = new File(dir, name);
    // Lines are joined with "\n" and end with a newline, in UTF-8.
    Files.writeString(file.toPath(), String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    return file;
  }

  public static InputAgent agent() throws Exception
  {
    // A new InitialContext is made for each lookup of the agent EJB.
    return (InputAgent)new InitialContext().lookup("ejb.InputAgent#oracle.imaging.input.inputagent.InputAgent");
  }

  /** The filing queue's management answer to an operation, or to the attribute "scheduledCount". */
  private static Object management(QueueSession session, String name, Object... arguments) throws Exception
  {
    Message message = session.createMessage();
    // Only "scheduledCount" is read as an attribute; any other name is invoked as an operation
    // with the arguments, both on queue.InputFilingQueue.
    if (name.equals("scheduledCount"))
      JMSManagementHelper.putAttribute(message, "queue.InputFilingQueue", name);
    else
      JMSManagementHelper.putOperationInvocation(message, "queue.InputFilingQueue", name, arguments);
    // QueueRequestor sends to activemq.management and blocks until the broker answers; getResult
    // takes the value from the reply.
    return JMSManagementHelper.getResult(new QueueRequestor(session, ActiveMQJMSClient.createQueue("activemq.management"))
                                           .request(message));
  }

  private static QueueSession session(QueueConnection connection) throws Exception
  {
    // The connection must be started, or the requestor never receives the reply.
    connection.start();
    return connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  private static QueueConnection connect() throws Exception
  {
    return (QueueConnection)((ConnectionFactory)new InitialContext().lookup("jms/ipm/IpmConnectionFactory")).createConnection();
  }

  /** The queued jobs (in their delivery delay) as the broker lists them. */
  public static String scheduledJobs() throws Exception
  {
    try (QueueConnection connection = connect())
    {
      // The broker's JSON listing of the jobs still waiting out their delivery delay.
      return (String)management(session(connection), "listScheduledMessagesAsJSON");
    }
  }

  /**
   * Ends the delivery delay of the queued jobs and waits until each job of the inputs is filed
   * or queued again for a retry.
   */
  public static void fileQueuedJobs() throws Exception
  {
    try (QueueConnection connection = connect())
    {
      QueueSession session = session(connection);
      // Ends the delivery delay of every scheduled job at once.
      management(session, "deliverScheduledMessages", "");
      // Polls at most 600 times, 100 ms apart, about 60 seconds; after that it returns without
      // failing.
      for (int i = 0; i < 600; i++)
      {
        long jobs = 0;
        for (NameId input : inputs)
          jobs += agent().countJobsInQueueForInput(input);
        // Stops when the jobs the agent counts for the inputs equal the jobs the broker holds as
        // scheduled, so every job left is waiting for a retry. For example, after the first round
        // of the retry test, both counts are 2.
        if (jobs == ((Number)management(session, "scheduledCount")).longValue())
          return;
        Thread.sleep(100);
      }
    }
  }
}
