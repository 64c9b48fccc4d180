// Stand-in for the policy store's permission entry (permission class, resource type, target, actions).
package oracle.security.jps.service.policystore.info;

import java.security.Permission;
import java.util.Objects;

import oracle.security.jps.ResourcePermission;

public class PermissionEntry
{
    private final String className;
    private final String resourceTypeName;
    private final String targetName;
    private final String actions;

    public PermissionEntry(String className, String resourceTypeName, String targetName, String actions)
    {
        this.className = className;
        this.resourceTypeName = resourceTypeName;
        this.targetName = targetName;
        this.actions = actions;
    }

    public String getClassName()
    {
        return className;
    }

    public String getResourceTypeName()
    {
        return resourceTypeName;
    }

    public String getTargetName()
    {
        return targetName;
    }

    /**
     * @return the actions, comma separated
     */
    public String getActions()
    {
        return actions;
    }

    public Permission getPermission()
    {
        return new ResourcePermission(resourceTypeName, targetName, actions);
    }

    public boolean equals(Object other)
    {
        return other instanceof PermissionEntry && toString().equals(other.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        return className + "(" + resourceTypeName + ", " + targetName + ", " + actions + ")";
    }
}
