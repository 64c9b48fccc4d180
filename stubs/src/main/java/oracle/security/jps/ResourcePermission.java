// Stand-in for the security platform's resource permission (resource type, resource, actions).
package oracle.security.jps;

import java.security.Permission;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Permission to carry out comma-separated actions on a named resource of a resource type. It
 * implies another resource permission on the same type and resource whose actions it all holds.
 */
public class ResourcePermission extends Permission
{
    private final String resourceType;
    private final Set<String> actions = new TreeSet<String>();

    public ResourcePermission(String resourceType, String resourceName, String actions)
    {
        super(resourceName);
        this.resourceType = resourceType;
        for (String action : (actions == null ? "" : actions).split(","))
        {
            if (!action.trim().isEmpty())
                this.actions.add(action.trim());
        }
    }

    public boolean implies(Permission permission)
    {
        if (!(permission instanceof ResourcePermission))
            return false;
        ResourcePermission other = (ResourcePermission) permission;
        return resourceType.equals(other.resourceType) && getName().equals(other.getName())
            && actions.containsAll(other.actions);
    }

    public String getActions()
    {
        return String.join(",", actions);
    }

    public boolean equals(Object other)
    {
        return other instanceof ResourcePermission && implies((Permission) other)
            && ((ResourcePermission) other).implies(this);
    }

    public int hashCode()
    {
        return Arrays.asList(resourceType, getName(), actions).hashCode();
    }
}
