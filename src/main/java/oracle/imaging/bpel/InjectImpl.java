/*
 * Injects a stored imaging document into a BPEL workflow. injectDocument reads the workflow
 * configuration of the document's application, turns each payload mapping into a concrete value,
 * and then calls invokeWebService. That method resolves the binding, operation, service and port
 * from the WSDL definition. It fills the WSDL's payload template by XPath lookups built from
 * dotted mapping keys, can graft in elements from an XML supporting-content document through
 * getSupportingContentElement and the recursive mapNodeToDocument, and sends the serialized
 * payload through BpelManager. Security-policy mappings skip the XML and travel as a separate
 * policy map, while the dump methods only log intermediate state at FINE or FINER.
 */
package oracle.imaging.bpel;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.WorkflowFunction;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.bpel.utils.WsdlUtils;
import oracle.imaging.bpel.utils.XmlUtils;
import oracle.imaging.common.DMSActvityCounters;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.DMSWorkflowAgentTable;
import oracle.imaging.common.DocumentId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InjectImpl extends BpelDiscoveryOperationImpl {
	private static final String LINE_SEP = System.getProperty("line.separator");

	private ApplicationService applicationService;

	private DocumentService documentService;

	private WsdlUtils wsdlUtils = new WsdlUtils();

	static Map<Long, DMSContainer> monitors = new HashMap<Long, DMSContainer>(
			75);
	static Map<Long, PhaseEvent> injectSensors = new HashMap<Long, PhaseEvent>(
			75);

	static Object lock = new Object();

	static Object metricsLock = new Object();

	/**
	 * Default constructor.
	 * 
	 * @throws ImagingException
	 *             Thrown if initialization fails.
	 */
	public InjectImpl() throws ImagingException {
		applicationService = new ApplicationServiceImpl();
		documentService = new DocumentServiceImpl();
	}	

	/**
	 * Sends the specified document to the workflow engine for processing.
	 * 
	 * @param documentId
	 *            the document id.
	 * @throws ImagingException
	 *             Thrown any exceptional conditions.
	 */
	public void injectDocument(String documentId) throws ImagingException {
		TimingLogPoint logPoint = null;

		try {
			// use document id to find the application
			long appId = DocumentId.getApplicationId(documentId);

			// get the application info for this app id
			Application application = applicationService.getApplication(
					new NameId(appId), Application.SectionSet.of(
							Application.SectionFlag.WORKFLOWCONFIG));

			// if there's no workflow config or its disabled get out
			Application.WorkflowConfig bpelConfig = application
					.getWorkflowConfig();

			// A missing config, a config without a connection, or a disabled config each ends the
			// call quietly, with no timing point, no send and no audit entry. Only the FINEST log
			// message tells these cases apart.
			if (bpelConfig == null || bpelConfig.getConnection() == null
					|| !bpelConfig.isEnabled()) {

				if (logger.isLoggable(Level.FINEST)) {
					if (bpelConfig == null || bpelConfig.getConnection() == null)
						logger.finest("No workflow config. Not injecting document "
								+ documentId + ".");
					else
						logger.finest("Workflow config disabled. Not injecting document "
								+ documentId + ".");
				}

				return;
			}

			// The timing point starts only after the early return above, which is why the finally
			// block stops it only when it is non-null.
			logPoint = DMSWorkflowAgentTable.startInjection(application
					.getName());

			// get the document
			Document.SectionSet docSectionSet = Document.SectionSet.of(
					Document.SectionFlag.PROPERTIES,
					Document.SectionFlag.FIELDVALUES);

			// retry fetching the document a few times before giving up
			Document document = null;
			// retryCount is post-incremented inside the test, so failures at counts 0 to 3 each
			// sleep one second and retry, and the fifth failure (count 4 > 3) is rethrown: at most
			// five fetch attempts and four seconds of waiting.
			int retryCount = 0;

			while (document == null) {
				try {
					document = documentService
							.getDocument(documentId, docSectionSet);
				} catch (ImagingException e) {
					if (retryCount++ > 3)
						throw e;
					logger.log(Level.FINE, "getDocument Retry " + retryCount);
					try {
						Thread.sleep(1000);
					} catch (Exception t) {
						// An interrupted or failed sleep is logged and the loop simply tries the
						// fetch again.
						ExceptionHandler.logAndIgnoreException(logPoint, t);
					}
				}
			}

			// process any mapped values (for now it's just system functions),
			// make sure the XML type is correct
			this.translateMapVariables(bpelConfig, document);

			// invoke the web service
			BpelManager bpelManager = BpelManagerFactory
					.getInstance(bpelConfig.getConnection());
			this.invokeWebService(bpelManager, bpelConfig, documentId);

			// now, make an audit trail entry.
			try {
				// Auditing runs only after sendMessage has returned, so a failure to write the
				// audit entry is logged at FINE and does not fail an injection that was already
				// sent.
				RepositoryManager repository = RepositoryManagerFactory
						.getInstance(documentId);
				repository.makeWorkflowAuditEntry(documentId);
			} catch (ImagingException ie) {
				logger.log(Level.FINE,
						"Error auditing workflow injection.", ie);
			}

			// The workflow-instance counter is bumped only on this success path; any exception
			// thrown earlier skips it.
			DMSActvityCounters
					.occurred(DMSActvityCounters.Counter.WORKFLOW_INSTANCES);
		} finally {
			if (logPoint != null)
				DMSWorkflowAgentTable.stop(logPoint);
		}
	}

	/**
	 * Rewrites each payload item's value in place through setValue, using the BpelFunctionImpl
	 * chosen by the item's mapping function together with the document, the stored value and the
	 * item's XML type. invokeWebService later reads these values again from the same config.
	 */
	private void translateMapVariables(
			Application.WorkflowConfig bpelConfig, Document document)
			throws ImagingException {
		for (Application.WorkflowConfig.PayloadItem item : bpelConfig
				.getPayloadMapping()) {
			// get the name of the constant or system function
			WorkflowFunction mappingFuntion = item.getMappingFunction();
			BpelFunctionImpl mappingIml = BpelFunctionImpl
					.getInstance(mappingFuntion);
			String mappedValue = mappingIml.getMappedValue(document,
					item.getValue(), item.getXmlType());

			item.setValue(mappedValue);
		}
	}

	/**
	 * Uses each item's value exactly as stored, so the values must already be translated, as
	 * injectDocument does first. A missing binding, binding operation, service or matching port
	 * each raises the same TCM-09030 error.
	 */
	public void invokeWebService(BpelManager bpelManager,
			Application.WorkflowConfig bpelConfig, String documentId)
			throws ImagingException {
		// get the settings
		String serviceName = bpelConfig.getService();
		String operationName = bpelConfig.getOperation();
		List<Application.WorkflowConfig.PayloadItem> payloadMappings = bpelConfig
				.getPayloadMapping();

		// load the wsdl definition
		WsdlDefinition definition = WsdlDefinition.getWsdlDefinition(
				bpelManager, bpelConfig);
		String wsdlUrl = definition.getWsdlUrl();
		String payloadXml = null;

		// find binding operation
		Binding binding = definition.getBinding(operationName);

		if (binding == null)
			throw new ImagingException(super.getLocale(), "TCM-09030");

		BindingOperation operation = definition
				.getBindingOperation(operationName);

		if (operation == null)
			throw new ImagingException(super.getLocale(), "TCM-09030");

		// find the right service
		Service wsdlService = definition.getService(serviceName);

		if (wsdlService == null)
			throw new ImagingException(super.getLocale(), "TCM-09030");

		Port wsdlPort = null;
		// The first port in the service's port-map iteration order whose binding contains the
		// operation is used.
		Iterator iterator = wsdlService.getPorts().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Port port = (Port) entry.getValue();
			if (port.getBinding().getBindingOperations().contains(operation)) {
				wsdlPort = port;
				break;
			}
		}

		if (wsdlPort == null)
			throw new ImagingException(super.getLocale(), "TCM-09030");

		// Mapping keys under oracle.webservices.security are collected into policyConfig in the
		// loop below and sent next to this client policy instead of into the XML.
		String clientPolicy = definition.getSecurityPolicy(serviceName,
				operation);
		Map<String, Object> policyConfig = new HashMap<String, Object>();

		// set up XPath to find the payload elements to map
		org.w3c.dom.Document xmlPayloadDoc = definition
				.getPayloadMessage(operation);
		this.dumpPayloadDef(documentId, xmlPayloadDoc);

		// The namespace context resolves prefixes used in mapping paths through the operation's
		// prefix map; the same map is passed on for supporting-content paths.
		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath
				.setNamespaceContext(new MyNamespaceContext(definition
						.getPrefixMap(operation)));

		// Mappings for parent elements must come before nested child elements
		// in the payload. If this requirement isn't met, some elements will be
		// missing from the payload. Here we sort the payload keys to address
		// that requirement.
		Collections.sort(payloadMappings, PAYLOADITEM_COMPARATOR);
		this.dumpPayloadMappings(documentId, payloadMappings);

		// any time a payload element can be mapped but can't be found is
		// because the XML attribute and element don't correspond. This list
		// will be used to report the missing elements in a log message.
		List<String> missingNodes = new ArrayList<String>();
		// A null value skips the item entirely, so it is neither written nor reported as missing.
		for (Application.WorkflowConfig.PayloadItem mapping : payloadMappings) {
			String mappedValue = mapping.getValue();

			// skip blank values
			if (mappedValue == null)
				continue;

			// skip policy values
			if (mapping.getKey().startsWith("oracle.webservices.security")) {
				policyConfig.put(mapping.getKey(), mappedValue);
				continue;
			}

			// build a path to the element
			String xPathExp = "/"
					+ mapping.getKey().replace(".", "/");
			Node resultNode = null;

			// search the payload
			try {
				// A key such as Invoice.Header.Number becomes the absolute path
				// /Invoice/Header/Number. A malformed path is logged and handled like one that
				// matched nothing, so its key ends up in missingNodes.
				resultNode = (Node) xPath.evaluate(xPathExp, xmlPayloadDoc,
						XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				ExceptionHandler.logAndIgnoreException(e);
				resultNode = null;
			}

			if (resultNode != null) {
				// Supporting-content items never set text, because their stored value is a
				// key:path reference. The continue below also skips setTextContent when no element
				// could be loaded, so the template node is left as it was.
				if (mapping.getMappingFunction() == WorkflowFunction.SUPPORTING_CONTENT) {
					// only the element part of the supporting content
					// document is mapped into the payload
					Element mappedElement = getSupportingContentElement(
							documentId, mapping.getValue(), definition
									.getPrefixMap(operation));
					if (mappedElement != null) {
						try {

							// this is a complex payload if has subelements
							boolean complexType = false;
							// Allow comments in the WSDL, including comments to
							// indicate
							// which elements (only complex types) are optional.
							NodeList childNodes = resultNode.getChildNodes();
							// The template node counts as complex when it has any child other than
							// a comment whose whole text equals optional, ignoring case. A lone
							// comment optional keeps it simple, while a whitespace text node, any
							// other comment, or optional with surrounding spaces makes it complex.
							int cnLength = childNodes.getLength();
							for (int index = 0; index < cnLength; index++) {
								Node childNode = childNodes.item(index);
								if (childNode.getNodeType() == Node.COMMENT_NODE) {
									// look for 'optional' explicitly here
									String value = childNode.getNodeValue();
									if (value.compareToIgnoreCase("optional") == 0) {
										continue;
									}
									complexType = true;
									break;
								}
								complexType = true;
								break;
							}

							// Complex targets are filled element by element through
							// mapNodeToDocument, which keeps the template structure and its array
							// handling. Simple targets get deep copies of every child of the
							// loaded element, imported first because DOM nodes cannot be appended
							// across documents.
							childNodes = mappedElement.getChildNodes();
							cnLength = childNodes.getLength();
							for (int index = 0; index < cnLength; index++) {
								if (complexType) {
									Node childNode = childNodes.item(index);

									// Map the node below the payload element
									this.mapNodeToDocument(childNode,
											xmlPayloadDoc, xPath, resultNode);
								} else {
									Node importedNode = xmlPayloadDoc
											.importNode(childNodes.item(index),
													true);
									resultNode.appendChild(importedNode);
								}
							}
						} catch (Exception e) {
							// Any exception while grafting, whether from the DOM or from
							// mapNodeToDocument, is replaced by TCM-09030 and stops the message
							// from being sent.
							throw new ImagingException(super.getLocale(),
									"TCM-09030");
						}
					}
					continue;
				} else {
					// setTextContent replaces every child of the matched node, so a value mapped
					// onto a node that has child elements discards those children.
					resultNode.setTextContent(mappedValue);
				}
			} else {
				// add this one to the list
				missingNodes.add(mapping.getKey());
			}
		}

		// report any missing elements
		if (!missingNodes.isEmpty() && logger.isLoggable(Level.WARNING)) {
			// Keys are joined with a comma and a space, so a.b and c.d give "a.b, c.d". The result
			// is logged with the document id under message key TCM-09038.
			StringBuilder sb = new StringBuilder();
			for (String key : missingNodes) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(key);
			}

			logger.log(Level.WARNING, "TCM-09038", new Object[] {
					documentId, sb.toString() });
		}

		// remove any empty nodes that are either arrays or optional.
		Element rootElement = (Element) xmlPayloadDoc.getChildNodes().item(0);
		// The document's first child is taken as the root element. Pruning runs only after every
		// mapping is applied, so it sees the fully mapped tree.
		XmlUtils.removeEmptyOptionalAndArrayNodes(rootElement);
		// The replace that follows turns each occurrence of xmlns:= in the serialized text into
		// xmlns=, which is a default-namespace declaration.
		payloadXml = wsdlUtils.getXmlUtils().outputString(rootElement);

		// remove extra namespace indicator
		payloadXml = payloadXml.replace("xmlns:=", "xmlns=");
		this.dumpPayloadToWorkflow(documentId, payloadXml);

		// finally send the message
		bpelManager.sendMessage(binding, wsdlService, wsdlPort, wsdlUrl,
				payloadXml, clientPolicy, policyConfig);

	}

	/**
	 * Logs each mapping as key ==> value at FINER and tags supporting-content values;
	 * security-policy entries are left out of the log.
	 */
	private void dumpPayloadMappings(String documentId,
			List<Application.WorkflowConfig.PayloadItem> payloadMappings) {
		if (logger.isLoggable(Level.FINER)) {
			StringBuilder sb = new StringBuilder();

			sb.append("Payload mappings for document ");
			sb.append(documentId);
			sb.append(" are:");

			for (Application.WorkflowConfig.PayloadItem mapping : payloadMappings) {
				if (mapping.getKey().startsWith("oracle.webservices.security"))
					continue;

				sb.append(LINE_SEP);
				sb.append(mapping.getKey());
				sb.append(" ==> ");
				if (mapping.getMappingFunction() == WorkflowFunction.SUPPORTING_CONTENT)
					sb.append("supporting content: ");
				sb.append(mapping.getValue());
			}

			logger.finer(sb.toString());
		}
	}

	/**
	 * Logs the payload template exactly as it came from the WSDL, before any mapping has changed
	 * it.
	 */
	private void dumpPayloadDef(String documentId,
			org.w3c.dom.Document xmlPayloadDoc) throws ImagingException {
		if (logger.isLoggable(Level.FINER)) {
			StringBuilder sb = new StringBuilder();

			sb.append("Payload definition for document ");
			sb.append(documentId);
			sb.append(" from WSDL: ");

			sb.append(wsdlUtils.getXmlUtils().outputString(
					(Element) xmlPayloadDoc.getChildNodes().item(0)));

			logger.finer(sb.toString());
		}
	}

	/**
	 * Logs the final serialized payload at FINE just before it is sent.
	 */
	private void dumpPayloadToWorkflow(String documentId, String payloadXml) {
		if (logger.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder();

			sb.append("Sending document ");
			sb.append(documentId);
			sb.append(" to workflow. The payload is : ");
			sb.append(payloadXml);

			logger.fine(sb.toString());
		}
	}

	/**
	 * Loads the supporting-content XML named before the first colon of value and returns the
	 * element selected by the path after it. Any failure, or a path that matches nothing, an
	 * attribute or a text node, returns null, and the caller then leaves the payload node
	 * unchanged.
	 */
	private Element getSupportingContentElement(String documentId,
			String value, Map<String, String> nsPrefixMap) {

		InputStream scStream = null;
		// Sample supporting content value:
		// invoices.xml:/invoices/invoice[@number=53275]/description
		// invoices.xml:/ returns the whole document itself
		try {
			String[] scUrlValue = PayloadMapping
					.parseSupportingContentValue(value);
			String sckey = scUrlValue[0];
			String xPathExp = scUrlValue[1];

			LocalDocumentService documentService = new DocumentServiceImpl();
			scStream = documentService.getSupportingContentStream(documentId,
					sckey);
			org.w3c.dom.Document xmlDoc = loadXMLFrom(scStream);
			this.dumpSuptContDocument(documentId, xmlDoc);

			Element docElement = null;
			if (xPathExp.equals("/")) {
				docElement = xmlDoc.getDocumentElement();
			} else {
				XPath xPath = XPathFactory.newInstance().newXPath();
				xPath.setNamespaceContext(new MyNamespaceContext(nsPrefixMap));
				Node resultNode = null;
				try {
					resultNode = (Node) xPath.evaluate(xPathExp, xmlDoc,
							XPathConstants.NODE);

					// Only element results are accepted; any other kind of match falls through to
					// the null return.
					if (resultNode instanceof Element) {
						docElement = (Element) resultNode;
					}
				} catch (XPathExpressionException e) {
					ExceptionHandler.logAndIgnoreException(e);
					resultNode = null;
				}
			}

			if (docElement != null)
				return docElement;
		} catch (Exception e) {
			ExceptionHandler.logAndIgnoreException(e);
		} finally {
			// The stream is closed here as well as in loadXMLFrom, so it is still released when
			// parsing fails; errors from close are ignored.
			try {
				if (scStream != null)
					scStream.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Top-level elements are serialized into the log and other top-level nodes are named only by
	 * class. Errors are logged at FINER and never propagate, so this logging cannot break an
	 * injection.
	 */
	private void dumpSuptContDocument(String documentId,
			org.w3c.dom.Document xmlDoc) throws ImagingException {

		if (logger.isLoggable(Level.FINER)) {
			try {
				StringBuilder sb = new StringBuilder();

				sb.append("Supporting content for document ");
				sb.append(documentId);
				sb.append(" contains: ");

				if (xmlDoc != null) {
					int length = xmlDoc.getChildNodes().getLength();
					for (int i = 0; i < length; i++) {
						Node node = xmlDoc.getChildNodes().item(i);
						if (node instanceof Element)
							sb.append(wsdlUtils.getXmlUtils().outputString(
									(Element) node));
						else
							sb.append("Node of type ").append(
									node.getClass().getCanonicalName()).append(
									" ");
					}
				}

				logger.finer(sb.toString());
			} catch (Exception e) {
				logger
						.finer("Error encountered attempting to dump supporting content document. "
								+ e.getMessage());
			}
		}
	}

	/**
	 * Parses supporting content into a namespace-aware DOM with secure processing turned on and
	 * external general entities, external parameter entities, external DTD loading and XInclude
	 * turned off. A feature the parser rejects is logged and skipped, and parsing goes on with
	 * whatever settings took effect.
	 */
	private org.w3c.dom.Document loadXMLFrom(InputStream is)
			throws SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (ParserConfigurationException ex) {
			ExceptionHandler.logAndIgnoreException(ex);
		}
		// keep external entities out of uploaded content
		try {
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
		} catch (ParserConfigurationException ex) {
			ExceptionHandler.logAndIgnoreException(ex);
		}
		factory.setXIncludeAware(false);
		DocumentBuilder builder = null;
		try {
			// Validation is requested, but the resolver below answers every entity or DTD request
			// with an empty in-memory reader, so such content is read as empty instead of being
			// fetched.
			factory.setValidating(true);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			ExceptionHandler.logAndIgnoreException(ex);
		}

		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		org.w3c.dom.Document doc = builder.parse(is);
		// The stream is closed only after a successful parse; when parse throws, the caller's
		// finally block closes it.
		is.close();
		return doc;
	}

	/**
	 * Copies one supporting-content element, and recursively its descendants, onto the payload
	 * template below startNode, matching elements by local name. Non-element nodes return at once;
	 * their text reaches the payload through the parent element's getTextContent.
	 */
	private void mapNodeToDocument(Node scNode,
			org.w3c.dom.Document xmlDocument, XPath xPath, Node startNode)
			throws ImagingException {
		if (scNode.getNodeType() != Node.ELEMENT_NODE)
			return;

		if (logger.isLoggable(Level.FINEST))
			logger
					.finest("Element Name = "
							+ scNode.getNodeName()
							+ ", Start Node = "
							+ wsdlUtils.getXmlUtils().outputString(
									(Element) startNode));

		// The local name is evaluated as a relative XPath from startNode, so it finds the first
		// matching child of the template node. An element with no match in the template is not
		// copied, although its children are still visited.
		String xPathExp = scNode.getLocalName();
		Node resultNode = null;

		try {
			resultNode = (Node) xPath.evaluate(xPathExp, startNode,
					XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			ExceptionHandler.logAndIgnoreException(e);
			resultNode = null;
		}

		if (resultNode != null) {
			// Add a base node for every repeated element if element type is
			// array
			if (XmlUtils.isArrayNode(resultNode)) {
				// Clone the existing node and clear any comment (to indicate
				// array)
				// definition
				Node parent = resultNode.getParentNode();
				// The array template node itself is left untouched as the pattern. A deep clone
				// with the array comment removed receives this element's data, so each repeated
				// source element adds one new entry.
				Node newNode = resultNode.cloneNode(true);
				XmlUtils.removeArrayComment(newNode);

				// Find the first sibling after the run of nodes with this name
				Node nextNode = resultNode.getNextSibling();
				// The clone goes after the run of same-named siblings. With siblings item, item,
				// total, it is inserted before total, or it is appended when the run ends the
				// parent.
				String currentName = resultNode.getNodeName();
				while (nextNode != null) {
					String nextName = nextNode.getNodeName();
					if (!currentName.equals(nextName)) {
						break;
					}
					nextNode = nextNode.getNextSibling();
				}
				if (nextNode != null)
					parent.insertBefore(newNode, nextNode);
				else
					parent.appendChild(newNode);

				resultNode = newNode;
			}

			if (!XmlUtils.hasChildElements(resultNode)) {
				// If the node doesn't have children, grab it's value
				String textContent = scNode.getTextContent();
				// Text is copied only into leaf targets. For a target with child elements,
				// setTextContent would wipe those children along with the template structure.
				resultNode.setTextContent(textContent);
			}

			// attribute need to be added before adding child nodes
			NamedNodeMap attrs = scNode.getAttributes();
			// setAttribute uses the qualified name and replaces any attribute of the same name
			// already in the template.
			for (int index = 0; index < attrs.getLength(); index++) {
				Node attrNode = attrs.item(index);
				((Element) resultNode).setAttribute(attrNode.getNodeName(),
						attrNode.getTextContent());
			}
		}

		// Recursively map the children
		NodeList childNodes = scNode.getChildNodes();

		// Children are matched beneath the node found or cloned here, so nested source elements
		// land in the matching nested template elements.
		for (int index = 0; index < childNodes.getLength(); index++) {
			Node childNode = childNodes.item(index);
			this.mapNodeToDocument(childNode, xmlDocument, xPath, resultNode);
		}
	}

	/**
	 * A plain string comparison puts a parent key ahead of its descendants, because a prefix sorts
	 * first: order, then order.item, then order.item.price.
	 */
	private static final Comparator<Application.WorkflowConfig.PayloadItem> PAYLOADITEM_COMPARATOR = new PayloadComparator();

	private static class PayloadComparator implements
			Comparator<Application.WorkflowConfig.PayloadItem> {
		public int compare(Application.WorkflowConfig.PayloadItem one,
				Application.WorkflowConfig.PayloadItem two) {
			return one.getKey().compareTo(two.getKey());
		}
	}

	/**
	 * Resolves XPath prefixes through a map whose keys are namespace URIs and whose values are
	 * prefixes.
	 */
	private static class MyNamespaceContext implements NamespaceContext {
		private Map<String, String> prefixMap;

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String
		 * )
		 */
		public String getNamespaceURI(String prefix) {
			// A prefix is found by a linear reverse search over the map entries; an unknown prefix
			// yields an empty URI.
			if (prefixMap.containsValue(prefix)) {
				for (Map.Entry<String, String> entry : prefixMap.entrySet()) {
					if (entry.getValue().equals(prefix)) {
						return entry.getKey();
					}
				}
			}
			return "";
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
		 */
		public String getPrefix(String namespaceURI) {
			// A URI that is absent from the map gives null.
			if (prefixMap.containsKey(namespaceURI)) {
				return prefixMap.get(namespaceURI);
			} else {
				return null;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
		 */
		public Iterator getPrefixes(String namespaceURI) {
			return null;
		}

		public MyNamespaceContext(Map<String, String> prefixMap) {
			this.prefixMap = prefixMap;
		}
	}
}
