// Stand-in for the policy store's factory of entries.
package oracle.security.jps.service.policystore.info;

import java.util.Set;

import oracle.security.jps.ResourcePermission;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;

public class InfoFactory
{
    private InfoFactory()
    {
    }

    public static PrincipalEntry newPrincipalEntry(String principalClassName, String name) throws InvalidArgumentException
    {
        if (principalClassName == null || name == null || name.isEmpty())
            throw new InvalidArgumentException("A principal needs a class and a name: " + principalClassName + ", " + name);
        return new PrincipalEntry(principalClassName, name);
    }

    /**
     * @param permissionClassName only {@link ResourcePermission} is known to this store
     */
    public static PermissionEntry newPermissionEntry(String resourceTypeName, String permissionClassName,
                                                     String targetName, String actions) throws InvalidArgumentException
    {
        if (!ResourcePermission.class.getName().equals(permissionClassName))
            throw new InvalidArgumentException("Unknown permission class: " + permissionClassName);
        if (resourceTypeName == null || targetName == null)
            throw new InvalidArgumentException("A permission needs a resource type and a target");
        return new PermissionEntry(permissionClassName, resourceTypeName, targetName, actions == null ? "" : actions);
    }

    public static ResourceActionsEntry newResourceActionsEntry(String resourceTypeName, String resourceName,
                                                               Set<String> actions, String applicationName)
    {
        return new ResourceActionsEntry(new ResourceEntry(resourceTypeName, resourceName, null, null), actions,
                                        applicationName);
    }
}
