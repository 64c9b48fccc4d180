/*
 * Checks page images and renditions of stored documents, once for each connection named by the
 * test parameter. Output is decoded with RenderFixture's images helper, given the expected format,
 * page count, width and height, and sampled with assertColour. The page test covers page numbers,
 * rotations, scale factors, fit modes, bounding rectangles and burned-in annotations. The
 * rendition tests cover page lists, versions, the original, and what alice and bob receive for
 * annotations of each rights level. The last test checks error codes for requests out of range.
 * The TIFF bytes and both logins are made once and shared, while each test creates its own
 * documents.
 */
package oracle.imaging.document;

import static oracle.imaging.document.RenderFixture.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import oracle.imaging.DocumentContentService;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderOptions.FitMode;
import oracle.imaging.RenderOptions.OutputFormat;
import oracle.imaging.RenderOptions.RenditionOutput;
import oracle.imaging.RenderOptions.RotationStop;
import oracle.imaging.RenderResult;
import oracle.imaging.Rendition;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Documents viewed as page images and renditions, on the file-system connection and on the
 * content server: a 3-page TIFF
 * (pages 200 x 100, each of its own colour, a black mark in the top-left quarter), a PNG and a
 * JPEG (120 x 80). Engineering (alice) has every annotation right, Sales (bob) only the standard
 * one.
 */
public class RetrieveDocumentTest
{
  /**
   * Written once and reused by every test; originals returned later are compared byte for byte
   * with it.
   */
  private static byte[] tiff;
  private static ServicesFactory alice;
  private static ServicesFactory bob;

  @BeforeAll
  public static void documents() throws Exception
  {
    alice = TestHost.login("alice");
    bob = TestHost.login("bob");
    tiff = write("tiff", pages(3, 200, 100));
  }

  /**
   * Sets only the four fields every call needs. Scale factor, fit mode and bounding rectangle keep
   * RenderOptions' starting values unless a test sets them.
   */
  private static RenderOptions options(int page, OutputFormat format, RotationStop rotation, boolean annotations)
  {
    RenderOptions options = new RenderOptions();
    options.setPageNumber(page);
    options.setFormat(format);
    options.setRotation(rotation);
    options.setWithAnnotations(annotations);
    return options;
  }

  @ParameterizedTest
  @ValueSource(strings = { "Local", "Content" })
  public void retrievePage(String connection) throws Exception
  {
    String id = create(alice, app(connection), tiff, "three.tif", "image/tiff");
    DocumentContentService content = alice.getDocumentContentService();

    RenderOptions options = options(2, OutputFormat.PNG, RotationStop.NINETY, false);
    // At 50 percent, page 2 shrinks from 200 x 100 to 100 x 50, and turning it 90 degrees makes it
    // 50 x 100. Page 2's colour is colour(1), sampled at the bottom-left.
    options.setScaleFactor(50);
    RenderResult result = content.retrievePage(id, options);
    assertEquals(3, result.getDocPageCount());
    assertEquals("image/png", result.getMimeType());
    // The name keeps the document's base name with the extension of the requested format.
    assertEquals("three.png", result.getFilename());
    BufferedImage page = images(result.getPages()[0].getPageData(), "png", 1, 50, 100).get(0);
    assertColour(Color.BLACK, page, 45, 5); // the mark turned to the top-right corner
    assertColour(colour(1), page, 5, 95);

    options = options(3, OutputFormat.JPEG, RotationStop.ONE_EIGHTY, false);
    // Fitting width into a 100-wide rectangle halves the page to 100 x 50; the rectangle's height
    // of 300 plays no part. Turning 180 degrees moves the mark to the bottom-right, hence black at
    // (95, 45).
    options.setFitMode(FitMode.FITWIDTH);
    options.setBoundRect(new Rectangle(0, 0, 100, 300));
    page = images(content.retrievePage(id, options).getPages()[0].getPageData(), "jpeg", 1, 100, 50).get(0);
    assertColour(Color.BLACK, page, 95, 45);
    assertColour(colour(2), page, 5, 5);

    options = options(1, OutputFormat.GIF, RotationStop.ZERO, false);
    // A scale factor of 200 doubles page 1 to 400 x 200; (300, 150) lies in the page colour, clear
    // of the scaled mark.
    options.setScaleFactor(200);
    assertColour(colour(0), images(content.retrievePage(id, options).getPages()[0].getPageData(), "gif", 1, 400, 200).get(0), 300, 150);
    options = options(2, OutputFormat.PNG, RotationStop.ZERO, false);
    options.setFitMode(null); // no fit mode: drawn at the scale factor
    images(content.retrievePage(id, options).getPages()[0].getPageData(), "png", 1, 200, 100);
    options = options(1, OutputFormat.PNG, RotationStop.ZERO, false);
    options.setBoundRect(new Rectangle(0, 0, 50, 25)); // fit scale: cut to the rectangle
    assertColour(Color.BLACK, images(content.retrievePage(id, options).getPages()[0].getPageData(), "png", 1, 50, 25).get(0), 25, 12);

    // Version 1 page 2 as a TIFF, sampled at (150, 50), clear of the mark in the top-left quarter.
    result = content.retrieveVersionPage(id, 1, options(2, OutputFormat.TIFF, RotationStop.ZERO, false));
    assertEquals("image/tiff", result.getMimeType());
    assertColour(colour(1), images(result.getPages()[0].getPageData(), "tif", 1, 200, 100).get(0), 150, 50);

    // page 0: the whole document, which is a TIFF whatever format was asked for
    result = content.retrievePage(id, options(0, OutputFormat.PNG, RotationStop.ZERO, false));
    // All three 200 x 100 pages come back in one payload under the stored filename.
    assertEquals("image/tiff", result.getMimeType());
    assertEquals("three.tif", result.getFilename());
    images(result.getPages()[0].getPageData(), "tif", 3, 200, 100);

    String png = create(alice, app(connection), write("png", pages(1, 120, 80)), "one.png", "image/png");
    options = options(1, OutputFormat.TIFF, RotationStop.PAGE, false); // wider than tall: turned upright
    result = content.retrievePage(png, options);
    assertEquals(1, result.getDocPageCount());
    // The 120 x 80 page turned upright is 80 x 120, and the mark ends at the top-right, as with
    // NINETY.
    assertColour(Color.BLACK, images(result.getPages()[0].getPageData(), "tif", 1, 80, 120).get(0), 75, 5);

    // each page of a turned document saves as TIFF from the document, not from the page saved before
    java.io.File source = java.io.File.createTempFile("three", ".tif");
    // OrdImageImpl is driven directly here: loaded from a temporary copy of the TIFF, turned once,
    // then pages 0 and 1 saved to separate files. Page p must carry colour(p) at (50, 150), which
    // lies in the lower half of the turned 100 x 200 page, away from the mark.
    java.nio.file.Files.write(source.toPath(), tiff);
    oracle.imaging.render.OrdImageImpl image = new oracle.imaging.render.OrdImageImpl();
    image.fromFile(source);
    image.rotate(RotationStop.NINETY, true);
    for (int p = 0; p < 2; p++)
    {
      image.save(source.getPath() + p, OutputFormat.TIFF, p);
      assertColour(colour(p), read(new java.io.FileInputStream(source.getPath() + p), null).get(0), 50, 150);
    }
    image.dispose();

    String jpeg = create(alice, app(connection), write("jpeg", pages(1, 120, 80)), "one.jpg", "image/jpeg");
    options = options(1, OutputFormat.PNG, RotationStop.ZERO, true);
    options.setFitMode(FitMode.FITHEIGHT);
    options.setBoundRect(new Rectangle(0, 0, 500, 40));
    // Fitting height into a rectangle 40 high halves the 120 x 80 JPEG to 60 x 40; the width of
    // 500 plays no part.
    images(content.retrievePage(jpeg, options).getPages()[0].getPageData(), "png", 1, 60, 40);

    // annotations are burned in when asked for
    alice.getDocumentService().setAnnotations(png, annotations(box("redact", 1, "STANDARD", 60, 40, 120, 80)));
    options = options(1, OutputFormat.PNG, RotationStop.ZERO, true);
    assertColour(Color.BLACK, images(content.retrievePage(png, options).getPages()[0].getPageData(), "png", 1, 120, 80).get(0), 100, 70);
    options.setWithAnnotations(false);
    assertColour(colour(0), images(content.retrievePage(png, options).getPages()[0].getPageData(), "png", 1, 120, 80).get(0), 100, 70);
  }

  @ParameterizedTest
  @ValueSource(strings = { "Local", "Content" })
  public void retrieveRendition(String connection) throws Exception
  {
    String id = create(alice, app(connection), tiff, "three.tif", "image/tiff");
    DocumentContentService content = alice.getDocumentContentService();

    // The whole document as a TIFF with no page list; each page keeps its own colour at (150, 50).
    Rendition rendition = content.retrieveRendition(id, false, true, RenditionOutput.TIFF, null);
    assertEquals("image/tiff", rendition.getMimeType());
    List<BufferedImage> pages = images(rendition.getContent(), "tif", 3, 200, 100);
    for (int i = 0; i < 3; i++)
      assertColour(colour(i), pages.get(i), 150, 50);

    // Counts the files in the ipm folder under the system temp directory before and after a
    // page-list rendition, so any page file left behind fails the test. File.list returns null
    // when the folder does not exist, so it must already be there.
    java.io.File temp = new java.io.File(System.getProperty("java.io.tmpdir"), "ipm");
    int files = temp.list().length;
    // Pages come back in the requested order: {3, 1} yields colour(2) then colour(0).
    pages = images(content.retrieveRendition(id, true, true, RenditionOutput.TIFF, new int[] { 3, 1 }).getContent(), "tif", 2, 200, 100);
    assertEquals(files, temp.list().length); // the recombined page files are removed
    assertColour(colour(2), pages.get(0), 150, 50);
    assertColour(colour(0), pages.get(1), 150, 50);

    pages = images(content.retrieveVersionRendition(id, 1, false, true, RenditionOutput.TIFF, new int[] { 2 }).getContent(), "tif", 1, 200, 100);
    assertColour(colour(1), pages.get(0), 150, 50);

    // For alice, with nothing withheld, the original is returned under its own filename with its
    // exact bytes.
    rendition = content.retrieveRendition(id, false, true, RenditionOutput.ORIGINALORTIFF, null);
    assertEquals("three.tif", rendition.getFilename());
    assertArrayEquals(tiff, rendition.getContent().getInputStream().readAllBytes());
  }

  /**
   * A redaction the caller may not see past is burned in, a hidden annotation the caller may
   * not see is left out, and the original is handed out only when nothing is withheld.
   */
  @ParameterizedTest
  @ValueSource(strings = { "Local", "Content" })
  public void renditionsFollowAnnotationRights(String connection) throws Exception
  {
    String id = create(alice, app(connection), tiff, "three.tif", "image/tiff");
    // Every box covers the bottom-right quarter sampled at (150, 75): a hidden highlight on page
    // 1, a restricted redaction on page 2 and a standard redaction on page 3.
    alice.getDocumentService().setAnnotations(id, annotations(box("highlight", 1, "HIDDEN", 100, 50, 200, 100),
                                                              box("redact", 2, "RESTRICTED", 100, 50, 200, 100),
                                                              box("redact", 3, "STANDARD", 100, 50, 200, 100)));
    DocumentContentService forBob = bob.getDocumentContentService();

    // With the first flag false, bob still gets the restricted redaction burned in on page 2. The
    // hidden highlight and the standard redaction leave pages 1 and 3 in their own colours.
    List<BufferedImage> pages = images(forBob.retrieveRendition(id, false, true, RenditionOutput.TIFF, null).getContent(), "tif", 3, 200, 100);
    assertColour(colour(0), pages.get(0), 150, 75);
    assertColour(Color.BLACK, pages.get(1), 150, 75);
    assertColour(colour(2), pages.get(2), 150, 75);

    // With the flag true, bob's standard redaction on page 3 is burned in too, but the hidden
    // highlight stays off his page 1.
    pages = images(forBob.retrieveRendition(id, true, true, RenditionOutput.TIFF, null).getContent(), "tif", 3, 200, 100);
    assertColour(colour(0), pages.get(0), 150, 75);
    assertColour(Color.BLACK, pages.get(2), 150, 75);

    pages = images(alice.getDocumentContentService().retrieveRendition(id, true, true, RenditionOutput.TIFF, null).getContent(), "tif", 3, 200, 100);
    assertColour(new Color(243, 151, 23), pages.get(0), 150, 75); // the hidden highlight over the page
    pages = images(alice.getDocumentContentService().retrieveRendition(id, false, true, RenditionOutput.TIFF, null).getContent(), "tif", 3, 200, 100);
    // With the flag false, alice gets page 2 unredacted, since she may see past the restricted
    // redaction.
    assertColour(colour(1), pages.get(1), 150, 75);

    // Because something is withheld from bob, ORIGINALORTIFF builds a TIFF with page 2 blacked out
    // rather than returning the original. The same holds for a page list, for a single page, and
    // for retrieve, which refuses bob outright.
    Rendition rendition = forBob.retrieveRendition(id, false, true, RenditionOutput.ORIGINALORTIFF, null);
    assertEquals("image/tiff", rendition.getMimeType());
    assertColour(Color.BLACK, images(rendition.getContent(), "tif", 3, 200, 100).get(1), 150, 75);
    rendition = forBob.retrieveRendition(id, false, true, RenditionOutput.ORIGINALORTIFF, new int[] { 2 });
    assertColour(Color.BLACK, images(rendition.getContent(), "tif", 1, 200, 100).get(0), 150, 75);
    assertColour(Color.BLACK, images(forBob.retrievePage(id, options(2, OutputFormat.PNG, RotationStop.ZERO, false))
                                       .getPages()[0].getPageData(), "png", 1, 200, 100).get(0), 150, 75);
    assertEquals("TCM-07008", assertThrows(ImagingException.class, () -> forBob.retrieve(id)).getExceptionCode());

    assertArrayEquals(tiff, alice.getDocumentContentService().retrieve(id).getInputStream().readAllBytes());
  }

  @ParameterizedTest
  @ValueSource(strings = { "Local", "Content" })
  public void refusesRequestsOutOfRange(String connection) throws Exception
  {
    String id = create(alice, app(connection), tiff, "three.tif", "image/tiff");
    DocumentContentService content = alice.getDocumentContentService();
    // Page 4 of three is refused both as a page and inside a list. Page 0, which means the whole
    // document for retrievePage, is refused in a rendition page list, as are a null output and the
    // NATIVE format.
    assertCode("TCM-07038", () -> content.retrievePage(id, options(4, OutputFormat.PNG, RotationStop.ZERO, false)));
    assertCode("TCM-07038", () -> content.retrieveRendition(id, false, true, RenditionOutput.TIFF, new int[] { 1, 4 }));
    assertCode("TCM-07028", () -> content.retrieveRendition(id, false, true, RenditionOutput.TIFF, new int[] { 0 }));
    assertCode("TCM-07027", () -> content.retrieveRendition(id, false, true, null, null));
    assertCode("TCM-07028", () -> content.retrievePage(id, options(1, OutputFormat.NATIVE, RotationStop.ZERO, false)));
    RenderOptions options = options(1, OutputFormat.PNG, RotationStop.ZERO, false);
    // A scale of 201 is refused, while 200 worked above. The lambda runs inside assertThrows
    // before the next setter, so it sees 201.
    options.setScaleFactor(201);
    assertCode("TCM-07019", () -> content.retrievePage(id, options));
    options.setScaleFactor(100);
    options.setFitMode(FitMode.FITWIDTH);
    // An empty rectangle, 0 x 0, gives a fit to width nothing to scale to and is refused.
    options.setBoundRect(new Rectangle());
    assertCode("TCM-07020", () -> content.retrievePage(id, options));
  }

  private static void assertCode(String code, org.junit.jupiter.api.function.Executable call)
  {
    assertEquals(code, assertThrows(ImagingException.class, call).getExceptionCode());
  }
}
