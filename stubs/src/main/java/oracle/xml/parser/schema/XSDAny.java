// Stand-in for the XML parser's schema object model: an element wildcard (xsd:any).
package oracle.xml.parser.schema;

/**
 * An element wildcard inside a model group.
 */
public class XSDAny extends XSDNode
{
  XSDAny()
  {
    super(ANY);
  }
}
