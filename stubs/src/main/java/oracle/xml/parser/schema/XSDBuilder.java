// Stand-in for the XML parser's schema reader, built on the JDK's DOM.
package oracle.xml.parser.schema;

import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads an XML schema with its imports and includes into {@link XSDNode} trees. Import and
 * include locations are offered verbatim to the entity resolver first; what it doesn't supply is
 * read from the location resolved against the base URL. Every type, element and group reference
 * is resolved while building, so a reference to something undeclared fails the build.
 */
public class XSDBuilder
{
  private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private EntityResolver entityResolver;

  public XSDBuilder()
  {
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    entityResolver = resolver;
  }

  public XMLSchema build(Reader reader, URL baseUrl) throws XSDException
  {
    Build b = new Build();
    b.load(new InputSource(reader), baseUrl, null);
    return b.finish();
  }

  /** Target namespace and element form of one schema document. */
  private static class Info
  {
    String tns;
    boolean qualified;
  }

  /** State of one build. */
  private class Build
  {
    private final Set<String> loaded = new HashSet<String>();
    private final Map<Document, Info> infos = new IdentityHashMap<Document, Info>();
    private final Map<QName, Element> elementDecls = new LinkedHashMap<QName, Element>();
    private final Map<QName, Element> typeDecls = new HashMap<QName, Element>();
    private final Map<QName, Element> groupDecls = new LinkedHashMap<QName, Element>();
    private final Map<Element, XSDNode> built = new IdentityHashMap<Element, XSDNode>();
    private final Map<String, XSDSimpleType> builtins = new HashMap<String, XSDSimpleType>();
    private final Hashtable<String, XMLSchemaNode> nodes = new Hashtable<String, XMLSchemaNode>();

    void load(InputSource source, URL base, String includingTns) throws XSDException
    {
      Document doc;
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        doc = factory.newDocumentBuilder().parse(source);
      }
      catch (Exception e)
      {
        throw new XSDException("Cannot read schema " + (source.getSystemId() == null ? "" : source.getSystemId()) + ": " + e.getMessage(), e);
      }
      Element root = doc.getDocumentElement();
      if (!isXsd(root, "schema"))
        throw new XSDException("Not an XML schema: " + root.getNodeName());
      Info info = new Info();
      String tns = root.getAttribute("targetNamespace");
      // an included schema without a target namespace takes the including one
      info.tns = tns.length() == 0 && includingTns != null ? includingTns : tns;
      info.qualified = "qualified".equals(root.getAttribute("elementFormDefault"));
      infos.put(doc, info);
      if (!nodes.containsKey(info.tns))
        nodes.put(info.tns, new XMLSchemaNode(info.tns));

      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (!(n instanceof Element) || !XSD_NS.equals(n.getNamespaceURI()))
          continue;
        Element e = (Element)n;
        String kind = e.getLocalName();
        // Only import, include, redefine, element, complexType, simpleType and group children are
        // read here, so top-level attribute, attributeGroup and notation declarations are dropped.
        // A redefine is loaded just like an include and the declarations written inside it are
        // ignored, so redefined components keep their original definitions. The XDK schema
        // processor applies redefinitions as XML Schema requires.
        if (kind.equals("import"))
          loadReferenced(e.getAttribute("schemaLocation"), base, null);
        else if (kind.equals("include") || kind.equals("redefine"))
          loadReferenced(e.getAttribute("schemaLocation"), base, info.tns);
        else if (kind.equals("element"))
          elementDecls.put(new QName(info.tns, e.getAttribute("name")), e);
        else if (kind.equals("complexType") || kind.equals("simpleType"))
          typeDecls.put(new QName(info.tns, e.getAttribute("name")), e);
        else if (kind.equals("group"))
          groupDecls.put(new QName(info.tns, e.getAttribute("name")), e);
      }
    }

    private void loadReferenced(String location, URL base, String includingTns) throws XSDException
    {
      if (location.length() == 0)
        return; // an import without a location names a namespace only
      InputSource source = null;
      if (entityResolver != null)
      {
        try
        {
          source = entityResolver.resolveEntity(null, location);
        }
        catch (Exception e)
        {
          throw new XSDException("Cannot resolve schema " + location, e);
        }
      }
      URL url = null;
      if (source == null)
      {
        try
        {
          url = base != null ? new URL(base, location) : new URL(location);
        }
        catch (MalformedURLException e)
        {
          throw new XSDException("Cannot resolve schema location " + location, e);
        }
        source = new InputSource(url.toExternalForm());
      }
      if (!loaded.add(url != null ? url.toExternalForm() : location))
        return;
      load(source, url != null ? url : base, includingTns);
    }

    XMLSchema finish() throws XSDException
    {
      for (Map.Entry<QName, Element> decl : elementDecls.entrySet())
      {
        XMLSchemaNode node = nodes.get(decl.getKey().getNamespaceURI());
        XSDElement element = element(decl.getValue(), node, true);
        node.elements.put(decl.getKey().getLocalPart(), element);
      }
      for (Map.Entry<QName, Element> decl : groupDecls.entrySet())
      {
        XMLSchemaNode node = nodes.get(decl.getKey().getNamespaceURI());
        node.groups.add(namedGroup(decl.getValue(), node));
      }
      for (Element decl : typeDecls.values())
        type(decl);
      return new XMLSchema(nodes);
    }

    private Info info(Element e)
    {
      return infos.get(e.getOwnerDocument());
    }

    private XSDElement element(Element e, XSDNode parent, boolean global) throws XSDException
    {
      XSDElement element = (XSDElement)built.get(e);
      if (element != null)
        return element;
      element = new XSDElement();
      element.parent = parent;
      if (!global)
      {
        element.minOccurs = occurs(e, "minOccurs");
        element.maxOccurs = occurs(e, "maxOccurs");
      }
      if (e.hasAttribute("ref"))
      {
        QName ref = qname(e, e.getAttribute("ref"));
        Element decl = elementDecls.get(ref);
        if (decl == null)
          throw new XSDException("Element " + ref + " is not declared");
        element.ref = element(decl, nodes.get(ref.getNamespaceURI()), true);
        return element;
      }
      if (global)
        built.put(e, element);
      Info info = info(e);
      element.name = e.getAttribute("name");
      boolean qualified = global || (e.hasAttribute("form") ? "qualified".equals(e.getAttribute("form")) : info.qualified);
      element.qname = new QName(qualified ? info.tns : "", element.name);
      element.targetNS = info.tns;
      if (e.hasAttribute("type"))
      {
        element.typeRef = qname(e, e.getAttribute("type"));
        element.type = type(element.typeRef);
      }
      else
      {
        Element inline = child(e, "complexType");
        if (inline == null)
          inline = child(e, "simpleType");
        element.type = inline != null ? type(inline) : builtin("anyType");
      }
      return element;
    }

    private XSDNode type(QName name) throws XSDException
    {
      if (XSD_NS.equals(name.getNamespaceURI()))
        return builtin(name.getLocalPart());
      Element decl = typeDecls.get(name);
      if (decl == null)
        throw new XSDException("Type " + name + " is not declared");
      return type(decl);
    }

    private XSDNode type(Element e) throws XSDException
    {
      XSDNode type = built.get(e);
      if (type != null)
        return type;
      String name = e.hasAttribute("name") ? e.getAttribute("name") : null;
      if (e.getLocalName().equals("simpleType"))
      {
        type = new XSDSimpleType(name);
        built.put(e, type);
        return type;
      }
      // Attribute and attributeGroup declarations and anyAttribute inside a complex type are never
      // read, so the built type carries element content only. A type with simpleContent also gets
      // no type group and no base here. XML Schema gives both kinds of type their attribute uses,
      // and gives simple content its base type.
      XSDComplexType complexType = new XSDComplexType(name);
      built.put(e, complexType);
      Element complexContent = child(e, "complexContent");
      if (complexContent != null)
      {
        Element extension = child(complexContent, "extension");
        Element derivation = extension != null ? extension : child(complexContent, "restriction");
        XSDGroup own = derivation == null ? null : particle(derivation, complexType);
        XSDGroup baseGroup = null;
        if (extension != null)
        {
          XSDNode base = type(qname(extension, extension.getAttribute("base")));
          if (base instanceof XSDComplexType)
            baseGroup = ((XSDComplexType)base).getTypeGroup();
        }
        if (baseGroup != null && own != null)
        {
          XSDGroup sequence = new XSDGroup(XSDGroup.SEQUENCE);
          sequence.parent = complexType;
          sequence.nodes.add(baseGroup);
          sequence.nodes.add(own);
          own.parent = sequence;
          complexType.typeGroup = sequence;
        }
        else
          complexType.typeGroup = baseGroup != null ? baseGroup : own;
      }
      else if (child(e, "simpleContent") == null)
        complexType.typeGroup = particle(e, complexType);
      return complexType;
    }

    private XSDSimpleType builtin(String name)
    {
      XSDSimpleType type = builtins.get(name);
      if (type == null)
      {
        type = new XSDSimpleType(name);
        builtins.put(name, type);
      }
      return type;
    }

    /** The model group (sequence, choice, all or group reference) directly inside e, or null. */
    private XSDGroup particle(Element e, XSDNode parent) throws XSDException
    {
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (isXsd(n, "sequence") || isXsd(n, "choice") || isXsd(n, "all") || isXsd(n, "group"))
          return group((Element)n, parent);
      }
      return null;
    }

    private XSDGroup group(Element e, XSDNode parent) throws XSDException
    {
      if (e.getLocalName().equals("group"))
      {
        QName ref = qname(e, e.getAttribute("ref"));
        Element decl = groupDecls.get(ref);
        if (decl == null)
          throw new XSDException("Group " + ref + " is not declared");
        return namedGroup(decl, parent);
      }
      XSDGroup group = new XSDGroup(order(e));
      group.parent = parent;
      fill(group, e);
      return group;
    }

    private XSDGroup namedGroup(Element decl, XSDNode parent) throws XSDException
    {
      XSDGroup group = (XSDGroup)built.get(decl);
      if (group != null)
        return group;
      Element model = null;
      for (Node n = decl.getFirstChild(); n != null && model == null; n = n.getNextSibling())
      {
        if (isXsd(n, "sequence") || isXsd(n, "choice") || isXsd(n, "all"))
          model = (Element)n;
      }
      if (model == null)
        throw new XSDException("Group " + decl.getAttribute("name") + " has no model group");
      group = new XSDGroup(order(model));
      group.name = decl.getAttribute("name");
      group.parent = parent;
      built.put(decl, group);
      fill(group, model);
      return group;
    }

    private void fill(XSDGroup group, Element model) throws XSDException
    {
      for (Node n = model.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (isXsd(n, "element"))
          group.nodes.add(element((Element)n, group, false));
        else if (isXsd(n, "sequence") || isXsd(n, "choice") || isXsd(n, "all") || isXsd(n, "group"))
          group.nodes.add(group((Element)n, group));
        else if (isXsd(n, "any"))
        {
          XSDAny any = new XSDAny();
          any.parent = group;
          group.nodes.add(any);
        }
      }
    }

    private int order(Element model)
    {
      String kind = model.getLocalName();
      return kind.equals("choice") ? XSDGroup.CHOICE : kind.equals("all") ? XSDGroup.ALL : XSDGroup.SEQUENCE;
    }

    private int occurs(Element e, String attribute) throws XSDException
    {
      String value = e.getAttribute(attribute).trim();
      if (value.length() == 0)
        return 1;
      if (value.equals("unbounded"))
        return Integer.MAX_VALUE;
      try
      {
        return Integer.parseInt(value);
      }
      catch (NumberFormatException ex)
      {
        throw new XSDException("Bad " + attribute + " value: " + value);
      }
    }

    /** A QName attribute value, its prefix looked up where it is written. */
    private QName qname(Element e, String value) throws XSDException
    {
      value = value.trim();
      int colon = value.indexOf(':');
      String prefix = colon < 0 ? null : value.substring(0, colon);
      String ns = e.lookupNamespaceURI(prefix);
      if (ns == null)
      {
        if (prefix != null)
          throw new XSDException("Prefix " + prefix + " is not declared: " + value);
        ns = "";
      }
      return new QName(ns, value.substring(colon + 1));
    }
  }

  private static Element child(Element e, String localName)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXsd(n, localName))
        return (Element)n;
    }
    return null;
  }

  private static boolean isXsd(Node n, String localName)
  {
    return n instanceof Element && XSD_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName());
  }
}
