package oracle.imaging.security.opss;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;

import oracle.imaging.BaseSecurity;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.security.idm.IMException;
import oracle.security.idm.IdentityStore;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.Role;
import oracle.security.idm.SearchParameters;
import oracle.security.idm.SearchResponse;
import oracle.security.idm.SimpleSearchFilter;
import oracle.security.idm.User;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.ee.JpsPlatformFactory;
import oracle.security.jps.internal.api.util.JpsPrincipalUtil;
import oracle.security.jps.principals.JpsPrincipalType;
import oracle.security.jps.service.idstore.IdentityStoreService;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.util.SubjectUtil;

import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

/**
 * IdentityManager
 * 
 * The purpose of this class is to manage the JPS security identities allowing
 * other classes provide simple methods for getting at the details of a user or
 * group.  In addition, this class caches an instance of the IdentityStoreService
 * returned by JPS which is the interface for adding, deleting and obtaining
 * users and groups details.  
 * 
 */
public class IdentityManager { 

    /**
     * Special name for the UCM admin role 
     */
    public static final String UCM_ADMIN_GROUP_NAME = "admin";

    /**
     * logging object 
     */
    protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);

    /**
     * Singleton instance 
     */
    private static IdentityManager instance = null;

    /**
     * Reference to JPS IdentityStoreService
     */
    protected IdentityStoreService _idStoreService;

    /**
     * Flag indicating whether if we are in a JEE container 
     */
    protected Boolean _inJEEContainer;

    /**
     * Constructor - empty
     */
    protected IdentityManager() {
        super();
    }

    /**
     * Get the singleton instance of IdentityManager
     * 
     * @return result IdentityManager instance
     */
    public static IdentityManager getInstance() {
        
        synchronized (IdentityManager.class) {
            // The singleton is created on first call only; reset sets it back to null so the next
            // call builds a fresh one.
            if (instance == null) instance = new IdentityManager();
            return instance;
        }
        
    }

    /**
     * Reset IdentityManager to empty state
     * 
     * This will set the idstore service and the JEE container flag to null
     */
    public static void reset() {

        // Lock on the class, as getInstance does, so a reset and a first get cannot interleave.
        synchronized (IdentityManager.class) {
            if (instance != null) {
                // set the idstore service and the JEE container flag to null
                instance._idStoreService = null;
                instance._inJEEContainer = null;
                instance = null;            
            }
        }
    }

    /**
     * Is the current user locale associated with an agent? 
     * 
     * @return true  -> Current user associated with agent
     *         false -> Current user not associated with agent
     */
    public static boolean currentUserIsAgent() {
        
        // Without a session the current user is never treated as an agent.
        if (SessionContext.hasSession()) {
            SessionData sessionData = SessionContext.getSessionData();
            return sessionData.isAgent();
        } else return false;
    } 

    /**
     * Returns whether or not the current user locale has admin rights 
     * 
     * @return true   -> Current user has admin rights to UCM
     *         false  -> Current user does not have admin permissions
     * @throws ImagingException
     */
    public static boolean currentUserIsAdmin() throws ImagingException {

        /**
         * Use SystemManager to get the current user's permissions on the
         * applications area; administrator rights there mean admin access
         */
        SystemManager systemManager = new SystemManager(); 
        // Admin status is read from the APPLICATIONS system area only.
        return systemManager.getPermissions(SystemSecurity.SystemArea.APPLICATIONS).getAdministrator();
    }

    /**
     * Refresh any caches in the idm service
     * 
     * @throws ImagingException
     */
    public void refresh() throws ImagingException  {
        LogPoint logPoint = logger.entering(getClass(),"refresh");
        
        // refresh idm service
        getIdStoreService().refresh();
        logger.exiting(logPoint);
    }

    /**
     * Is this a JEE container?
     * 
     * @return true  -> we are in a JEE container
     *         false -> we are not in a JEE container
     * @throws ImagingException
     */
    protected Boolean inJEEContainer() throws ImagingException {
        
        if (_inJEEContainer == null) {
            try {
                // The platform factory is looked up before asking inJEEContainer; a JpsException
                // from it is wrapped, and the flag stays null, so the next call tries again.
                JpsPlatformFactory.getPlatformFactory();
                _inJEEContainer =  JpsPlatformFactory.inJEEContainer();
            } catch (JpsException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
        }
        return _inJEEContainer;
    }

    /** 
     * Get the IdentityStoreService instance.
     * 
     * @return IdentityStoreService
     * @throws ImagingException
     */
    public IdentityStoreService getIdStoreService() throws ImagingException {
        
        // The service is created lazily and cached on the instance; this check is not
        // synchronized, so two threads may each build it once.
        if (_idStoreService == null) {
            LogPoint logPoint = logger.entering(getClass(),"getIdStoreService");

            try {
                JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
                JpsContext ctx = ctxFactory.getContext();
                _idStoreService = (IdentityStoreService)ctx.getServiceInstance(IdentityStoreService.class);
            } catch (JpsException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            } finally {
                logger.exiting(logPoint);
            }
        }
        return _idStoreService;
    }

    /**
     * Gets identity store 
     * 
     * @return IdentityStore from the IdentityStoreService
     * @throws ImagingException
     */
    public IdentityStore getIdentityStore() throws ImagingException {
        
        LogPoint logPoint = logger.entering(getClass(),"getIdentityStore");
        
        try {
            return getIdStoreService().getIdmStore();
        } catch (JpsException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Get the {@link Subject} for the current user.  The Subject will contain the proper JPS Principal that can be used
     * in policy checks to see if the user has access to a given resource.
     * 
     * There are two cases:
     * 
     * 1. Non-JEEContainer case.  In this case we must construct the Principals ourselves from the user and group
     *    information stored in the SessionData.
     * 2. JEEContainer case.  In this case we can simply grab the current Subject.
     *     
     * @return the {@link Subject} for the current user
     * @throws ImagingException
     */
    public Subject getCurrentSubject() throws ImagingException {
        
        Subject subject = null;
        // Inside a container the current Subject comes from JPS and the session data is not read.
        if (inJEEContainer())
            subject = SubjectUtil.getCurrentSubject();
        else {
            SessionData sessionData = SessionContext.getSessionData();        
            Set<Principal> principals = new HashSet<Principal>();
            SecurityMember user = sessionData.getUser();
            // A session with no user still gets a Subject built from its groups alone.
            if (user != null) principals.add(getPrincipal(sessionData.getUser()));
            for (SecurityMember group : sessionData.getGroups()) principals.add(getPrincipal(group));    
            // The Subject is writable (false), and its credential sets start empty.
            subject = new Subject(false, principals, new HashSet<Object>(), new HashSet<Object>());    
        }
        
        return subject;
    }

    /**
     * Create a new {@link Subject} for a given user. The Subject will contain a Set<Principals> representing the user
     * and the users group membership.
     * 
     * @return the Subject for the user held in the {@link SessionData}
     * @throws ImagingException
     */
    public Subject createSubject(SessionData sessionData) throws ImagingException {
        
        // This first Subject is replaced below.
        Subject subject = new Subject();
        Set<Principal> principals = new HashSet<Principal>();
        SecurityMember user = sessionData.getUser();
        if (user != null) principals.add(getPrincipal(sessionData.getUser()));
        for (SecurityMember group : sessionData.getGroups()) principals.add(getPrincipal(group));
        
        subject = new Subject(false, principals, new HashSet<Object>(), new HashSet<Object>());       
        return subject;
    }

    /** 
     * Get the JPS PrincipalEntry for a {@link BaseSecurity} 
     * 
     * @param baseSecurity - focus of the principal activity
     * @return result JPS PrincipalEntry instance
     * @throws ImagingException
     */
    public PrincipalEntry getPrincipalEntry(BaseSecurity baseSecurity) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getPrincipalEntry(Definition.Security)");
                
        try {
            PrincipalEntry principalEntry = null;
            // Roles skip getPrincipal, so verifyApplicationRole can create the application role
            // when it does not yet exist.
            if (baseSecurity.getType() == SecurityMember.Type.ROLE)
                principalEntry = verifyApplicationRole(baseSecurity.getName());
            else {
                Principal principal = getPrincipal(baseSecurity);
                principalEntry = getPrincipalEntry(principal);
            }
            return principalEntry;
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Get the PrincipalEntry for a Principal
     * 
     * @param principal the principal created through IdentityStoreService
     * @return result
     * @throws ImagingException
     */
    public PrincipalEntry getPrincipalEntry(Principal principal) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getPrincipalEntry(Principal)");
        
        try {
            PrincipalEntry principalEntry = null;
            try {
                // Application roles are matched by simple class name, so any Principal class named
                // ApplicationRole, in any package, goes through verifyApplicationRole and may
                // cause the role to be created.
                if (principal.getClass().getSimpleName().equals("ApplicationRole"))
                    principalEntry = verifyApplicationRole(principal.getName());
                else
                    principalEntry = InfoFactory.newPrincipalEntry(principal.getClass().getName(), principal.getName());
            } catch (JpsException e) {
               throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            return principalEntry;
        } finally {  
            logger.exiting(logPoint);
        }
    }
    
    /**
     * Get the Principal for a BaseSecurity 
     * 
     * @param baseSecurity which represents the focus of a given access policy
     * @return Jps Principal representing either a user, group or role.
     * @throws ImagingException
     */
    public Principal getPrincipal(BaseSecurity baseSecurity) throws ImagingException {
        return getPrincipal(baseSecurity.getType(), baseSecurity.getName());
    }
    
    /**
     * Get the Principal for a SecurityMember 
     * 
     * @param securityMember - SecurityMember representing either a user, group or role.
     * @return Jps Principal representing either a user, group or role.
     * @throws ImagingException
     */
    public Principal getPrincipal(SecurityMember securityMember) throws ImagingException {
        return getPrincipal(securityMember.getType(), securityMember.getName());
    }
    
    /**
     * Get the Principal for a user, a group, or a role.
     * 
     * @param memberType - user, group or role
     * @param name
     * @return Jps Principal representing either a user, group or role.
     * @throws ImagingException
     */
    public Principal getPrincipal(SecurityMember.Type memberType, String name) throws ImagingException {
        
        LogPoint logPoint = logger.entering(getClass(),"getPrincipal(SecurityMember.Type, String, String)");
        
        Principal principal = null;
        
        try {
            if (memberType == SecurityMember.Type.USER) {
                User user = getUser(name);
                // The user is looked up even outside a JEE container, so a name missing from the
                // identity store fails with TCM-06012 before any WLSUserImpl is built.
                if (inJEEContainer())
                    principal = JpsPrincipalUtil.getEnterpriseUserPrincipal(user);
                else
                    principal = new WLSUserImpl(name);
                if (principal == null)
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-06012", new String[0]);
            } else if (memberType == SecurityMember.Type.GROUP) {
                // As for users, the group must be found in the store first; a missing group fails
                // with TCM-06015.
                Role role = getRole(name);
                if (inJEEContainer())
                    principal = JpsPrincipalUtil.getEnterpriseRolePrincipal(role);
                else
                    principal = new WLSGroupImpl(name); 
                if (principal == null)
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-06015", new String[0]);
            } else if (memberType == SecurityMember.Type.ROLE) {
                List<AppRoleEntry> appRoleEntries = findAppRoleEntries(name);
                // Only the first matching application role is used; with a name containing "*" the
                // choice depends on the order the policy store returns.
                if (appRoleEntries.size() > 0)
                    principal = JpsPrincipalUtil.getPrincipal(appRoleEntries.get(0));
                if (principal == null)
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-06022", new String[]{name});
            }
    
            return principal;
        } catch (ImagingException e) {
            throw e;
        } catch (Throwable e) {
            throw new ImagingException (SessionContext.getUserLocale(), e);
        } finally {  
            logger.exiting(logPoint);
        }
    }

    /**
     * Get a SecurityMember from a login name.
     * 
     * Throws an exception if no user matches the given name.
     *
     * @param userName must be the "login" name of the user you are searching for.
     * @return a SecurityMember instance
     * @throws ImagingException
     */
    public SecurityMember getUserMemberByName(String userName) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getUserMemberByName");
        
        // make sure we only get the first one!
        try {
            // A user name containing the store's wildcard can match several users; the list is
            // ordered by SecurityMember's natural order and the first one is returned.
            List<SecurityMember> securityMembers = findUserMembers(userName);
            if (securityMembers.size() < 1) {
                throw new ImagingException(SessionContext.getUserLocale(),
                                            "TCM-06012",
                                            new String[]{userName});
            }
            return securityMembers.get(0);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Get a user from IDSTORE by user name
     * 
     * @param name - user name
     * @return user - IDSTORE user
     * @throws ImagingException
     */
    public User getUser(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getUser");
        try {
             // Searches on the NAME attribute and returns the first hit, so a wildcard name gives
             // whichever user the store lists first.
             List<User> users = findUsers("NAME", name);
             if (users.size() < 1) {
                 throw new ImagingException(SessionContext.getUserLocale(),
                                            "TCM-06012",
                                            new String[]{name});
             }
            
             return users.get(0);
        } finally {
            logger.exiting(logPoint);   
        }
    }

    /**
     * Get a SecurityMember from a GUID. 
     * 
     * @param GUID
     * @param name
     * @return result
     * @throws ImagingException
     */
    public SecurityMember getUserMemberByGUID(String GUID, String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getUserMemberByGUID");
        
        try {
            User user = getUserByGUID(GUID, name);
            // The member carries both the GUID and the profile user name, unlike findUserMembers
            // which sets only the name.
            return new SecurityMember(user.getGUID(), user.getUserProfile().getUserName(), SecurityMember.Type.USER);
        } catch (IMException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Get a user from IDSTORE by GUID
     * 
     * @param GUID
     * @param name Identifies user being searched if it was unable to be found by GUID
     * @return user - IDSTORE User
     * @throws ImagingException
     */
    public User getUserByGUID(String GUID, String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getUserByGUID");
        
        try {
             List<User> users = findUsers("GUID", GUID);
             if (users.size() < 1) {
                 String item;
                 // The message names the user with its GUID in brackets, for example "jdoe(1234)",
                 // "jdoe(<null>)" when the GUID is null, or "GUID(1234)" when no name is given.
                 if (name != null && !name.isEmpty()) {
                     if (null == GUID) {
                         item = name + "(<null>)";
                     } else {
                         item = name + "(" + GUID + ")";
                     }
                 } else {
                     item = "GUID" + "(" + GUID  + ")";
                 }
                 
                 throw new ImagingException(SessionContext.getUserLocale(),
                                            "TCM-06012",
                                             new String[]{item});
             }

             return users.get(0);
        } finally {
            logger.exiting(logPoint);   
        }
    }
    
    /**
     * Search the WLSIdentityStore for users matching a given filter
     * 
     * @param userFilter a regular expression that can be used as a filter input when searching for a user
     * @return a list of unique users as {@link SecurityMember} objects
     * @throws ImagingException
     */
    public List<SecurityMember> findUserMembers(String userFilter) throws ImagingException {
     
        LogPoint logPoint = logger.entering(getClass(),"findUserMembers");
        
        try {
            // A TreeSet drops duplicate members and sorts them, so the list returned is in
            // SecurityMember's natural order.
            Set<SecurityMember> securityMembers = new TreeSet<SecurityMember>();
            List<User> policyStoreUsers = findUsers("USER_NAME", userFilter);
            
            for (User policyStoreUser : policyStoreUsers) {
                securityMembers.add(new SecurityMember(policyStoreUser.getUserProfile().getUserName(), SecurityMember.Type.USER));
            }

            return new ArrayList<SecurityMember>(securityMembers);
            
        } catch (IMException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);   
        }
    }

    /**
     * Search the WLSIdentityStore for users matching a given filter
     * 
     * @param userProfile the profile to be checked for each user
     * @param userFilter a filter input when searching for a user, replaced by the wildcard if it is null or ""
     * @return the users found
     * @throws ImagingException
     */
    public List<User> findUsers(String userProfile, String userFilter) throws ImagingException {
     
        LogPoint logPoint = logger.entering(getClass(),"findUsers");
        List<User> users = new ArrayList<User>();
         
        try {
            IdentityStore identityStore = getIdentityStore();
            // The first argument names the attribute to search on; the callers pass "NAME", "GUID"
            // or "USER_NAME".
            SimpleSearchFilter searchFilter = identityStore.getSimpleSearchFilter(userProfile, 1, null);
            searchFilter.setValue(userFilter);

            // A null or empty filter is replaced by the store's wildcard character, so every user
            // is returned.
            if (userFilter == null || userFilter.equals("")) 
                userFilter = searchFilter.getWildCardChar();
            searchFilter.setValue(userFilter);
        
            SearchParameters params = new SearchParameters();
            params.setFilter(searchFilter);

            SearchResponse searchResponse = null;
            try {
                searchResponse = identityStore.searchUsers(params);
            } catch (IMException e) {
                // No matching user gives an empty list, not an error.
                if (e instanceof ObjectNotFoundException) {
                    logger.fine(logPoint, "No users found matching: " + userFilter);
                    return users;
                }
                throw new ImagingException(SessionContext.getUserLocale(), e);  
            }
            
            while (searchResponse.hasNext()) {
                // Each result is cast to User; another kind of object would cause a
                // ClassCastException, which is wrapped below.
                User user = (User) searchResponse.next();                   
                users.add(user);                   
            }
            return users;

        } catch (ImagingException e) {
            throw e;
        } catch (Throwable e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Get a group member by name.
     * @param name
     * @return the first matching group as a SecurityMember
     * @throws ImagingException
     */
    public SecurityMember getGroupMemberByName(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getGroupMemberByName");
        
        try {
            // The group list is sorted, so with a wildcard name the first group in that order is
            // returned.
            List<SecurityMember> securityMembers = findGroupMembers(name);
            if (securityMembers.size() < 1) {
                throw new ImagingException(SessionContext.getUserLocale(),
                                            "TCM-06015",
                                            new String[]{name});
            }
            return securityMembers.get(0);
        } finally {
            logger.exiting(logPoint);
        }
    }
    
    /**
     * Get an application role member by name.
     * @param name
     * @return the first matching application role as a SecurityMember
     * @throws ImagingException
     */
    public SecurityMember getAppRoleMemberByName(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getGroupMemberByName");
        
        try {
            // The role list is sorted, so with a wildcard name the first role in that order is
            // returned.
            List<SecurityMember> securityMembers = findAppRoleMembers(name);
            if (securityMembers.size() < 1) {
                throw new ImagingException(SessionContext.getUserLocale(),
                                            "TCM-06022",
                                            new String[]{name});
            }
            return securityMembers.get(0);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Get the type of {@link SecurityMember} from a JpsPrincipal, either USER, GROUP or ROLE.
     * 
     * @param principalEntry -  JPS PrincipalEntry
     * @return SecurityMember.Type enum
     * @throws ImagingException
     */
    public SecurityMember.Type getSecurityMemberType(PrincipalEntry principalEntry) throws ImagingException {                
        LogPoint logPoint = logger.entering(getClass(),"getSecurityMemberType");
    
        String principalType = principalEntry.getType();
        SecurityMember.Type type = null;
        if (principalType == null) {
            // The name and the text "null" fill the message arguments.
            throw new ImagingException(SessionContext.getUserLocale(),
                                        "TCM-06019",
                                        new String[]{principalEntry.getName(), "null"});
        }
        // The type string holds a principal class name; the WebLogic class names come from
        // principals made outside a JEE container, the JPS types from those made inside one.
        if (principalType.equals("weblogic.security.principal.WLSGroupImpl") ||
            principalType.equals(JpsPrincipalType.JPS_ENTERPRISE_ROLE.toString())) {
            type = SecurityMember.Type.GROUP;
        } else if (principalType.equals("weblogic.security.principal.WLSUserImpl") ||
                principalType.equals(JpsPrincipalType.JPS_USER.toString())) {
            type = SecurityMember.Type.USER;
        } else if (principalType.equals(JpsPrincipalType.JPS_APPLICATION_ROLE.toString())) {
            type = SecurityMember.Type.ROLE;
        } else {
            // Any other principal type is rejected and the type string is put in the error
            // message.
            throw new ImagingException(SessionContext.getUserLocale(),
                                        "TCM-06019",
                                        new String[]{principalEntry.getName(), principalType});
        }

        logger.exiting(logPoint);
        return type;
    }

    /**
     * Get a role from IDSTORE
     * 
     * @param name - role name
     * @return role
     * @throws ImagingException
     */
    public Role getRole(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"getRole");
        try {
             // May return the "authenticated" role even when the store holds no such role, but
             // never the admin group.
             List<Role> policyRoles = findRolesByName(name);
             if (policyRoles.size() < 1) {
                 throw new ImagingException(SessionContext.getUserLocale(), 
                                            "TCM-06015", 
                                            new String[]{name});
             }
            
             return policyRoles.get(0);
        } finally {
            logger.exiting(logPoint);   
        }
    }
    
    /**
     * Search the WLSIdentityStore for roles matching a given filter
     * 
     * @param groupFilter a regular expression that can be used as a filter input when searching for a group
     * @return a list of unique groups as {@link SecurityMember} objects
     * @throws ImagingException
     */
    public List<SecurityMember> findGroupMembers(String groupFilter) throws ImagingException {
     
        LogPoint logPoint = logger.entering(getClass(),"findGroupMembers");
        
        try {
            // Duplicates are dropped and the groups sorted by SecurityMember's natural order.
            Set<SecurityMember> securityMembers = new TreeSet<SecurityMember>();
            List<Role> policyRoles = findRolesByName(groupFilter);
            
            for (Role policyStoreRole : policyRoles) {
                securityMembers.add(new SecurityMember(policyStoreRole.getName(), SecurityMember.Type.GROUP));
            }

            return new ArrayList<SecurityMember>(securityMembers);
        } catch (IMException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }
    
    /**
     * Find application roles with entries matching a given filter
     * 
     * @param appRoleFilter a regular expression that can be used as a filter input when searching for role names
     * @return a list of unique application roles as {@link SecurityMember} objects
     * @throws ImagingException
     */
    public List<SecurityMember> findAppRoleMembers(String appRoleFilter) throws ImagingException {   
        LogPoint logPoint = logger.entering(getClass(),"findAppRoleMembers");
        
        try {
            List<AppRoleEntry> appRoleEntries = findAppRoleEntries(appRoleFilter);
            // Duplicates are dropped and the roles sorted by SecurityMember's natural order.
            Set<SecurityMember> securityMembers = new TreeSet<SecurityMember>();
            
            for (AppRoleEntry appRoleEntry : appRoleEntries) {
                securityMembers.add(new SecurityMember(appRoleEntry.getName(), SecurityMember.Type.ROLE));
            }
    
            return new ArrayList<SecurityMember>(securityMembers);
        } finally {
            logger.exiting(logPoint);
        }
    }
    
    /**
     * Search the WLSIdentityStore for roles based on a given filter
     * 
     * @param roleFilter a regular expression that can be used as a filter input when searching for a group
     * @return a list of unique groups
     * @throws ImagingException
     */
    public List<Role> findRolesByName(String roleFilter) throws ImagingException {
     
        LogPoint logPoint = logger.entering(getClass(),"findRoles");
        
        try {      
            List<Role> roles = new ArrayList<Role>();
            
            IdentityStore identityStore = getIdentityStore();
            SimpleSearchFilter searchFilter = identityStore.getSimpleSearchFilter("ROLE_NAME", 1, null);
            
            if (roleFilter == null || roleFilter.equals("")) 
                roleFilter = searchFilter.getWildCardChar();
            searchFilter.setValue(roleFilter);
        
            SearchParameters params = new SearchParameters();
            params.setFilter(searchFilter);

            SearchResponse searchResponse = null;
            try {
                // The first argument is the search scope passed to the identity store.
                searchResponse = identityStore.searchRoles(1, params);
            } catch (IMException e) {
                // ObjectNotFoundException means nothing matched; the response stays null and the
                // method goes on, so "authenticated" may still be added.
                if (! (e instanceof ObjectNotFoundException)) {
                    throw new ImagingException(SessionContext.getUserLocale(), e);
                }
            }
            
            boolean authenticatedRole = false;
            if (searchResponse != null) {
                while (searchResponse.hasNext()) {
                    Role role = (Role) searchResponse.next();       
                    // don't return the admin role as one we want to associate users with
                    if (!isAdminGroup(role.getName())) {     
                        roles.add(role);
                        if(role.getName().equalsIgnoreCase("authenticated")){
                            authenticatedRole = true;
                        }
                    }
                }
            }
            // add the authenticated group if it was not returned but the filter matches it
            if (!authenticatedRole) {
                boolean addAuthenticatedGroup = false;

                // By this point an empty or null filter has already been swapped for the store's
                // wildcard character, so the wildcard case is decided by the regular expression
                // below.
                if (roleFilter == null || roleFilter.isEmpty() || roleFilter.equalsIgnoreCase("authenticated")) {
                    addAuthenticatedGroup = true;
                } else {
                    // turn the wildcards into a regular expression and check if the filter matches "authenticated"
                    roleFilter = roleFilter.replace("*", "(.*)").toLowerCase();
                    // The filter is lowercased and each "*" becomes "(.*)", so a filter such as
                    // "Auth*" becomes "auth(.*)" and matches; String.matches needs the whole word
                    // to match, so "auth" alone does not.
                    addAuthenticatedGroup = "authenticated".matches(roleFilter);
                }
                if (addAuthenticatedGroup) {
                    // The "authenticated" role is built through the role manager and added to the
                    // results, so callers can select it even when the store search does not list
                    // it.
                    roles.add(identityStore.getRoleManager().createRole("authenticated"));
                }
            }
            return roles;

        } catch (ImagingException e) {
            throw e;
        } catch (Throwable e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint); 
        }
    }

    /**
     * Search for application roles that match a given filter
     * 
     * @param appRoleFilter a regular expression that can be used as a filter input when searching roles
     * @return a list of matching application role entries
     * @throws ImagingException
     */
    public List<AppRoleEntry> findAppRoleEntries(String appRoleFilter) throws ImagingException {     
        LogPoint logPoint = logger.entering(getClass(),"findAppRoleEntries");

        try {
            
            List<AppRoleEntry> appRoleEntries;
            // A null or empty filter becomes "*", so all application roles are searched.
            if(appRoleFilter == null || appRoleFilter.isEmpty())
               appRoleFilter = "*";
           logger.fine("$$$$Calling SearchAppRoles with filter " + appRoleFilter);
           appRoleEntries = PolicyManager.getInstance().searchAppRoles(PolicyManager.getInstance().getAppPolicy().getAppRoleManager(), appRoleFilter);
           // A null result from the policy manager becomes an empty list, so callers can check
           // size without a null test.
           if(appRoleEntries == null){
               appRoleEntries = new ArrayList<AppRoleEntry>();
           }
            return appRoleEntries;
        } catch (ImagingException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Is this the UCM admin group?
     * 
     * @param groupName
     * @return true -> this group has UCM admin rights
     *         false -> this group does not have admin rights
     */
    protected boolean isAdminGroup(String groupName) {
        
        // Compared ignoring case, so "Admin" and "ADMIN" also count as the admin group.
        return groupName.equalsIgnoreCase(UCM_ADMIN_GROUP_NAME);
    }
    
    /**
     * Check if an application role is available or not, if not available, create one 
     * @param name - application role name
     * @return the PrincipalEntry of the existing or created application role
     * @throws ImagingException
     */
    public PrincipalEntry verifyApplicationRole(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(),"verifyApplicationRole");
        
        try {
            PrincipalEntry principalEntry = null;
            
            try {
                 // check if the application role is available
                 principalEntry =  PolicyManager.getInstance().getAppRole(PolicyManager.getInstance().getAppPolicy().getAppRoleManager(), name);
             } catch (ImagingException e){
                 // not available, create a new one
                 principalEntry = PolicyManager.getInstance().createAppRole(PolicyManager.getInstance().getAppPolicy().getAppRoleManager(), name);
             }
             return principalEntry;
        } catch (Exception e) {
            throw new ImagingException (SessionContext.getUserLocale(), e);
        } finally {  
            logger.exiting(logPoint);
        }
    }

}
