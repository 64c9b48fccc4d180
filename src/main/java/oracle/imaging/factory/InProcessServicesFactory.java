/*
 * Logs in once through BaseLoginServiceImpl, keeps the resulting SessionData, and hands that same
 * session data to every service implementation it creates. Authenticate picks the login path by
 * token type: the agent token, the test token, or the current WebLogic subject for any other
 * token. Services should be created only after one of the authenticate methods has set the session
 * data; deauthenticate logs out and clears it. The document and document content services share
 * one instance, and the validation, BPEL discovery and AXF services are each built on first
 * request and then reused.
 */
package oracle.imaging.factory;

import java.util.List;
import java.util.Locale;

import oracle.imaging.ApplicationService;
import oracle.imaging.BatchService;
import oracle.imaging.ConnectionService;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.ImportExportService;
import oracle.imaging.InputService;
import oracle.imaging.LifecycleService;
import oracle.imaging.PreferenceService;
import oracle.imaging.SearchService;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TicketService;
import oracle.imaging.UserToken;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.axf.AxfSupportService;
import oracle.imaging.axf.AxfSupportServiceImpl;
import oracle.imaging.batch.BatchServiceImpl;
import oracle.imaging.bpel.BpelDiscoveryService;
import oracle.imaging.bpel.BpelDiscoveryServiceImpl;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.ilm.LifecycleServiceImpl;
import oracle.imaging.importexport.ImportExportServiceImpl;
import oracle.imaging.input.InputServiceImpl;
import oracle.imaging.preference.PreferenceServiceImpl;
import oracle.imaging.search.SearchServiceImpl;
import oracle.imaging.security.SecurityServiceImpl;
import oracle.imaging.session.SessionData;
import oracle.imaging.urlticket.TicketServiceImpl;
import oracle.imaging.validation.ValidationService;
import oracle.imaging.validation.ValidationServiceImpl;

import weblogic.security.Security;

/**
 *  <p>
 *  In-process services factory that creates the service implementations bound to
 *  the session data of the current login.
 *  </p>
 *  
 *  @ingroup factory
 */
public class InProcessServicesFactory extends ServicesFactory 
{

    /**
     * Set by either authenticate overload, cleared by deauthenticate, and passed to the
     * constructor of every service this factory builds.
     */
    SessionData sessionData;

    /**
     * A single instance serves as both the DocumentService and the DocumentContentService;
     * whichever create method runs first builds it.
     */
    private DocumentServiceImpl documentServiceImpl = null;
    
    /**
     * Built lazily by its getter and reused for later calls, as are the two fields below.
     */
    ValidationService validationService;
    
    BpelDiscoveryService bpelDiscoveryService;
    
    AxfSupportService axfSupportService;
    
    /**
     * Get the session data for this session
     * @return session data
     */
    public SessionData getSessionData() { 
    	return sessionData;
    }
   
    /**
     * Protected authentication used by the Services and Services Factory
     */
    protected void authenticate(UserToken credentials, Locale locale) 
    		throws ImagingException
    {
        //Call Session Service to create the session data
        BaseLoginServiceImpl loginSvcImpl = new BaseLoginServiceImpl();
                        
        UserSession userSession = null;
        
        // Stays false only for tokens other than the two special types; those users, groups and
        // roles come from the current WebLogic subject, and login then rejects the reserved
        // service user names and resolves the user by GUID in the identity store.
        boolean isAgent = false;
        
        // With isAgent true, login uses the user as given with no identity-store lookup and skips
        // security seeding and document security migration. The user has no GUID and UserSession
        // turns the null groups and roles into empty lists.
        if  (credentials instanceof AgentUserToken)
        {
            isAgent = true;
            
            SecurityMember user = new SecurityMember("IPM_AgentServiceUser", 
                    SecurityMember.Type.USER);
            
            userSession = new UserSession(user, null, null);
        }
        else if (credentials instanceof TestUserToken) {         
            // Logged in on the agent path too, so the token's user name is used as is; e.g. a
            // token for "alice" yields a session user named "alice" with no groups or roles.
            isAgent = true;
            
            SecurityMember user = new SecurityMember(credentials.getUserName(), 
                    SecurityMember.Type.USER);
            
            userSession = new UserSession(user, null, null);
        }
        else {
            //Gets the user session from the current subject
            userSession = loginSvcImpl.getUserSession(Security.getCurrentSubject());
        }
        
        //Login and get the session data
        sessionData = loginSvcImpl.login(userSession, locale, isAgent);    
    }

    /**
     *  Use the session data of an existing session for this factory.
     */
    public void authenticate(SessionData sessionData) {
        // Adopts an existing session without calling login, so no login counter is incremented and
        // no security seeding is done.
        this.sessionData = sessionData;
    }
    
    /**
     * Protected deauthentication used by the Services and Services Factory
     */
    protected void deauthenticate() throws ImagingException {
        // Logout binds the session to the thread-local context, disconnects the repository and
        // counts the logout; it throws TCM-00009 when no session data is held.
        BaseLoginServiceImpl loginSvcImpl = new BaseLoginServiceImpl();        
        loginSvcImpl.logout(sessionData);
        // Reached only if logout succeeded; if it threw, the field keeps its previous value.
        sessionData = null;
    }
	
	/**
	 * Create an application service
	 */
    protected ApplicationService createApplicationService() 
    		throws ImagingException 
    {
    	// Unlike the document service, each create call here and in the methods below returns a
    	// new instance.
    	return new ApplicationServiceImpl(sessionData);
    }

	/**
	 * Create a search service
	 */
    protected SearchService createSearchService() 
    		throws ImagingException 
	{
    	return new SearchServiceImpl(sessionData);
    }
    
	/**
	 * Create an input service
	 */
    protected InputService createInputService() 
    		throws ImagingException 
    {
    	return new InputServiceImpl(sessionData);
    }
    
    /* (non-Javadoc)
     * @see oracle.imaging.ServicesFactory#createDocumentContentService()
     */
    protected DocumentContentService createDocumentContentService()
    		throws ImagingException
	{
        // Sharing the field with createDocumentService means both interfaces see the same object
        // for this factory.
        if  ( documentServiceImpl == null ) {
        	documentServiceImpl = new DocumentServiceImpl(sessionData);
        }
        return documentServiceImpl;
    }
    
    /* (non-Javadoc)
     * @see oracle.imaging.ServicesFactory#createDocumentService()
     */
    protected DocumentService createDocumentService()
    		throws ImagingException
    {
        if  ( documentServiceImpl == null ) {
            documentServiceImpl = new DocumentServiceImpl(sessionData);
        }
        return documentServiceImpl;
    }
       
    /* (non-Javadoc)
     * @see oracle.imaging.ServicesFactory#createSecurityService()
     */
	protected SecurityService createSecurityService() 
			throws ImagingException 
	{
		return new SecurityServiceImpl(sessionData);
	}

	/* (non-Javadoc)
	 * @see oracle.imaging.ServicesFactory#createPreferenceService()
	 */
	protected PreferenceService createPreferenceService() throws ImagingException 
	{
		return new PreferenceServiceImpl(sessionData);
	}
	
    protected BatchService createBatchService() throws ImagingException
    {
        return new BatchServiceImpl(sessionData);
    }
        
    /* (non-Javadoc)
     * @see oracle.imaging.ServicesFactory#createLifecycleService()
     */
    protected LifecycleService createLifecycleService() throws ImagingException
    {
        return new LifecycleServiceImpl(sessionData);
    }
        

    protected ImportExportService createImportExportService() throws ImagingException
    {
        return new ImportExportServiceImpl(sessionData);
    }
    
    @Override
    protected TicketService createTicketService()   throws ImagingException 
    {
        return new TicketServiceImpl(sessionData);
    }
    
    protected ConnectionService createConnectionService()  throws ImagingException 
    {
        return new ConnectionServiceImpl(sessionData);
    }
    
    /**
     * Get user info
     * @return security member 
     */
	public SecurityMember getUserInfo() 
			throws ImagingException 
	{
        // getUserInfo puts the session data into the thread-local SessionContext for the lookup
        // and removes it afterwards, even if the lookup fails.
        BaseLoginServiceImpl loginSvcImpl = new BaseLoginServiceImpl();        
        return (loginSvcImpl.getUserInfo(sessionData));
	}

    /**
     * Get user groups
     * @return list of security members 
     */
	public List<SecurityMember> getUserGroups() 
			throws ImagingException 
	{
        BaseLoginServiceImpl loginSvcImpl = new BaseLoginServiceImpl();        
        // Returns the session's own group list, not a copy made here; after an agent login it is
        // the empty list made by UserSession.
        return (loginSvcImpl.getUserGroups(sessionData));
	}
	
    /**
     * Get user roles
     * @return list of security members 
     */
	public List<SecurityMember> getUserRoles() 
			throws ImagingException 
	{
        BaseLoginServiceImpl loginSvcImpl = new BaseLoginServiceImpl();        
        // Roles are filled only when the subject-based login ran in OPSS mode; otherwise this list
        // is empty.
        return (loginSvcImpl.getUserRoles(sessionData));
	}
	
    public ValidationService getValidationService()
        throws ImagingException 
    {
        // The first call binds the service to whatever session data is held at that moment; later
        // calls return that instance even after re-authentication.
        if  ( validationService == null ) {
            validationService = new ValidationServiceImpl(sessionData);
        }
        return validationService;
    }
    
    public BpelDiscoveryService getBpelDiscoveryService()   throws ImagingException
    {
        if  ( bpelDiscoveryService == null ) {
            bpelDiscoveryService = new BpelDiscoveryServiceImpl(sessionData);
        }
        return bpelDiscoveryService;
    }
    
    public AxfSupportService getAxfService()  throws ImagingException
    {
        if  ( axfSupportService == null ) {
            axfSupportService = new AxfSupportServiceImpl(sessionData);
        }
        return axfSupportService;
    }
}
