package oracle.imaging.factory;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Resource;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DMSActvityCounters;
import oracle.imaging.common.DMSOperationRecorder;
import oracle.imaging.common.WSSecurityHandler;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.util.JpsAuth;
import oracle.security.jps.util.SubjectUtil;

import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

/**
 * <p>
 * The Base Login Service is used to obtain the Session Data for the calling Web Service
 * instance.
 * </p>
 */
public class BaseLoginServiceImpl extends BaseServiceImpl
{     

    @Resource
    private WebServiceContext wsLocalContext;
    
    public BaseLoginServiceImpl()
    {
        
    }
   
    /**
     * Construct the Base Login Service
     * @param wsContext Web Service Context provided by the Container
     */
    public BaseLoginServiceImpl(WebServiceContext wsContext)
    {
        super (wsContext);
        wsLocalContext = wsContext;
    }
    
    /**
     * Login to the Imaging Service and obtain a Session Data instance to be used for
     * all calls to Services during the session.
     * 
     * @param userSession User Session (user, group and role security members)
     * @param locale Locale for contextual session localization (messages)
     * @param isAgent true if login is for agent user
     * @return SessionData instance
     * @throws ImagingException
     */
    public final SessionData  login(UserSession userSession, Locale locale, 
        boolean isAgent) throws ImagingException
    {
    	// Only an agent login may use one of the reserved service-user names below; any other
    	// caller naming one of them is rejected with TCM-06010, compared without regard to case.
    	final String methodName = "login";

        // The finally block closes the timing point and phase event opened here, on both normal
        // return and exception.
        TimingLogPoint point = logger.enteringAPI(this.getClass(), methodName);
        DMSOperationRecorder.startPhaseEvent(point, "IPM API", methodName);
        try {

            String user = userSession.getUser().getName();

            if  ( !isAgent && 
                   (user.equalsIgnoreCase("IPM_SystemServiceUser") ||
                    user.equalsIgnoreCase("IPM_AgentServiceUser") ||
                    user.equalsIgnoreCase("FUSION_APPS_IPM_UCM_SYSTEM_APPID") ||
                    user.equalsIgnoreCase("FUSION_APPS_IPM_UCM_AGENT_APPID") )) {
                throw new ImagingException(locale, "TCM-06010", new String[0]);
            }
            
            //Ensure preferences are valid
            SystemManager.validatePreferences();
                        
            // The agent flag is stored on the session data so later calls can tell an agent
            // session from a user session.
            SessionData sessionData = new SessionData(locale);
            sessionData.setAgent(isAgent);
            
            //For agent logins, use the user from the session as is
            if  (isAgent) {
                // Agent sessions skip the identity-store lookup, so the user member is stored
                // exactly as the caller built it, GUID included.
                sessionData.setUser(userSession.getUser());
            }
            else {
                
                // Non-agent users are looked up in the identity store by GUID and name, and the
                // stored user is the member the store returns.
                IdentityManager am = IdentityManager.getInstance();
                
                SecurityMember authUser = null;
                
                try {
                    // Look up the user's details in the identity store using the user GUID.
                    // Normalize the GUIDs first if an earlier lookup showed they need it.
                    if  ( SystemManager.getNormalizeGuids() == true) {
                        userSession.normalizeGuids();
                    }
                    // The first lookup uses the GUIDs as they arrived, unless an earlier login
                    // already showed they must be normalized.
                    SecurityMember returnedUserDetails = am.getUserMemberByGUID(
                            userSession.getUser().getGuid(), userSession.getUser().getName());
                    authUser = returnedUserDetails;
                }
                catch (ImagingException ige) {
                    //On the TCM-06012 error, normalize the GUIDs and retry; also set the flag so that
                    //GUIDs are normalized on future logins.
                    if  ( "TCM-06012".equals(ige.getExceptionCode())) {
                        // On TCM-06012 the GUIDs are normalized and the lookup is tried exactly
                        // once more; a second failure propagates to the caller.
                        userSession.normalizeGuids();
                        SecurityMember returnedUserDetails = am.getUserMemberByGUID(
                                userSession.getUser().getGuid(), userSession.getUser().getName());
                        authUser = returnedUserDetails;
                        
                        //Set this indicating all future guids will be normalized
                        SystemManager.setNormalizeGuids(true);
                    }
                    else {
                        // Any other lookup error is rethrown unchanged, so the login fails.
                        throw ige;
                    }
                }
                
                sessionData.setUser(authUser);
            }
            // Groups and roles come from the incoming user session in both the agent and non-agent
            // paths; the identity store does not replace them.
            sessionData.setGroups(userSession.getGroups());
            sessionData.setRoles(userSession.getRoles());
            
            
            //Non-agent logins seed system security and migrate document security
            if  (isAgent == false) {
                //Seed the security objects required by the system if needed
                SystemManager.seedSystemSecurity(sessionData);
                // Seeding and migration run on every non-agent login, after the session user is
                // set, because seeding is given the session data.
                SystemManager.migrateDocumentSecurity();
                
                // The message is built only when FINER is enabled, so normal logins skip the
                // string work.
                if  ( logger.isLoggable(Level.FINER) ) {
                    String NL = System.getProperty("line.separator");
                    String INDENT = "  ";
                    
                    StringBuilder sb = new StringBuilder();
                    sb.append("Authenticated User: " + sessionData.getUser().getName());
                    sb.append(NL+"User Groups: ");
                    
                    List<SecurityMember> groups = sessionData.getGroups();
                    for (SecurityMember group : groups) {
                        sb.append(NL+INDENT+group.getName());
                    }
                    logger.finer(point, sb.toString());
                }
            }
            
            // increment the login activity
            DMSActvityCounters.occurred(DMSActvityCounters.Counter.LOGIN);
                        
            return sessionData;
      
        } finally {
            DMSOperationRecorder.stopPhaseEvent(point);
            logger.exitingAPI(point);
        }
    }

    /**
     * Logout of the Imaging repository Service.
     * 
     * @throws ImagingException
     */
    public void logout() throws ImagingException
    {
    	final String methodName = "logout";

        TimingLogPoint point = logger.enteringAPI(this.getClass(), methodName);
        DMSOperationRecorder.startPhaseEvent(point, "IPM API", methodName);
        try {
            // The session is read from the current request before it is placed on the thread, so
            // disconnect works against this caller's session.
            SessionData sessionData = this.getSessionData();
            
            SessionContext.getThreadLocal().set(sessionData);

            // sanity check for disconnect
            RepositoryManagerFactory.disconnect();
        
            //Remove the session context from the HTTP session
            HttpSession activeSession = this.getHttpSession();
            // Removing the HTTP attribute ends the session for later requests on this HTTP
            // session.
            activeSession.removeAttribute("sessionContext");
            
            // increment the logout activity
            DMSActvityCounters.occurred(DMSActvityCounters.Counter.LOGOUT);
        }
        finally {
            // The thread-local is always cleared, even when disconnect fails, so a pooled thread
            // never carries this session into another request.
            SessionContext.getThreadLocal().remove();
            DMSOperationRecorder.stopPhaseEvent(point);
            logger.exitingAPI(point);
        }
    }
    
    /**
     * Logout of the Imaging repository Service.
     * 
     * @throws ImagingException
     */
    public void logout(SessionData sessionData) throws ImagingException
    {
    	final String methodName = "logout";

        TimingLogPoint point = logger.enteringAPI(this.getClass(), methodName);
        DMSOperationRecorder.startPhaseEvent(point, "IPM API", methodName);
        try {
            // A null session is rejected with TCM-00009 before anything is placed on the thread.
            if  ( sessionData == null)
            {
                throw new ImagingException(Locale.getDefault(), 
                "TCM-00009", new String[0]);
            
            }
            
            // The thread-local is set here because disconnect reads the session from the current
            // thread.
            SessionContext.getThreadLocal().set(sessionData);

            // sanity check for disconnect
            RepositoryManagerFactory.disconnect();
                    
            // increment the logout activity
            DMSActvityCounters.occurred(DMSActvityCounters.Counter.LOGOUT);
        }
        finally {
            SessionContext.getThreadLocal().remove();
            DMSOperationRecorder.stopPhaseEvent(point);
            logger.exitingAPI(point);
        }
    }
    

    /**
     * Builds the user session for a web-service call and enforces HTTPS when credentials were sent
     * in the request itself.
     */
    public UserSession getUserSession(Locale locale) throws ImagingException
    {
        
        Boolean isManualWSSEC = false;
        
        Subject authenticatedSubject = null;
        
        Principal principal = wsLocalContext.getUserPrincipal();
        
        // A missing, unnamed or anonymous container principal means the container did not
        // authenticate the call, so WS-Security headers are processed instead.
        if  ( (principal != null) && (principal.getName() != null)
          && (!principal.getName().equalsIgnoreCase("<anonymous>")) )
        {
            // already authenticated by the container
            authenticatedSubject = SubjectUtil.getCurrentSubject();
        }
        else {
            //Process WS Security processing headers
            isManualWSSEC = true;
            authenticatedSubject = WSSecurityHandler.processHeader(wsLocalContext.getMessageContext());
        }
        
        //Get user session info - get the WLS users and groups off the subject
        UserSession userSession = getUserSession(authenticatedSubject);

        //If the authentication header exists check to ensure https was used
        MessageContext mc = wsLocalContext.getMessageContext();
        // The HTTPS rule applies both to an authorization header and to header-based WS-Security,
        // since both carry credentials in the request.
        HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
        String authHeader = req.getHeader("authorization");
        
        if  ( (authHeader != null) || (isManualWSSEC == true) )
        {
            //See imaging system config property if basic must use https
            IpmSystemConfig imagingSystemConfig = new IpmSystemConfig();
            
            boolean isSSLReq = imagingSystemConfig.getRequireBasicAuthSSL();
            
            if  (isSSLReq) {
                String scheme = req.getScheme();
                // With the configuration flag set, a non-HTTPS request fails with TCM-00013 after
                // the session has been built but before it is returned.
                if  ( !scheme.equalsIgnoreCase("https") ) {
                    throw new ImagingException(locale, "TCM-00013", new String[0]);
                }
            }
        }
        
        return userSession;
    }
    
    public UserSession getUserSession(Subject subject) throws ImagingException
    {
    	final String methodName = "getUserSession";
        try {
            logger.log(Level.FINE, "enterServiceOperation {0}", methodName);
            
            //
            // Extract user's GUID, name and type.
            //
            Set<WLSUserImpl> wlsUserImpls = subject.getPrincipals(WLSUserImpl.class);
            // Takes the first WebLogic user principal; a subject with no such principal makes this
            // throw.
            WLSUserImpl wlsUserImpl = wlsUserImpls.iterator().next(); // current user has one and only one identity.
            SecurityMember user  = new SecurityMember(wlsUserImpl.getGuid(), 
                    wlsUserImpl.getName(), SecurityMember.Type.USER);

            //
            //Extract user's groups, if any. 
            //
            List<SecurityMember> groups = new ArrayList<SecurityMember>();

            Set<WLSGroupImpl> wlsGroupImpls = subject.getPrincipals(WLSGroupImpl.class);
            for (WLSGroupImpl wlsGroupImpl : wlsGroupImpls) {
                // Group members are built from name only; no group GUID is set here.
                groups.add(new SecurityMember(wlsGroupImpl.getName(), 
                        SecurityMember.Type.GROUP));
            }

            //
            //Extract application roles if we're running in OPSS mode.
            //
            List<SecurityMember> roles = new ArrayList<SecurityMember>();

            // Application roles are collected only in OPSS mode; otherwise the role list stays
            // empty.
            if (IpmSecurityManager.isOPSSMode()) {
                Set<JpsApplicationRole> appRoles = JpsAuth.getAllGrantedAppRoles(subject, 
                        PolicyManager.getInstance().getAppIdAsSet());

                for (JpsApplicationRole appRole : appRoles) {
                    roles.add(new SecurityMember(appRole.getName(), 
                            SecurityMember.Type.ROLE));
                }
            }
            return new UserSession(user, groups, roles);
        }
        catch (PolicyStoreException pse) {
            // Policy store failures are wrapped as an ImagingException in the user locale from the
            // session context.
            throw new ImagingException(SessionContext.getUserLocale(), pse);
        }
        finally {
            logger.log(Level.FINE, "exitServiceOperation {0}", methodName);
        }
    }
    
    /**
     * Get information for the user that created this session.
     * 
     * @return User information
     * @throws ImagingException 
     */
    public SecurityMember getUserInfo(SessionData sessionData) throws ImagingException 
    {
    	final String methodName = "getUserInfo";
        try {
            logger.log(Level.FINE, "enterServiceOperation {0}", methodName);
            // The session is put on the thread only for the lookup and always removed afterwards.
            SessionContext.getThreadLocal().set(sessionData);
            return SessionContext.getUser();
        } finally {
            SessionContext.getThreadLocal().remove();
            logger.log(Level.FINE, "exitServiceOperation {0}", methodName);
        }        
    }
    
    /**
     * Get the list of group members that the user for this session belongs to.
     * 
     * @return List of group members for the user of this session
     */
    public List<SecurityMember> getUserGroups(SessionData sessionData) 
    {
    	final String methodName = "getUserGroups";
        try {
            logger.log(Level.FINE, "enterServiceOperation {0}", methodName);

            return sessionData.getGroups();
        } finally {
            logger.log(Level.FINE, "exitServiceOperation {0}", methodName);
        }
    }
    
    /**
     * Get the list of role members that the user for this session belongs to.
     * 
     * @return List of role members for the user of this session
     */
    public List<SecurityMember> getUserRoles(SessionData sessionData) 
    {
    	final String methodName = "getUserRoles";
        try {
            logger.log(Level.FINE, "enterServiceOperation {0}", methodName);

            return sessionData.getRoles();
        } finally {
            logger.log(Level.FINE, "exitServiceOperation {0}", methodName);
        }
    }
}
