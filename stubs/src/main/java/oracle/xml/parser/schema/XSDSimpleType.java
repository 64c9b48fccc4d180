// Stand-in for the XML parser's schema object model: a simple type.
package oracle.xml.parser.schema;

/**
 * A simple type: a built-in type of the XML Schema namespace or one declared in the schema.
 */
public class XSDSimpleType extends XSDNode
{
  XSDSimpleType(String name)
  {
    super(TYPE);
    this.name = name;
  }
}
