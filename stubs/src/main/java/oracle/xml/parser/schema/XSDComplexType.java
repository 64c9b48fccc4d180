// Stand-in for the XML parser's schema object model: a complex type.
package oracle.xml.parser.schema;

/**
 * A complex type, named or anonymous, with the model group of its element content.
 */
public class XSDComplexType extends XSDNode
{
  XSDGroup typeGroup;

  XSDComplexType(String name)
  {
    super(TYPE);
    this.name = name;
  }

  /** The content model (for an extension: the base content followed by the own content); null for simple or empty content. */
  public XSDGroup getTypeGroup()
  {
    return typeGroup;
  }
}
