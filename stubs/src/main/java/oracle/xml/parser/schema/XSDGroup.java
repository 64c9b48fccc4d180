// Stand-in for the XML parser's schema object model: a model group (choice, sequence, all).
package oracle.xml.parser.schema;

import java.util.Vector;

/**
 * A model group with its particles in document order: elements, nested groups and wildcards.
 */
public class XSDGroup extends XSDNode
{
  static final int CHOICE = 1;
  static final int SEQUENCE = 2;
  static final int ALL = 3;

  private final int order;
  final Vector<XSDNode> nodes = new Vector<XSDNode>();

  XSDGroup(int order)
  {
    super(GROUP);
    this.order = order;
  }

  public Vector<XSDNode> getNodeVector()
  {
    return nodes;
  }

  /** 1 for a choice, 2 for a sequence, 3 for all. */
  public int getOrder()
  {
    return order;
  }
}
