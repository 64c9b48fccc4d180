// Stand-in for the policy store's "resource and the actions granted on it".
package oracle.security.jps.service.policystore.info.resource;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public class ResourceActionsEntry
{
    private final ResourceEntry resource;
    private final Set<String> actions;
    private final String applicationName;

    public ResourceActionsEntry(ResourceEntry resource, Set<String> actions, String applicationName)
    {
        this.resource = resource;
        this.actions = Collections.unmodifiableSet(actions);
        this.applicationName = applicationName;
    }

    public ResourceEntry getResourceEntry()
    {
        return resource;
    }

    public Set<String> getActions()
    {
        return actions;
    }

    public boolean equals(Object other)
    {
        return other instanceof ResourceActionsEntry && toString().equals(other.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        return applicationName + ":" + resource + actions;
    }
}
