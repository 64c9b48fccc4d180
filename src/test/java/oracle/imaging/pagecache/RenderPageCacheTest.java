/*
 * Checks the page cache end to end and at the store level. The parameterized test points the cache
 * at a folder under the test host's domain through the config MBean and drops the cache so the new
 * location is taken up. It then renders pages through the content service, watching which cache
 * files appear in that folder and which colours come back. The second test drives the entry store
 * directly: it adds entries with short and long times to live and checks that expiry and
 * destroying the store delete the entries' files, and that the store works again once its listener
 * is restarted.
 */
package oracle.imaging.pagecache;

import static oracle.imaging.document.RenderFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.ObjectName;

import oracle.imaging.Document;
import oracle.imaging.DocumentContentService;
import oracle.imaging.RenderOptions;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The page cache: views of a document on the file-system connection and on the content server
 * served from the cache folder, changes not served stale, the folder emptied when the cache is dropped; entries that
 * outlive their time to live lose their files.
 */
public class RenderPageCacheTest
{
  /**
   * Renders one page as PNG and decodes the first page of the reply with the fixture's images
   * helper, which is given png, 1, 200 and 100, the same width and height the test's pages are
   * built with.
   */
  private static BufferedImage page(DocumentContentService content, String id, int page) throws Exception
  {
    RenderOptions options = new RenderOptions();
    options.setPageNumber(page);
    options.setFormat(RenderOptions.OutputFormat.PNG);
    return images(content.retrievePage(id, options).getPages()[0].getPageData(), "png", 1, 200, 100).get(0);
  }

  /**
   * Counts only names beginning with "cache", so other files in the folder are ignored; File.list
   * returns null if the folder cannot be read, which would make the callers' length checks throw.
   */
  private static String[] cached(File folder)
  {
    return folder.list((dir, name) -> name.startsWith("cache"));
  }

  @ParameterizedTest
  @ValueSource(strings = { "Local", "Content" })
  public void viewsAreServedFromTheCacheFolder(String connection) throws Exception
  {
    TestHost.start();
    File folder = new File(TestHost.domain(), "render-cache");
    folder.mkdirs();
    // Has to come before the drop below, so that the restarted cache takes this folder as its
    // location.
    ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName("oracle.imaging:type=config"),
                                                            new Attribute("CacheLocation", folder.getPath()));
    RenderPageCache.dropRenderCache(); // the location is read when the cache starts
    ServicesFactory alice = TestHost.login("alice");
    ServicesFactory bob = TestHost.login("bob");
    // Six distinct images: 0 and 1 form the first version, 2 and 3 overwrite the stored file
    // directly, and 4 and 5 form the new version; every check samples the rendered page at 150,
    // 50.
    List<BufferedImage> images = pages(6, 200, 100);
    String id = create(alice, app(connection), write("tiff", images.subList(0, 2)), "two.tif", "image/tiff");
    DocumentContentService content = alice.getDocumentContentService();

    assertColour(colour(0), page(content, id, 1), 150, 50);
    assertTrue(cached(folder).length >= 3, "the document, its transformed copy and its annotations");
    if ("Local".equals(connection))
    {
      // the stored file changes behind the program's back: the cached copy is still served
      File stored = new File(new File(TestHost.domain(), "fsr"), id.substring(id.indexOf('.') + 1) + ".DOCDATA");
      Files.write(stored.toPath(), write("tiff", images.subList(2, 4)));
      assertColour(colour(0), page(content, id, 1), 150, 50);
    }

    // a new version is read again
    alice.getDocumentService().updateDocument(id, upload(alice, write("tiff", images.subList(4, 6)), "two.tif", "image/tiff"),
                                              new ArrayList<Document.FieldValue>(), false);
    // Page 1 now shows colour(4), the first image of the new version, so the render cached for the
    // old version was not reused.
    assertColour(colour(4), page(content, id, 1), 150, 50);
    if ("Content".equals(connection)) // the content server keeps the versions
    {
      RenderOptions options = new RenderOptions();
      options.setFormat(RenderOptions.OutputFormat.PNG);
      // Asking for version 1 still gives colour(0), the first version's page.
      assertColour(colour(0), images(content.retrieveVersionPage(id, 1, options).getPages()[0].getPageData(), "png", 1, 200, 100).get(0), 150, 50);
    }
    // changed annotations are read again, for every user
    assertColour(colour(5), page(bob.getDocumentContentService(), id, 2), 150, 50);
    alice.getDocumentService().setAnnotations(id, annotations(box("redact", 2, "RESTRICTED", 100, 0, 200, 100)));
    assertColour(Color.BLACK, page(bob.getDocumentContentService(), id, 2), 150, 50);

    // Dropping the cache deletes every cache file, and the next render fills the folder again.
    RenderPageCache.dropRenderCache(); // as the program's stop does
    assertEquals(0, cached(folder).length);
    assertColour(colour(4), page(content, id, 1), 150, 50);
    assertTrue(cached(folder).length > 0);
  }

  @Test
  public void expiredEntriesLoseTheirFiles() throws Exception
  {
    File folder = Files.createTempDirectory("coherence").toFile();
    RenderCoherence store = new RenderCoherenceImpl();
    // Started before any entry is set, and again after destroyDocsCache below before the store is
    // reused.
    store.initializeDocListener();
    // Each entry writes its one-byte stream to a .tif file in the folder; the check below expects
    // that file to exist as soon as the entry is set.
    DocumentCacheEntry shortLived = new DocumentCacheEntry(folder.getPath(), new ByteArrayInputStream(new byte[] { 1 }), ".tif", "");
    DocumentCacheEntry longLived = new DocumentCacheEntry(folder.getPath(), new ByteArrayInputStream(new byte[] { 2 }), ".tif", "");
    store.setDocsCacheEntry("a[1]", shortLived, 50);
    store.setDocsCacheEntry("b[1]", longLived, 60000);
    File file = new File(shortLived.getContentCacheFilename());
    assertTrue(store.isDocsCacheEntryPresent("a[1]") && file.exists());
    // Gives the 50 time to live time to run out while the 60000 one does not; if expiry happens
    // later than this sleep, the checks below fail.
    Thread.sleep(200);
    assertFalse(store.isDocsCacheEntryPresent("a[1]"));
    assertFalse(file.exists());
    assertTrue(store.isDocsCacheEntryPresent("b[1]"));

    file = new File(longLived.getContentCacheFilename());
    // Destroying the store removes the entry that has not expired, along with its file.
    store.destroyDocsCache();
    assertFalse(file.exists());
    assertFalse(store.isDocsCacheEntryPresent("b[1]"));
    store.initializeDocListener();
    store.setDocsCacheEntry("b[1]", new DocumentCacheEntry(folder.getPath(), new ByteArrayInputStream(new byte[] { 3 }), ".tif", ""), 60000);
    assertTrue(store.isDocsCacheEntryPresent("b[1]"));
  }
}
