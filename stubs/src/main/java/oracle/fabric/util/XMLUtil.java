// Stand-in for the SOA platform's XML utilities, built on the JDK's DOM.
package oracle.fabric.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * XML helpers.
 */
public class XMLUtil
{
  private XMLUtil()
  {
  }

  /** Parses the text (namespace aware) and returns its document element. */
  public static Element elementFromString(String xml)
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
    }
  }
}
