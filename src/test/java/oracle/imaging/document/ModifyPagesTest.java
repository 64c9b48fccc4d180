/*
 * Checks page edits made through modifyPageOrder on a TIFF document, once for each connection
 * named by the test parameter. Each fixture page carries its own colour index, and pageColours
 * maps every page of the latest version back to that index by sampling one pixel. annotatedPages
 * lists each annotation by kind and page, so the checks show pages and annotations moving
 * together. Every successful call adds one version. The refusal test checks error codes and that
 * no refused call added a version.
 */
package oracle.imaging.document;

import static oracle.imaging.document.RenderFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.PageChange;
import oracle.imaging.PageChange.ChangeType;
import oracle.imaging.RenderOptions.RenditionOutput;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Page changes of a TIFF document on the file-system connection and on the content server: each change is a new version
 * whose pages are checked by their colours, and the annotations follow their pages.
 */
public class ModifyPagesTest
{
  /**
   * Logged in once for both tests; each test creates its own documents, so they share no document
   * state.
   */
  private static ServicesFactory alice;

  @BeforeAll
  public static void login() throws Exception
  {
    alice = TestHost.login("alice");
  }

  /** The colour index of each page of the latest version (a colour not among them: -1). */
  private static int[] pageColours(String id) throws Exception
  {
    // Gets a TIFF rendition of every page with the first flag false, so annotations alice may see
    // past are not burned in. Each page is sampled at (150, 50), in the right half away from the
    // black mark, and matched against the eight fixture colours.
    List<BufferedImage> pages = read(alice.getDocumentContentService().retrieveRendition(id, false, true, RenditionOutput.TIFF, null)
                                          .getContent().getInputStream(), null);
    int[] colours = new int[pages.size()];
    for (int p = 0; p < colours.length; p++)
    {
      // Stays -1 when the sampled pixel matches none of the colours, so a wrong page shows up in
      // the printed array instead of throwing.
      colours[p] = -1;
      for (int c = 0; c < 8; c++)
        if (colour(c).getRGB() == pages.get(p).getRGB(150, 50))
          colours[p] = c;
    }
    return colours;
  }

  /** The kind and page of each annotation, sorted. */
  private static String annotatedPages(String id) throws Exception
  {
    // Pulls each annotation's element name and page number out of the annotation XML, expecting
    // pageNumber to follow uniqueId directly. The TreeSet sorts the pairs and drops duplicates,
    // giving e.g. highlight:5 redact:1.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(\\w+)><uniqueId>[^<]*</uniqueId><pageNumber>(\\d+)<")
      .matcher(new String(alice.getDocumentService().getAnnotations(id).getInputStream().readAllBytes()));
    java.util.TreeSet<String> pages = new java.util.TreeSet<String>();
    while (m.find())
      pages.add(m.group(1) + ":" + m.group(2));
    return String.join(" ", pages);
  }

  @ParameterizedTest
  @ValueSource(strings = { "Local", "Content" })
  public void modifyPageOrder(String connection) throws Exception
  {
    // Six pages: 0 to 2 make the document, 3 is appended, and 4 and 5 are inserted, so each colour
    // index names the page it came from.
    List<BufferedImage> images = pages(6, 200, 100);
    String id = create(alice, app(connection), write("tiff", images.subList(0, 3)), "pages.tif", "image/tiff");
    DocumentService documents = alice.getDocumentService();
    // A redaction on page 1 (colour 0) and a highlight on page 3 (colour 2); the later checks
    // follow them as the pages shift.
    documents.setAnnotations(id, annotations(box("redact", 1, "STANDARD", 180, 80, 200, 100), box("highlight", 3, "STANDARD", 0, 0, 10, 10)));

    String upload = upload(alice, write("tiff", images.subList(3, 4)), "four.tif", "image/tiff");
    // An append uses only the upload. Creation is version 1, so this change makes version 2.
    documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.AppendPage, 0, 0, upload)));
    assertEquals("[0, 1, 2, 3]", java.util.Arrays.toString(pageColours(id)));
    assertEquals(2, documents.getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES)).getProperties().getVersion());

    upload = upload(alice, write("tiff", images.subList(4, 6)), "five.tif", "image/tiff");
    // Inserting at 2 puts both uploaded pages before the old page 2: [0, 1, 2, 3] becomes [0, 4,
    // 5, 1, 2, 3]. The highlight on colour 2 moves from page 3 to page 5, while the redaction
    // stays on page 1.
    documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.InsertPage, 0, 2, upload)));
    assertEquals("[0, 4, 5, 1, 2, 3]", java.util.Arrays.toString(pageColours(id)));
    assertEquals("highlight:5 redact:1", annotatedPages(id));

    // Both deletes in one call count pages as they stood before the call. Pages 2 and 4 hold
    // colours 4 and 1, leaving [0, 5, 2, 3]. Deleting one after the other would instead give [0,
    // 5, 1, 3].
    documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.DeletePage, 2, 0, null), new PageChange(ChangeType.DeletePage, 4, 0, null)));
    assertEquals("[0, 5, 2, 3]", java.util.Arrays.toString(pageColours(id)));
    assertEquals("highlight:3 redact:1", annotatedPages(id));

    // Moving page 1 to position 4 gives [5, 2, 3, 0]: the highlight goes from 3 to 2 and the
    // redaction from 1 to 4. That makes version 5, since the call holding two deletes counted
    // once.
    documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.MovePage, 1, 4, null)));
    assertEquals("[5, 2, 3, 0]", java.util.Arrays.toString(pageColours(id)));
    assertEquals("highlight:2 redact:4", annotatedPages(id));
    assertEquals(5, documents.getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES)).getProperties().getVersion());
    // Page 4 alone with the first flag true shows the redaction that moved there burned in at
    // (190, 90), while pageColours sampled the same page at (150, 50) unchanged.
    BufferedImage first = read(alice.getDocumentContentService().retrieveRendition(id, true, true, RenditionOutput.TIFF, new int[] { 4 })
                                    .getContent().getInputStream(), null).get(0);
    assertColour(Color.BLACK, first, 190, 90);
  }

  @ParameterizedTest
  @ValueSource(strings = { "Local", "Content" })
  public void refusesInvalidChanges(String connection) throws Exception
  {
    // Every refused call below uses this two-page TIFF or the one-page PNG, and the TIFF must
    // still be at version 1 at the end.
    String id = create(alice, app(connection), write("tiff", pages(2, 200, 100)), "two.tif", "image/tiff");
    String png = create(alice, app(connection), write("png", pages(1, 200, 100)), "one.png", "image/png");
    String upload = upload(alice, write("tiff", pages(1, 200, 100)), "one.tif", "image/tiff");
    DocumentService documents = alice.getDocumentService();
    assertCode("TCM-02020", () -> documents.modifyPageOrder(png, List.of(new PageChange(ChangeType.DeletePage, 1, 0, null))));
    // Deleting page 3 of two pages, moving to position 3, and a list pairing an append with an
    // insert of the same upload all give one code. The last shows that a whole list is refused
    // when it is.
    assertCode("TCM-07028", () -> documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.DeletePage, 3, 0, null))));
    assertCode("TCM-07028", () -> documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.MovePage, 1, 3, null))));
    assertCode("TCM-07028", () -> documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.AppendPage, 0, 0, upload),
                                                                        new PageChange(ChangeType.InsertPage, 0, 1, upload))));
    assertCode("TCM-02024", () -> documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.AppendPage, 0, 0, "unknown"))));
    // The first 16 bytes of a TIFF, uploaded as a file cut short; it is accepted as an upload and
    // refused only when the append reads it.
    String cut = upload(alice, java.util.Arrays.copyOf(write("tiff", pages(1, 200, 100)), 16), "cut.tif", "image/tiff");
    assertCode("TCM-07011", () -> documents.modifyPageOrder(id, List.of(new PageChange(ChangeType.AppendPage, 0, 0, cut))));
    // Still version 1: none of the refused calls added a version.
    assertEquals(1, documents.getDocument(id, Document.SectionSet.of(Document.SectionFlag.PROPERTIES)).getProperties().getVersion());
  }

  private static void assertCode(String code, org.junit.jupiter.api.function.Executable call)
  {
    // assertThrows fails the test if the call returns normally or throws something other than
    // ImagingException.
    assertEquals(code, assertThrows(ImagingException.class, call).getExceptionCode());
  }
}
