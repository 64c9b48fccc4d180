/*
 * Checks that two features need credentials from a store file in the domain: turning on viewer
 * cache encryption through the platform MBean server, and saving an SSL content server connection
 * that names a keystore alias. Each is tried before the file exists and refused, then tried again
 * after the file is written. Both attempts use the same MBean name, attribute and connection
 * object, so the second request matches the first exactly.
 */
package oracle.imaging.security.opss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.ImagingException;
import oracle.imaging.TestHost;
import oracle.imaging.security.SecurityCases;

import org.junit.jupiter.api.Test;

/**
 * The credential store as the code reads it: the viewer cache key (map oracle.imaging) that
 * encryption needs, and a content server's keystore alias (default map), kept in
 * credentials.properties in the data folder.
 */
public class CSFManagerTest
{
  @Test
  public void findsCredentialsByMapAndKey() throws Exception
  {
    TestHost.start();
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    ObjectName config = new ObjectName("oracle.imaging:type=config");
    Attribute encrypt = new Attribute("ViewerCacheEnableEncryption", Boolean.TRUE);
    // The setter's ImagingException reaches the caller wrapped in an MBeanException, so its code
    // is read from the cause.
    MBeanException missing = assertThrows(MBeanException.class, () -> mbs.setAttribute(config, encrypt));
    assertEquals("TCM-07042", ((ImagingException)missing.getCause()).getExceptionCode());
    ConnectionService connections = SecurityCases.login("admin").getConnectionService();
    Connection ssl = new Connection("SSL");
    ssl.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
    ssl.setDetails(new Connection.Details());
    ssl.getDetails().put("repository.type", "UCM");
    ssl.getDetails().put("repository.useSSL", "true");
    ssl.getDetails().put("repository.keystoreAlias", "ucm.ssl");
    // The check uses contains because only VM-10009 matters here; the returned list may hold other
    // codes.
    assertTrue(SecurityCases.codes(() -> connections.createConnection(ssl)).contains("VM-10009"));

    // Each line names a map and a key as map/key=value: one for the viewer cache entry, one for
    // ucm.ssl, the alias the connection names.
    Files.writeString(new File(TestHost.domain(), "credentials.properties").toPath(),
                      "oracle.imaging/viewer.cache=cache:secret\noracle.wsm.security/ucm.ssl=alias:secret\n");
    // The same attribute change that failed above now succeeds and reads back as TRUE.
    mbs.setAttribute(config, encrypt);
    assertEquals(Boolean.TRUE, mbs.getAttribute(config, "ViewerCacheEnableEncryption"));
    assertFalse(SecurityCases.codes(() -> connections.createConnection(ssl)).contains("VM-10009"));
  }
}
