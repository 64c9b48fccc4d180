/*
 * Reads a service's WSDL to list its operations and to describe the input payload of a chosen
 * operation. getOperations returns each binding operation, using its documentation text as the
 * description. getPayloadDefinition looks up the operation and first adds a security policy item
 * when that policy has known overrides. It then walks each input message part through the XML
 * schema to build a tree of BpelPayloadItem, where each nested id is the parent id, a dot and the
 * child name. buildComplexPayloadItem and processItem call each other: groups are flattened into
 * the current level, while complex elements open a new level. A depth beyond 10 or any choice
 * compositor aborts with an ImagingException.
 */
package oracle.imaging.bpel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import oracle.imaging.ImagingException;
import oracle.imaging.bpel.utils.WsdlUtils;
import oracle.imaging.bpel.utils.XmlUtils;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDAny;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDGroup;
import oracle.xml.parser.schema.XSDNode;

public class GetOperationsImpl extends BpelDiscoveryOperationImpl {

    /**
     * Joins a parent id to a child name, e.g. "order" and "line" give "order.line".
     */
    private static final String ID_SEPARATOR = ".";
    private WsdlUtils wsdlUtils = new WsdlUtils();
    private XmlUtils xmlUtils = new XmlUtils();

    // Maps the policy ID to an array of overrides for that policy.
    private static Map<String, String[]> policyOverrideMap = new HashMap<String, String[]>();

    static {
        // Each override becomes a child item with id "oracle.webservices.security.<override>".
        // Policies missing from this map add no item at all.
        policyOverrideMap.put("wss_username_token_client_policy", new String[] {"csf.key"});
        policyOverrideMap.put("wss11_username_token_with_message_protection_client_policy", new String[] {
                                                                                                            "csf.key",
                                                                                                            "recipient.key.alias"
                                                                                                        });
        policyOverrideMap.put("wss11_saml_token_with_message_protection_client_policy", new String[] {
                                                                                                            "saml.issuer.name",
                                                                                                            "recipient.key.alias",
                                                                                                            "keystore.encryption.key.csf.key"
                                                                                                        });
    }

    public GetOperationsImpl() {
    }

    public List<BpelOperation> getOperations(BpelComposite.Service service) throws ImagingException {
        List<BpelOperation> bpelOperations = new ArrayList<BpelOperation>();

        WsdlDefinition wsdlDefinition = WsdlDefinition.getWsdlDefinition(service.getWsdlUrl());

        List<BindingOperation> operations = wsdlDefinition.getBindingOperations(service.getName());
        for (BindingOperation operation: operations) {
            BpelOperation op = new BpelOperation(service, operation.getName());
            // Operations without a documentation element get no description set here.
            if (operation.getDocumentationElement() != null)
                op.setDescription(operation.getDocumentationElement().getTextContent());
            bpelOperations.add(op);
        }
        return bpelOperations;
    }

    public List<BpelPayloadItem> getPayloadDefinition(BpelOperation bpelOperation) throws ImagingException {

        // Based on the selected service, get the options.
        String serviceWsdl = bpelOperation.getServiceWsdl();
        WsdlDefinition definition = WsdlDefinition.getWsdlDefinition(serviceWsdl);
        List<BpelPayloadItem> payloadDefinition = new ArrayList<BpelPayloadItem>();
        String operationName = bpelOperation.getName();
        // The operation is looked up by name alone within the service's definition.
        BindingOperation operation = definition.getBindingOperation(operationName);
        // Should have the service for the endpoints.
        String serviceName = bpelOperation.getServiceName();
        // Check for a policy that may require other values.
        String securityPolicy = definition.getSecurityPolicy(serviceName, operation);
        // The policy item is added before the message parts, so when present it is always the
        // first entry of the result.
        if (securityPolicy != null)
            loadPolicyConfig(payloadDefinition, securityPolicy);
        loadPayloadDefinition(payloadDefinition, operation, definition);
        return payloadDefinition;
    }

    /**
     * Returns null when the part is declared by type instead of by element, so the caller stores a
     * null namespace. Otherwise returns the prefix bound to the element's namespace URI.
     */
    private String findPartNameSpace(Part part, Definition definition) {
        String ns = null;
        QName qName = part.getElementName();
        if (qName != null) {
            String uri = qName.getNamespaceURI();
            ns = findNameSpace(uri, definition);
        }
        return ns;
    }

    /**
     * Finds, by reverse lookup, the prefix declared for a namespace URI in the definition. It
     * returns "" when no prefix maps to the URI. If several prefixes map to it, the first one in
     * the map's iteration order is used.
     */
    private String findNameSpace(String nsURI, Definition definition) {
        String ns = "";
        Map mp = definition.getNamespaces();
        Set keySet = mp.keySet();
        Iterator iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            String val = (String)mp.get(key);
            if (val.equals(nsURI)) {
                ns = key;
                break;
            }
        }
        return ns;
    }

    /**
     * Adds one optional, non-array item for the policy, with a child of type "policy" for each
     * override. For example, wss_username_token_client_policy yields one child with id
     * "oracle.webservices.security.csf.key".
     */
    private void loadPolicyConfig(List<BpelPayloadItem> payload, String policy) {

        if (GetOperationsImpl.policyOverrideMap.containsKey(policy)) {
            // Tack the policy on as a top level node.
            BpelPayloadItem payloadItem = new BpelPayloadItem();
            payloadItem.setName(policy);
            payloadItem.setNameSpace("");
            payloadItem.setMinOccurs(0);
            payloadItem.setMaxOccurs(1);
            // Make it easy, we'll prefix the id with this.
            payloadItem.setId("oracle.webservices.security");
            payload.add(payloadItem);
            // Giving the item a child list makes it count as complex, even before any child is
            // added.
            payloadItem.setComplexItemParts(new ArrayList<BpelPayloadItem>());
            String[] overrides = GetOperationsImpl.policyOverrideMap.get(policy);
            for (String override: overrides) {
                BpelPayloadItem overrideItem = new BpelPayloadItem();
                overrideItem.setName(override);
                overrideItem.setNameSpace("");
                overrideItem.setType("policy");
                overrideItem.setMinOccurs(0);
                overrideItem.setMaxOccurs(1);
                overrideItem.setId("oracle.webservices.security." + override);
                payloadItem.getComplexItemParts().add(overrideItem);
            }
        }
    }

    private void loadPayloadDefinition(List<BpelPayloadItem> payload, BindingOperation bindingOperation,
                                       WsdlDefinition wsdlDefinition) throws ImagingException {
        // Load the overall schema and namespace definition from the WSDL.
        XMLSchema schema = wsdlDefinition.getSchema();
        Definition definition = wsdlDefinition.getDefinition();

        Operation operation = bindingOperation.getOperation();
        // getOrderedParts(null) returns the parts in their declared order, so the payload items
        // follow the message's part order.
        List inputParts = operation.getInput().getMessage().getOrderedParts(null);
        for (Iterator iterator = inputParts.iterator(); iterator.hasNext(); ) {
            Part part = (Part)iterator.next();
            String partName = part.getName();
            // Parts without a name are skipped; a part with no element name (declared by type,
            // as in RPC style) is listed under its part name and its type's local name.
            if (partName != null) {
                XSDNode xmlType = wsdlUtils.getXMLType(part, schema, definition, logger);
                BpelPayloadItem payloadItem = new BpelPayloadItem();
                QName elementName = part.getElementName();
                payloadItem.setName(elementName != null ? elementName.getLocalPart() : partName);
                payloadItem.setNameSpace(findPartNameSpace(part, definition));
                // When the schema lookup finds no node, the type falls back to the local part of
                // the part's type name.
                payloadItem.setType(xmlType != null ? xmlType.getName() : part.getTypeName().getLocalPart());
                // Complex parts are marked optional and simple ones required. The maximum is
                // always 1.
                if (wsdlUtils.isComplexType(xmlType))
                    payloadItem.setMinOccurs(0);
                else
                    payloadItem.setMinOccurs(1);    //TODO: need to get correct occurs info
                payloadItem.setMaxOccurs(1);        //TODO: need to get correct occurs info
                payloadItem.setId(payloadItem.getName());
                payload.add(payloadItem);
                if (wsdlUtils.isComplexType(xmlType)) {
                    // Children of a part are built at depth 2, and each nested complex element
                    // adds one more. The check for a depth above 10 therefore allows nine levels
                    // of elements below a part.
                    int depth = 1;
                    List<BpelPayloadItem> complextItemParts = new ArrayList<BpelPayloadItem>();
                    // Children are attached only when the builder returns true. A type whose only
                    // child is a wildcard keeps a null list, so the item reads as simple although
                    // its minOccurs was set to 0.
                    if (buildComplexPayloadItem(complextItemParts, payloadItem.getId() + ID_SEPARATOR,
                                            (XSDComplexType)xmlType, definition, depth + 1))
                        payloadItem.setComplexItemParts(complextItemParts);
                }
            }
        }

    }

    /**
     * Collects the child items of a complex type (through its content group), a group (through its
     * own nodes) or an element (through its child elements), using the given id prefix. Any other
     * node kind adds nothing and still returns true. Items are appended to complextItem in schema
     * order.
     */
    private boolean buildComplexPayloadItem(List<BpelPayloadItem> complextItem, String prefix, XSDNode node,
                                         Definition definition, int depth) throws ImagingException {
        XSDGroup group = null;
        XSDNode[] childElements = null;
        // Limit how deep nested schema types are followed.
        if (depth > 10) {
            // The "10" passed as the message argument matches the limit checked above.
            throw new ImagingException(super.getLocale(), "TCM-09036", new String[] {"10"});
        }

        if (node instanceof XSDComplexType)
            group = ((XSDComplexType)node).getTypeGroup();
        else if (node instanceof XSDGroup)
            group = (XSDGroup)node;
        else if (node instanceof XSDElement) {
            XSDElement elem = (XSDElement)node;
            childElements = elem.getChildElements();
        }

        if (group != null) {
            Vector nodes = group.getNodeVector();
            Enumeration groupEnum = nodes.elements();
            while (groupEnum.hasMoreElements()) {
                XSDNode item = (XSDNode)groupEnum.nextElement();
                processItem(complextItem, prefix, definition, item, depth);

            }
        } else if (childElements != null) {
            // A lone wildcard child has no fixed parts to offer.
            if (childElements.length == 1 && childElements[0] instanceof XSDAny)
                return false;


            for (XSDNode item: childElements) {
                processItem(complextItem, prefix, definition, item, depth);

            }
        }
        return true;
    }

    private void processItem(List<BpelPayloadItem> complextItem, String prefix, Definition definition, XSDNode item,
                             int depth) throws ImagingException {
        // Any choice compositor aborts the whole payload definition with TCM-09037.
        if (wsdlUtils.isChoiceType(item))
            throw new ImagingException(super.getLocale(), "TCM-09037", new String[0]);
        // 3 = element node
        if (item.getNodeType() == 3) {
            XSDElement element = (XSDElement)item;
            BpelPayloadItem payloadItem = createPayloadItem(element, definition, prefix);
            complextItem.add(payloadItem);
            // A complex element opens a new level at depth + 1, and its child ids are prefixed
            // with this item's id.
            if (wsdlUtils.isComplexType(item)) {

                List<BpelPayloadItem> complextItemParts = new ArrayList<BpelPayloadItem>();
                if (buildComplexPayloadItem(complextItemParts, payloadItem.getId() + ID_SEPARATOR, item, definition,
                                        depth + 1))
                    payloadItem.setComplexItemParts(complextItemParts);
            } else {
                if (wsdlUtils.isXMLSchemaNode(item)) {
                    XMLSchemaNode schemaNode = (XMLSchemaNode)item;
                    schemaNode.getGroupSet();
                }
            }
        // 5 = group node
        } else if (item.getNodeType() == 5) {
            XSDGroup group = (XSDGroup)item;
            // Groups such as a sequence add their items to the same list, with the same prefix and
            // at the same depth. They therefore never appear as items themselves and do not count
            // toward the depth limit. The return value is ignored, so a group holding only a
            // wildcard simply adds nothing.
            buildComplexPayloadItem(complextItem, prefix, group, definition, depth);
        }
    }

    /**
     * Builds the item for one element. The id is the prefix plus the element name, e.g. "order."
     * and "qty" give "order.qty". The type is the local name of the referenced type, or "anyType"
     * when there is none, and the occurrence bounds are copied from the element.
     */
    public BpelPayloadItem createPayloadItem(XSDElement element,
                                             Definition definition, String prefix) {
        BpelPayloadItem item = new BpelPayloadItem();
        item.setId(prefix + element.getName());
        item.setName(element.getName());
        String elementType = element.getRefLocalname();
        if (elementType == null)
            elementType = "anyType";
        item.setType(elementType);
        item.setMinOccurs(element.getMinOccurs());
        item.setMaxOccurs(element.getMaxOccurs());
        String nspace = element.getTargetNS();
        // Without a target namespace the item keeps its default empty namespace. Otherwise the
        // namespace becomes the prefix declared for it, or "" if none is declared.
        if (nspace != null)
            item.setNameSpace(findNameSpace(element.getTargetNS(), definition));

        return item;
    }

}
