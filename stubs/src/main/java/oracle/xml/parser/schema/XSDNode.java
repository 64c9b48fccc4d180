// Stand-in for the XML parser's schema object model: the base of every schema node.
package oracle.xml.parser.schema;

/**
 * A node of a schema read by {@link XSDBuilder}: an element, a type, a model group, a wildcard or
 * the schema of one target namespace.
 */
public class XSDNode
{
  static final int ELEMENT = 3;
  static final int TYPE = 4;
  static final int GROUP = 5;
  static final int ANY = 6;
  static final int SCHEMA = 7;

  String name;
  XSDNode parent;
  private final int nodeType;

  XSDNode(int nodeType)
  {
    this.nodeType = nodeType;
  }

  /** Local name of the declaration; null for anonymous types and model groups. */
  public String getName()
  {
    return name;
  }

  /** 3 for an element, 5 for a model group. */
  public int getNodeType()
  {
    return nodeType;
  }

  /** The model group (or schema) this node sits in. */
  public XSDNode getParent()
  {
    return parent;
  }

  /** Local name of the type this node refers to; null when it names none. */
  public String getRefLocalname()
  {
    return null;
  }
}
