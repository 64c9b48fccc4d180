package oracle.imaging.bpel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.wsdl.Binding;
import javax.wsdl.Port;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

import oracle.dms.context.ExecutionContext;
import oracle.fabric.util.XMLUtil;
import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.bpel.utils.WsilParser;
import oracle.imaging.common.DMSWorkflowAgentTable;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.connection.BpelConnectionUtil;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.webservices.ClientFactory;
import oracle.webservices.ImplType;
import oracle.webservices.WsMetaFactory;

import weblogic.wsee.jws.jaxws.owsm.SecurityPolicyFeature;

/**
 * Provides the ability for a workflow service to achieve the integration between Oracle WebCenter Capture and Oracle BPEL PM to
 *  call BPEL services. The BPEL application providing the services can be described using a WSDL document.
 * A WSIL document can be used to aggregate multiple services described in one or more WSDL documents.
 */
public class BpelManager {
	protected IpmLogger logger = IpmLogger.getServiceLogger();
	protected BpelConnectionUtil util;
	/**
	 * The client factory is a shared static created on first use by createFactory; each send
	 * gets its own Service, since a port can be added to a Service only once.
	 */
	private static ClientFactory jrfClientFactory;
	public static final String CONNECTION_BPEL_WSDLPATH_KEY = "bpel.wsdl.path";
	public static final String CONNECTION_BPEL_WSILPATH_KEY = "bpel.wsil.path";

	private static boolean imagingTenantLoaded = false;
    private static Long    imagingTenantId = null;
    
	public BpelManager(Connection connection) {
		util = BpelConnectionUtil.getInstance(connection);
	}

	/**
	 * The NameId for this connection.
	 *
	 * @return The NameId for this connection.
	 */
	public NameId getConnectionNameId() {
		return util.getConnection().toNameId();
	}

	/**
	 * Gives the WSDL location for the Service using cross references between the provided workflow configuration and the
	 * WSIL information, or builds it from the front end URL in WSIL-less mode.
	 *
	 * @param bpelConfig the requested workflow configuration.
	 * @return the WSDL url for the referenced BPEL service.
	 * @throws oracle.imaging.ImagingException
	 */
	public String getWsdlUrl(Application.WorkflowConfig bpelConfig) throws ImagingException {
		String compositeDN = bpelConfig.getCompositeDn();
		String serviceName = bpelConfig.getService();
        // In WSIL-less mode the WSDL URL is built from the front end URL instead of being looked
        // up in the WSIL listing.
        if(!new IpmSystemConfig().getWSILLessMode()){
		List<BpelComposite> composites = getComposites();
		for (BpelComposite composite : composites) {
			if (composite.getCompositeDn().equals(compositeDN)) {
				List<BpelComposite.Service> services = composite.getServices();
				for (BpelComposite.Service service : services) {
					if (service.getName().equals(serviceName)) {
						return service.getWsdlUrl();
					}
				}
			}
		}
		// Neither a matching composite DN nor a matching service name was found.
		throw new ImagingException(SessionContext.getUserLocale(), "TCM-09033");
        }
        else{
            // Removing '!' part of composite name
            if(compositeDN.contains("!Default") || compositeDN.contains("!default")){
                // Strips the "!Default" or "!default" revision suffix, which the services URL does
                // not use.
                compositeDN = compositeDN.substring(0, compositeDN.indexOf("!"));
            }
            // soa URL format: {FrontEndUrl}/soa-infra/services/{Partition}/{CompositeName}/{Service_Name}?WSDL
            StringBuilder wsdl = new StringBuilder(util.getFrontEndUrl());
            wsdl.append("/soa-infra/services/");
            wsdl.append(compositeDN).append("/" + serviceName + "?WSDL");
            return wsdl.toString();
        }
	}

	/**
	 * Provides a loaded list of meta data for all available BPEL services (composites) using the BPEL connection information.
	 *
	 * @return A loaded list of meta data for all available BPEL services (composites).
	 */
	public List<BpelComposite> getComposites() throws ImagingException {
		String wsilUrl = util.getProviderUrlWsil();
		PasswordCredential credential = util.getCredential();
		// The timing point is stopped in finally so that WSIL parse failures are still recorded.
		TimingLogPoint logPoint = DMSWorkflowAgentTable.start(DMSWorkflowAgentTable.Counter.WSIL_PARSER);
		List<BpelComposite> composites;
		try {
			WsilParser parser = new WsilParser(wsilUrl, credential.getName(), String.valueOf(credential.getPassword()));
			parser.setLogger(logger);
			composites = parser.getComposites();
		} finally {
			DMSWorkflowAgentTable.stop(logPoint);
		}
		return  composites;
	}
	

	/**
	 * Submits a request to an Oracle BPEL service.
	 *
	 * @param binding the WSDL binding for the lookup operation.
	 * @param wsdlService the WSDL service whose name is used to create the dispatch.
	 * @param wsdlPort the WSDL port for the selected user configurable operation.
	 * @param wsdlUrl the WSDL URL for the targeted BPEL service.
	 * @param payloadXml the XML document containing the message to be sent.
	 * @param clientPolicy The security policy from the BPEL appliations that needs to be applied to outgoing message
	 *            (may be null if there is no specified security.)
	 * @param policyConfig the map of values to be used with the OWSM client policy.
	 * @throws oracle.imaging.ImagingException
	 */
	public void sendMessage(Binding binding, javax.wsdl.Service wsdlService, Port wsdlPort, String wsdlUrl, String payloadXml, 
			String clientPolicy, Map<String, Object> policyConfig) throws ImagingException {
		SecurityPolicyFeature[] securityFeature = null;
		if (clientPolicy != null) {
			// The client policy name is prefixed with "oracle/" to form the OWSM policy URI.
			securityFeature = new SecurityPolicyFeature[] { new SecurityPolicyFeature("oracle/" + clientPolicy) };
		}
		String bindNS = binding.getQName().getNamespaceURI();
		QName serviceQName = wsdlService.getQName();
        QName portName = new QName(bindNS, wsdlPort.getName());
		Dispatch<Source> dispatch;
		
		/* Deactivate the current execution context before calling the BPEL service */
		
		ExecutionContext.deactivateContext();
		try {
            // remove trailing '?WSDL' to get the endpoint address
            URL endpointURL = new URL(wsdlUrl.toUpperCase(Locale.ENGLISH).endsWith("?WSDL") ?
                    wsdlUrl.substring(0, wsdlUrl.length()-5) : wsdlUrl);

			WsMetaFactory jrfWsMetaFactory = WsMetaFactory.newInstance(ImplType.JRF);
			Service wsService = createFactory(jrfWsMetaFactory, serviceQName);
			
			/*
			 * The following call adds a port to the set of ports of this service.
			 */
			
			wsService.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, endpointURL.toExternalForm());
			if(securityFeature!=null){
				dispatch = wsService.createDispatch(portName, Source.class, Service.Mode.PAYLOAD,securityFeature);
			}
			else{
				dispatch = wsService.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
			}
			
		} catch (MalformedURLException e) {
			throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
		}
		/*
		 * The following call returns the request context for this dispatch. The properties are copied into the message that is
		 * sent, and can affect the outcome of the invocation (see RequestContext)
		 */
		Map<String, Object> reqContext = dispatch.getRequestContext();
		// Saves the original context so the per-call policy values can be restored after invoking.
		Map<String, Object> reqContextOrig = new HashMap<String, Object>(reqContext);
		for (String key : policyConfig.keySet()) {
			reqContext.put(key, policyConfig.get(key));
		}
		dumpRequestContext(reqContext);
		DOMSource domSource = new DOMSource(XMLUtil.elementFromString(payloadXml));
		BpelApplSession applSession =  initApplSession(policyConfig);

		
		/*
		 * Invoke the endpoint synchronously. Ignore the return value and do not close the underlying resources. The return value
		 * may be represented as a jax.ws.Source instance.
		 */
		
        TimingLogPoint logPoint = DMSWorkflowAgentTable.start(DMSWorkflowAgentTable.Counter.WEB_SERVICE_INVOKE);
		// Invoke is synchronous and its response is discarded.
		try {
            dispatch.invoke(domSource);
		}
		catch (RuntimeException e)
		{
		  // A NullPointerException raised by the invocation is logged and ignored
		  if(e instanceof NullPointerException
            || (e.getMessage() != null && e.getMessage().contains(NullPointerException.class.getName()))) {
		    ExceptionHandler.logAndIgnoreException(logPoint, e);
          }
          else {
		    throw e;
          }
		}
		finally
		{
		  DMSWorkflowAgentTable.stop(logPoint);
		  // Any applications session opened for this call is closed even when invocation fails.
		  terminateApplSession(applSession);
		  dispatch = null;
		}
		// Restores the request context only on success; after a rethrown exception the policy
		// values remain. The policy keys are removed one by one: the JAX-WS request context
		// cannot clear itself.
		for (String key : policyConfig.keySet()) {
			reqContext.remove(key);
		}
		reqContext.putAll(reqContextOrig);
	}

	private synchronized static Service createFactory(WsMetaFactory jrfWsMetaFactory, QName serviceQName) {
		  if ((null == jrfClientFactory)) {
		    jrfClientFactory = jrfWsMetaFactory.createClientFactory();
		  }
		  return jrfClientFactory.create(serviceQName);
	}
	
    private BpelApplSession initApplSession(Map<String, Object> policyConfig) throws ImagingException
    {
      BpelApplSession applSession = null;
      // A tenant-scoped applications session is needed only in multi-tenant Fusion Applications
      // mode; otherwise null is returned.
      if(ServerInfo.isFusionAppsMode() && ServerInfo.isMultiTenant())
      {
        Long tenantId = getImagingTenantId();
        String userName = getUserNameFromPolicyConfig(policyConfig);
        applSession = new BpelApplSession();
        applSession.initializeSession(userName,tenantId);
      }
      return applSession;
    }

    private void terminateApplSession(BpelApplSession applSession)
    {
      if(applSession != null)
      {
        applSession.terminateSession();
      }
    }

    private synchronized static Long getImagingTenantId() throws ImagingException
    {
      // The tenant id is loaded once; a failed load is cached as null and every later call throws
      // TCM-09043.
      if(!imagingTenantLoaded)
      {
        try
        {
          imagingTenantId = new IpmSystemConfig().getImagingTenantId();
        }
        catch(ImagingException e)
        {
          ExceptionHandler.logAndIgnoreException(e);   
          imagingTenantId = null;
        }
        imagingTenantLoaded = true;
      }
      if(imagingTenantId == null || imagingTenantId <= 0)
      {
        throw new ImagingException(SessionContext.getUserLocale(),"TCM-09043");
      }
      return imagingTenantId;
    }
    
    private String getUserNameFromPolicyConfig(Map<String, Object> policyConfig) throws ImagingException
    {
      String userName,csfKey = null;
      for(String key : policyConfig.keySet())
      {
        // The first key ending in "csf.key" is used; with several matches the choice follows map
        // iteration order.
        if(key.endsWith("csf.key"))
        {
          csfKey = (String)policyConfig.get(key);
          break;
        }
      }
      if(csfKey == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(),"TCM-09045");
      }
      PasswordCredential credential = util.getCredentialFromKey(csfKey);
      userName = credential.getName();
      // A blank credential name is treated as missing.
      if(userName != null && !userName.trim().isEmpty())
      {
        return userName;
      }
      throw new ImagingException(SessionContext.getUserLocale(),"TCM-09044");
    }
  
    private void dumpRequestContext(Map<String, Object> reqContext) {
		// The context dump is built only when FINE logging is on, to avoid the cost otherwise.
		if (logger.isLoggable(Level.FINE)) {
			String lineSep = System.getProperty("line.separator");
			StringBuilder sb = new StringBuilder();
			sb.append("Request Context").append(lineSep);
			for (String key : reqContext.keySet()) {
				sb.append(key).append(" => ").append(reqContext.get(key)).append(lineSep);
			}
			logger.fine(sb.toString());
		}
	}
}
