// Stand-in for the XML parser's schema object model: the schema of one target namespace.
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The global declarations of one target namespace; its name is the namespace.
 */
public class XMLSchemaNode extends XSDNode
{
  final Map<String, XSDElement> elements = new LinkedHashMap<String, XSDElement>();
  final List<XSDGroup> groups = new ArrayList<XSDGroup>();

  XMLSchemaNode(String targetNamespace)
  {
    super(SCHEMA);
    this.name = targetNamespace;
  }

  /** The named model groups (xsd:group) of this namespace. */
  public XSDGroup[] getGroupSet()
  {
    return groups.toArray(new XSDGroup[groups.size()]);
  }
}
