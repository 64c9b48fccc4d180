/*
 * Checks, on the shared test host, that annotation reads and writes follow each caller's
 * annotation rights on both repository connections. In each case alice creates a document through
 * the render fixture and stores annotation XML, and the XML is then read back as alice and as bob.
 * summary reduces the returned XML to comparable strings, and assertCode checks the exception code
 * of a refused call.
 */
package oracle.imaging.annotation;

import static oracle.imaging.document.RenderFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.document.DocumentServiceImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Annotations stored and read back through the document service on the file-system connection
 * and on the content server, filtered by the caller's annotation rights: Engineering (alice) has
 * them all, Sales (bob) only the standard one.
 */
public class AnnotationSecurityTest
{
  /** Each annotation of the XML as kind:page:security:readOnly, sorted. */
  private static String summary(DataHandler annotations) throws Exception
  {
    // Only redact and highlight elements whose children come in the order uniqueId, pageNumber,
    // securitySetting, readOnly are matched; a line annotation is skipped. A redact on page 1 with
    // RESTRICTED and readOnly false gives redact:1:RESTRICTED:false.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(redact|highlight)><uniqueId>[^<]*</uniqueId><pageNumber>(\\d+)"
      + "</pageNumber><securitySetting>(\\w+)</securitySetting><readOnly>(\\w+)</readOnly>")
      .matcher(new String(annotations.getInputStream().readAllBytes()));
    // The set also drops duplicates, and XML with no match summarizes to an empty string.
    java.util.TreeSet<String> summary = new java.util.TreeSet<String>();
    while (m.find())
      summary.add(m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4));
    return String.join(" ", summary);
  }

  @ParameterizedTest
  @ValueSource(strings = { "Local", "Content" })
  public void setAndGetAnnotations(String connection) throws Exception
  {
    ServicesFactory alice = TestHost.login("alice");
    ServicesFactory bob = TestHost.login("bob");
    String id = create(alice, app(connection), write("tiff", pages(2, 200, 100)), "two.tif", "image/tiff");
    DocumentService forAlice = alice.getDocumentService();
    DocumentService forBob = bob.getDocumentService();

    forAlice.setAnnotations(id, annotations(box("redact", 1, "RESTRICTED", 0, 0, 50, 50), box("highlight", 2, "HIDDEN", 0, 0, 50, 50),
                                            box("highlight", 1, "STANDARD", 0, 0, 50, 50)));
    assertEquals("highlight:1:STANDARD:false highlight:2:HIDDEN:false redact:1:RESTRICTED:false", summary(forAlice.getAnnotations(id)));
    // Bob does not get the HIDDEN annotation at all and gets the RESTRICTED one marked read-only,
    // while the standard one is unchanged.
    assertEquals("highlight:1:STANDARD:false redact:1:RESTRICTED:true", summary(forBob.getAnnotations(id)));
    // Reading version 1 directly filters the same way.
    assertEquals("highlight:1:STANDARD:false redact:1:RESTRICTED:true",
                 summary(((DocumentServiceImpl)forBob).getAnnotationsVersion(id, 1)));

    // bob replaces the standard annotation; what he may not change stays as it was
    forBob.setAnnotations(id, annotations(box("redact", 2, "STANDARD", 10, 10, 20, 20)));
    // Only the annotation bob could see and write, the page 1 highlight, was replaced, and alice's
    // hidden and restricted ones are untouched.
    assertEquals("highlight:2:HIDDEN:false redact:1:RESTRICTED:false redact:2:STANDARD:false", summary(forAlice.getAnnotations(id)));

    // Bob may not write at the RESTRICTED or HIDDEN level, so both attempts fail with TCM-03024.
    assertCode("TCM-03024", () -> forBob.setAnnotations(id, annotations(box("redact", 1, "RESTRICTED", 0, 0, 5, 5))));
    assertCode("TCM-03024", () -> forBob.setAnnotations(id, annotations(box("redact", 1, "HIDDEN", 0, 0, 5, 5))));
    // Page 0, an annotation lacking its other elements, and a body that is not annotation XML each
    // fail with TCM-00888.
    assertCode("TCM-00888", () -> forAlice.setAnnotations(id, annotations(box("redact", 0, "STANDARD", 0, 0, 5, 5))));
    assertCode("TCM-00888", () -> forAlice.setAnnotations(id, annotations("<redact><pageNumber>1</pageNumber></redact>")));
    assertCode("TCM-00888", () -> forAlice.setAnnotations(id, new DataHandler(new ByteArrayDataSource("no annotations", "text/plain"))));
    // None of the refused calls changed the stored annotations.
    assertEquals("highlight:2:HIDDEN:false redact:1:RESTRICTED:false redact:2:STANDARD:false", summary(forAlice.getAnnotations(id)));

    if ("Content".equals(connection)) // the content server keeps the annotations of each version
    {
      forAlice.updateDocument(id, upload(alice, write("tiff", pages(2, 200, 100)), "two.tif", "image/tiff"),
                              new java.util.ArrayList<oracle.imaging.Document.FieldValue>(), false);
      forAlice.setAnnotations(id, annotations(box("highlight", 2, "STANDARD", 0, 0, 50, 50)));
      assertEquals("highlight:2:STANDARD:false", summary(forAlice.getAnnotations(id)));
      // After the new version, the annotations set belong to it alone, while version 1 still holds
      // the earlier set.
      assertEquals("highlight:2:HIDDEN:false redact:1:RESTRICTED:false redact:2:STANDARD:false",
                   summary(((DocumentServiceImpl)forAlice).getAnnotationsVersion(id, 1)));
    }
  }

  private static void assertCode(String code, org.junit.jupiter.api.function.Executable call)
  {
    assertEquals(code, assertThrows(ImagingException.class, call).getExceptionCode());
  }

  @Test
  public void lineKeepsItsDirectionOnTheContentServer() throws Exception
  {
    ServicesFactory alice = TestHost.login("alice");
    String id = create(alice, app("Content"), write("tiff", pages(1, 200, 100)), "one.tif", "image/tiff");
    alice.getDocumentService().setAnnotations(id, annotations(box("line", 1, "STANDARD", 10, 20, 60, 20)));
    String xml = new String(alice.getDocumentService().getAnnotations(id).getInputStream().readAllBytes());
    // The raw XML is searched because summary ignores line annotations. Start and end must keep
    // their order, 10,20 then 60,20, and the whole XML is shown on failure.
    assertTrue(xml.contains("<startPoint x=\"10.0\" y=\"20.0\"/><endPoint x=\"60.0\" y=\"20.0\"/>"), xml);
  }
}
