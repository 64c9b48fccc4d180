package oracle.imaging;

import java.util.Locale;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import oracle.imaging.common.DMSOperationRecorder;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.factory.BaseLoginServiceImpl;
import oracle.imaging.factory.UserSession;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

import org.w3c.dom.NodeList;

/**
 * This class provides shared functionality of all Image Processing services
 * exposed endpoints: access to session state and logging
 */
public class BaseServiceImpl {
	/**
	 * Attribute name under which the SessionData is kept in the HttpSession between requests;
	 * enter, disconnect and getSessionData all use this same key.
	 */
	public static final String sessionContextKey = "sessionContext";

	/**
	 * Injected by the container when this is deployed as a web service endpoint; the other
	 * constructors let callers supply it or skip it.
	 */
	@Resource
	private WebServiceContext wsContext;
	
	/**
	 * When set, this session is used instead of looking one up through the HTTP session, and no
	 * login is done on its behalf.
	 */
	private SessionData inProcessSessionData;

	protected IpmLogger logger;
	/** The name of the service */
	private String serviceName;

	public BaseServiceImpl() {
		initializeLogger();
	}

	public BaseServiceImpl(WebServiceContext wsContext) {
		this.wsContext=wsContext;
		initializeLogger();
	}
	
	public BaseServiceImpl(SessionData inProcessSessionData) {
		this.inProcessSessionData=inProcessSessionData;
		initializeLogger();
	}

	private void initializeLogger() {
		// Get generic service name for logging: FooServiceImpl --> FooService
		serviceName = this.getClass().getSimpleName().replace("Impl", "");
		logger = IpmLogger.getServiceLogger();
	}

	/**
	 * Call DODI's APIs when service entry starts (entry and exit need to be
	 * called in pairs)
	 * 
	 * @return entryLogPoint a TimingLogPoint recording the entering of this
	 *         operation
	 * 
	 * @throws ImagingException
	 */
	protected TimingLogPoint enterServiceOperation(String methodName)
			throws ImagingException {
		// DODI entry API to start log timing point
		TimingLogPoint logPoint = logger.enteringAPI(this.getClass(),
				methodName);
		
		DMSOperationRecorder.startPhaseEvent(logPoint,
				"IPM API", methodName);
		
		// With neither a web service context nor an in-process session, the caller must already
		// have bound a session to this thread. Nothing is bound here and nothing is counted, so
		// disconnect also does nothing for this case.
		if (wsContext==null && inProcessSessionData==null) {
			SessionData sessionData=SessionContext.getThreadLocal().get();
			if (sessionData==null) {
				throw new ImagingException(Locale.getDefault(),
						"TCM-00009", new String[] {});
			}
		} else if (SessionContext.getThreadLocal().get() == null) {
			SessionData sessionData=inProcessSessionData;
			if (sessionData==null && wsContext!=null) {
				//create new session data or retrieve the stored session
				HttpSession httpSession=getHttpSession();
				sessionData = (SessionData) httpSession.getAttribute(sessionContextKey);
				
				// When the HTTP session has no stored SessionData, a login is done from the
				// request's user. It is flagged so that the outermost exit logs it out and removes
				// it again.
				if (sessionData==null) {
					BaseLoginServiceImpl loginService=new BaseLoginServiceImpl(wsContext);
					UserSession userSession = loginService.getUserSession(Locale.getDefault());
					sessionData=loginService.login(userSession, Locale.getDefault(), false);
					sessionData.setLogoutOnExit(true);
					
					httpSession.setAttribute(sessionContextKey, sessionData);
				}
				
			}
			if (sessionData==null) {
				throw new ImagingException(Locale.getDefault(),
						"TCM-00009", new String[] {});
			}
			
			//store it as threadlocal
			sessionData.lock();
			sessionData.enteringServiceOperation();
			SessionContext.getThreadLocal().set(sessionData);
		} else {
			// This is a nested call on the same thread, so only the nesting count goes up. The
			// matching exit must bring it down again.
			SessionData sessionData=SessionContext.getThreadLocal().get();
			// increment session operation nesting count
			sessionData.enteringServiceOperation();
		}
		
		return logPoint;
	}
	
	/**
	 * Call DODI's APIs when service entry exits
	 * 
	 * @param entryLogPoint
	 *            TimingLogPoint returned by calling enterServiceOperation()
	 * @throws ImagingException
	 */
	protected void exitServiceOperation(String methodName, TimingLogPoint entryLogPoint)
			throws ImagingException {
		// The method name is not used; this overload behaves exactly like the single-argument one.
		exitServiceOperation(entryLogPoint);
	}

	/**
	 * Call DODI's APIs when service entry exits
	 * 
	 * @param entryLogPoint
	 *            TimingLogPoint returned by calling enterServiceOperation()
	 * @throws ImagingException
	 */
	protected void exitServiceOperation(TimingLogPoint entryLogPoint)
			throws ImagingException {
		// disconnect runs before the timing is stopped. The finally block makes sure the phase
		// event and exit log are still closed if disconnect throws.
		try {
			disconnect();
		} finally {
			DMSOperationRecorder.stopPhaseEvent(entryLogPoint);

			// DODI API to exit log timing
			logger.exitingAPI(entryLogPoint);
		}
	}

	/**
	 * Call DODI's APIs when service entry exits
	 * 
	 * @param entryLogPoint
	 *            TimingLogPoint returned by calling enterServiceOperation()
	 * @param result
	 *            Object returned from this service
	 * @throws ImagingException
	 */
	protected void exitServiceOperation(TimingLogPoint entryLogPoint,
			Object result) throws ImagingException {
		try {
			disconnect();
		} finally {
			// Unlike the overload above, this one stops the phase through the log point itself and
			// also logs the result.
			entryLogPoint.stopPhaseEvent();

			// DODI API to exit log timing
			logger.exitingAPI(entryLogPoint, result);
		}
	}
	
	private void disconnect() throws ImagingException {
			// The condition mirrors the non-thread-local branches in enterServiceOperation;
			// sessions bound by the caller are never released here.
			if (wsContext!=null || inProcessSessionData!=null) {
				SessionData sessionData=SessionContext.getThreadLocal().get();
				if (sessionData!=null) {
					// decrement service operation operation count
					int operationCount = sessionData.exitingServiceOperation();
					// Only the outermost exit unlocks and unbinds. For example, after two nested
					// entries the first exit leaves the count at 1 and the second reaches 0.
					if (operationCount==0) {
						sessionData.unlock();
						SessionContext.getThreadLocal().remove();
						
						// Sessions created by the implicit login in enterServiceOperation are
						// logged out here and removed from the HTTP session. The next request will
						// then log in again.
						if (sessionData.getLogoutOnExit()) {
							BaseLoginServiceImpl loginService=new BaseLoginServiceImpl(wsContext);
							loginService.logout(sessionData);
							
							HttpSession httpSession=getHttpSession();
							httpSession.removeAttribute(sessionContextKey);
						}
					}
				}
				
			}
	}

	public SessionData getSessionData() throws ImagingException {
		SessionData sessionData=inProcessSessionData;
		// The in-process session takes precedence. Otherwise getHttpSession throws a
		// WebServiceException when there is no web service context.
		if (sessionData==null) {
			HttpSession httpSession=getHttpSession();
			sessionData = (SessionData) httpSession.getAttribute(sessionContextKey);
		}
		if (sessionData==null) {
			throw new ImagingException(Locale.getDefault(),
					"TCM-00009", new String[] {});
		}
		return sessionData;
	}
	
	/**
	 * Retrieves the current HttpSession from the WebServiceContext
	 * @return the HttpSession
	 */
	protected HttpSession getHttpSession() {
		if (wsContext==null) {
			throw new WebServiceException("No WebServiceContext");
		}
		// get the ejb webservice context     
		MessageContext mc = wsContext.getMessageContext();

		// getSession() creates an HTTP session if none exists yet, so later calls within the
		// conversation see the same attributes.
		HttpSession httpSession=((HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST)).getSession();
		if (httpSession==null) {
			throw new WebServiceException("No session in WebServiceContext");
		}
		return httpSession;
	}

	/**
	 * Retrieves the locale from the SOAP header of the current request
	 * @return the locale
	 */
	protected Locale getHeaderLocale() {
		// Locale.US is used when the SOAP header carries no "locale" element.
		Locale locale = Locale.US;
		try {
			final MessageContext messageContext = wsContext
					.getMessageContext();
			final SOAPMessageContext soapmessageContext = (SOAPMessageContext) messageContext;

			final SOAPMessage msg = soapmessageContext.getMessage();
			final SOAPEnvelope envelope = msg.getSOAPPart().getEnvelope();

			final SOAPHeader header = envelope.getHeader();

			NodeList nodeList = header.getElementsByTagName("locale");
			if( nodeList.getLength()>0 ) {
				String localeString=nodeList.item(0).getTextContent();
				// Only the first two parts are used: "en_US" gives language "en" and country "US",
				// and "en_US_x" drops "x". A value of "_" alone gives an empty split and throws.
				if (localeString.contains("_"))
				{
					String[] localeStringParts = localeString.split("_");
					locale = new Locale(localeStringParts[0], localeStringParts[1]);
				}
				else
					locale = new Locale(localeString);
			}
			return locale;
		} catch (Exception e) {
			// Any failure, such as a missing header or a non-SOAP context, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	public SessionData getInProcessSessionData() {
		return inProcessSessionData;
	}	
	
}
