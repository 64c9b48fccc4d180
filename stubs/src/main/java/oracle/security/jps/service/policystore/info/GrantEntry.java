// Stand-in for the policy store's grant: a grantee (principals) and the permissions granted.
package oracle.security.jps.service.policystore.info;

import java.util.Collections;
import java.util.List;

public class GrantEntry
{
    private final GranteeEntry grantee;
    private final List<PermissionEntry> permissions;

    public GrantEntry(List<PrincipalEntry> principals, List<PermissionEntry> permissions)
    {
        this.grantee = new GranteeEntry(principals);
        this.permissions = Collections.unmodifiableList(permissions);
    }

    public GranteeEntry getGranteeEntry()
    {
        return grantee;
    }

    public List<PermissionEntry> getPermissionEntries()
    {
        return permissions;
    }

    public String toString()
    {
        return grantee.principals + " -> " + permissions;
    }

    /**
     * The principals a grant applies to; a subject must hold all of them.
     */
    public static class GranteeEntry
    {
        private final List<PrincipalEntry> principals;

        GranteeEntry(List<PrincipalEntry> principals)
        {
            this.principals = Collections.unmodifiableList(principals);
        }

        public List<PrincipalEntry> getPrincipalEntries()
        {
            return principals;
        }
    }
}
