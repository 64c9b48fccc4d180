// Stand-in for the policy store's application-role manager.
package oracle.security.jps.service.policystore.entitymanager;

import java.util.List;

import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.search.AppRoleSearchQuery;

public interface AppRoleManager
{
    /**
     * @throws oracle.security.jps.service.policystore.PolicyObjectNotFoundException if there is no such role
     */
    AppRoleEntry getAppRole(String name) throws PolicyStoreException;

    AppRoleEntry createAppRole(String name, String displayName, String description) throws PolicyStoreException;

    List<AppRoleEntry> getAppRoles(AppRoleSearchQuery query) throws PolicyStoreException;
}
