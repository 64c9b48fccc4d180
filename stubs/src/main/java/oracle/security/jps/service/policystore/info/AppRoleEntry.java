// Stand-in for the policy store's application role.
package oracle.security.jps.service.policystore.info;

import oracle.security.jps.principals.JpsPrincipalType;

public class AppRoleEntry extends PrincipalEntry
{
    private final String displayName;
    private final String description;

    public AppRoleEntry(String name, String displayName, String description)
    {
        super(JpsPrincipalType.JPS_APPLICATION_ROLE.toString(), name);
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDescription()
    {
        return description;
    }
}
