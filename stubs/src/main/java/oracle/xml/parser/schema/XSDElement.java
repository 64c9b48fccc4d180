// Stand-in for the XML parser's schema object model: an element declaration or reference.
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An element declaration; a reference (ref=) answers from the declaration it names, with its own
 * occurrence bounds.
 */
public class XSDElement extends XSDNode
{
  XSDElement ref;
  QName qname;
  String targetNS;
  QName typeRef;
  XSDNode type;
  int minOccurs = 1;
  int maxOccurs = 1;

  XSDElement()
  {
    super(ELEMENT);
  }

  private XSDElement decl()
  {
    return ref != null ? ref : this;
  }

  public String getName()
  {
    return decl().name;
  }

  /** The element's name with its namespace (empty for unqualified local elements). */
  public QName getQName()
  {
    return decl().qname;
  }

  /** Target namespace of the schema that declares the element ("" for none). */
  public String getTargetNS()
  {
    return decl().targetNS;
  }

  /** The element's type: a complex or simple type node. */
  public XSDNode getType()
  {
    return decl().type;
  }

  /** Local name of the type named by the type attribute; null for an anonymous type. */
  public String getRefLocalname()
  {
    QName t = decl().typeRef;
    return t == null ? null : t.getLocalPart();
  }

  /** Namespace of the type named by the type attribute; null for an anonymous type. */
  public String getRefNamespace()
  {
    QName t = decl().typeRef;
    return t == null ? null : t.getNamespaceURI();
  }

  public int getMinOccurs()
  {
    return minOccurs;
  }

  /** Upper bound; Integer.MAX_VALUE for unbounded. */
  public int getMaxOccurs()
  {
    return maxOccurs;
  }

  /** The elements and wildcards of the content model of the element's complex type, nested groups flattened. */
  public XSDNode[] getChildElements()
  {
    List<XSDNode> children = new ArrayList<XSDNode>();
    XSDNode t = getType();
    if (t instanceof XSDComplexType)
      collect(((XSDComplexType)t).getTypeGroup(), children);
    return children.toArray(new XSDNode[children.size()]);
  }

  private static void collect(XSDGroup group, List<XSDNode> children)
  {
    if (group == null)
      return;
    for (XSDNode node : group.getNodeVector())
    {
      if (node instanceof XSDGroup)
        collect((XSDGroup)node, children);
      else
        children.add(node);
    }
  }
}
