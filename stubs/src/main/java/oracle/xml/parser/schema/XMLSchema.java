// Stand-in for the XML parser's schema object model: a schema read by XSDBuilder.
package oracle.xml.parser.schema;

import java.util.Hashtable;

/**
 * The schemas read by one {@link XSDBuilder#build} call, one node per target namespace.
 */
public class XMLSchema
{
  private final Hashtable<String, XMLSchemaNode> nodes;

  XMLSchema(Hashtable<String, XMLSchemaNode> nodes)
  {
    this.nodes = nodes;
  }

  /** The global element declaration, or null. */
  public XSDElement getElement(String namespace, String localName)
  {
    XMLSchemaNode node = nodes.get(namespace == null ? "" : namespace);
    return node == null ? null : node.elements.get(localName);
  }

  /** The schema nodes keyed by target namespace ("" for none). */
  public Hashtable<String, XMLSchemaNode> getXMLSchemaNodeTable()
  {
    return nodes;
  }
}
