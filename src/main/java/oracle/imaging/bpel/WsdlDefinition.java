/*
 * Loads a WSDL from a URL with the javax.wsdl reader and pairs it with the XML schema that
 * WsdlUtils gathers from it. The results are cached per composite DN in a static map, and an entry
 * is dropped on access once it is older than the configured WSDL cache timeout. Instances answer
 * lookups of bindings, operations, services, messaging style and security policy by delegating to
 * one shared WsdlUtils. For each binding operation an instance builds a skeleton input payload
 * once, keeps it as a template, hands out deep clones of it, and records the namespace prefix map
 * from that build.
 */
package oracle.imaging.bpel;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.bpel.utils.WsdlUtils;
import oracle.imaging.common.DMSWorkflowAgentTable;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.session.SessionContext;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class for working with WSDLs
 */
public class WsdlDefinition
{
	/**
	 * Keyed by composite DN; every read and write happens while holding this map's own lock in
	 * getWsdlDefinition(BpelManager, ...).
	 */
	private static Map<String,WsdlDefinition> wsdlDefinitionMap = new HashMap<String,WsdlDefinition>();

	/**
	 * Shared by all instances and threads; getPayloadMessage reads its prefix map right after
	 * building a payload.
	 */
	private static WsdlUtils wsdlUtils = new WsdlUtils();

    private String wsdlUrl = null;
    private Definition definition = null;
    private XMLSchema schema = null;
    /**
     * Set once at construction, so the cache timeout counts from when the instance was built.
     */
    private Date timeStamp = null;
    /**
     * Template payloads per binding operation; callers only ever receive clones, so the templates
     * stay unmodified.
     */
    private Map<BindingOperation, Document> payloadMap = null;
	private Logger logger = null;
	private Map<BindingOperation, Map<String, String>> nsPrefixMaps = null;

    
    public WsdlDefinition(String wsdlUrl, Definition definition, XMLSchema schema)
    {
    	this.wsdlUrl = wsdlUrl;
        this.definition = definition;;
        this.schema = schema;
        this.timeStamp = new Date();
        this.payloadMap = new HashMap<BindingOperation, Document>();
		this.logger = Logger.getLogger("oracle.imaging.service");
		this.nsPrefixMaps = new HashMap<BindingOperation, Map<String, String>>();
    }

	public String getWsdlUrl() 
	{
		return wsdlUrl;
	}

	public Definition getDefinition() 
	{
		return definition;
	}

	public XMLSchema getSchema() 
	{
		return schema;
	}
	
	public Binding getBinding(String operationName) 
	{
		return wsdlUtils.getBinding(definition, operationName);
	}
	
	/**
	 * Returns null without calling WsdlUtils when no binding matches the operation name.
	 */
	public String getMessageStyle(String operationName) 
	throws ImagingException
	{
		String msgStyle = null;
		Binding binding = getBinding(operationName);
		if (binding != null)
			msgStyle = wsdlUtils.getMessagingStyle(binding);
		return msgStyle;
	}
	
	public BindingOperation getBindingOperation(String operationName) 
	{
		return wsdlUtils.getBindingOperation(definition, operationName);
	}
	
	public List<BindingOperation> getBindingOperations(String serviceName) 
	{
		return wsdlUtils.getOperations(definition, serviceName);
	}
	
	public Service getService(String serviceName) 
	{
		// Looks only in the definition's target namespace, so a service declared under another
		// namespace is not found.
		return definition.getService(new QName(definition.getTargetNamespace(), serviceName));
	}
	
    public String getSecurityPolicy(String serviceName, BindingOperation operation) 
    {        
        return wsdlUtils.getSecurityPolicy(definition, serviceName, operation);
    }

    /**
     * The timeout is read from configuration on every call, so a change applies to cached entries
     * at once; an age exactly equal to the timeout is not expired.
     */
    public Boolean isExpired() 
    { 
		IpmSystemConfig config = new IpmSystemConfig();
		// Seconds to milliseconds in long arithmetic; for example, 300 becomes 300000, so an
		// instance created 301 seconds ago is expired.
		long timeout = config.getWSDLCacheTimeout() * 1000L;
    	
    	Date now = new Date();
    	return ((now.getTime() - this.timeStamp.getTime()) > timeout);
    }
	
    public Document getPayloadMessage(BindingOperation bindingOperation) 
    throws ImagingException
    {
		// The check, build and store run under one lock, so each operation's template is built at
		// most once per instance.
		synchronized (payloadMap) 
		{
	        // On a cache hit this is already a fresh deep copy, and the build below is skipped.
	        Document payloadDoc = getPayloadClone(bindingOperation);
	        if (payloadDoc == null)
	        {
	        	XMLSchema schema = getSchema();
	        	Definition definition = getDefinition();
	        	Operation operation = bindingOperation.getOperation();
	        	String msgStyle = getMessageStyle(operation.getName());

				Document doc = wsdlUtils.getXmlUtils().getXmlDocument();
				// Temporary wrapper named after the operation that only collects the part
				// elements.
				Element rootElem = doc.createElement(operation.getName());

				// Passing null returns all of the input message's parts in their declared order.
				List parts = operation.getInput().getMessage().getOrderedParts(null);
				// Carried across parts: only the first namespaced part asks getNextNSPrefix with
				// true, and later ones pass false.
				String nsPrefix = null;
				for (Iterator iter = parts.iterator(); iter.hasNext();)
				{
					Part part = (Part) iter.next();

					String partName = part.getName();
					Element partElement = null;
					// Create a prefixed part element when the part's element has a namespace
					QName elementName = part.getElementName();
					String nsUri = elementName != null ? elementName.getNamespaceURI() : null;
					if (nsUri != null && nsUri.length() > 0)
					{
						nsPrefix = wsdlUtils.getNextNSPrefix(nsPrefix == null, nsUri);
						partElement = doc.createElement(nsPrefix + ":" + part.getElementName().getLocalPart());
						partElement.setAttribute("xmlns:" + nsPrefix,nsUri);
					}
					else
					{
						// Without a namespace, the element's local name is used, or the part name
						// if the part has no element.
						partElement = doc.createElement(elementName != null ? elementName.getLocalPart() : partName);
					}

					// Parts without a name are left out of the payload.
					if (partName != null)
					{
						XSDNode xmlType = wsdlUtils.getXMLType(part, schema, definition, logger);
						if (wsdlUtils.isComplexType(xmlType))
						{
							// Complex types are expanded into child elements, and then namespace
							// declarations are applied to the resulting subtree.
							partElement = wsdlUtils.buildComplexPart((XSDComplexType) xmlType, partElement, doc, schema, msgStyle, nsPrefix, "", logger);
							wsdlUtils.applyNSDeclarations(partElement);
						}
						else
						{
							// Simple types get an empty text node; in rpc style they also get a
							// type attribute holding the local name of the part's type.
							partElement.appendChild(doc.createTextNode(""));
							if (msgStyle.equalsIgnoreCase("rpc"))
								partElement.setAttribute("type",part.getTypeName().getLocalPart());
						}
						rootElem.appendChild(partElement);
					}
				}
				
				// Reset the root element to the first child element of the root element.
				doc.appendChild(rootElem.getChildNodes().item(0));
				// The stored document's root is the first part's element, moved out of the
				// wrapper.
				payloadMap.put(bindingOperation, doc);
	            // A clone is returned even right after building, so callers never edit the stored
	            // template.
	            payloadDoc = getPayloadClone(bindingOperation);
				// Takes whatever prefix map the shared WsdlUtils holds after the build and
				// replaces any map recorded earlier for this operation.
				addPrefixMap(bindingOperation, wsdlUtils.getPrefixMap());
	        }
	        return payloadDoc;
		}
    }
	
    /**
     * Deep copy of the cached template, or null if none is cached; it is only called while holding
     * the payloadMap lock.
     */
    private Document getPayloadClone(BindingOperation bindingOperation) 
    {
    	Document doc = null;
        if (payloadMap.containsKey(bindingOperation))
        {
        	Document document = payloadMap.get(bindingOperation);
        	doc = (Document) document.cloneNode(true);
        }
        return doc;
    }

    /**
     * Read the WSDL definition from the specified wsdl url.
     */
	public static WsdlDefinition getWsdlDefinition(String wsdlUrl)
	throws ImagingException
	{
		// A null or blank URL fails with the same TCM-09030 code that read failures use.
		if (wsdlUrl == null || wsdlUrl.trim().length() == 0)
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-09030", new String[0]);

		Definition definition = null;
		try
		{
			// The timer is stopped in finally, so the read time is recorded even when reading
			// fails.
			TimingLogPoint logPoint = DMSWorkflowAgentTable.start(DMSWorkflowAgentTable.Counter.WSDL_READER);
			try
			{
				WSDLFactory wsdlFactory = WSDLFactory.newInstance();
				WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
				wsdlReader.setFeature("javax.wsdl.verbose", true);
				// Imported WSDL documents are read as well, so definitions split across files
				// resolve.
				wsdlReader.setFeature("javax.wsdl.importDocuments", true);
				definition = wsdlReader.readWSDL(wsdlUrl);
				if (definition == null)
					throw new ImagingException(SessionContext.getUserLocale(), "TCM-09030", new String[0]);
			}
			finally
			{
				DMSWorkflowAgentTable.stop(logPoint);
			}
		}
		catch (WSDLException e)
		{
			throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030", new String[0]);
		}
		catch (IllegalArgumentException e)
		{
			// Reader argument errors are wrapped like WSDL errors, so callers see only
			// ImagingException.
			throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030", new String[0]);
		}

		String wsdlRoot = null;
		if (wsdlUrl != null)
			wsdlRoot = wsdlUrl.substring(0, wsdlUrl.lastIndexOf('/') + 1);

		// Schema references are resolved against the WSDL's directory computed above.
		XMLSchema schema = wsdlUtils.getSchema(definition, wsdlRoot);
		WsdlDefinition wsdlDefinition = new WsdlDefinition(wsdlUrl, definition, schema);
		return wsdlDefinition;
	}
	
    /**
     * Get the WSDL definition for the specified workflow configuration. If an unexpired one is cached
     * for its composite DN, return that. Otherwise create, cache and return it.
     */
    public static WsdlDefinition getWsdlDefinition(BpelManager bpelManager, Application.WorkflowConfig bpelConfig)
    throws ImagingException 
    {        
		// One lock covers lookup, expiry and loading, so callers for any DN wait while a WSDL is
		// being read.
		synchronized (wsdlDefinitionMap) 
		{
			String compositeDn = bpelConfig.getCompositeDn();
			WsdlDefinition wsdlDefinition = null;
	        if (wsdlDefinitionMap.containsKey(compositeDn))
	        {
	        	wsdlDefinition = wsdlDefinitionMap.get(compositeDn);
	        	// Expiry is checked only here, on access; a stale entry is removed and then
	        	// reloaded below.
	        	if (wsdlDefinition.isExpired())
	        	{
	        		wsdlDefinitionMap.remove(compositeDn);
	        		wsdlDefinition = null;
	        	}
	        }
	        
	        if (wsdlDefinition == null)
			{
	            String wsdlUrl = bpelManager.getWsdlUrl(bpelConfig);
	            if (wsdlUrl == null || wsdlUrl.trim().length() == 0)
	            {
	    			throw new ImagingException(SessionContext.getUserLocale(), "TCM-09030", new String[0]);
	            }
	            wsdlDefinition = getWsdlDefinition(wsdlUrl);
		        // The fresh definition replaces the removed entry, and its timestamp restarts the
		        // timeout.
		        wsdlDefinitionMap.put(compositeDn, wsdlDefinition);
			}
	        return wsdlDefinition;
		}
    }

	/**
	 * Returns the namespace prefix map for the operation, creating an empty one if none exists.
	 */
	public Map<String, String> getPrefixMap(BindingOperation bindingOperation)
	{
		// A missing map is created and stored, so later calls for the same operation get the same
		// instance.
		synchronized (nsPrefixMaps)
		{
			Map<String, String> prefixMap = null;
			if (nsPrefixMaps.containsKey(bindingOperation))
			{
				prefixMap = nsPrefixMaps.get(bindingOperation);
			}
			else
			{
				prefixMap = new HashMap<String, String>();
				nsPrefixMaps.put(bindingOperation, prefixMap);
			}
			return prefixMap;
		}
	}

	public void addPrefixMap(BindingOperation bindingOperation, Map<String, String> prefixMap)
	{
		synchronized (nsPrefixMaps)
		{
			if (nsPrefixMaps.containsKey(bindingOperation))
			{
				nsPrefixMaps.remove(bindingOperation);
			}
			// The given map replaces any earlier one for the operation.
			nsPrefixMaps.put(bindingOperation, prefixMap);
		}
	}
}
