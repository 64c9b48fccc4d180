package oracle.imaging.viewer.cache.manager;

import static oracle.imaging.document.RenderFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import oracle.imaging.ImagingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;

import org.junit.jupiter.api.Test;

/**
 * The viewer cache: set up through the configuration MBean, it receives the pages of each new
 * document, up to ViewerMaxPages; the path is refused while the cache timer is not deployed.
 */
public class ViewerCacheTest
{
  /**
   * The JNDI name under which the cache timer is looked up.
   */
  private static final String TIMER = "ejb.oracle.imaging.viewer.CacheManagerTimer#oracle.imaging.viewer.cache.CacheManagerTimer";

  @Test
  public void newDocumentsArePrecached() throws Exception
  {
    TestHost.start();
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    ObjectName config = new ObjectName("oracle.imaging:type=config");
    File folder = new File(TestHost.domain(), "viewer-cache");

    InitialContext naming = new InitialContext();
    Object timer = naming.lookup(TIMER);
    // While the timer is unbound, setting the path is refused with TCM-07043. It is bound again
    // right after, so the setup below can succeed.
    naming.unbind(TIMER);
    Exception refused = assertThrows(Exception.class, () -> mbs.setAttribute(config, new Attribute("ViewerCachePath", folder.getPath())));
    // The depth of wrapping is not fixed, so the cause chain is walked down to the
    // ImagingException.
    while (!(refused instanceof ImagingException))
      refused = (Exception)refused.getCause();
    assertEquals("TCM-07043", ((ImagingException)refused).getExceptionCode());
    naming.rebind(TIMER, timer);

    mbs.setAttribute(config, new Attribute("ViewerCachePath", folder.getPath()));
    mbs.setAttribute(config, new Attribute("ViewerCacheEnablePrecache", Boolean.TRUE));
    // A limit of 2 on a three-page document tests the cut-off.
    mbs.setAttribute(config, new Attribute("ViewerMaxPages", 2));
    ServicesFactory alice = TestHost.login("alice");
    String id = create(alice, app("Local"), write("tiff", pages(3, 200, 100)), "three.tif", "image/tiff");

    File cached = new File(new File(folder, id), "1");
    // Waits at most 30 seconds (300 × 100 ms) for the second page.
    for (int wait = 0; wait < 300 && !new File(cached, "2.png").exists(); wait++)
      Thread.sleep(100);
    for (int page = 1; page <= 2; page++)
      assertColour(colour(page - 1), images(new DataHandler(new FileDataSource(new File(cached, page + ".png"))), "png", 1, 200, 100).get(0), 150, 50);
    Thread.sleep(1000); // time enough for a third page, were it cached
    assertFalse(new File(cached, "3.png").exists());
  }
}
