package oracle.imaging.document;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Assertions;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;

/**
 * Documents of the rendering tests: images made with javax.imageio, an application on a
 * connection (Engineering with every right, Sales without grant access and the restricted and
 * hidden annotation rights), documents created through the document service, outputs read back
 * as images.
 */
public class RenderFixture
{
  /** Pages of w x h, page i filled with a colour of its own and marked in its top-left corner. */
  public static List<BufferedImage> pages(int count, int w, int h)
  {
    // Page i has colour(i) with a black mark of w/4 x h/4 in its top-left corner. For 200 x 100
    // the mark is 50 x 25.
    List<BufferedImage> pages = new ArrayList<BufferedImage>();
    for (int i = 0; i < count; i++)
    {
      BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = page.createGraphics();
      g.setColor(colour(i));
      g.fillRect(0, 0, w, h);
      g.setColor(Color.BLACK);
      g.fillRect(0, 0, w / 4, h / 4);
      g.dispose();
      pages.add(page);
    }
    return pages;
  }

  public static Color colour(int page)
  {
    // The hue moves in eighths at saturation 0.8 and brightness 0.9, so no page is near black.
    // colour(8) gives hue 1.0, which equals colour(0).
    return new Color(Color.HSBtoRGB(page / 8f, 0.8f, 0.9f));
  }

  /** The images written in the format (tiff: one multi-page file). */
  public static byte[] write(String format, List<BufferedImage> pages) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // This takes the first registered writer; next() throws if no writer exists for the format.
    ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out))
    {
      writer.setOutput(ios);
      // A single image is written on its own. Only a multi-page file, such as the tiff ones, goes
      // through a write sequence.
      if (pages.size() == 1)
        writer.write(pages.get(0));
      else
      {
        writer.prepareWriteSequence(null);
        for (BufferedImage page : pages)
          writer.writeToSequence(new IIOImage(page, null, null), null);
        writer.endWriteSequence();
      }
    }
    // The writer is disposed after the stream has been closed and flushed into out.
    writer.dispose();
    return out.toByteArray();
  }

  /** The images of the stream: format name, then the pages. */
  public static List<BufferedImage> read(InputStream in, String[] format) throws Exception
  {
    List<BufferedImage> pages = new ArrayList<BufferedImage>();
    try (ImageInputStream iis = ImageIO.createImageInputStream(in))
    {
      // The reader is chosen from the content of the stream, not from a file name. Its lower-cased
      // format name goes back through format[0] when an array is given.
      ImageReader reader = ImageIO.getImageReaders(iis).next();
      if (format != null)
        format[0] = reader.getFormatName().toLowerCase();
      reader.setInput(iis);
      // getNumImages(true) may scan the whole stream to count the pages.
      for (int i = 0; i < reader.getNumImages(true); i++)
        pages.add(reader.read(i));
      reader.dispose();
    }
    // The caller's stream is closed here.
    in.close();
    return pages;
  }

  /** Checks the colour of a pixel, with room for lossy formats. */
  public static void assertColour(Color expected, BufferedImage image, int x, int y)
  {
    Color actual = new Color(image.getRGB(x, y));
    // The channel differences are summed. For example, 13 off on each channel makes 39, which
    // passes, and 14 on each makes 42, which fails.
    int diff = Math.abs(actual.getRed() - expected.getRed()) + Math.abs(actual.getGreen() - expected.getGreen())
      + Math.abs(actual.getBlue() - expected.getBlue());
    Assertions.assertTrue(diff < 40, "pixel " + x + "," + y + ": " + actual + " instead of " + expected);
  }

  /** Reads the images of a data handler and checks their format and size (w x h each). */
  public static List<BufferedImage> images(DataHandler data, String format, int pages, int w, int h) throws Exception
  {
    String[] actual = new String[1];
    List<BufferedImage> images = read(data.getInputStream(), actual);
    Assertions.assertEquals(format, actual[0]);
    Assertions.assertEquals(pages, images.size());
    for (BufferedImage image : images)
      Assertions.assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
    return images;
  }

  /**
   * Applications are kept per connection name and made once per JVM; app is synchronized because
   * it reads and writes this map.
   */
  private static final Map<String, NameId> apps = new HashMap<String, NameId>();

  /**
   * The application of the tests on a connection, made on first use with one text field: on
   * "Local" (the file system) or on "Content" (the host's content server, connected then).
   */
  public static synchronized NameId app(String connection) throws Exception
  {
    // A later call returns the cached application without starting the host again.
    if (apps.containsKey(connection))
      return apps.get(connection);
    // The host is started before any service call. The port is used only by the "Content"
    // connection.
    String port = TestHost.start().getSetting("ucm.port");
    if ("Content".equals(connection))
    {
      // The Content connection must exist before the application XML names it as its repository.
      Connection ucm = new Connection("Content");
      ucm.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
      Connection.Details details = new Connection.Details();
      details.put("repository.type", "UCM");
      details.put("repository.machine", "localhost");
      details.put("repository.port", port);
      ucm.setDetails(details);
      ucm.setSecurity(new ArrayList<>(List.of(new Definition.Security(new SecurityMember("admin", SecurityMember.Type.USER), true))));
      TestHost.login("admin").getConnectionService().createConnection(ucm);
    }
    // Each connection has its own volume, used both for storage and for supporting content.
    String volume = "Local".equals(connection) ? "Media:SG" : "DefaultFileStore";
    String xml = "<application><name>Test" + connection + "</name><properties><repository><id>0</id><name>" + connection +
      "</name></repository></properties><fieldDefinitions><name>Title</name><type>TEXT</type><length>40</length>" +
      "</fieldDefinitions><security><name>Administrators</name><type>GROUP</type><permissions><view>true</view>" +
      "<modify>true</modify><delete>true</delete><grantAccess>true</grantAccess></permissions></security><lifecyclePolicy>" +
      "<storagePolicy><volume>" + volume + "</volume></storagePolicy><supportingContentVolume>" + volume +
      "</supportingContentVolume></lifecyclePolicy>" + security("Engineering", true) + security("Sales", false) +
      "</application>";
    Application application = JAXB.unmarshal(new StringReader(xml), Application.class);
    apps.put(connection, TestHost.login("admin").getApplicationService().createApplication(application));
    return apps.get(connection);
  }

  /**
   * all = false (Sales) withholds grantAccess and the restricted and hidden annotation rights, and
   * keeps view, write, delete and standard annotation.
   */
  private static String security(String group, boolean all)
  {
    return "<documentSecurity><name>" + group + "</name><type>GROUP</type><permissions><view>true</view><write>true</write>" +
      "<delete>true</delete><grantAccess>" + all + "</grantAccess><annotateStandard>true</annotateStandard><annotateRestricted>" + all +
      "</annotateRestricted><annotateHidden>" + all + "</annotateHidden></permissions></documentSecurity>";
  }

  public static String upload(ServicesFactory user, byte[] content, String fileName, String mime) throws Exception
  {
    // The returned upload token is what createDocument and PageChange take.
    return user.getDocumentService().uploadDocument(new DataHandler(new ByteArrayDataSource(content, mime)), fileName);
  }

  /** An annotation document holding the given annotation elements. */
  public static DataHandler annotations(String... elements) throws Exception
  {
    return new DataHandler(new ByteArrayDataSource("<annotations>" + String.join("", elements) + "</annotations>", "text/xml"));
  }

  /** A box annotation (redact, highlight) on a page with a security setting, corners in pixels. */
  public static String box(String kind, int page, String security, int x1, int y1, int x2, int y2)
  {
    // Page numbers start at 1. The two points are the opposite corners of the box in page pixels.
    return "<" + kind + "><pageNumber>" + page + "</pageNumber><securitySetting>" + security + "</securitySetting>" +
      "<startPoint x=\"" + x1 + "\" y=\"" + y1 + "\"/><endPoint x=\"" + x2 + "\" y=\"" + y2 + "\"/></" + kind + ">";
  }

  /** Uploads and creates a document; returns its id. */
  public static String create(ServicesFactory user, NameId app, byte[] content, String fileName, String mime) throws Exception
  {
    // The document is created with no field values.
    return user.getDocumentService().createDocument(upload(user, content, fileName, mime), app, new ArrayList<Document.FieldValue>(), false);
  }
}
