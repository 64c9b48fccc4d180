// Stand-in for the identity-management store: users and groups read from the users file.
package oracle.security.idm;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Identity store over the users file. The file is read in {@link Properties} syntax (comments
 * start with # or !, \ escapes), one user a line:
 * <pre>
 *   name=guid:password:group1,group2
 * </pre>
 * The GUID runs up to the first ':', the groups (comma separated, may be empty) follow the last
 * ':', the password is what lies between. The roles of the store are the distinct groups named in
 * the file, plus roles created through {@link RoleManager#createRole} while the program runs.
 * Searches match the attributes USER_NAME, NAME (user name), GUID and ROLE_NAME ignoring case,
 * with '*' standing for any run of characters. The file is read again when it changes.
 */
public class IdentityStore
{
    private final Supplier<Path> file;
    private Path loadedFile;
    private FileTime loadedTime;
    private final Map<String, User> users = new TreeMap<String, User>();
    private final Map<String, String> passwords = new TreeMap<String, String>();
    private final Set<String> roles = new TreeSet<String>();
    private final Set<String> createdRoles = new TreeSet<String>();

    /**
     * @param file gives the path of the users file each time the store is used
     */
    public IdentityStore(Supplier<Path> file)
    {
        this.file = file;
    }

    public SimpleSearchFilter getSimpleSearchFilter(String attribute, int type, Object value)
    {
        return new SimpleSearchFilter(attribute, value);
    }

    public synchronized SearchResponse searchUsers(SearchParameters params) throws IMException
    {
        load();
        SimpleSearchFilter filter = params.getFilter();
        String attribute = filter.getAttribute();
        List<User> result = new ArrayList<User>();
        for (User user : users.values())
        {
            String value;
            if ("USER_NAME".equals(attribute) || "NAME".equals(attribute))
                value = user.getName();
            else if ("GUID".equals(attribute))
                value = user.getGUID();
            else
                throw new IMException("Unknown user attribute: " + attribute);
            if (filter.matches(value))
                result.add(user);
        }
        return new SearchResponse(result);
    }

    public synchronized SearchResponse searchRoles(int scope, SearchParameters params) throws IMException
    {
        load();
        SimpleSearchFilter filter = params.getFilter();
        if (!"ROLE_NAME".equals(filter.getAttribute()))
            throw new IMException("Unknown role attribute: " + filter.getAttribute());
        List<Role> result = new ArrayList<Role>();
        for (String role : allRoles())
        {
            if (filter.matches(role))
                result.add(new Role(role));
        }
        return new SearchResponse(result);
    }

    public RoleManager getRoleManager()
    {
        return new RoleManager();
    }

    /**
     * Finds a user by exact login name (sign-in by assertion).
     */
    public synchronized User searchUser(String name) throws IMException
    {
        load();
        User user = users.get(name);
        if (user == null)
            throw new ObjectNotFoundException("No such user: " + name);
        return user;
    }

    /**
     * Finds a user by exact login name and checks the password (sign-in).
     */
    public synchronized User authenticateUser(String name, char[] password) throws IMException
    {
        User user = searchUser(name);
        if (password == null || !passwords.get(name).equals(new String(password)))
            throw new IMException("Wrong password for user " + name);
        return user;
    }

    /**
     * Makes the next use read the users file again.
     */
    public synchronized void refresh()
    {
        loadedFile = null;
    }

    private Set<String> allRoles()
    {
        Set<String> all = new TreeSet<String>(roles);
        all.addAll(createdRoles);
        return all;
    }

    private void load() throws IMException
    {
        Path path = file.get();
        try
        {
            FileTime time = Files.getLastModifiedTime(path);
            if (path.equals(loadedFile) && time.equals(loadedTime))
                return;
            Properties lines = new Properties();
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
            {
                lines.load(reader);
            }
            users.clear();
            passwords.clear();
            roles.clear();
            for (String name : lines.stringPropertyNames())
            {
                String line = lines.getProperty(name);
                int first = line.indexOf(':');
                int last = line.lastIndexOf(':');
                if (first < 0 || first == last)
                    throw new IMException("Users file " + path + ": the line of " + name + " is not guid:password:groups");
                Set<String> groups = new LinkedHashSet<String>();
                for (String group : line.substring(last + 1).split(","))
                {
                    if (!group.trim().isEmpty())
                        groups.add(group.trim());
                }
                users.put(name, new User(name, line.substring(0, first).trim(), new ArrayList<String>(groups)));
                passwords.put(name, line.substring(first + 1, last));
                roles.addAll(groups);
            }
            loadedFile = path;
            loadedTime = time;
        }
        catch (IOException e)
        {
            loadedFile = null;
            throw new IMException("Cannot read the users file " + path + ": " + e, e);
        }
    }

    /**
     * Role operations of the store.
     */
    public class RoleManager
    {
        /**
         * Creates a role that no user of the file holds (kept until the program stops), or
         * returns the role of that name.
         */
        public Role createRole(String name) throws IMException
        {
            synchronized (IdentityStore.this)
            {
                load();
                if (!roles.contains(name))
                    createdRoles.add(name);
                return new Role(name);
            }
        }

        /**
         * @return the roles (groups) granted to the user of the principal; the file has no nested
         *         groups, so direct and indirect grants are the same
         */
        public SearchResponse getGrantedRoles(Principal principal, boolean direct) throws IMException
        {
            synchronized (IdentityStore.this)
            {
                User user = searchUser(principal.getName());
                List<Role> granted = new ArrayList<Role>();
                for (String group : user.groups)
                    granted.add(new Role(group));
                return new SearchResponse(granted);
            }
        }
    }
}
