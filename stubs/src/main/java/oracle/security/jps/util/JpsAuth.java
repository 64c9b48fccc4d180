// Stand-in for the security platform's authorization queries on a subject.
package oracle.security.jps.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;

import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.principals.JpsPrincipalType;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.search.GrantSearchQuery;

public class JpsAuth
{
    private JpsAuth()
    {
    }

    /**
     * @return the application roles of the given applications that the subject holds, directly
     *         or through other roles
     */
    public static Set<JpsApplicationRole> getAllGrantedAppRoles(Subject subject, Set<String> applicationIds)
        throws PolicyStoreException
    {
        Set<JpsApplicationRole> roles = new LinkedHashSet<JpsApplicationRole>();
        for (String applicationId : applicationIds)
        {
            for (PrincipalEntry principal : store().getApplicationPolicy(applicationId).resolvePrincipals(subject, true))
            {
                if (JpsPrincipalType.JPS_APPLICATION_ROLE.toString().equals(principal.getType()))
                    roles.add(new JpsApplicationRole(principal.getName()));
            }
        }
        return roles;
    }

    /**
     * @param includeAppRoles true to count the grants to the application roles the subject holds
     * @return each resource of the store on which the subject is granted actions, with those actions
     */
    public static Set<ResourceActionsEntry> getGrantedResources(Subject subject, boolean includeAppRoles)
    {
        Set<ResourceActionsEntry> granted = new LinkedHashSet<ResourceActionsEntry>();
        try
        {
            for (ApplicationPolicy policy : store().getApplicationPolicies())
            {
                Set<PrincipalEntry> held = policy.resolvePrincipals(subject, includeAppRoles);
                Map<List<String>, Set<String>> actions = new LinkedHashMap<List<String>, Set<String>>();
                for (GrantEntry grant : policy.getGrants(new GrantSearchQuery(Collections.emptyList(), false, false)))
                {
                    if (!held.containsAll(grant.getGranteeEntry().getPrincipalEntries()))
                        continue;
                    for (PermissionEntry permission : grant.getPermissionEntries())
                    {
                        Set<String> resourceActions = actions.computeIfAbsent(
                            Arrays.asList(permission.getResourceTypeName(), permission.getTargetName()),
                            resource -> new TreeSet<String>());
                        for (String action : permission.getActions().split(","))
                        {
                            if (!action.trim().isEmpty())
                                resourceActions.add(action.trim());
                        }
                    }
                }
                for (Map.Entry<List<String>, Set<String>> resource : actions.entrySet())
                    granted.add(InfoFactory.newResourceActionsEntry(resource.getKey().get(0), resource.getKey().get(1),
                                                                    resource.getValue(), policy.getApplicationName()));
            }
        }
        catch (PolicyStoreException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return granted;
    }

    private static PolicyStore store() throws PolicyStoreException
    {
        PolicyStore store = null;
        try
        {
            store = JpsContextFactory.getContextFactory().getContext().getServiceInstance(PolicyStore.class);
        }
        catch (JpsException e)
        {
            throw new PolicyStoreException(e.getMessage(), e);
        }
        if (store == null)
            throw new PolicyStoreException("No policy store is configured");
        return store;
    }
}
