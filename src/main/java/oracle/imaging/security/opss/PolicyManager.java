/*
 * Gives the imaging application one shared entry point to the JPS policy store: it finds the store
 * in the current JPS context, opens the application policy for a cached application id, and reads,
 * grants, revokes and deletes resource permissions for principals. Each call into the store runs
 * inside an AccessController.doPrivileged helper, which unwraps PrivilegedActionException back
 * into the store's own exception types; the public methods then turn those into ImagingException.
 * Whether the store type is XML decides how grants are searched and how cascading deletes run.
 * Helper methods also convert permission entries to and from Definition and Document permission
 * objects. They check security members against IdentityManager and turn wildcard filters into
 * application role searches.
 */
package oracle.imaging.security.opss;

import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.Subject;

import oracle.imaging.Application;
import oracle.imaging.BasePermissions;
import oracle.imaging.BaseSecurity;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.security.idm.IdentityStore;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.Role;
import oracle.security.idm.SearchResponse;
import oracle.security.idm.User;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.internal.api.runtime.AppSecurityContext;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.search.SearchQuery;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.PolicyStoreType;
import oracle.security.jps.service.policystore.entitymanager.AppRoleManager;
import oracle.security.jps.service.policystore.entitymanager.GrantManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.search.AppRoleSearchQuery;
import oracle.security.jps.service.policystore.search.ComparatorType;
import oracle.security.jps.service.policystore.search.GrantSearchQuery;
import oracle.security.jps.util.JpsAuth;

/**
 * PolicyManager extends JPS policy-handling of grants and resources
 * to make them specific to document security semantics.
 */
public class PolicyManager
{
  /**
   * Security logger; methods take a LogPoint from entering and hand it to exiting in a finally
   * block, so the exit is recorded even when an exception escapes.
   */
  protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);

  /**
   * Process-wide instance, created lazily by getInstance and cleared by reset; both read and write
   * it only while holding the class lock.
   */
  private static PolicyManager instance = null;
  /**
   * Helper used by deleteResource to load the resource entry before its grants are removed.
   */
  protected ResourceUtil resourceUtil = new ResourceUtil();
  /**
   * Application id cached by the first getAppId call; it belongs to the instance, so after reset
   * the next instance resolves it again.
   */
  private String appId = null;
  /**
   * One-element set holding the cached application id, filled lazily by getAppIdAsSet for JPS
   * calls that take a set of ids.
   */
  private Set<String> appIdSet = new HashSet<String>();

  /**
   * Protected so subclasses can be built; getInstance itself only ever creates the base class.
   */
  protected PolicyManager()
  {

  }

  /**
   * Creates the shared instance under the class lock, so two threads making the first call at once
   * cannot create two; later calls return the same object until reset.
   */
  public static PolicyManager getInstance()
  {
    synchronized (PolicyManager.class)
    {
      if (null == instance)
      {
        instance = new PolicyManager();
      }
      return instance;
    }
  }

  /**
   * Drops the shared instance so the next getInstance builds a new one with empty id caches; code
   * still holding the old reference keeps using it.
   */
  public static void reset()
  {
    synchronized (PolicyManager.class)
    {
      if (null != instance)
      {
        instance = null;
      }
    }
  }

  /**
   * Returns an instance of this identity manager, providing access to
   * IdentityStore functionality for Principals.
   *
   * @return instance of IdentityManager
   */
  public IdentityManager getIdentityManager()
  {
    return IdentityManager.getInstance();
  }

  /**
   * Returns the application's policy store.
   *
   * @return application's policy store
   * @throws oracle.imaging.ImagingException
   *          if store not available
   */
  public PolicyStore getPolicyStore() throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getPolicyStore");
    try
    {
      PolicyStore policyStore = null;

      // The policy store is fetched as a service of the current JPS context; a null context and a
      // missing service both end in TCM-06013.
      JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
      JpsContext ctx = ctxFactory.getContext();
      if (ctx != null)
      {
        policyStore = (PolicyStore) ctx.getServiceInstance(PolicyStore.class);
      }
      if (null == policyStore)
      {
        throw new ImagingException(SessionContext.getUserLocale(),"TCM-06013");
      }
      return policyStore;
    }
    catch (final Throwable e)
    {
      // Every failure, including the TCM-06013 exception thrown just above, is caught here and
      // rethrown as an ImagingException that wraps it, so callers only see that type.
      throw new ImagingException(SessionContext.getUserLocale(),e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Resolves the id from AppSecurityContext once and caches it; if the context yields null,
   * 'imaging' is cached instead, so later calls neither query the context again nor repeat the
   * warning.
   */
  private String getAppId() throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getAppId");
    try
    {
      if (appId == null)
      {
        appId = AppSecurityContext.getApplicationID();
        if (logger.isLoggable(Level.FINE))
        {
          logger.fine(logPoint, "AppSecurityContext appId: " + appId);
        }
        if (appId == null)
        {
          appId = "imaging";
          logger.warning(logPoint,"Unable get the AppSecurityContext appId, defaulting to 'imaging'.");
        }
      }
      return appId;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  public Set<String> getAppIdAsSet() throws ImagingException
  {
    // The id is added only while the set is empty, so repeated calls return the same set object
    // holding one entry.
    if (appIdSet.size() <= 0)
    {
      appIdSet.add(getAppId());
    }
    return appIdSet;
  }

  /**
   * Returns the <tt>ApplicationPolicy</tt> object
   * for the application
   */
  public ApplicationPolicy getAppPolicy() throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getAppPolicy");
    try
    {
      // Resolves the store and the id on each call; the PolicyStoreException from the privileged
      // lookup is caught as JpsException and wrapped as ImagingException.
      return privilegedGetApplicationPolicy(getPolicyStore(), getAppId());
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Runs the store lookup inside doPrivileged so it executes with this code's own permissions
   * rather than those of every caller on the stack; the checked exception thrown by run comes back
   * wrapped in PrivilegedActionException and is unwrapped to PolicyStoreException.
   */
  private ApplicationPolicy privilegedGetApplicationPolicy(final PolicyStore policyStore,
                                                           final String appId)
      throws PolicyStoreException
  {
    try
    {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<ApplicationPolicy>()
          {
            public ApplicationPolicy run() throws PolicyStoreException
            {
              return policyStore.getApplicationPolicy(appId);
            }
          });
    }
    catch (PrivilegedActionException e)
    {
      throw (PolicyStoreException) e.getException();
    }
  }

  /**
   * Looks up one application role by name through the given role manager, with privileges, and
   * turns store failures into ImagingException.
   */
  public PrincipalEntry getAppRole(final AppRoleManager appRoleMgr,
                                   final String name) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getAppRole");
    try
    {
      return privilegedGetAppRole(appRoleMgr, name);
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Same doPrivileged and unwrapping pattern as privilegedGetApplicationPolicy, applied to the
   * role lookup.
   */
  private PrincipalEntry privilegedGetAppRole(final AppRoleManager appRoleMgr,
                                              final String name)
      throws PolicyStoreException
  {
    try
    {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<PrincipalEntry>()
          {
            public PrincipalEntry run() throws PolicyStoreException
            {
              return appRoleMgr.getAppRole(name);
            }
          });
    }
    catch (PrivilegedActionException e)
    {
      throw (PolicyStoreException) e.getException();
    }
  }

  /**
   * Creates an application role with privileges; store failures become ImagingException.
   */
  public PrincipalEntry createAppRole(final AppRoleManager appRoleMgr,
                                      final String name)
      throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "createAppRole");
    try
    {
      return privilegedCreateAppRole(appRoleMgr, name);
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  private PrincipalEntry privilegedCreateAppRole(final AppRoleManager appRoleMgr,
                                                 final String name)
      throws PolicyStoreException
  {
    try
    {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<PrincipalEntry>()
          {
            public PrincipalEntry run() throws PolicyStoreException
            {
              // The role name is passed as both of the first two arguments, and null as the third.
              return appRoleMgr.createAppRole(name, name, null);
            }
          });
    }
    catch (PrivilegedActionException e)
    {
      throw (PolicyStoreException) e.getException();
    }
  }

  /**
   * Searches application roles by a name filter in which '*' stands for any run of characters; the
   * filter must not be null, because indexOf is called on it.
   */
  public List<AppRoleEntry> searchAppRoles(final AppRoleManager appRoleMgr,
                                           final String appRoleFilter)
      throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "searchAppRoles");
    try
    {
      return privilegedSearchAppRoles(appRoleMgr, appRoleFilter);
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  private List<AppRoleEntry> privilegedSearchAppRoles(final AppRoleManager appRoleMgr,
                                                      final String appRoleFilter)
      throws PolicyStoreException
  {
    final LogPoint logPoint = logger.entering(getClass(), "privilegedSearchAppRoles");
    try
    {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<List<AppRoleEntry>>()
          {
            public List<AppRoleEntry> run() throws PolicyStoreException
            {
              // Builds one name condition per wildcard segment, and the outer AppRoleSearchQuery
              // below combines them into one search.
              final List queryList = getQueryList(appRoleFilter);
              logger.info(logPoint, "$$$$The querylist returned is " + queryList);
              final AppRoleSearchQuery query = new AppRoleSearchQuery(queryList,
                  false, false);
              logger.info(logPoint,
                  "$$$$Trying to search with new API which uses AppRoleManager");
              return appRoleMgr.getAppRoles(query);
            }

            // Turns the filter into name conditions. Example 'ab*cd*ef': split gives [ab, cd, ef];
            // 'ab' comes first and the filter does not start with '*', so it is BEGINS_WITH; 'ef'
            // comes last and the filter does not end with '*', so it is ENDS_WITH; 'cd' is
            // CONTAINED_IN. A filter with no '*' becomes a single EXACT condition.
            private ArrayList getQueryList(final String appRoleFilter)
            {
              final ArrayList queryList = new ArrayList();

              if (appRoleFilter.indexOf("*") != -1)
              {
                // split keeps a leading empty string but drops trailing ones: '*ab*' gives ['',
                // 'ab'], and a filter made only of stars gives an empty array, which leaves the
                // query list empty.
                final String[] appRoleFilterArray = appRoleFilter.split("\\*");
                logger.info(logPoint,
                    "$$$$appRoleFilterArray length is "
                        + appRoleFilterArray.length);
                boolean startsWithStar = false;
                boolean endsWithStar = false;

                if (appRoleFilter.endsWith("*"))
                {
                  endsWithStar = true;
                }

                if (appRoleFilter.startsWith("*"))
                {
                  startsWithStar = true;
                }

                for (int i = 0; i < appRoleFilterArray.length; i++)
                {

                  // Empty segments come from a leading '*' or from adjacent stars, as in 'a**b'
                  // giving [a, '', b]; they add no condition.
                  if (!appRoleFilterArray[i].equals(""))
                  {

                    // The first segment is tied to the start only when no star comes before it;
                    // with a leading star the segment falls through to the branches below.
                    if (i == 0 && !startsWithStar)
                    {
                      queryList.add(new AppRoleSearchQuery(
                          AppRoleSearchQuery.SEARCH_PROPERTY.NAME, false,
                          ComparatorType.EQUALITY, appRoleFilterArray[i],
                          SearchQuery.MATCHER.BEGINS_WITH));
                    }
                    else if (i == appRoleFilterArray.length - 1 && !endsWithStar)
                    {
                      // The last segment is tied to the end only when the filter does not end with
                      // '*'; for '*ab' the split gives ['', 'ab'] and 'ab' becomes ENDS_WITH.
                      queryList.add(new AppRoleSearchQuery(
                          AppRoleSearchQuery.SEARCH_PROPERTY.NAME, false,
                          ComparatorType.EQUALITY, appRoleFilterArray[i],
                          SearchQuery.MATCHER.ENDS_WITH));
                    }
                    else
                    {
                      // Middle segments, and any segment with a star on both sides such as 'ab' in
                      // '*ab*', only have to appear somewhere in the name.
                      queryList.add(new AppRoleSearchQuery(
                          AppRoleSearchQuery.SEARCH_PROPERTY.NAME, false,
                          ComparatorType.EQUALITY, appRoleFilterArray[i],
                          SearchQuery.MATCHER.CONTAINED_IN));
                    }

                  }
                }
              }
              else
              {
                // Without a wildcard the whole filter must equal the role name.
                queryList.add(new AppRoleSearchQuery(
                    AppRoleSearchQuery.SEARCH_PROPERTY.NAME, false,
                    ComparatorType.EQUALITY, appRoleFilter,
                    SearchQuery.MATCHER.EXACT));

              }
              return queryList;
            }

          });
    }
    catch (PrivilegedActionException e)
    {
      throw (PolicyStoreException) e.getException();
    }
  }

  /**
   * Gets the grant manager from the application policy and runs the search with privileges; the
   * result is wrapped as unmodifiable, so callers must copy it before changing it.
   */
  public List<GrantEntry> getGrants(final GrantSearchQuery query)
      throws ImagingException, PolicyStoreException
  {
    LogPoint logPoint = logger.entering(getClass(), "getGrantManager");
    try
    {
      final GrantManager grantManager = (GrantManager) getAppPolicy().getEntityManager(
          GrantManager.class);
      return Collections.unmodifiableList(privilegedGetGrants(grantManager, query));
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Same doPrivileged and unwrapping pattern as the other privileged helpers, applied to the grant
   * search.
   */
  private List<GrantEntry> privilegedGetGrants(final GrantManager grantManager,
                                               final GrantSearchQuery query)
      throws PolicyStoreException
  {
    try
    {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<List<GrantEntry>>()
          {
            public List<GrantEntry> run() throws PolicyStoreException
            {
              return grantManager.getGrants(query);
            }
          });
    }
    catch (PrivilegedActionException e)
    {
      throw (PolicyStoreException) e.getException();
    }
  }

  /**
   * Returns the user's security groups.
   *
   * @param userName user name
   * @return list of security groups for user
   * @throws ImagingException if unable to find user or group permissions for user are not available
   */
  public List<SecurityMember> getUserSecurityGroupMembers(String userName) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getUserSecurityGroupMembers");
    try
    {
      ArrayList<SecurityMember> policies = new ArrayList<SecurityMember>();

      // Create user object.
      List<User> users = getIdentityManager().findUsers("USER_NAME", userName);

      // No user with that name gives TCM-06012; if several users match, only the first is used.
      if (users.size() < 1)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06012",userName);
      }

      User user = users.get(0);

      // Add all assigned group.
      Principal principal = user.getPrincipal();
      // Without a principal the role manager has nothing to query, so TCM-06014 is raised.
      if (principal == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06014");
      }

      // Retrieve roles specifically granted to a principal.
      // The indirect option is skipped.
      try
      {
        IdentityStore identityStore = getIdentityManager().getIdentityStore();
        SearchResponse roleResp = identityStore.getRoleManager()
            .getGrantedRoles(principal, false);
        while (roleResp.hasNext())
        {
          // Each role granted directly is added as a GROUP member, in the order the search
          // response returns them.
          Role role = (Role) roleResp.next();

          policies.add(new SecurityMember(role.getName(), SecurityMember.Type.GROUP));
        }
      }
      catch (ObjectNotFoundException e)
      {
        // A principal the role manager cannot find is logged and skipped, so the method returns
        // the roles collected so far, possibly none, instead of failing.
        ExceptionHandler.logAndIgnoreException(logPoint,e);
      }

      // The list of names is built only when FINEST logging is on, which avoids the string work
      // otherwise.
      if (logger.isLoggable(Level.FINEST))
      {
        StringBuilder assignedRoles = new StringBuilder("Assigned groups for user "
            + user.getUserProfile().getUserName() + ":");
        String newLine = System.getProperty("line.separator") + "  ";

        for (SecurityMember group : policies)
        {
          assignedRoles.append(newLine + group.getName());
        }
        logger.finest(logPoint, assignedRoles.toString());
      }
      return policies;
    }
    catch (final Throwable e)
    {
      // Every exception from the steps above, including TCM-06012 and TCM-06014, reaches callers
      // wrapped in a new ImagingException.
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Returns the application roles granted to the session's user as ROLE members; outside OPSS mode
   * the list is empty. The subject is built from the session data and checked against the one
   * application id from getAppIdAsSet.
   */
  public List<SecurityMember> getUserSecurityRoleMembers(final SessionData sessionData)
      throws ImagingException
  {
    logger.entering(getClass(), "getUserSecurityRoleMembers");
    try
    {
      List<SecurityMember> roles = new ArrayList<SecurityMember>();

      if (IpmSecurityManager.isOPSSMode())
      {
        Subject subject = IdentityManager.getInstance().createSubject(sessionData);
        Set<JpsApplicationRole> appRoles = JpsAuth
            .getAllGrantedAppRoles(subject, getInstance().getAppIdAsSet());
        for (JpsApplicationRole appRole : appRoles)
        {
          roles.add(new SecurityMember(appRole.getName(), SecurityMember.Type.ROLE));
        }
      }
      return roles;
    }
    catch (PolicyStoreException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
  }

  /**
   * Ensures that the item (user or group) specified does exist.
   * Update exists for security member and user.
   *
   * @param baseSecurity user or group object
   * @throws PolicyManagerEnsureException if error occurs
   */
  public void ensureSecurityItem(BaseSecurity baseSecurity) throws PolicyManagerEnsureException
  {
    LogPoint logPoint = logger.entering(getClass(), "ensureSecurityItem");
    try
    {
      if (baseSecurity == null)
      {
        // A null item is rejected with VM-04008 before any field is read.
        throw new PolicyManagerEnsureException("VM-04008");
      }
      String name = baseSecurity.getName();
      // In OPSS mode a document security entry typed GROUP is changed to ROLE before validation,
      // so the item passed in is changed in place and the checks below read the type after that
      // change.
      if(baseSecurity instanceof Application.DocumentSecurity && IpmSecurityManager.isOPSSMode() &&
          baseSecurity.getType() == SecurityMember.Type.GROUP)
      {
        baseSecurity.setType(SecurityMember.Type.ROLE);
        logger.warning(logPoint, "The Document Security Object '" + baseSecurity.getName() +
            "' has automatically been converted from type GROUP to ROLE because only role types " +
            "are support in OPSS mode for Document Security.");
      }
      SecurityMember.Type type = baseSecurity.getType();
      // Type is checked before name, so an item missing both is reported as VM-04004.
      if (type == null)
      {
        throw new PolicyManagerEnsureException("VM-04004", name);
      }
      if ((name == null) || (name.isEmpty()))
      {
        throw new PolicyManagerEnsureException("VM-04012");
      }
      SecurityMember securityMember = null;
      try
      {
        // Users and groups are resolved through IdentityManager's user and group lookups; only the
        // role branch below needs OPSS mode.
        if (type.equals(SecurityMember.Type.USER))
        {
          securityMember = getIdentityManager().getUserMemberByName(name);
        }
        else if (type.equals(SecurityMember.Type.GROUP))
        {
          if(baseSecurity instanceof Application.DocumentSecurity && IpmSecurityManager.isOPSSMode())
          {
            // A GROUP-typed document security entry in OPSS mode raises TCM-06024, which the outer
            // catch turns into VM-04014.
            throw new ImagingException(SessionContext.getUserLocale(),"TCM-06024", new String[]{name});
          }
          securityMember = getIdentityManager().getGroupMemberByName(name);
        }
        else
        {
          // Any type other than USER or GROUP is handled as a role, and a role requires OPSS mode;
          // otherwise TCM-06023 is raised.
          if (!IpmSecurityManager.isOPSSMode())
          {
            throw new ImagingException(SessionContext.getUserLocale(),"TCM-06023", new String[]{name});
          }
          try
          {
            securityMember = getIdentityManager().getAppRoleMemberByName(name);
          }
          catch (ImagingException e)
          {
            // TCM-06022 from the role lookup is tolerated: securityMember stays null and the item
            // is kept unchanged; any other code is passed on.
            if (e.getExceptionCode().equalsIgnoreCase("TCM-06022"))
            {
              ExceptionHandler.logAndIgnoreException(e);
            }
            else
            {
              throw e;
            }
          }
        }
      }
      catch (ImagingException e)
      {
        // Lookup failures leave as VM-04014 with the original message, and ensureSecurityItems
        // treats that as a reason to drop the item.
        throw new PolicyManagerEnsureException("VM-04014", e.getMessage());
      }
      // When a member was found, the item's name and type are overwritten with the values returned
      // by the lookup, replacing what the caller supplied.
      if (securityMember != null)
      {
        baseSecurity.setName(securityMember.getName());
        baseSecurity.setType(securityMember.getType());
      }
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Ensures that the item (user or group) specified does exist.
   * If not it removes it from the list.
   *
   * @param baseSecurityList a list of security items
   */
  public void ensureSecurityItems(List<? extends BaseSecurity> baseSecurityList)
  {
    LogPoint logPoint = logger.entering(getClass(), "ensureSecurityItems");
    try
    {
      int location = 0;
      // A null list is accepted and left as it is.
      if (baseSecurityList == null)
      {
        return;
      }
      // The index moves forward only when an item passes; on failure the item is removed and the
      // next one slides into the same index. Example [a, x, c] with x failing: a passes and the
      // index becomes 1, x is removed leaving [a, c], and c is then checked at index 1.
      while (location < baseSecurityList.size())
      {
        try
        {
          ensureSecurityItem(baseSecurityList.get(location));
          location++;
        }
        catch (PolicyManagerEnsureException e)
        {
          ExceptionHandler.logAndIgnoreException(e);
          // The list is changed in place, so it must support remove; only
          // PolicyManagerEnsureException drops an item, and other exceptions escape the loop.
          baseSecurityList.remove(location);
        }
      }
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Return a list of grant entries with the resource name and resource type name specified.
   *
   */
  protected List<GrantEntry> restrictGrantsByType(List<GrantEntry> grantEntries, ResourceEntry resource)
      throws ImagingException
  {
    // Keeps the grants that hold at least one permission on exactly this resource name and
    // resource type name, in their original order.
    LogPoint logPoint = logger.entering(getClass(), "restrictGrantsByType");
    try
    {
      String name = resource.getName();
      String type = resource.getResourceTypeName();
      if (logger.isLoggable(Level.FINER))
      {
        logger.finer(logPoint, "Needing: " + name + " of type " + type);
      }

      List<GrantEntry> matchingGrants = new ArrayList<GrantEntry>();
      for (GrantEntry grant : grantEntries)
      {
        List<PermissionEntry> matchingPerms = new ArrayList<PermissionEntry>();
        for (PermissionEntry perm : grant.getPermissionEntries())
        {
          // A permission matches only when both its target name and its resource type name equal
          // the resource's; the resource's name and type must not be null, because equals is
          // called on them.
          if (name.equals(perm.getTargetName()) &&
              type.equals(perm.getResourceTypeName()))
          {
            if (logger.isLoggable(Level.FINER))
            {
              logger.finer(logPoint, "Keeping: " + perm);
            }
            matchingPerms.add(perm);
            continue;
          }
          if (logger.isLoggable(Level.FINER))
          {
            logger.finer(logPoint, "Tossing: " + perm);
          }
        }

        // matchingPerms only decides whether the grant is kept; a kept grant is added whole,
        // including any permissions it holds on other resources.
        if (!matchingPerms.isEmpty())
        {
          matchingGrants.add(grant);
        }
      }

      if (logger.isLoggable(Level.FINER))
      {
        if (matchingGrants.isEmpty())
        {
          logger.finer(logPoint, "No matches left in grant list");
        }
        else
        {
          logger.finer(logPoint, matchingGrants.size() + " grant(s) remain in grant list");
        }
      }
      return matchingGrants;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Get a list of grant entries for a particular resource.
   * Filestore searches are done by simple filters while all other store search are by complex
   * query.
   *
   */
  public List<GrantEntry> getGrantEntries(final ResourceEntry resource)
      throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getGrantEntries(ResourceEntry)");
    try
    {
      try
      {
        List<GrantEntry> grantEntries;
        // Both branches start from an exact match on the resource name.
        GrantSearchQuery resourceQuery = new GrantSearchQuery(
            GrantSearchQuery.SEARCH_PROPERTY.RESOURCE_NAME, false,
            ComparatorType.EQUALITY, resource.getName(),
            SearchQuery.MATCHER.EXACT);
        // For XML stores the grants are fetched by name only and then narrowed to the resource
        // type in memory by restrictGrantsByType; an empty result skips that filtering.
        if (hasXmlPolicyStore())
        {
          grantEntries = getGrants(resourceQuery);
          if (!grantEntries.isEmpty())
          {
            grantEntries = restrictGrantsByType(grantEntries, resource);
          }
        }
        else
        {
          // Other stores receive the name and resource type conditions together in one combined
          // query, so the store itself does the narrowing.
          GrantSearchQuery resourceTypeQuery = new GrantSearchQuery(
              GrantSearchQuery.SEARCH_PROPERTY.RESOURCETYPE_NAME, false,
              ComparatorType.EQUALITY, resource.getResourceTypeName(),
              SearchQuery.MATCHER.EXACT);
          GrantSearchQuery combinedQuery = new GrantSearchQuery(Arrays.asList(resourceQuery, resourceTypeQuery), false, false);
          grantEntries = getGrants(combinedQuery);
        }
        // Depending on the branch, the list is either the unmodifiable one from getGrants or a new
        // list from restrictGrantsByType, so callers should copy it before changing it.
        return grantEntries;
      }
      catch (PolicyStoreException e)
      {
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Grants permission to a given principal for a given resource.
   *
   * @param principal principal
   * @throws oracle.imaging.ImagingException if grant fails
   */
  public void grantResource(ResourceEntry resource,
                            List<String> actions,
                            Principal principal)
      throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "grantResource");
    try
    {
      // The Java principal is converted by IdentityManager into the principal entry format the
      // policy store uses.
      final PrincipalEntry principalEntry = getIdentityManager()
          .getPrincipalEntry(principal);

      // One permission entry is built from the resource's type and name, the shared resource
      // permission class, and the actions joined into a single string by ResourceUtil.
      final PermissionEntry permEntry = InfoFactory.newPermissionEntry(
          resource.getResourceTypeName(),
          ResourceConstants.RESOURCE_PERM_CLASS,
          resource.getName(),
          ResourceUtil.toActionsString(actions));

      // The grant is written with privileges; a JpsException from building the entry or from
      // granting becomes an ImagingException.
      privilegedGrant(getAppPolicy(), principalEntry, Arrays
          .asList(permEntry));
    }
    catch (final JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Grants a policy object to the grantee
   *
   * @param appPolicy         The application policy
   * @param principalEntry    the principal entry
   * @param permissionEntries the permission entries
   * @throws JpsException
   */
  public void privilegedGrant(final ApplicationPolicy appPolicy,
                              final PrincipalEntry principalEntry,
                              final List<PermissionEntry> permissionEntries)
      throws JpsException
  {
    // Grants the permission entries to a grantee made of this one principal; the second argument
    // to grant is passed as null.
    try
    {
      AccessController
          .doPrivileged(new PrivilegedExceptionAction<Object>()
          {
            public Object run()
                throws PolicyObjectAlreadyExistsException,
                PolicyStoreException
            {
              appPolicy
                  .grant(Arrays.asList(principalEntry),
                      null, permissionEntries);
              return null;
            }
          });
    }
    catch (PrivilegedActionException e)
    {
      Exception internalException = e
          .getException();
      // PolicyObjectAlreadyExistsException keeps its own type when rethrown; any other wrapped
      // exception is cast to PolicyStoreException.
      if (internalException instanceof PolicyObjectAlreadyExistsException)
      {
        throw (PolicyObjectAlreadyExistsException) internalException;
      }
      throw (PolicyStoreException) internalException;
    }
  }

  /**
   * Revokes permission from a given principal for a given Imaging resource.
   *
   * @param actions   list of actions
   * @param principal principal
   * @throws oracle.imaging.ImagingException
   *          if fails
   */
  public void revokeResource(ResourceEntry resource,
                             List<String> actions,
                             Principal principal)
      throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "revokeResource");
    try
    {
      // Builds the same single permission entry as grantResource, so revoking needs the same
      // resource, actions and principal that were granted.
      final PrincipalEntry principalEntry = getIdentityManager()
          .getPrincipalEntry(principal);

      final PermissionEntry permEntry = InfoFactory.newPermissionEntry(
          resource.getResourceTypeName(),
          ResourceConstants.RESOURCE_PERM_CLASS,
          resource.getName(),
          ResourceUtil.toActionsString(actions));

      // The revoke runs with privileges; a JpsException from building the entry or from revoking
      // becomes an ImagingException.
      privilegedRevoke(getAppPolicy(), principalEntry, Arrays.asList(permEntry));
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Revokes a policy object from a given grantee
   *
   * @param appPolicy         The application policy
   * @param principalEntry    the principal entry
   * @param permissionEntries the security entries
   * @throws oracle.security.jps.service.policystore.PolicyObjectNotFoundException
   *          while doing a revoke will throw this exception if object does not exist
   * @throws oracle.security.jps.service.policystore.PolicyStoreException
   *          a general exception
   */
  private void privilegedRevoke(final ApplicationPolicy appPolicy,
                                final PrincipalEntry principalEntry,
                                final List<PermissionEntry> permissionEntries)
      throws PolicyObjectNotFoundException,
      PolicyStoreException
  {
    // Same doPrivileged pattern as privilegedGrant, calling revoke with a one-principal grantee
    // and null as the second argument.
    try
    {
      AccessController
          .doPrivileged(new PrivilegedExceptionAction<Object>()
          {
            public Object run()
                throws PolicyObjectNotFoundException,
                PolicyStoreException
            {
              appPolicy
                  .revoke(Arrays.asList(principalEntry),
                      null, permissionEntries);
              return null;
            }
          });
    }
    catch (PrivilegedActionException e)
    {
      Exception internalException = e
          .getException();
      // PolicyObjectNotFoundException keeps its own type; any other wrapped exception is cast to
      // PolicyStoreException.
      if (internalException instanceof PolicyObjectNotFoundException)
      {
        throw (PolicyObjectNotFoundException) internalException;
      }
      throw (PolicyStoreException) internalException;
    }
  }

  /**
   * Deletes all grants to the specified resource.
   *
   * @param removeAll if false, then only delete those grants which are a unique grant to the specified resource.
   * @throws oracle.security.jps.service.policystore.PolicyStoreException
   * @throws oracle.imaging.ImagingException
   */
  public void removeGrants(final ResourceEntry resource, boolean removeAll)
      throws ImagingException, PolicyStoreException
  {
    LogPoint logPoint = logger.entering(getClass(), "removeGrants");
    try
    {
      // The application policy and identity manager are resolved once and reused for every grant
      // in the loop.
      ApplicationPolicy appPolicy = getAppPolicy();
      IdentityManager idManager = getIdentityManager();

      List<GrantEntry> grantEntries = getGrantEntries(resource);
      for (GrantEntry grantEntry : grantEntries)
      {
        if (!removeAll)
        {
          // Without removeAll, grants that do not have exactly one principal are left alone, so
          // only grants held by a single principal are touched.
          if (grantEntry.getGranteeEntry().getPrincipalEntries().size() != 1)
          {
            continue;
          }
        }
        // Only the first principal of the grantee is revoked; with removeAll, a grant shared by
        // several principals is handled through that principal alone.
        PrincipalEntry principalEntry = ((PrincipalEntry) grantEntry.getGranteeEntry().getPrincipalEntries().get(0));
        // A null type marks a principal that IdentityManager cannot classify; such stale entries
        // are revoked only when removeAll is set.
        SecurityMember.Type type = idManager.getSecurityMemberType(principalEntry);
        // stale security entries are removed only if remove all is specified, otherwise they are skipped
        if (!removeAll && type == null)
        {
          continue;
        }
        else
        {
          // Only the permissions on this resource are revoked; the grant may also hold others.
          List<PermissionEntry> resourcePerms = new ArrayList<PermissionEntry>();
          // Example: for a grant holding permissions on resources R1 and R2 that is processed for
          // R1, only the R1 entry goes to privilegedRevoke and the R2 permission stays.
          for (PermissionEntry perm : grantEntry.getPermissionEntries())
          {
            if (resource.getName().equals(perm.getTargetName()) &&
                resource.getResourceTypeName().equals(perm.getResourceTypeName()))
            {
              resourcePerms.add(perm);
            }
          }
          privilegedRevoke(appPolicy, principalEntry, resourcePerms);
        }
      }
    }
    catch (PolicyStoreException e)
    {
      // A PolicyStoreException from the revokes is rethrown as ImagingException.
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  public Definition.Permissions createDefinitionPermissions(final List<PermissionEntry> permissionEntries)
  {
    LogPoint logPoint = logger.entering(getClass(), "createDefinitionPermissions");
    try
    {
      Definition.Permissions definitionPermissions = new Definition.Permissions();
      // Switches on each recognised action found in the entries, starting from a new
      // Definition.Permissions object.
      loadPermissions(definitionPermissions, permissionEntries);
      return definitionPermissions;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  protected void loadPermissions(BasePermissions basePermissions,
                                 List<PermissionEntry> permissionEntries)
  {
    LogPoint logPoint = logger.entering(getClass(), "loadPermissions");
    try
    {
      for (PermissionEntry permissionEntry : permissionEntries)
      {
        String actions = permissionEntry.getActions();
        // Entries whose actions are null or empty add nothing.
        if ((actions != null) && (!actions.equals("")))
        {
          List<String> actionList = ResourceUtil.toActionsList(actions);
          Collection<BasePermissions.Permission> permissionKeys;
          // Permissions loaded into document permissions are no longer based
          // on opss permissions and therefore not limited to DOC_ACTION_... 
          // permissions.
          // This means it is possible for unknown permissions to be 
          // loaded as part of a document's permissions.
          // Therefore we must filter out unknown permissions when
          // loading into a document permissions object.
          // This problem didn't occur with definitions whos get/set 
          // permission methods already did the filtering.
          if(basePermissions instanceof Document.Permissions)
          {
            // Document permissions are limited to the IPM-managed set; other permission types
            // accept any of their own keys.
            permissionKeys = Document.getIpmManagedPermissions();
          }
          else
          {
            permissionKeys = basePermissions.getKeys();
          }
          // Actions from all entries are merged: each recognised action is set to true and none is
          // ever set to false, so the result is the union of the entries' actions.
          for (String action : actionList)
          {
            try
            {
              // An action that toEnum rejects is logged as unknown; one it accepts but that is
              // outside the allowed keys is logged as invalid; neither stops the loop.
              BasePermissions.Permission perm = basePermissions.toEnum(action);
              if (permissionKeys.contains(perm))
              {
                basePermissions.setPermission(perm, true);
              }
              else
              {
                logger.warning(logPoint,"Ignoring invalid action: " + action);
              }
            }
            catch (IllegalArgumentException e)
            {
              logger.warning(logPoint,"Ignoring unknown action: " + action);
            }
          }
        }
      }
    }
    finally
    {
      logger.exiting(logPoint);

    }
  }

  /**
   * Create Permission Entries from permissions typically for grants.
   *
   * @param resourceTypeName name
   * @param resourceName     name
   * @param basePermissions  actions permissions
   * @return list of permission entries
   * @throws ImagingException if unable create permission entries
   */
  public List<PermissionEntry> createPermissionEntries(String resourceTypeName,
                                                       String resourceName,
                                                       BasePermissions basePermissions)
      throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "createPermissionEntries");
    try
    {
      // Get the enabled permissions from the definition.
      Set<BasePermissions.Permission> permissions = basePermissions.getKeys();
      // Only permissions that are currently switched on become actions, named by their property
      // names.
      List<String> actions = new ArrayList<String>(permissions.size());

      for (BasePermissions.Permission permission : permissions)
      {
        if (basePermissions.getPermission(permission))
        {
          actions.add(permission.getPropName());
        }
      }
      // Returns a fixed-size list with one entry that carries every enabled action for the
      // resource; a JpsException from building it becomes an ImagingException.
      return Arrays.asList(InfoFactory.newPermissionEntry(
          resourceTypeName,
          ResourceConstants.RESOURCE_PERM_CLASS,
          resourceName,
          ResourceUtil.toActionsString(actions)));
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  public Document.Permissions createDocumentPermissions(final List<PermissionEntry> permissionEntries)
  {
    LogPoint logPoint = logger.entering(getClass(), "createDocumentPermissions");
    try
    {
      Document.Permissions documentPermissions = new Document.Permissions();
      // Same as createDefinitionPermissions, except that loadPermissions keeps only the
      // IPM-managed document actions.
      loadPermissions(documentPermissions, permissionEntries);
      return documentPermissions;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Checks whether the principals in the current subject have the given permission.
   *
   * @param permission the application-code defined permission
   * @return true if permission is granted
   * @throws oracle.imaging.ImagingException
   *          if grant fails
   */
  public boolean hasPermission(Permission permission)
      throws ImagingException
  {
    // The current subject from IdentityManager is checked against the application policy; an
    // ImagingException from resolving the policy is passed on.
    boolean isGranted = getAppPolicy().hasPermission(getIdentityManager().getCurrentSubject(),
                                                     permission);

    return isGranted;
  }

  /**
   * Returns all the resources for the current subject.
   *
   * @return all resources action entries for the current subject.
   * @throws oracle.imaging.ImagingException
   *
   *
   */
  public Set<ResourceActionsEntry> getCurrentUserGrantedResources()
      throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "createDocumentPermissions");
    try
    {
      // The subject from IdentityManager supplies the principals for the XML search and is passed
      // directly to JpsAuth otherwise.
      Subject subject = getIdentityManager().getCurrentSubject();
      // XML policy stores are searched grant by grant for each principal of the subject
      if (hasXmlPolicyStore())
      {
        Set<ResourceActionsEntry> resourceActions = new HashSet<ResourceActionsEntry>();

        for (Principal principal : subject.getPrincipals())
        {
          // Grants are searched once per principal by exact principal name; each permission
          // becomes a resource actions entry tagged with the application name, and entries for all
          // principals go into one set.
          GrantSearchQuery query =
              new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.PRINCIPAL_NAME, false,
                                   ComparatorType.EQUALITY, principal.getName(),
                                   SearchQuery.MATCHER.EXACT);

          try
          {
            List<GrantEntry> grants = getGrants(query);

            for (GrantEntry grant : grants)
            {
              for (PermissionEntry perm : grant.getPermissionEntries())
              {
                ResourceActionsEntry resourceActionsEntry =
                    InfoFactory
                        .newResourceActionsEntry(
                            perm.getResourceTypeName(),
                            perm.getTargetName(),
                            ResourceUtil.toActionsSet(perm.getActions()),
                            getAppPolicy().getApplicationName());
                resourceActions.add(resourceActionsEntry);
              }
            }
          }
          catch (Throwable e)
          {
            // A failure for any one principal ends the whole method with an ImagingException.
            throw new ImagingException(SessionContext.getUserLocale(),e);
          }
        }
        return resourceActions;
      }
      else
      {
        // Other store types answer through JpsAuth with the whole subject instead of searching
        // principal by principal.
        return JpsAuth.getGrantedResources(subject, true);
      }
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Deletes a resource. If cascade is false, the store implementation will disallow the
   * deletion if grants exist for this resource. If cascade is true, the grants and resource
   * will be deleted.
   *
   */
  public void deleteResource(final String resourceTypeName, final String name, boolean cascade)
      throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "deleteResource");
    try
    {
      // For XML stores a cascading delete takes two steps: grants are revoked through
      // removeGrants(resource, false), then the resource is deleted without cascade. Grants that
      // removeGrants skips, such as shared grants or those held by unclassified principals, are
      // not revoked first.
      if (cascade && hasXmlPolicyStore())
      {
        ResourceEntry resource = resourceUtil.privilegedGetResource(resourceTypeName, name, getAppPolicy());
        removeGrants(resource, false);

        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest(logPoint, "Deleted Resource Grants: " + name);
        }

        privilegedDeleteResource(getAppPolicy().getResourceManager(), resourceTypeName, name, false);
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest(logPoint, "Deleted Resource: " + name);
        }

      }
      else
      {
        // In all other cases cascade is passed to the store unchanged.
        privilegedDeleteResource(getAppPolicy().getResourceManager(), resourceTypeName, name, cascade);
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest(logPoint, "Deleted Resource: " + name);
        }
      }
    }
    catch (PolicyObjectNotFoundException e)
    {
      // A resource that does not exist is logged and ignored, so deleting it twice is not an
      // error.
      ExceptionHandler.logAndIgnoreException(logPoint,e);

    }
    catch (Throwable e)
    {
      // Other failures, including an ImagingException from removeGrants, are wrapped once more as
      // ImagingException.
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }

  }

  /**
   * Same doPrivileged pattern as the other helpers; InvalidArgumentException and
   * PolicyObjectNotFoundException keep their own types, and anything else is cast to
   * PolicyStoreException.
   */
  private void privilegedDeleteResource(final ResourceManager resourceManager,
                                        final String resourceTypeName,
                                        final String name,
                                        final boolean cascade)
      throws PolicyObjectNotFoundException, Throwable
  {
    try
    {
      final ResourceManager manager = resourceManager;
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run()
            throws InvalidArgumentException,
            PolicyObjectNotFoundException,
            PolicyStoreException
        {
          manager.deleteResource(resourceTypeName, name, cascade);
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      final Exception internalException = e.getException();
      if (internalException instanceof InvalidArgumentException)
      {
        throw (InvalidArgumentException) internalException;
      }
      else if (internalException instanceof PolicyObjectNotFoundException)
      {
        throw (PolicyObjectNotFoundException) internalException;
      }
      throw (PolicyStoreException) internalException;
    }
  }

  public boolean hasXmlPolicyStore() throws ImagingException
  {
    try
    {
      // Looks up the store on every call and compares its type with XML; getGrantEntries,
      // getCurrentUserGrantedResources and deleteResource pick their search or delete path from
      // this result.
      return getPolicyStore().getPolicyStoreType().equals(PolicyStoreType.XML);
    }
    catch (final Throwable e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),e);
    }
  }

}
