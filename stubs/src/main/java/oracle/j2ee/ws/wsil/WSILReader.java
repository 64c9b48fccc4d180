// Stand-in for the web services stack's WS-Inspection 1.0 reader, built on the JDK's DOM.
package oracle.j2ee.ws.wsil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a WS-Inspection 1.0 document (namespace http://schemas.xmlsoap.org/ws/2001/10/inspection/).
 */
public class WSILReader
{
  private static final String WSIL_NS = "http://schemas.xmlsoap.org/ws/2001/10/inspection/";

  public WSILReader()
  {
  }

  public Inspection readWSIL(InputStream stream) throws IOException, WSILException
  {
    Element root;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
    }
    catch (SAXException e)
    {
      throw new WSILException("Cannot parse WS-Inspection document: " + e.getMessage(), e);
    }
    catch (ParserConfigurationException e)
    {
      throw new WSILException(e.getMessage(), e);
    }
    if (!isWsil(root, "inspection"))
      throw new WSILException("Not a WS-Inspection document: {" + root.getNamespaceURI() + "}" + root.getLocalName());
    Inspection inspection = new Inspection();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isWsil(n, "link"))
      {
        Element e = (Element)n;
        inspection.links.add(new Link(e.getAttribute("location"), e.getAttribute("referencedNamespace")));
      }
      else if (isWsil(n, "service"))
        inspection.services.add(service((Element)n));
    }
    return inspection;
  }

  private static Service service(Element element)
  {
    Service service = new Service();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isWsil(n, "abstract"))
        service.abstracts.add(new Abstract(n.getTextContent().trim()));
      else if (isWsil(n, "name"))
        service.names.add(new Name(n.getTextContent().trim()));
      else if (isWsil(n, "description"))
      {
        Element e = (Element)n;
        service.descriptions.add(new Description(e.getAttribute("location"), e.getAttribute("referencedNamespace")));
      }
    }
    return service;
  }

  private static boolean isWsil(Node n, String localName)
  {
    return n instanceof Element && WSIL_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName());
  }
}
