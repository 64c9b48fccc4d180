package oracle.imaging.bpel.utils;

import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds and serialises DOM documents, and prunes elements marked by "optional" or "array" comment
 * nodes.
 */
public class XmlUtils {
    private Locale locale;
    
    public XmlUtils() {
        // The session locale is read once at construction and used for all later error messages of
        // this instance.
        this(SessionContext.getUserLocale());
    }
    
    public XmlUtils(Locale aLocale) {
        locale = aLocale;
    }
    
    public Document getXmlDocument() 
        throws ImagingException {
        try {
            // creates a new, empty Document
            DocumentBuilderFactory domBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder b = null;
            b = domBuilderFactory.newDocumentBuilder();
            Document restDoc = b.newDocument();
            return restDoc;
        } catch (ParserConfigurationException e) {
            throw new ImagingException( locale, e, "TCM-09030", new String[] { });
        }
    }
    
    public String outputString(Element elem) 
        throws ImagingException {
        return domToXml(elem, true);
    }
    public String outputCompactString(Element elem) 
        throws ImagingException {
        return domToXml(elem, false);
    }
    
    private String domToXml(Element elem, boolean format) 
        throws ImagingException {
        String returnValue = null;
        
        try {
            DOMSource source = new DOMSource(elem);
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            // The XML declaration is omitted so the output can be embedded in other text.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            if(format) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            }

            StringWriter output = new StringWriter();
            StreamResult result = new StreamResult(output); 
            transformer.transform(source, result);
            returnValue = output.toString();
        } catch (TransformerConfigurationException e) {
            throw new ImagingException( locale, e, "TCM-09030", new String[] { });
        } catch (TransformerException e) {
            throw new ImagingException( locale, e, "TCM-09030", new String[] { });
        }
        return returnValue;
    }
    
    /**
    * Depth-first traversal of a node tree removing empty array and optional elements.
    * <br><br>
    * Elements that have child elements get their 'optional' comments removed.
    * Elements marked with an 'optional' or 'array' comment that are considered empty
    * (see isOptionalOrArrayEmptyNode) are removed.
    * <br><br>
    * @param rootElement
    */
    public static void removeEmptyOptionalAndArrayNodes(Node rootElement) {
        // Children are visited first, so an element emptied by pruning its children can itself be
        // removed on the way back up.
        Node node = rootElement.getFirstChild();
        while(node != null) {
            // The next sibling is saved before the current node may be detached, since a removed
            // node has no siblings left.
            Node nextSibling = node.getNextSibling();

            if(node.getNodeType() == Node.ELEMENT_NODE) {
                removeEmptyOptionalAndArrayNodes(node);
                
                // An element that still has child elements after pruning is kept as present, so
                // its own "optional" marker is dropped and it cannot be removed as an empty
                // optional.
                if (XmlUtils.hasChildElements(node)) {
                    XmlUtils.removeOptionalComment(node);
                }
                
                // This check also removes the node's "optional" and "array" comments even when the
                // node itself is kept.
                if( XmlUtils.isOptionalOrArrayEmptyNode(node)) {
                    XmlUtils.removeNode(node);
                }
            }
            
            node = nextSibling;
        } // while
    }
    
    /**
    * Checks whether 'resultNode' is an empty optional or array node.
    * The 'optional' and 'array' comments of the node are removed while checking.
    * <br>
    * <br> - Nodes with non whitespace text are never empty
    * <br> - Optional nodes are empty if they have no children or only whitespace text
    * <br> - Array nodes without children are empty
    * <br> - Array nodes whose children are all empty are empty only if the next sibling
    * <br>   has the same node name
    * <br>
    * @param resultNode
    * @return true if the node is an empty optional or array node
    */
    public static boolean isOptionalOrArrayEmptyNode(Node resultNode) {
        boolean optional = false;
        boolean array = false;
        boolean empty = false;
        
        // This NodeList is live, so getLength() below reflects the comments removed inside the
        // loop.
        NodeList childNodes = resultNode.getChildNodes();
        int childLength = childNodes.getLength();
        if (childLength == 0) {
            empty = true;
        }
        Node nextSibling;
        for (Node node = resultNode.getFirstChild(); node != null; node = nextSibling) {
            nextSibling = node.getNextSibling();
            if ( node.getNodeType() == Node.TEXT_NODE ) {
                String text = node.getTextContent(); 
                if (text != null && text.trim().length() != 0) {
                    return false; // has non whitespace text
                }
                // Whitespace-only text leaves the node counted as empty; a later non-empty text
                // returns false at once.
                empty = true;
            } else if ( node.getNodeType() == Node.COMMENT_NODE ) { 
                if ( "optional".equalsIgnoreCase(node.getTextContent()) ) {
                    optional = true;
                    removeNode(node);
                } else if ( "array".equalsIgnoreCase(node.getTextContent()) ) {
                    array = true;
                    removeNode(node);
                }
            }
        } // for        
        // After the marker comments are removed, an optional node with no children left counts as
        // empty.
        if( optional && childNodes.getLength() == 0) {
            empty = true;
        }
        
        if (array) {
            if (childNodes.getLength() != 0) {
                // check if all children are empty nodes
                boolean emptyChildren = true;
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node childNode = childNodes.item(i);
                    if (!XmlUtils.isEmptyNode(childNode)) {
                        emptyChildren = false;
                        break;
                    }
                }
                if (emptyChildren) {
                    // check if the next sibling has the same node name
                    String currentName = resultNode.getNodeName();
                    Node resultNextSibling = resultNode.getNextSibling();
                    // An array entry whose children are all empty is removed only when another
                    // element of the same name follows directly, so the last entry of a run
                    // survives; whitespace text between entries makes the sibling a text node and
                    // the entry is kept.
                    if (resultNextSibling != null && currentName.equals(resultNextSibling.getNodeName())) {
                        empty = true;
                    } else {
                        empty = false;
                    }
                } else { 
                    empty = false;
                }
            } else {
                empty = true;
            }
        } // if
        // Nodes without an "optional" or "array" marker are never reported empty, whatever their
        // content.
        return ( optional || array ) && empty;
    } //end isOptionalOrArrayEmptyNode
    
    /**
    * Node is empty if (one of)
    * <br> a. it has no children
    * <br> b. it has Text-Nodes only and those have no non whitespace content
    * <br> c. beside 'optional'/'array' comments it has Text-Nodes only and those have no non whitespace content
    * <br>
    * @param resultNode
    * @return true if the node is empty
    */
    public static boolean isEmptyNode(Node resultNode) {
        boolean empty = false;

        NodeList childNodes = resultNode.getChildNodes();
        if(childNodes.getLength() == 0) {
            return true; // a.
        }
        
        // Counts whitespace text nodes plus "optional"/"array" comments; if these make up every
        // child, the node counts as empty.
        int textOrOurComments = 0;
        
        Node nextSibling;
        for (Node node = resultNode.getFirstChild(); node != null; node = nextSibling) {
            nextSibling = node.getNextSibling();
            if ( node.getNodeType() == Node.TEXT_NODE ) {
                String text = node.getTextContent(); 
                if (text != null && text.trim().length() != 0) {
                    return false; // has non whitespace text
                }
                // Whitespace text sets empty; any element child makes the node non-empty.
                empty = true; // b.
                textOrOurComments++;
            } else if ( node.getNodeType() == Node.COMMENT_NODE ) {
                if ("optional".equalsIgnoreCase(node.getTextContent()) || "array".equalsIgnoreCase(node.getTextContent())) {
                    textOrOurComments++;
                }
            } else if ( node.getNodeType() == Node.ELEMENT_NODE ) {
                return false; // has child elements
            }
        } // for
        if (childNodes.getLength() == textOrOurComments) {
            empty = true; // c.
        }

        return empty;
    } //end isEmptyNode
    
    /**
    * All optional comments directly below a node are removed - not for child elements
    * @param resultNode
    */
    public static void removeOptionalComment(Node resultNode) {
        Node nextSibling;
        // The next sibling is read before removal so iteration continues past a detached comment.
        for (Node node = resultNode.getFirstChild(); node != null; node = nextSibling) {
            nextSibling = node.getNextSibling();
            if ( node.getNodeType() == Node.COMMENT_NODE ) { 
                if ( "optional".equalsIgnoreCase(node.getTextContent()) ) {
                    removeNode(node);
                } 
            }
        }
    }

    /**
    * All array comments directly below a node are removed - not for child elements
    * @param resultNode
    */
    public static void removeArrayComment(Node resultNode) {
        Node nextSibling;
        for (Node node = resultNode.getFirstChild(); node != null; node = nextSibling) {
            nextSibling = node.getNextSibling();
            if (node.getNodeType() == Node.COMMENT_NODE) {
                if ("array".equalsIgnoreCase(node.getTextContent())) {
                    removeNode(node);
                }
            }
        }
    }

    /**
    * Remove a node from a document
    * @param node
    */
    public static void removeNode(Node node) {
        Node parent = node.getParentNode();
        // Removing a node without a parent does nothing.
        if (parent != null) {
            parent.removeChild(node);
        }
    }

    /**
    * @return true if any child node of 'node' is of type Node.ELEMENT_NODE
    */
    public static boolean hasChildElements(Node node) {
        NodeList childNodes = node.getChildNodes();
        for (int index = 0; index < childNodes.getLength(); index++) {
            if (childNodes.item(index).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the "array" comment only among direct children, case-insensitively, and leaves it in
     * place.
     */
    public static boolean isArrayNode(Node resultNode) {
        Node nextSibling;
        for (Node node = resultNode.getFirstChild(); node != null; node = nextSibling) {
            nextSibling = node.getNextSibling();
            if (node.getNodeType() == Node.COMMENT_NODE) {
                if ("array".equalsIgnoreCase(node.getTextContent())) {
                    return true;
                }
            }
        }
        return false;
    }
}
