// Stand-in for the policy store's resource type.
package oracle.security.jps.service.policystore.info.resource;

import java.util.Collections;
import java.util.List;

public class ResourceTypeEntry
{
    private final String name;
    private final String displayName;
    private final String description;
    private final List<String> actions;
    private final String delimiter;
    private final String permissionClass;

    public ResourceTypeEntry(String name, String displayName, String description, List<String> actions,
                             String delimiter, String permissionClass)
    {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.actions = Collections.unmodifiableList(actions);
        this.delimiter = delimiter;
        this.permissionClass = permissionClass;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public List<String> getActions()
    {
        return actions;
    }

    public String getActionsDelimiter()
    {
        return delimiter;
    }

    public String getPermissionClassName()
    {
        return permissionClass;
    }
}
