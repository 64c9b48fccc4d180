/*
 * Helpers for the policy store. The static methods convert action lists to and from the string
 * joined by ResourceConstants.RESOURCE_ACTIONS_DELIMITER. The instance methods create, look up and
 * modify resources and resource types on an ApplicationPolicy inside
 * AccessController.doPrivileged. Each of those logs entry, runs one store call privileged, turns
 * the wrapped checked exception into an ImagingException, and logs exit in a finally block. The
 * two lookups rethrow PolicyObjectNotFoundException unchanged, so callers can tell a missing
 * object apart from other store failures. The only shared state is the security logger; the static
 * conversions hold no state.
 */
package oracle.imaging.security.opss;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.imaging.ImagingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public class ResourceUtil
{
    /**
     * Obtained per instance from the security logger factory; every instance method uses it to log
     * entry and exit.
     */
    protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);

    /**
     * Converts the list of actions to a string
     * 
     * @param actions
     */
    public static String toActionsString(List<String> actions)
    {
        // Joins in list order with no spaces, so ["read","write"] gives "read,write", a single
        // element gives just that element, and an empty list gives an empty string; a null list
        // throws NullPointerException.
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = actions.listIterator();
        while (iter.hasNext()) 
        {
            sb.append(iter.next());
            // The delimiter is appended only when another element follows, so the result never
            // ends with a trailing comma.
            if (iter.hasNext())
            {
                sb.append(ResourceConstants.RESOURCE_ACTIONS_DELIMITER);
            }
        }
        
        return sb.toString();
    }

    /**
     * Converts the comma-delimited string of actions into at list of strings
     * 
     * @param actions
     */
    public static List<String> toActionsList(String actions)
    {
        List<String> actionList = null;
    
        // A null argument throws NullPointerException here; an input with no delimiter, including
        // the empty string, becomes a one-element list.
        if (actions.contains(ResourceConstants.RESOURCE_ACTIONS_DELIMITER))
        {
            // The backslash escapes the delimiter so split() treats it as a literal regex
            // character, and split drops trailing empty strings, so "a,b," gives [a, b] while ",a"
            // keeps a leading empty element; spaces around entries are not trimmed.
            String[] actionArr = actions.split("\\" + ResourceConstants.RESOURCE_ACTIONS_DELIMITER);
            // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
            // or remove elements.
            actionList = Arrays.asList(actionArr);
        }
        else
            actionList = Arrays.asList(new String[] { actions });
    
        return actionList;
    }

    /**
     * Converts the comma-delimited string of actions into a set (removes dupes)
     * 
     * @param actions
     */
    public static Set<String> toActionsSet(String actions)
    {
        // Duplicates collapse and order is lost: "read,write,read" becomes the set {read, write}.
        return new HashSet<String>(toActionsList(actions));
    }

    /**
     * Create a new resource type in OPSS for the given application
     * 
     * @param name
     * @param displayName
     * @param description
     * @param actions
     * @param appPolicy
     * @return the created resource type
     * @throws ImagingException
     */
    public ResourceTypeEntry privilegedCreateResourceTypeEntry(final String name, final String displayName,
            final String description, final List<String> actions, final ApplicationPolicy appPolicy)
            throws ImagingException
    {
        LogPoint logPoint = logger.entering(this.getClass(), "createResourceTypeEntry");
        ResourceTypeEntry resourceTypeEntry;
        try
        {
            // doPrivileged lets the store call run with this code's own permissions rather than
            // those of every caller on the stack.
            resourceTypeEntry = AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceTypeEntry>() {
                public ResourceTypeEntry run() throws InvalidArgumentException, PolicyStoreException
                {
                    // The actions are registered with the same delimiter and ResourcePermission
                    // class name that the rest of this package uses, which keeps them consistent
                    // with toActionsString and toActionsList.
                    return appPolicy.getResourceTypeManager().createResourceType(name, displayName, description,
                            actions, null, ResourceConstants.RESOURCE_ACTIONS_DELIMITER,
                            ResourceConstants.RESOURCE_PERM_CLASS);
                }
            });
            // The level check avoids building the log string when FINER is off.
            if (logger.isLoggable(Level.FINER))
                logger.finer(logPoint, "Created ResourceType: " + displayName);
        }
        catch (PrivilegedActionException e)
        {
            // Only checked exceptions from run() arrive wrapped here; unchecked ones propagate
            // directly and are not converted.
            throw new ImagingException(SessionContext.getUserLocale(), e.getException());
        }
        finally
        {
            // Runs on both success and failure, so every entering call is matched by exiting.
            logger.exiting(logPoint);
        }
        return resourceTypeEntry;
    }

    /**
     * Create a new resource in OPSS for the given application
     * 
     * @param resourceName
     * @param resourceDisplayName
     * @param resourceDescription
     * @param resourceTypeEntry
     * @param appPolicy
     * @return the created resource
     * @throws ImagingException
     */
    public ResourceEntry privilegedCreateResourceEntry(final String resourceName, final String resourceDisplayName,
            final String resourceDescription, final ResourceTypeEntry resourceTypeEntry,
            final ApplicationPolicy appPolicy) throws ImagingException
    {
        LogPoint logPoint = logger.entering(this.getClass(), "createResourceEntry");
        ResourceEntry resourceEntry;
        try
        {
            resourceEntry = AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceEntry>() {
                public ResourceEntry run() throws InvalidArgumentException, PolicyStoreException
                {
                    return appPolicy.getResourceManager().createResource(resourceName, resourceDisplayName,
                            resourceDescription, resourceTypeEntry, null);
                }
            });
            if (logger.isLoggable(Level.FINER))
                logger.finer(logPoint, "Created Resource: " + resourceDisplayName);
        }
        catch (PrivilegedActionException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e.getException());
        }
        finally
        {
            logger.exiting(logPoint);
        }
        return resourceEntry;
    }

    /**
     * Get the resource from OPSS for the given application
     * 
     * @param resourceTypeName
     * @param name
     * @param appPolicy
     * @return the resource
     * @throws PolicyObjectNotFoundException
     * @throws ImagingException
     */
    public ResourceEntry privilegedGetResource(final String resourceTypeName, final String name,
            final ApplicationPolicy appPolicy) throws PolicyObjectNotFoundException, ImagingException
    {

        LogPoint logPoint = logger.entering(this.getClass(), "getResource");
        try
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceEntry>() {
                public ResourceEntry run() throws PolicyStoreException, PolicyObjectNotFoundException
                {
                    return appPolicy.getResourceManager().getResource(resourceTypeName, name);
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            Exception internalException = e.getException();
            // A missing resource is passed through as-is so callers can treat "not found"
            // separately, for example by creating the resource.
            if (internalException instanceof PolicyObjectNotFoundException)
                throw (PolicyObjectNotFoundException) internalException;

            throw new ImagingException(SessionContext.getUserLocale(), internalException);
        }
        finally
        {
            logger.exiting(logPoint);
        }
    }

    /**
     * Modify the resource for the given application
     * 
     * @param resource
     * @param appPolicy
     * @throws ImagingException
     */
    public void modifyResource(final ResourceEntry resource, final ApplicationPolicy appPolicy)
            throws ImagingException
    {
        LogPoint logPoint = logger.entering(this.getClass(), "modifyResource");
        try
        {
            // The action type is Object only because PrivilegedExceptionAction must return a
            // value; null is returned and ignored.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws InvalidArgumentException, PolicyStoreException
                {
                    appPolicy.getResourceManager().modifyResource(resource);
                    return null;
                }
            });
            if (logger.isLoggable(Level.FINER))
                logger.finer(logPoint, "Modified Resource: " + resource.getDisplayName());
        }
        catch (PrivilegedActionException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e.getException());
        }
        finally
        {
            logger.exiting(logPoint);
        }
    }

    /**
     * Get the resource Type from OPSS for the given application
     * 
     * @param resourceTypeName
     * @param resourceTypeManager
     * @return the resource type
     * @throws PolicyObjectNotFoundException
     * @throws ImagingException
     */
    public ResourceTypeEntry privilegedGetResourceType(final String resourceTypeName, final ResourceTypeManager resourceTypeManager)
            throws PolicyObjectNotFoundException, ImagingException
    {

        LogPoint logPoint = logger.entering(this.getClass(), "getResourceType");
        try
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<ResourceTypeEntry>() {
                public ResourceTypeEntry run() throws InvalidArgumentException, PolicyObjectNotFoundException, PolicyStoreException
                {
                    // The caller supplies the ResourceTypeManager directly, unlike the other
                    // methods, which obtain their managers from an ApplicationPolicy.
                    return resourceTypeManager.getResourceType(resourceTypeName);
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            Exception internalException = e.getException();
            if (internalException instanceof PolicyObjectNotFoundException)
                throw (PolicyObjectNotFoundException) internalException;

            // Every other checked failure, such as InvalidArgumentException or
            // PolicyStoreException, is reported as an ImagingException in the current user's
            // locale.
            throw new ImagingException(SessionContext.getUserLocale(), internalException);
        }
        finally
        {
            logger.exiting(logPoint);
        }
    }
}
