/*
 * Exercises the settings MBean and the integration MBean through JMX against a started test host,
 * plus a standalone configuration MBean on its own fresh MBean server. The settings tests go
 * through Admin's get, set and query helpers. Values are written, read back, matched against audit
 * rows and stored preference rows, and checked again after the host shuts down and a server starts
 * from the same settings. The refusal test unwraps the ImagingException carried by each
 * MBeanException, compares its code, and then checks that the refused values left the settings
 * unchanged. Every test that needs the host calls TestHost.start first.
 */
package oracle.imaging.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ObjectName;

import host.ApplicationServer;

import oracle.imaging.ImagingException;
import oracle.imaging.TestHost;

import org.junit.jupiter.api.Test;

/**
 * The settings MBean (oracle.imaging:type=config) and the integration MBean, over JMX on the
 * started program.
 */
public class IpmSystemConfigTest
{
  /**
   * These are built once through name, which turns the checked exception of the ObjectName
   * constructor into an unchecked one so it can run in a static initializer. A malformed name
   * would fail class loading with ExceptionInInitializerError.
   */
  private static final ObjectName CONFIG = name(ServerInfo.MBEAN_NAME);
  private static final ObjectName EM = name(ServerInfo.EM_INTG_MBEAN_NAME);

  /** The configuration MBean of the common package is built and serves its attribute. */
  @Test
  public void configurationMBeanServesCdbUrl() throws Exception
  {
    // A fresh MBean server apart from Admin.MBS, so this test needs no started host and leaves
    // nothing registered where the other tests look.
    javax.management.MBeanServer server = javax.management.MBeanServerFactory.newMBeanServer();
    ObjectName cdb = name("oracle.imaging:type=ImagingConfiguration");
    server.registerMBean(new oracle.imaging.common.ImagingConfigurationMBean(), cdb);
    // The attribute is set and read through the generic JMX attribute path rather than by direct
    // calls, so the string must survive the MBean's attribute mapping unchanged.
    server.setAttribute(cdb, new javax.management.Attribute("CdbUrl", "jdbc:h2:mem:cdb"));
    assertEquals("jdbc:h2:mem:cdb", server.getAttribute(cdb, "CdbUrl"));
  }

  /**
   * Every attribute reads, and every setter takes back what its getter gives; changes of
   * each type are read back, audited, and kept in the database across a restart, which
   * unregisters and registers the MBeans again.
   */
  @Test
  public void readsChangesAndKeepsSettings() throws Exception
  {
    TestHost.start();
    // Round-trips every attribute: each is read, and each writable one with a non-null value is
    // written back with exactly what its getter gave. A setter that refuses its own getter's value
    // therefore fails the test here. Null values are skipped.
    for (MBeanAttributeInfo info : Admin.MBS.getMBeanInfo(CONFIG).getAttributes())
    {
      Object value = Admin.get(info.getName());
      if (info.isWritable() && value != null)
        Admin.set(info.getName(), value);
    }
    assertEquals("Internal", Admin.get("PolicyStoreProvider"));
    // The uptime must be two or more digits of hours, then two of minutes and two of seconds, e.g.
    // 00:05:12 or 123:00:01.
    assertTrue(((String)Admin.get("Uptime")).matches("\\d\\d+:\\d\\d:\\d\\d"));
    assertEquals("1.0-SNAPSHOT", Admin.get("IPMVersion")); // the pom's version

    // One change per value type, and the boxed type must match the attribute, since assertEquals
    // compares a Long 900 and an Integer 900 as different. Map.of gives no fixed iteration order,
    // so no check may depend on which change runs first.
    Map<String, Object> changes = Map.of("MaxSearchResults", 250, "LogDetailedTimes", true, "OITProcessTimeout", 900L,
                                         "ViewerCacheDays", 10, "IpmCustomLogoutURL", "http://localhost/bye");
    for (Map.Entry<String, Object> change : changes.entrySet())
    {
      Admin.set(change.getKey(), change.getValue());
      assertEquals(change.getValue(), Admin.get(change.getKey()));
    }
    // An array attribute must come back equal element by element. Its audit value is each path
    // followed by a semicolon, e.g. a;b; with the full paths.
    String[] inputs = { new File(TestHost.domain(), "a").getPath(), new File(TestHost.domain(), "b").getPath() };
    Admin.set("InputDirectories", inputs);
    assertArrayEquals(inputs, (String[])Admin.get("InputDirectories"));
    File viewerCache = new File(TestHost.domain(), "viewer");
    Admin.set("ViewerCachePath", viewerCache.getPath());
    assertEquals(viewerCache.getPath(), Admin.get("ViewerCachePath"));
    // Setting the cache path must leave a directory at that path, not just store the string.
    assertTrue(viewerCache.isDirectory());
    Admin.set("DefaultSecurityGroup", "Readers");
    assertEquals("Readers", Admin.get("DefaultSecurityGroup"));
    // Null clears the setting: it reads back as null, its newest audit value is null, and after
    // the restart no stored row exists for it.
    Admin.set("DefaultSecurityGroup", null);
    assertNull(Admin.get("DefaultSecurityGroup"));
    // Audit rows are keyed by the stored preference name, which can differ from the attribute
    // name: MaxSearchResults is audited as UIMaxSearchResults and InputDirectories as
    // InputAgentInputDirectories. ORDER BY EVENT_ID lets last pick the newest change.
    String audit = "SELECT PARAM3 FROM AUDIT_EVENT WHERE EVENT_TYPE = 'MBEAN_MODIFIED' AND PARAM1 = 'SYSTEM_PREFERENCE'"
      + " AND PARAM2 = ? ORDER BY EVENT_ID";
    assertEquals("250", last(Admin.query(audit, "UIMaxSearchResults")));
    assertEquals(inputs[0] + ";" + inputs[1] + ";", last(Admin.query(audit, "InputAgentInputDirectories")));
    assertNull(last(Admin.query(audit, "DefaultSecurityGroup")));

    // The settings are taken before shutdown and handed to the restarted server. Both MBeans must
    // be unregistered once the host is down.
    Properties settings = TestHost.freePorts();
    TestHost.shutdown();
    assertFalse(Admin.MBS.isRegistered(CONFIG));
    assertFalse(Admin.MBS.isRegistered(EM));
    ApplicationServer server = ApplicationServer.start(settings);
    // The try/finally stops this server even when a check fails, so it is not left running for
    // later tests.
    try
    {
      assertTrue(Admin.MBS.isRegistered(EM));
      // Stored values are strings: the Long 900 is kept as 900. A cleared setting has no row at
      // all rather than a row holding null.
      String stored = "SELECT SETTING FROM PREFERENCE_ITEM WHERE USER_GUID = 'SYSTEM_PREFERENCE' AND CONTEXT = ?";
      assertEquals(List.of("250"), Admin.query(stored, "UIMaxSearchResults"));
      assertEquals(List.of("900"), Admin.query(stored, "OITProcessTimeout"));
      assertEquals(List.of(), Admin.query(stored, "DefaultSecurityGroup"));
      // Read through the MBean after the restart, the stored string 250 comes back as the Integer
      // 250.
      assertEquals(250, Admin.get("MaxSearchResults"));
    }
    finally
    {
      server.stop();
    }
  }

  /** Values out of range are refused with their codes, and the setting keeps its value. */
  @Test
  public void refusesValuesOutOfRange() throws Exception
  {
    TestHost.start();
    // The value before the refusals is kept to prove that a refused set changes nothing.
    Object before = Admin.get("MaxSearchResults");
    // Each line tries a value outside the allowed range of one setting and expects that setting's
    // own error code.
    assertEquals("TCM-05017", refusal("MaxSearchResults", 0));
    assertEquals("TCM-70016", refusal("CheckInterval", 61));
    assertEquals("TCM-70020", refusal("InputAgentRetryCount", 101));
    assertEquals("TCM-70029", refusal("CleanupExpireDays", 61));
    assertEquals("TCM-07033", refusal("JpegImageQuality", 101));
    assertEquals("TCM-00046", refusal("ViewerCacheTimeout", 1000));
    assertEquals("TCM-05019", refusal("ViewerInitialZoom", 7));
    assertEquals("TCM-05018", refusal("ViewerHistoryPanelPlacement", 9));
    assertEquals("TCM-99010", refusal("UcmFileUploadMaxChunkSize", 1024));
    // A cache location that does not exist is refused, and the setting keeps its starting value,
    // the empty string checked below.
    assertEquals("TCM-07030", refusal("CacheLocation", new File(TestHost.domain(), "none").getPath()));
    // a policy-store role needs the OPSS profile
    assertEquals("TCM-06023", refusal("DefaultSecurityRole", "Approvers"));
    assertEquals(before, Admin.get("MaxSearchResults"));
    assertEquals("", Admin.get("CacheLocation"));
  }

  /** The integration MBean answers for this server. */
  @Test
  public void integrationMBeanAnswers() throws Exception
  {
    TestHost.start();
    // The integration MBean's name, its parent server ObjectName and its instance properties,
    // whose version must equal the build version.
    assertEquals("IPM", Admin.MBS.getAttribute(EM, "Name"));
    assertEquals(new ObjectName("com.bea:Name=imaging,Location=imaging,Type=Server"), Admin.MBS.getAttribute(EM, "Parent"));
    assertEquals(Map.of("version", "1.0-SNAPSHOT"), // the pom's
                 Admin.MBS.getAttribute(EM, "EMInstanceProperties"));
  }

  /**
   * JMX delivers a refusal as an MBeanException wrapping the ImagingException. If the target is
   * some other exception, the cast throws ClassCastException and fails the test.
   */
  private static String refusal(String attribute, Object value)
  {
    MBeanException e = assertThrows(MBeanException.class, () -> Admin.set(attribute, value));
    return ((ImagingException)e.getTargetException()).getExceptionCode();
  }

  private static ObjectName name(String name)
  {
    try
    {
      return new ObjectName(name);
    }
    catch (Exception e)
    {
      // Rethrown unchecked so the static fields can call this without a try block.
      throw new IllegalArgumentException(e);
    }
  }

  private static String last(List<String> values)
  {
    // Returns the newest of values ordered by event id. An empty list throws
    // IndexOutOfBoundsException, so a change that wrote no audit row fails the test here.
    return values.get(values.size() - 1);
  }
}
