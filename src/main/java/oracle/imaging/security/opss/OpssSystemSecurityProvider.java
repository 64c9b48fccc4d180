/*
 * Maps each system area to a policy-store resource of one shared system resource type, and reads
 * or writes grants of permission actions on that resource through PolicyManager. The type and the
 * per-area resources are looked up lazily, created when the store reports them missing, and cached
 * on the singleton; reset() clears those caches and drops the instance so the next getInstance()
 * builds a fresh one. Every write path (setSecurity and the creation of a type or resource) ends
 * in signalPolicyChange, which pushes the application policy back to the store under doPrivileged.
 * seedSystemSecurityItems fills each empty area, first from the internal provider and then from
 * the given admins.
 */
package oracle.imaging.security.opss;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.imaging.BasePermissions;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingPackageAccess;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.SystemSecurityProvider;
import oracle.imaging.security.internal.InternalSystemSecurityProvider;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.AttributeEntry;
import oracle.security.jps.service.policystore.info.DataType;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

/**
 * Implementation of the SystemSecurityProvider interface using OPSS.
 */
class OpssSystemSecurityProvider 
	implements SystemSecurityProvider 
{
	protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);

	/**
	 * Used only to look up the system resource type; creating the type goes through
	 * privilegedCreateResourceType instead.
	 */
	protected ResourceUtil   resourceUtil = new ResourceUtil();
	/**
	 * Filled lazily by getSystemResourceType and cleared by reset(); null means the type has not
	 * been fetched or created on this instance yet.
	 */
	protected ResourceTypeEntry _systemResourceType;

	// Cached system resources
	protected final HashMap<SystemSecurity.SystemArea, ResourceEntry> resourceMap = new HashMap<SystemSecurity.SystemArea, ResourceEntry>(SystemSecurity.SystemArea.values().length);
	
	// Singleton instance
	private static OpssSystemSecurityProvider    _instance;
	
	/**
	 * Locks the class monitor, the same lock reset() takes, so a caller never gets an instance
	 * that reset() is halfway through discarding.
	 */
	public static OpssSystemSecurityProvider getInstance() {
		synchronized (OpssSystemSecurityProvider.class) {
			if (_instance == null) {
				_instance = new OpssSystemSecurityProvider();
			}
			return _instance;
		}
	}
	private OpssSystemSecurityProvider() {}
	
	/**
	 * Clears the caches while holding the instance monitor, which is the lock the synchronized
	 * getSystemResource and getSystemResourceType use, so a lookup already running finishes first.
	 * A caller still holding the old reference can refill its caches, but getInstance() no longer
	 * returns it.
	 */
	public static void reset() {
		synchronized (OpssSystemSecurityProvider.class) {
			if (_instance != null) {
				synchronized (_instance) {
					_instance._systemResourceType = null;
					_instance.resourceMap.clear();
				}
				_instance = null;
			}
		}
	}

	/**
	 * Replaces all grants on the system area with the given security list.
	 */
	@Override
	public void setSecurity(SystemSecurity.SystemArea systemArea, List<SystemSecurity> systemSecurityList) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "setSecurity");
		try {
			// Resolving the resource first may create it, and creating it also signals a policy
			// change.
			ResourceEntry resource = getSystemResource(systemArea);
			// All existing grants on the area are removed before the list is applied, so a member
			// who is absent from the list loses every permission on this area.
			PolicyManager.getInstance().removeGrants(resource, false);
			for (SystemSecurity systemSecurity : systemSecurityList) {
				Principal principal = IdentityManager.getInstance().getPrincipal(systemSecurity);
				// A member whose permissions are all false gives an empty key list, and
				// setPermissions then writes nothing for that member.
				List<BasePermissions.Permission> newKeys = toPermittedKeyList(systemSecurity.getPermissions());
				setPermissions(principal, systemArea, newKeys, true);
			}			
			// Signalled once, after every member has been granted, and not once per member.
			signalPolicyChange();
		} catch (ImagingException e) {
			throw e;
		} catch (Throwable e) {
			// Any failure other than an ImagingException is wrapped with the generic code
			// TCM-00999.
			throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00999");
		} finally {
			logger.exiting(logPoint);
		}		

	}

	@Override
	public List<SystemSecurity> getSecurity(SystemSecurity.SystemArea systemArea) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "getSecurity");
		try {
			// Keyed by SecurityMember, so a member named in several grants builds up one
			// SystemSecurity rather than one per grant.
			Map<SecurityMember, SystemSecurity> securityMap = new HashMap<SecurityMember, SystemSecurity>();			
			ResourceEntry resource = getSystemResource(systemArea);
			List<GrantEntry> grantEntries = PolicyManager.getInstance().getGrantEntries(resource);
			if (!grantEntries.isEmpty()) {
				// For each available permission, a grant counts when any of its permission entries
				// lists that permission's property name among its actions. Example: if one grant's
				// actions contain the property names of permissions P and Q, every principal in
				// that grant ends up with P and Q set to true.
				for (BasePermissions.Permission key : SystemSecurity.getAvailablePermissions()) {
					String action = key.getPropName();
					for (GrantEntry grantEntry : grantEntries) {
						boolean actionGranted = false;
						for (PermissionEntry permEntry : grantEntry.getPermissionEntries()) {
							List<String> actions = ResourceUtil.toActionsList(permEntry.getActions());										
							if (actions.contains(action)) {
								actionGranted = true;
								break;
							}
						}
						if (actionGranted) {
 							for (PrincipalEntry principalEntry : grantEntry.getGranteeEntry().getPrincipalEntries()) {
								SecurityMember securityMember = new SecurityMember(principalEntry.getName(), IdentityManager.getInstance().getSecurityMemberType(principalEntry));
								SystemSecurity ss = securityMap.get(securityMember);
								if (ss == null) {
									// A new entry is created with false, so only permissions
									// matched here are switched on, and it is tagged with the area
									// being read.
									ss = new SystemSecurity(securityMember, false);
									ImagingPackageAccess.setSystemSecurityArea(ss, systemArea);
									securityMap.put(securityMember, ss);
								}
								ss.getPermissions().setPermission(key, true);
 							}
						}
					}
				}					
			}
			// Empty when the resource has no grants; order follows the HashMap iteration, so
			// callers cannot rely on it.
			return new ArrayList<SystemSecurity>(securityMap.values());
		} catch (ImagingException e) {
			throw e;
		} catch (Throwable e) {
			throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00999");
		} finally {			
			logger.exiting(logPoint);
		}
	}


	@Override
	public boolean seedSystemSecurityItems(SecurityMember user, SecurityMember group, SecurityMember role) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "getSecurity");
		boolean allSecurityAdded = true;
		try {
			// Refresh the file policystore if we are dealing with one.
			if (PolicyManager.getInstance().hasXmlPolicyStore()) {
				// Refreshing the XML store first means the grant checks below read what the store
				// currently holds.
				PolicyManager.getInstance().getAppPolicy().refresh();
			}

			List<SystemSecurity> admins = new ArrayList<SystemSecurity>();
			// The user is always added; the group and role are added only when non-null. Each is
			// built with the flag true.
			admins.add(new SystemSecurity(user, true));
			if (group != null) {
				SystemSecurity systemSecurity = new SystemSecurity(group, true);
				admins.add(systemSecurity);
			}
			if (role != null) {
				SystemSecurity systemSecurity = new SystemSecurity(role, true);
				admins.add(systemSecurity);
			}

			// INTEGRATIONS is skipped for seeding, but the XML signal at the end of the loop still
			// runs for it.
			for (SystemSecurity.SystemArea systemArea : SystemSecurity.SystemArea.values()) {

				// The INTEGRATIONS area is not seeded
				if (systemArea != SystemSecurity.SystemArea.INTEGRATIONS) {
					ResourceEntry systemResource = getSystemResource(systemArea);
					List<GrantEntry> grantEntries = PolicyManager.getInstance().getGrantEntries(systemResource);
					if (grantEntries.isEmpty()) {
						// An empty area is first filled with the internal provider's grants for
						// that area; any failure there is logged and ignored, and the grants are
						// read again to see what the copy wrote.
						InternalSystemSecurityProvider internalSysSec = new InternalSystemSecurityProvider();
						try {
							setSecurity(systemArea, internalSysSec.getSecurity(systemArea));
						} catch (Throwable t) {
							ExceptionHandler.logAndIgnoreException(t);
						}
						grantEntries = PolicyManager.getInstance().getGrantEntries(systemResource);
					}
					// The admins are written only to an area the copy above left empty.
					if (grantEntries.isEmpty()) {
						// Set the permission to given security members			
						setSecurity(systemArea, admins);
						// Still having no grants after the admins were written throws TCM-06018,
						// which ends seeding and leaves the remaining areas unseeded.
						grantEntries = PolicyManager.getInstance().getGrantEntries(systemResource);
						if (grantEntries.isEmpty()) {
							throw new ImagingException(SessionContext.getUserLocale(), "TCM-06018", "Seeded security");
						}
					} else {
						// So the result is also false for an area that the internal copy just
						// filled, not only for one that already had grants beforehand.
						allSecurityAdded = false;  // The area already had at least one grant
					}
				}
				if (PolicyManager.getInstance().hasXmlPolicyStore()) {
					// setSecurity has already signalled after each write; for an XML store this
					// adds one more push and refresh per area.
					signalPolicyChange();
				}			    
			}

		} finally {			
			logger.exiting(logPoint);
		}
		return allSecurityAdded;
	}

	@Override
	public SystemSecurity.Permissions getPermissions(SystemSecurity.SystemArea systemArea) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "getPermissions");
		if (systemArea == null)
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002");
		try {
			// An agent is given a Permissions object built with true without consulting the store.
			if (IdentityManager.currentUserIsAgent())
				// The agent needs to pass the checks for system resources
				return new SystemSecurity.Permissions(true);

			SystemSecurity.Permissions permissions = new SystemSecurity.Permissions(false);
			for (BasePermissions.Permission key : SystemSecurity.getAvailablePermissions()) {
				// Only the first call for an area may reach the store or create the resource;
				// later calls come from resourceMap.
				ResourceEntry systemResource = getSystemResource(systemArea);
				String action = key.getPropName();
				// Each available permission becomes one permission on this resource with a single
				// action, so there is one store check per permission and each result sets its key
				// on its own.
				PermissionEntry perm = InfoFactory.newPermissionEntry(systemResource.getResourceTypeName(), 
						ResourceConstants.RESOURCE_PERM_CLASS, systemResource.getName(), action);
				boolean allowed = PolicyManager.getInstance().hasPermission(perm.getPermission());
				if (allowed) {
					permissions.setPermission(key, true);
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				// The user name is only read when FINE logging is enabled.
				logger.fine(logPoint, SessionContext.getSessionData().getUser().getName() + " perms on " + systemArea + ": " + permissions);
			}
			return permissions;
		} catch (JpsException e) {
		    // Only JpsException is wrapped here; an ImagingException from getSystemResource passes
		    // to the caller unchanged.
		    throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00999");
		} finally {			
			logger.exiting(logPoint);
		}
	}

	/**
	 * Grants or revokes the given keys on the area's resource. An empty key list does nothing.
	 * ImagingExceptions are logged and rethrown to the caller.
	 */
	protected void setPermissions(Principal principal, SystemSecurity.SystemArea systemArea, List<BasePermissions.Permission> permKeys, boolean allow) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "setPermissions");
		try {
			// Returning before getSystemResource means an empty list never creates the area's
			// resource.
			if (permKeys.isEmpty())
				return;

			// Actions are the permissions' property names, the same strings getSecurity matches
			// against grant actions.
			List<String> actions = new ArrayList<String>(permKeys.size());
			for (BasePermissions.Permission key : permKeys) {
				actions.add(key.getPropName());
			}			
			ResourceEntry systemResource = getSystemResource(systemArea);
			if (allow) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(logPoint, "Granting " + principal.getName() + ": " + systemArea + " " +  actions);
				}
				// setSecurity only calls this with allow true, so the revoke branch is used only
				// by other callers.
				PolicyManager.getInstance().grantResource(systemResource, actions, principal);
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(logPoint, "Revoking " + principal.getName() + ": " + systemArea + " " + actions);
				}
				PolicyManager.getInstance().revokeResource(systemResource, actions, principal);
			}
		} catch (ImagingException e) {
			logger.logException(logPoint, e);
			throw e;
		} finally {			
			logger.exiting(logPoint);
		}
	}

	protected void signalPolicyChange() throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "signalPolicyChange");
		try {
			// Both branches push the application policy to the store; only the XML store is
			// refreshed afterward.
			if (PolicyManager.getInstance().hasXmlPolicyStore()) {
				privilegedModifyApplicationPolicy(PolicyManager.getInstance().getPolicyStore(), PolicyManager.getInstance().getAppPolicy());
				PolicyManager.getInstance().getAppPolicy().refresh();
			} else {
				privilegedModifyApplicationPolicy(PolicyManager.getInstance().getPolicyStore(), PolicyManager.getInstance().getAppPolicy());
			}
		} catch (ImagingException e) { 
			throw e;
		} catch (Throwable e) {
			// Non-Imaging failures are wrapped without a message code, unlike setSecurity's
			// TCM-00999.
			throw new ImagingException(SessionContext.getUserLocale(), e);
		} finally {			
			logger.exiting(logPoint);
		}
	}

	private void privilegedModifyApplicationPolicy(final PolicyStore policyStore, final ApplicationPolicy applicationPolicy) throws JpsException {
		try {
			// Runs the store update with this code's own permissions rather than those of every
			// caller on the stack.
			AccessController.doPrivileged(
				new PrivilegedExceptionAction<Object> () {
					@Override
					public Object run() throws InvalidArgumentException, PolicyObjectNotFoundException, PolicyStoreException {
						policyStore.modifyApplicationPolicy(applicationPolicy);
						return null;
					}
				});
		} catch (PrivilegedActionException e) {	
			// run() declares only these three checked exceptions, so whatever is not one of the
			// first two can only be a PolicyStoreException, and the final cast holds.
			Exception internalException = e.getException();
			if (internalException instanceof InvalidArgumentException) {
				throw (InvalidArgumentException) internalException;
			}  
			if (internalException instanceof PolicyObjectNotFoundException) {
				throw (PolicyObjectNotFoundException) internalException;
			}
			throw (PolicyStoreException) internalException;
		} 
	}

	/**
	 * Retrieves the resource for the given system area, creating it if it doesn't exist.
	 */
	protected synchronized ResourceEntry  getSystemResource(SystemSecurity.SystemArea systemArea) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "getSystemResource");
		// A cached entry returns straight away without touching the policy store.
		ResourceEntry systemResource = resourceMap.get(systemArea);
		if (systemResource == null) {
			// Fetched outside the try, so a failure getting the resource manager is not wrapped by
			// the handlers below.
			ResourceManager resourceManager = PolicyManager.getInstance().getAppPolicy().getResourceManager();
			String systemResourceName = null;
			ResourceTypeEntry systemType = null;
			try {
				systemType = getSystemResourceType();
				// The resource name is the area's friendly name; the same name is used again when
				// the resource has to be created.
				systemResourceName = systemArea.getFriendlyName();
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(logPoint, "Fetching system resource: " + systemResourceName);
				}
				systemResource = privilegedGetResource(systemType.getName(), systemResourceName, resourceManager);
				resourceMap.put(systemArea, systemResource);
			} catch (PolicyObjectNotFoundException e) {
				// Reached when the store reports no resource of this name; it is created with a
				// display name and description derived from the name, cached, and the change is
				// signalled.
				if (systemResource == null) {
					// It doesn't exist, so create it
					String displayName = ResourceConstants.SystemResource.formatDisplayName(systemResourceName);
					String description = ResourceConstants.SystemResource.formatDescription(systemResourceName); 
					try {
						systemResource = privilegedCreateResource(systemResourceName, displayName, description, systemType, null, resourceManager);
						resourceMap.put(systemArea, systemResource);
						signalPolicyChange();
					} catch (InvalidArgumentException f) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					} catch (PolicyStoreException f) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					}
				}
			} catch (JpsException e) {
				throw new ImagingException(SessionContext.getUserLocale(), e);
			} catch (Throwable e) {
				throw new ImagingException(SessionContext.getUserLocale(), e);
			} finally {			
				logger.exiting(logPoint);
			}
		}
		// Guards against any path that left no resource, such as a lookup returning null; the
		// area's name is passed as the message argument.
		if (systemResource == null) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-06018", systemArea.name());
		}
		return systemResource;
	}

	private ResourceEntry privilegedGetResource(final String systemTypeName, final String systemResourceName, final ResourceManager resourceManager) throws PolicyObjectNotFoundException, PolicyStoreException {
		try {
			return AccessController.doPrivileged(
				new PrivilegedExceptionAction<ResourceEntry>() {
					@Override
					public ResourceEntry run() throws PolicyStoreException, PolicyObjectNotFoundException {
						return resourceManager.getResource(systemTypeName, systemResourceName);
					}
				}
			);
		} catch (PrivilegedActionException e) {	
			// Only the two declared checked exceptions can arrive here, so anything that is not a
			// PolicyObjectNotFoundException is a PolicyStoreException.
			Exception internalException = e.getException();
			if (internalException instanceof PolicyObjectNotFoundException) {
				throw (PolicyObjectNotFoundException) internalException;
			}
			throw (PolicyStoreException) internalException;
		} 
	}

	/**
	 * The attribute list is passed through as given; getSystemResource passes null.
	 */
	private ResourceEntry privilegedCreateResource(final String systemResourceName, final String displayName, final String description, final ResourceTypeEntry systemType, final List<? extends AttributeEntry<? extends DataType>> list, 
			final ResourceManager resourceManager) throws InvalidArgumentException, PolicyStoreException {
		try {
			return AccessController.doPrivileged(
				new PrivilegedExceptionAction<ResourceEntry>() {
					@Override
					public ResourceEntry run() throws InvalidArgumentException, PolicyStoreException {
						return resourceManager.createResource(systemResourceName, displayName, description, systemType, list);
					}
				}
			);
		} catch (PrivilegedActionException e) {	
			Exception internalException = e.getException();
			if (internalException instanceof InvalidArgumentException) {
				throw (InvalidArgumentException) internalException;
			}  
			throw (PolicyStoreException) internalException;
		} 
	}

	/**
	 * Also called from the synchronized getSystemResource; both lock the same instance monitor, so
	 * the nested call re-enters without blocking.
	 */
	protected synchronized ResourceTypeEntry getSystemResourceType() throws ImagingException {
		if (_systemResourceType == null) {
			LogPoint logPoint = logger.entering(getClass(), "getSystemResourceType");
			ResourceTypeManager resourceTypeManager = PolicyManager.getInstance().getAppPolicy().getResourceTypeManager();
			try {
				// The store is asked first; only a not-found result leads to creating the type.
				_systemResourceType = resourceUtil.privilegedGetResourceType(ResourceConstants.SystemResourceType.formatName(), resourceTypeManager);
			} catch (PolicyObjectNotFoundException e) {
				// It doesn't exist, so create it
				if (_systemResourceType == null) {
					try {
						// The new type is cached before the change is signalled, so if signalling
						// fails the cached type stays in place for later calls.
						_systemResourceType = privilegedCreateResourceType(resourceTypeManager);
						signalPolicyChange();
					} catch (InvalidArgumentException f) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					} catch (PolicyStoreException f) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					}
				}
			} catch (JpsException e) {
				throw new ImagingException(SessionContext.getUserLocale(), e);
			} finally {			
				logger.exiting(logPoint);
			}
		}
		// Raises TCM-06018 if neither the lookup nor the creation produced a type.
		if (_systemResourceType == null) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-06018", ResourceConstants.SystemResourceType.formatDescription());
		}
		return _systemResourceType;
	}

	private ResourceTypeEntry privilegedCreateResourceType(final ResourceTypeManager resourceTypeManager) throws InvalidArgumentException, PolicyStoreException {
		try {
			return AccessController.doPrivileged(
				new PrivilegedExceptionAction<ResourceTypeEntry>() {
					@Override
					public ResourceTypeEntry run() throws InvalidArgumentException, PolicyStoreException {
						// Creates the type with its name, display name, description, actions and
						// permission class from ResourceConstants; the null and "," arguments are
						// passed as shown.
						return resourceTypeManager.createResourceType(
								ResourceConstants.SystemResourceType.formatName(), 
								ResourceConstants.SystemResourceType.formatDisplayName(), 
								ResourceConstants.SystemResourceType.formatDescription(), 
								ResourceConstants.SystemResourceType.getActions(), 
								null, 
								",", 
								ResourceConstants.RESOURCE_PERM_CLASS
								);
					}
				}
			);
		} catch (PrivilegedActionException e) {	
			Exception internalException = e.getException();
			if (internalException instanceof InvalidArgumentException) {
				throw (InvalidArgumentException) internalException;
			}      
			throw (PolicyStoreException) internalException;
		} 
	}

	/**
	 * Keeps the order of getAvailablePermissions: for available [A, B, C] with only B set, the
	 * result is [B]; with none set it is empty.
	 */
	protected List<BasePermissions.Permission> toPermittedKeyList(SystemSecurity.Permissions permissions) {
		List<BasePermissions.Permission> availablePerms = SystemSecurity.getAvailablePermissions();
		List<BasePermissions.Permission> grantedKeys = new ArrayList<BasePermissions.Permission>(availablePerms.size());
		for (BasePermissions.Permission key : availablePerms) {
			if (permissions.getPermission(key))
				grantedKeys.add(key);
		}
		return grantedKeys;
	}


}
