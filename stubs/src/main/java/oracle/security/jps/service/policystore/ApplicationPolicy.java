// Stand-in for the policy store's application policy: roles, resource types, resources and grants of one application.
package oracle.security.jps.service.policystore;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.security.auth.Subject;

import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.principals.JpsPrincipalType;
import oracle.security.jps.service.policystore.entitymanager.AppRoleManager;
import oracle.security.jps.service.policystore.entitymanager.GrantManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.AttributeEntry;
import oracle.security.jps.service.policystore.info.DataType;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;
import oracle.security.jps.service.policystore.search.AppRoleSearchQuery;
import oracle.security.jps.service.policystore.search.GrantSearchQuery;

/**
 * The policy of one application, kept in its {@link PolicyStore} and written to the store's file
 * on each change. A grant gives permissions to a grantee, a set of principals that a subject must
 * all hold; the permissions of one grantee on one resource are kept as one entry whose actions
 * grow with each grant and shrink with each revoke. A subject holds an application role when the
 * role's members (edited in the store file) include one of its principals or another role it
 * holds.
 */
public class ApplicationPolicy implements AppRoleManager, GrantManager, ResourceManager, ResourceTypeManager
{
    private static final String ROLE_TYPE = JpsPrincipalType.JPS_APPLICATION_ROLE.toString();

    private final PolicyStore store;
    private final String name;
    private final Map<String, AppRoleEntry> roles = new TreeMap<String, AppRoleEntry>();
    private final Map<String, Set<PrincipalEntry>> members = new TreeMap<String, Set<PrincipalEntry>>();
    private final Map<String, ResourceTypeEntry> types = new TreeMap<String, ResourceTypeEntry>();
    private final Map<List<String>, ResourceEntry> resources = new LinkedHashMap<List<String>, ResourceEntry>();
    private final Map<Set<PrincipalEntry>, List<PermissionEntry>> grants = new LinkedHashMap<Set<PrincipalEntry>, List<PermissionEntry>>();

    ApplicationPolicy(PolicyStore store, String name)
    {
        this.store = store;
        this.name = name;
    }

    public String getApplicationName()
    {
        return name;
    }

    public AppRoleManager getAppRoleManager()
    {
        return this;
    }

    public ResourceManager getResourceManager()
    {
        return this;
    }

    public ResourceTypeManager getResourceTypeManager()
    {
        return this;
    }

    public <T> T getEntityManager(Class<T> type) throws PolicyStoreException
    {
        if (!type.isInstance(this))
            throw new PolicyStoreException("No entity manager " + type.getName());
        return type.cast(this);
    }

    /**
     * Makes the next use read the store file again.
     */
    public void refresh()
    {
        store.forget();
    }

    public AppRoleEntry getAppRole(String roleName) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            AppRoleEntry role = roles.get(roleName);
            if (role == null)
                throw new PolicyObjectNotFoundException("No application role " + roleName + " in " + name);
            return role;
        }
    }

    public AppRoleEntry createAppRole(String roleName, String displayName, String description) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            if (roles.containsKey(roleName))
                throw new PolicyObjectAlreadyExistsException("Application role " + roleName + " exists in " + name);
            AppRoleEntry role = new AppRoleEntry(roleName, displayName, description);
            roles.put(roleName, role);
            store.save();
            return role;
        }
    }

    public List<AppRoleEntry> getAppRoles(AppRoleSearchQuery query) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            List<AppRoleEntry> found = new ArrayList<AppRoleEntry>();
            for (AppRoleEntry role : roles.values())
            {
                if (query.matches(property -> Collections.singletonList(role.getName())))
                    found.add(role);
            }
            return found;
        }
    }

    public List<GrantEntry> getGrants(GrantSearchQuery query) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            List<GrantEntry> found = new ArrayList<GrantEntry>();
            for (Map.Entry<Set<PrincipalEntry>, List<PermissionEntry>> grant : grants.entrySet())
            {
                List<String> principalNames = new ArrayList<String>();
                for (PrincipalEntry principal : grant.getKey())
                    principalNames.add(principal.getName());
                List<PermissionEntry> matching = new ArrayList<PermissionEntry>();
                for (PermissionEntry permission : grant.getValue())
                {
                    if (query.matches(property -> property == GrantSearchQuery.SEARCH_PROPERTY.RESOURCE_NAME
                                      ? Collections.singletonList(permission.getTargetName())
                                      : property == GrantSearchQuery.SEARCH_PROPERTY.RESOURCETYPE_NAME
                                      ? Collections.singletonList(permission.getResourceTypeName()) : principalNames))
                        matching.add(permission);
                }
                if (!matching.isEmpty())
                    found.add(new GrantEntry(new ArrayList<PrincipalEntry>(grant.getKey()), matching));
            }
            return found;
        }
    }

    /**
     * @param codeSource grants to code are not kept by this store: must be null
     * @throws PolicyObjectAlreadyExistsException if the grantee holds all the actions already
     */
    public void grant(List<PrincipalEntry> grantee, CodeSource codeSource, List<PermissionEntry> permissions)
        throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            Set<PrincipalEntry> key = granteeKey(grantee, codeSource);
            List<PermissionEntry> held = new ArrayList<PermissionEntry>(grants.getOrDefault(key, Collections.emptyList()));
            for (PermissionEntry permission : permissions)
            {
                int index = indexOf(held, permission);
                Set<String> actions = actions(permission);
                if (index < 0)
                    held.add(permission);
                else if (actions(held.get(index)).containsAll(actions))
                    throw new PolicyObjectAlreadyExistsException("Granted already to " + key + ": " + permission);
                else
                {
                    actions.addAll(actions(held.get(index)));
                    held.set(index, withActions(permission, actions));
                }
            }
            grants.put(key, held);
            store.save();
        }
    }

    /**
     * @throws PolicyObjectNotFoundException if the grantee does not hold all the actions
     */
    public void revoke(List<PrincipalEntry> grantee, CodeSource codeSource, List<PermissionEntry> permissions)
        throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            Set<PrincipalEntry> key = granteeKey(grantee, codeSource);
            List<PermissionEntry> held = new ArrayList<PermissionEntry>(grants.getOrDefault(key, Collections.emptyList()));
            for (PermissionEntry permission : permissions)
            {
                int index = indexOf(held, permission);
                Set<String> actions = index < 0 ? null : actions(held.get(index));
                if (actions == null || !actions.containsAll(actions(permission)))
                    throw new PolicyObjectNotFoundException("Not granted to " + key + ": " + permission);
                actions.removeAll(actions(permission));
                if (actions.isEmpty())
                    held.remove(index);
                else
                    held.set(index, withActions(permission, actions));
            }
            if (held.isEmpty())
                grants.remove(key);
            else
                grants.put(key, held);
            store.save();
        }
    }

    /**
     * @return true if a grant whose grantee the subject holds (with its application roles)
     *         implies the permission
     */
    public boolean hasPermission(Subject subject, Permission permission)
    {
        synchronized (store)
        {
            try
            {
                store.sync();
            }
            catch (PolicyStoreException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
            Set<PrincipalEntry> held = resolvePrincipals(subject, true);
            for (Map.Entry<Set<PrincipalEntry>, List<PermissionEntry>> grant : grants.entrySet())
            {
                if (held.containsAll(grant.getKey()))
                {
                    for (PermissionEntry entry : grant.getValue())
                    {
                        if (entry.getPermission().implies(permission))
                            return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * @param withRoles true to add the application roles the subject holds
     * @return the principals of the subject as principal entries
     */
    public Set<PrincipalEntry> resolvePrincipals(Subject subject, boolean withRoles)
    {
        synchronized (store)
        {
            Set<PrincipalEntry> held = new HashSet<PrincipalEntry>();
            for (Principal principal : subject.getPrincipals())
                held.add(new PrincipalEntry(principal instanceof JpsApplicationRole ? ROLE_TYPE
                                            : principal.getClass().getName(), principal.getName()));
            boolean grown = withRoles;
            while (grown)
            {
                grown = false;
                for (Map.Entry<String, Set<PrincipalEntry>> role : members.entrySet())
                {
                    if (!Collections.disjoint(role.getValue(), held))
                        grown |= held.add(new PrincipalEntry(ROLE_TYPE, role.getKey()));
                }
            }
            return held;
        }
    }

    public ResourceTypeEntry getResourceType(String typeName) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            ResourceTypeEntry type = types.get(typeName);
            if (type == null)
                throw new PolicyObjectNotFoundException("No resource type " + typeName + " in " + name);
            return type;
        }
    }

    public ResourceTypeEntry createResourceType(String typeName, String displayName, String description,
                                                List<String> actions,
                                                List<? extends AttributeEntry<? extends DataType>> attributes,
                                                String delimiter, String permissionClassName) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            if (types.containsKey(typeName))
                throw new PolicyObjectAlreadyExistsException("Resource type " + typeName + " exists in " + name);
            ResourceTypeEntry type = new ResourceTypeEntry(typeName, displayName, description,
                new ArrayList<String>(actions == null ? Collections.<String>emptyList() : actions), delimiter,
                permissionClassName);
            types.put(typeName, type);
            store.save();
            return type;
        }
    }

    public ResourceEntry getResource(String typeName, String resourceName) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            return copy(find(typeName, resourceName));
        }
    }

    public ResourceEntry createResource(String resourceName, String displayName, String description,
                                        ResourceTypeEntry type,
                                        List<? extends AttributeEntry<? extends DataType>> attributes)
        throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            if (type == null || !types.containsKey(type.getName()))
                throw new InvalidArgumentException("No resource type " + (type == null ? null : type.getName()) + " in " + name);
            List<String> key = Arrays.asList(type.getName(), resourceName);
            if (resources.containsKey(key))
                throw new PolicyObjectAlreadyExistsException("Resource " + key + " exists in " + name);
            ResourceEntry resource = new ResourceEntry(type.getName(), resourceName, displayName, description);
            resources.put(key, resource);
            store.save();
            return copy(resource);
        }
    }

    public void modifyResource(ResourceEntry resource) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            ResourceEntry kept = find(resource.getResourceTypeName(), resource.getName());
            kept.setDisplayName(resource.getDisplayName());
            kept.setDescription(resource.getDescription());
            store.save();
        }
    }

    public void deleteResource(String typeName, String resourceName, boolean cascade) throws PolicyStoreException
    {
        synchronized (store)
        {
            store.sync();
            find(typeName, resourceName);
            for (Map.Entry<Set<PrincipalEntry>, List<PermissionEntry>> grant : new ArrayList<>(grants.entrySet()))
            {
                List<PermissionEntry> left = new ArrayList<PermissionEntry>();
                for (PermissionEntry permission : grant.getValue())
                {
                    if (!typeName.equals(permission.getResourceTypeName()) || !resourceName.equals(permission.getTargetName()))
                        left.add(permission);
                    else if (!cascade)
                        throw new PolicyStoreException("Resource " + resourceName + " has grants in " + name);
                }
                if (left.isEmpty())
                    grants.remove(grant.getKey());
                else
                    grants.put(grant.getKey(), left);
            }
            resources.remove(Arrays.asList(typeName, resourceName));
            store.save();
        }
    }

    void clear()
    {
        roles.clear();
        members.clear();
        types.clear();
        resources.clear();
        grants.clear();
    }

    /**
     * Takes one record of the store file: its kind and the fields after the application name.
     */
    void read(String kind, List<String> f) throws PolicyStoreException
    {
        if (kind.equals("type"))
            types.put(f.get(0), new ResourceTypeEntry(f.get(0), f.get(1), f.get(2),
                new ArrayList<String>(f.subList(5, f.size())), f.get(3), f.get(4)));
        else if (kind.equals("resource"))
            resources.put(Arrays.asList(f.get(0), f.get(1)), new ResourceEntry(f.get(0), f.get(1), f.get(2), f.get(3)));
        else if (kind.equals("role"))
            roles.put(f.get(0), new AppRoleEntry(f.get(0), f.get(1), f.get(2)));
        else if (kind.equals("member"))
            members.computeIfAbsent(f.get(0), role -> new LinkedHashSet<PrincipalEntry>()).add(new PrincipalEntry(f.get(1), f.get(2)));
        else if (kind.equals("grant"))
        {
            int count = Integer.parseInt(f.get(0));
            Set<PrincipalEntry> key = new LinkedHashSet<PrincipalEntry>();
            for (int i = 0; i < count; i++)
                key.add(new PrincipalEntry(f.get(1 + 2 * i), f.get(2 + 2 * i)));
            List<PermissionEntry> permissions = new ArrayList<PermissionEntry>();
            for (int i = 1 + 2 * count; i < f.size(); i += 4)
                permissions.add(new PermissionEntry(f.get(i), f.get(i + 1), f.get(i + 2), f.get(i + 3)));
            grants.put(key, permissions);
        }
        else if (!kind.equals("app"))
            throw new PolicyStoreException("Unknown record " + kind);
    }

    /**
     * Adds the records of this policy, as lists of fields, to the lines of the store file.
     */
    void write(List<List<String>> lines)
    {
        lines.add(record("app"));
        for (ResourceTypeEntry type : types.values())
        {
            List<String> line = record("type", type.getName(), type.getDisplayName(), type.getDescription(),
                                       type.getActionsDelimiter(), type.getPermissionClassName());
            line.addAll(type.getActions());
            lines.add(line);
        }
        for (ResourceEntry resource : resources.values())
            lines.add(record("resource", resource.getResourceTypeName(), resource.getName(), resource.getDisplayName(),
                             resource.getDescription()));
        for (AppRoleEntry role : roles.values())
            lines.add(record("role", role.getName(), role.getDisplayName(), role.getDescription()));
        for (Map.Entry<String, Set<PrincipalEntry>> role : members.entrySet())
        {
            for (PrincipalEntry member : role.getValue())
                lines.add(record("member", role.getKey(), member.getType(), member.getName()));
        }
        for (Map.Entry<Set<PrincipalEntry>, List<PermissionEntry>> grant : grants.entrySet())
        {
            List<String> line = record("grant", Integer.toString(grant.getKey().size()));
            for (PrincipalEntry principal : grant.getKey())
                line.addAll(Arrays.asList(principal.getType(), principal.getName()));
            for (PermissionEntry permission : grant.getValue())
                line.addAll(Arrays.asList(permission.getClassName(), permission.getResourceTypeName(),
                                          permission.getTargetName(), permission.getActions()));
            lines.add(line);
        }
    }

    private List<String> record(String kind, String... fields)
    {
        List<String> line = new ArrayList<String>(Arrays.asList(kind, name));
        line.addAll(Arrays.asList(fields));
        return line;
    }

    private ResourceEntry find(String typeName, String resourceName) throws PolicyObjectNotFoundException
    {
        ResourceEntry resource = resources.get(Arrays.asList(typeName, resourceName));
        if (resource == null)
            throw new PolicyObjectNotFoundException("No resource " + typeName + ":" + resourceName + " in " + name);
        return resource;
    }

    private static ResourceEntry copy(ResourceEntry resource)
    {
        return new ResourceEntry(resource.getResourceTypeName(), resource.getName(), resource.getDisplayName(),
                                 resource.getDescription());
    }

    private static Set<PrincipalEntry> granteeKey(List<PrincipalEntry> grantee, CodeSource codeSource)
        throws InvalidArgumentException
    {
        if (codeSource != null || grantee == null || grantee.isEmpty())
            throw new InvalidArgumentException("A grant needs principals and no code source");
        Set<PrincipalEntry> key = new LinkedHashSet<PrincipalEntry>();
        for (PrincipalEntry principal : grantee)
            key.add(new PrincipalEntry(principal.getType(), principal.getName()));
        return key;
    }

    private static int indexOf(List<PermissionEntry> held, PermissionEntry permission)
    {
        for (int i = 0; i < held.size(); i++)
        {
            PermissionEntry entry = held.get(i);
            if (entry.getClassName().equals(permission.getClassName())
                && entry.getResourceTypeName().equals(permission.getResourceTypeName())
                && entry.getTargetName().equals(permission.getTargetName()))
                return i;
        }
        return -1;
    }

    private static Set<String> actions(PermissionEntry permission)
    {
        Set<String> actions = new TreeSet<String>();
        for (String action : permission.getActions().split(","))
        {
            if (!action.trim().isEmpty())
                actions.add(action.trim());
        }
        return actions;
    }

    private static PermissionEntry withActions(PermissionEntry permission, Set<String> actions)
    {
        return new PermissionEntry(permission.getClassName(), permission.getResourceTypeName(),
                                   permission.getTargetName(), String.join(",", actions));
    }
}
