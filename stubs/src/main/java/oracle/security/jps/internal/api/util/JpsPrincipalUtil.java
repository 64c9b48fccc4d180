// Stand-in for the security platform's principal helpers.
package oracle.security.jps.internal.api.util;

import java.security.Principal;

import oracle.security.idm.IMException;
import oracle.security.idm.Role;
import oracle.security.idm.User;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.service.policystore.info.AppRoleEntry;

import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

public class JpsPrincipalUtil
{
    private JpsPrincipalUtil()
    {
    }

    public static Principal getEnterpriseUserPrincipal(User user) throws IMException
    {
        return new WLSUserImpl(user.getName(), user.getGUID());
    }

    public static Principal getEnterpriseRolePrincipal(Role role) throws IMException
    {
        return new WLSGroupImpl(role.getName());
    }

    /**
     * @return the principal of an application role
     */
    public static Principal getPrincipal(AppRoleEntry appRole)
    {
        return new ApplicationRole(appRole.getName());
    }

    /**
     * The principal class of application roles.
     */
    public static class ApplicationRole extends JpsApplicationRole
    {
        public ApplicationRole(String name)
        {
            super(name);
        }
    }
}
