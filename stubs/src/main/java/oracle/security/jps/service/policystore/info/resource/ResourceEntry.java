// Stand-in for the policy store's resource (a named instance of a resource type).
package oracle.security.jps.service.policystore.info.resource;

public class ResourceEntry
{
    private final String resourceTypeName;
    private final String name;
    private String displayName;
    private String description;

    public ResourceEntry(String resourceTypeName, String name, String displayName, String description)
    {
        this.resourceTypeName = resourceTypeName;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
    }

    public String getResourceTypeName()
    {
        return resourceTypeName;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String toString()
    {
        return resourceTypeName + ":" + name;
    }
}
