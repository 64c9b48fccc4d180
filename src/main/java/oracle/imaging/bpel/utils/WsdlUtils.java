/*
 * Reads parsed WSDL definitions to find schemas, bindings, operations and security policy
 * references, and turns schema type trees into skeleton XML elements. getSchema serializes the
 * WSDL's embedded schema and compiles it with XSDBuilder, while SchemaImportResolver serves
 * imported and included schemas from the WSDL model. getXMLType maps a message part to a schema
 * node, recursing into imported definitions, and buildComplexPart walks that node's groups,
 * appending child elements with placeholder text. Prefixes ns1, ns2 and so on are handed out into
 * a per-instance map that applyNSDeclarations later writes onto a root element, so one instance
 * carries prefix state across calls.
 */
package oracle.imaging.bpel.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.xml.namespace.QName;

import oracle.imaging.ImagingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.session.SessionContext;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.schema.XSDGroup;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.schema.XSDSimpleType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WsdlUtils {

  /**
   * Passed to every ImagingException raised here so the error text is built for this locale.
   */
  private Locale locale;
  private XmlUtils xmlUtils;
  /**
   * Maps a namespace URI to its generated prefix; its size drives the next prefix number, and
   * getNextNSPrefix(true, ...) empties it.
   */
  private Map<String, String> nsPrefixMap = new HashMap<String, String>();

  /**
   * Prefix given to nested elements whose referenced namespace equals their target namespace; it
   * has the same form as the first prefix getNextNSPrefix issues after a reset.
   */
  private final static String TNS_PREFIX = "ns1";

  /**
   * Takes the locale from the current session context.
   */
  public WsdlUtils() {
    this(SessionContext.getUserLocale());
  }

  public WsdlUtils(Locale aLocale) {
    locale = aLocale;
    xmlUtils = new XmlUtils(aLocale);
  }

  public XmlUtils getXmlUtils() {
    return xmlUtils;
  }

  public XmlUtils getLocale() {
    return xmlUtils;
  }

  /**
   * The prefix number is the map size plus one: after a reset, "urn:a" gets ns1, then "urn:b" gets
   * ns2, and asking for "urn:a" again returns ns1 without adding an entry. Passing init as true
   * throws away all earlier mappings, so numbering restarts at ns1.
   */
  public String getNextNSPrefix(boolean init, String namespace) {
    if (init)
      nsPrefixMap.clear();
    if (!nsPrefixMap.containsKey(namespace)) {
      String nsPrefix = "ns" + (nsPrefixMap.size() + 1);
      nsPrefixMap.put(namespace, nsPrefix);
    }
    return nsPrefixMap.get(namespace);
  }

  /**
   * Returns a separate HashMap filled from the current entries, so callers can change it without
   * touching this instance, and prefixes added later do not show up in it.
   */
  public Map<String, String> getPrefixMap() {
    Map<String, String> myclone = new HashMap<String, String>(nsPrefixMap.
                                                              keySet().size());
    for (String key : nsPrefixMap.keySet()) {
      myclone.put(key, nsPrefixMap.get(key));
    }
    return myclone;
  }

  /**
   * Add the mapped namespace prefixes as attributes to the passed in node.
   * @param rootElement
   */
  public void applyNSDeclarations(Element rootElement) {
    // Uses plain setAttribute, so a map holding "urn:a" to ns1 yields the attribute
    // xmlns:ns1="urn:a" on the element.
    for (String namespace : nsPrefixMap.keySet()) {
      String nsPrefix = nsPrefixMap.get(namespace);
      rootElement.setAttribute("xmlns:" + nsPrefix, namespace);
    }
  }

  /**
   * Returns null when the definition has no schema in its types section or the schema has no DOM
   * element. Otherwise it writes every namespace declaration of the definition onto the schema
   * element, which changes the WSDL's own DOM, so prefixes declared only on the WSDL root still
   * resolve once the schema is serialized on its own.
   */
  public XMLSchema getSchema(Definition def,
                             String wsdlRoot) throws ImagingException {
    Schema schema = getSchema(def);
    if (schema == null) {
      return null;
    }
    Element schemaElement = schema.getElement();
    if (schemaElement == null) {
      return null;
    }
    Map namespaces = def.getNamespaces();
    for (Object nsobj : namespaces.keySet()) {
      String ns = (String)nsobj;
      String nsVal = (String)namespaces.get(nsobj);
      schemaElement.setAttribute("xmlns:" + ns, nsVal);
    }
    XMLSchema xsdSchema = null;
    String schemaString = xmlUtils.outputString(schemaElement);
    StringReader reader = new StringReader(schemaString);
    try {
      XSDBuilder builder = new XSDBuilder();
      // Imports and includes are resolved from the already parsed WSDL model through this
      // resolver, which matches on their schema locations.
      builder.setEntityResolver(new SchemaImportResolver(schema, xmlUtils));
      // The schema is built with no base location; a compile failure is reported as
      // ImagingException TCM-09030.
      xsdSchema = builder.build(reader, null);
      return xsdSchema;
    } catch (XSDException e) {
      throw new ImagingException(locale, e, "TCM-09030", new String[0]);
    }
  }

  /**
   * Serves schema imports and includes during an XSDBuilder build by matching the requested system
   * id against the locations recorded in the WSDL model.
   */
  public static class SchemaImportResolver implements EntityResolver {
    private Schema schema;
    private XmlUtils xmlUtils;
    private Map imports;
    private List includes;

    public SchemaImportResolver(Schema schema, XmlUtils xmlUtils) {
      this.schema = schema;
      this.xmlUtils = xmlUtils;
      // The resolver keeps these collections and adds to them as it resolves referenced schemas.
      imports = schema.getImports();
      includes = schema.getIncludes();
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
      InputSource result;
      // check imports
      Iterator iter = imports.values().iterator();
      while (iter.hasNext()) {
        List importList = (List)iter.next();
        for (Object importItem : importList) {
          if (importItem instanceof SchemaImport) {
            SchemaImport schemaImport = (SchemaImport)importItem;
            if (systemId.equals(schemaImport.getSchemaLocationURI())) {
              // got one
              try {
                Schema referencedSchema = schemaImport.getReferencedSchema();
                // now add this schema's referenced imports and includes to
                // mine
                imports.putAll(referencedSchema.getImports());
                includes.addAll(referencedSchema.getIncludes());
                // extract an input source
                Element schemaElement = referencedSchema.getElement();
                String schemaString = xmlUtils.outputString(schemaElement);
                StringReader reader = new StringReader(schemaString);
                result = new InputSource(reader);
                return result;
              } catch (Exception e) {
                ExceptionHandler.logAndIgnoreException(e);
              }
            }
          }
        }
      }
      // check includes
      iter = includes.iterator();
      while (iter.hasNext()) {
        Object importItem = iter.next();
        if (importItem instanceof SchemaReference) {
          SchemaReference schemaRef = (SchemaReference)importItem;
          if (systemId.equals(schemaRef.getSchemaLocationURI())) {
            // got one
            try {
              Schema referencedSchema = schemaRef.getReferencedSchema();
              // now add this schema's referenced imports and includes to
              // mine
              imports.putAll(referencedSchema.getImports());
              includes.addAll(referencedSchema.getIncludes());
              // extract an input source
              Element schemaElement = referencedSchema.getElement();
              String schemaString = xmlUtils.outputString(schemaElement);
              StringReader reader = new StringReader(schemaString);
              result = new InputSource(reader);
              return result;
            } catch (Exception e) {
              ExceptionHandler.logAndIgnoreException(e);
            }
          }
        }
      }
      return null;
    }


  }

  /**
   * Returns the first binding operation with this name, searching bindings in map iteration order,
   * or null if none matches.
   */
  public BindingOperation getBindingOperation(Definition def, String opName) {
    Map bindings = def.getBindings();
    Iterator iterator = bindings.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      Binding binding = (Binding)entry.getValue();
      List operations = binding.getBindingOperations();
      ListIterator iterator2 = operations.listIterator();
      while (iterator2.hasNext()) {
        BindingOperation op = (BindingOperation)iterator2.next();
        if (opName.equals(op.getName())) {
          return op;
        }
      }
    }
    return null;
  }

  /**
   * The break leaves only the inner loop, so the outer loop keeps going; when several bindings
   * contain the operation, the last binding visited is returned. Returns null when none has it.
   */
  public Binding getBinding(Definition def, String opName) {
    Binding binding = null;
    Map bindings = def.getBindings();
    Iterator iterator = bindings.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      Binding b = (Binding)entry.getValue();
      List operations = b.getBindingOperations();
      ListIterator listIterator = operations.listIterator();
      while (listIterator.hasNext()) {
        BindingOperation operation = (BindingOperation)listIterator.next();
        if (opName.equals(operation.getName())) {
          binding = b;
          break;
        }
      }
    }
    return binding;
  }

  /**
   * The service is looked up under the definition's target namespace and must exist there.
   * Operations of every port's binding are appended in order, so two ports sharing a binding add
   * its operations twice.
   */
  public List<BindingOperation> getOperations(Definition def,
                                              String serviceName) {
    List<BindingOperation> operationsList = new ArrayList<BindingOperation>();
    QName name =
      new QName(def.getTargetNamespace(), serviceName);
    Service service = def.getService(name);
    Map ports = service.getPorts();
    Iterator iterator = ports.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      Port port = (Port)entry.getValue();
      Binding b = port.getBinding();
      List operations = b.getBindingOperations();
      ListIterator listIterator = operations.listIterator();
      while (listIterator.hasNext()) {
        BindingOperation operation = (BindingOperation)listIterator.next();
        operationsList.add(operation);
      }
    }
    return operationsList;
  }

  /**
   * Policy references are read from the binding, not the operation, of any port that has an
   * operation with the same name. The first URI starting with "#wss" wins:
   * "#wssX_saml_or_username_token_service_policy" becomes
   * "wssX_saml_or_username_token_client_policy", which ends with the special suffix and so is cut
   * at the first underscore to give "wssX_username_token_client_policy". Each PolicyReference must
   * be an UnknownExtensibilityElement for the cast to hold.
   */
  public String getSecurityPolicy(Definition def, String serviceName,
                                  BindingOperation findOperation) {
    Service service =
      def.getService(new QName(def.getTargetNamespace(), serviceName));
    Map ports = service.getPorts();
    Iterator iterator = ports.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      Port port = (Port)entry.getValue();
      Binding binding = port.getBinding();
      List operations = binding.getBindingOperations();
      ListIterator listIterator = operations.listIterator();
      while (listIterator.hasNext()) {
        BindingOperation operation = (BindingOperation)listIterator.next();
        if (operation.getName().equals(findOperation.getName())) {
          List<ExtensibilityElement> policyRefs =
            findExtensibilityElements(binding.getExtensibilityElements(),
                                      "PolicyReference");

          for (ExtensibilityElement policyRef : policyRefs) {
            UnknownExtensibilityElement extElement =
              (UnknownExtensibilityElement)policyRef;
            String uri = extElement.getElement().getAttribute("URI");
            if (uri.startsWith("#wss")) {
              String clientPolicy = uri.substring(1).replace("_service_",
                                                             "_client_");
              if (clientPolicy.endsWith("_or_username_token_client_policy")) {
                return clientPolicy.substring(0, clientPolicy.indexOf('_')) +
                  "_username_token_client_policy";
              } else {
                return clientPolicy;
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Takes only the first element in types whose local name is "schema" in any letter case, and
   * returns null if that element is not a Schema.
   */
  Schema getSchema(Definition def) {
    Schema schema = null;
    Types types = def.getTypes();
    if (types != null) {
      ExtensibilityElement schemaExtElem =
        findExtensibilityElement(types.getExtensibilityElements(), "schema");
      if (schemaExtElem != null && schemaExtElem instanceof Schema) {
        schema = (Schema)schemaExtElem;
      }
    }
    return schema;
  }

  /**
   * Only a SOAPBinding found as the first "binding" extension yields a style; a missing element,
   * any other binding class or a null style gives "document".
   */
  public String getMessagingStyle(Binding binding) {
    ExtensibilityElement soapBindingElem =
      findExtensibilityElement(binding.getExtensibilityElements(), "binding");
    String style = "document"; // default to document style
    if (soapBindingElem != null && soapBindingElem instanceof SOAPBinding) {
      SOAPBinding soapBinding = (SOAPBinding)soapBindingElem;
      style = soapBinding.getStyle();
      if (style == null)
        style = "document";
    }
    return style;
  }

  /**
   * Matches on the local name alone, ignoring namespace and letter case, and returns the first
   * match or null. A null list gives null.
   */
  ExtensibilityElement findExtensibilityElement(List extElms,
                                                String elementType) {
    if (extElms != null) {
      Iterator iter = extElms.iterator();
      while (iter.hasNext()) {
        ExtensibilityElement element = (ExtensibilityElement)iter.next();
        if (element.getElementType().getLocalPart().equalsIgnoreCase(elementType)) {
          return element;
        }
      }
    }
    return null;
  }

  /**
   * Same matching as findExtensibilityElement but collects every match; a null list gives an empty
   * list.
   */
  List<ExtensibilityElement> findExtensibilityElements(List extElms,
                                                       String elementType) {
    List<ExtensibilityElement> foundExtElems =
      new ArrayList<ExtensibilityElement>();
    if (extElms != null) {
      Iterator iter = extElms.iterator();
      while (iter.hasNext()) {
        ExtensibilityElement element = (ExtensibilityElement)iter.next();
        if (element.getElementType().getLocalPart().equalsIgnoreCase(elementType)) {
          foundExtElems.add(element);
        }
      }
    }
    return foundExtElems;
  }

  /**
   * Only element-based parts are handled; a part without an element name returns null. The element
   * is looked up in the compiled schema and, failing that, in the first Import listed under the
   * matching namespace key of the definition's imports. That schema is compiled and searched
   * recursively through its own imports. If still nothing is found, the first XSDNode in the
   * schema's node table is used.
   */
  public XSDNode getXMLType(Part part, XMLSchema wsdlTypes,
                            Definition definition,
                            Logger logger) {
    logger.log(Level.FINEST, "getXMLType " + part.getElementName());

    if (wsdlTypes == null)
      logger.log(Level.FINEST, "  no WSDL Types");

    XSDNode xmlType = null;
    if (part.getElementName() != null) {
      String elemName = part.getElementName().getLocalPart();
      logger.log(Level.FINEST, "elementName " + elemName);

      String elemNS = part.getElementName().getNamespaceURI();
      logger.log(Level.FINEST, "elementNS " + elemNS);

      XSDElement elemDecl = null;
      if (wsdlTypes != null) {
        elemDecl = wsdlTypes.getElement(elemNS, elemName);
        logger.log(Level.FINEST, "elemDecl " + elemDecl);
      }
      if (elemDecl == null) {
        // search imported WSDLs for >type< declaration
        Map theImports = definition.getImports();
        for (Object key : theImports.keySet()) {
          if (!((String)key).equals(elemNS))
            continue;
          // Only the first Import under the matching namespace is examined, and the loop stops
          // after that key whether or not a type was found.
          Import anImport =
            (Import)((List)theImports.get(key)).get(0);
          Definition def = anImport.getDefinition();
          try {
            XMLSchema schema =
              getSchema(def, anImport.getLocationURI());
            xmlType = getXMLType(part, schema, def, logger); // recurses
          } catch (ImagingException e) {
            // A schema that fails to compile is logged and leaves xmlType null, so the fallback
            // below still runs.
            ExceptionHandler.logException(e);
          }
          break;
        }

        if (xmlType == null && wsdlTypes != null) {
          // no element declaration to speak of, just get the first node
          // we find
          Hashtable nodes = wsdlTypes.getXMLSchemaNodeTable();
          Enumeration e = nodes.elements();
          Object obj;
          do {
            if (!e.hasMoreElements())
              break;
            obj = e.nextElement();
            if (!(obj instanceof XSDNode))
              continue;
            xmlType = (XSDNode)obj;
            break;
          } while (true);
        }
        return xmlType;
      }
      // A declaration found in this schema yields its type node, skipping the import search
      // entirely.
      xmlType = elemDecl.getType();
    }
    return xmlType;
  }

  /**
   * Test whether the specified XMLSchemaNode represents a complex type
   * @param node XMLSchemaNode to test
   * @return true if the node represents a complex type
   */
  public boolean isComplexType(XSDNode node) {
    // Checks in order: complex type, simple type, then an element, which counts as complex when it
    // has child elements. An element referring to anyType or anySimpleType counts as simple.
    if (node instanceof XSDComplexType)
      return true;
    else if (node instanceof XSDSimpleType)
      return false;
    else if (node instanceof XSDElement) {
      // handle case of type ref in element
      XSDElement elem = (XSDElement)node;
      XSDNode[] childElements = elem.getChildElements();
      if (childElements != null && childElements.length > 0) {
        return true;
      }
      String refLocalName = node.getRefLocalname();
      if ("anyType".equals(refLocalName) || "anySimpleType".equals(refLocalName)) {
        return false;
      }
      try {
        XSDComplexType temp = (XSDComplexType)node; // succeeds only for complex type nodes
        return true;
      } catch (ClassCastException e){
      }
    }
    return false;
  }

  /**
   * Test whether the specified XMLSchemaNode represents a xsd:choice element
   * @param node XMLSchemaNode to test
   * @return true if the node represents an xsd:choice element
   */
  public boolean isChoiceType(XSDNode node) {
    // Looks only at the immediate parent; node itself must not be null.
    XSDNode parentNode = node.getParent();
    // group order 1 denotes a choice group
    if (parentNode != null & parentNode instanceof XSDGroup &&
        ((XSDGroup)parentNode).getOrder() == 1) {
      return true;
    }
    return false;
  }

  /**
   * Test whether the specified node represents a XMLSchema node
   * @param node XMLSchemaNode to test
   * @return true if the node represents a XMLSchema node
   */
  public boolean isXMLSchemaNode(XSDNode node) {
    if (node instanceof XMLSchemaNode)
      return true;
    return false;
  }

  /**
   * Get the type node underlying the specified element
   * @param node the element
   * @return the type node
   */
  public XSDNode getElementTypeNode(XSDNode node) {
    // The node must be an XSDElement, or the cast throws ClassCastException.
    XSDElement element = (XSDElement)node;
    XSDNode type = element.getType();
    return type;
  }

  /**
   * Build the contents of a complex type into the specified Element.
   * @param node complex type or group node to expand
   * @param partElem Root element
   * @param doc Document the element is built into
   * @param schema XMLSchema
   * @return the root element with any appended children
   */
  public Element buildComplexPart(XSDNode node, Element partElem,
                                  Document doc,
                                  XMLSchema schema,
                                  String msgStyle,
                                  String nsPrefix,
                                  String valuePlaceholder,
                                  Logger logger) {
    // A node that is neither a complex type nor a group leaves group null, and partElem comes back
    // unchanged.
    logger.log(Level.FINEST, "buildComplexPart " + partElem);
    XSDGroup group = null;
    // get the root group of elements
    if (node instanceof XSDComplexType) {
      group = ((XSDComplexType)node).getTypeGroup();
    } else if (node instanceof XSDGroup) {
      group = (XSDGroup)node;
    }

    // add the children
    if (group != null) {
      Vector nodes = group.getNodeVector();
      Enumeration groupEnum = nodes.elements();
      while (groupEnum.hasMoreElements()) {
        XSDNode item = (XSDNode)groupEnum.nextElement();
        // node type 3 is an element, node type 5 a nested group
        if (item.getNodeType() == 3) {
          XSDElement element = (XSDElement)item;
          String elName = element.getName();
          String nsUri = element.getQName().getNamespaceURI();
          // nsPrefix is reassigned here and carries over to later siblings. With nsPrefix null, an
          // element in "urn:a" clears the map and gets ns1; a following sibling in "urn:b" then
          // gets ns2. Elements with no namespace keep the inherited prefix.
          if(nsUri != null && nsUri.length() > 0){
              // start a fresh prefix map when no prefix has been assigned yet
              nsPrefix = getNextNSPrefix(nsPrefix == null, nsUri);
          }
          if(nsPrefix != null && nsPrefix.length() > 0){
              elName = nsPrefix + ":" + elName;
          }

          Element childElem =
            doc.createElement(elName);
          // Markers are added as comment children before any content, and an element with
          // minOccurs 0 and maxOccurs above 1 gets both.
          if (element.getMinOccurs() == 0) {
            childElem.appendChild(doc.createComment("optional"));
          }
          if (element.getMaxOccurs() > 1) {
            childElem.appendChild(doc.createComment("array"));
          }
          // Children of a complex element use TNS_PREFIX when the referenced namespace equals the
          // target namespace. Otherwise they use the referenced namespace's prefix, unless that
          // namespace is null or the XML Schema namespace, in which case the current prefix is
          // inherited.
          if (isComplexType(item)) {
            // if the reference namespace doesnt match the target namespace
            // then we need to use namespace qualified element names
            String childNSPrefix = nsPrefix;
            String refNS = element.getRefNamespace();
            String targetNS = element.getTargetNS();
            if(targetNS.equals(refNS)){
                childNSPrefix = TNS_PREFIX;
            }else if(refNS != null && !refNS.equals("http://www.w3.org/2001/XMLSchema")){
                childNSPrefix = getNextNSPrefix(false, refNS);
            }

            // The recursive call appends into childElem and returns that same element, so the
            // reassignment keeps the reference unchanged.
            childElem =
                buildComplexPart(getElementTypeNode(item), childElem, doc, schema,
                                 msgStyle, childNSPrefix, valuePlaceholder, logger);
          } else {
            // RPC style also tags each simple element with a type attribute that holds the
            // element's own name.
            if (msgStyle.equalsIgnoreCase("rpc"))
              childElem.setAttribute("type", element.getName());
            childElem.appendChild(doc.createTextNode(valuePlaceholder));
          }
          partElem.appendChild(childElem);
        } else if (item.getNodeType() == 5) {
          XSDGroup group2 = (XSDGroup)item;
          buildComplexPart(group2, partElem, doc, schema, msgStyle, nsPrefix, valuePlaceholder, logger);
        }
      }
    }
    // The passed-in element is returned, whether or not any children were appended.
    return partElem;
  }

}
