// Stand-in for the policy store: application policies kept in a line file in the data folder.
package oracle.security.jps.service.policystore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Supplier;

import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;

/**
 * The store file holds one record a line, fields separated by tabs (\\, \t, \n, \r escape those
 * characters, \0 stands for no value); lines starting with # are comments:
 * <pre>
 * app      APP
 * type     APP  NAME  DISPLAY-NAME  DESCRIPTION  DELIMITER  PERMISSION-CLASS  ACTION...
 * resource APP  TYPE  NAME  DISPLAY-NAME  DESCRIPTION
 * role     APP  NAME  DISPLAY-NAME  DESCRIPTION
 * member   APP  ROLE  PRINCIPAL-TYPE  PRINCIPAL-NAME
 * grant    APP  N  (PRINCIPAL-TYPE  PRINCIPAL-NAME) x N  (PERMISSION-CLASS  RESOURCE-TYPE  TARGET  ACTIONS) ...
 * </pre>
 * A principal type is the principal's class name (weblogic.security.principal.WLSUserImpl,
 * ...WLSGroupImpl) or JPS_APPLICATION_ROLE. The members of application roles are set by editing
 * the file; the program writes the rest. Every change is written at once, and the file is read
 * again when it changes.
 */
public class PolicyStore
{
    private static final String HEADER = "# Policy store; record formats: see oracle.security.jps.service.policystore.PolicyStore\n";

    private final Supplier<Path> file;
    private Path loadedFile;
    private FileTime loadedTime;
    private final Map<String, ApplicationPolicy> policies = new TreeMap<String, ApplicationPolicy>();

    /**
     * @param file gives the path of the store file each time the store is used
     */
    public PolicyStore(Supplier<Path> file)
    {
        this.file = file;
    }

    /**
     * @return the policy of the application, made empty on first use
     */
    public synchronized ApplicationPolicy getApplicationPolicy(String applicationId) throws PolicyStoreException
    {
        sync();
        ApplicationPolicy policy = policies.get(applicationId);
        // The library's policy store throws PolicyObjectNotFoundException for an application that
        // has no policy; this stub instead creates an empty policy for it and writes the store
        // file.
        if (policy == null)
        {
            policy = new ApplicationPolicy(this, applicationId);
            policies.put(applicationId, policy);
            save();
        }
        return policy;
    }

    public synchronized Collection<ApplicationPolicy> getApplicationPolicies() throws PolicyStoreException
    {
        sync();
        return new ArrayList<ApplicationPolicy>(policies.values());
    }

    public PolicyStoreType getPolicyStoreType()
    {
        return PolicyStoreType.FILE;
    }

    /**
     * Changes are written as they are made; this checks that the policy is one of this store.
     */
    public synchronized void modifyApplicationPolicy(ApplicationPolicy policy)
        throws InvalidArgumentException, PolicyObjectNotFoundException, PolicyStoreException
    {
        sync();
        if (policy == null || policies.get(policy.getApplicationName()) != policy)
            throw new PolicyObjectNotFoundException("Not a policy of this store: " + policy);
    }

    synchronized void forget()
    {
        loadedFile = null;
    }

    /**
     * Reads the file again if it is another one or has changed since it was last read or written.
     */
    synchronized void sync() throws PolicyStoreException
    {
        Path path = file.get();
        int number = 0;
        try
        {
            FileTime time = Files.exists(path) ? Files.getLastModifiedTime(path) : null;
            if (path.equals(loadedFile) && Objects.equals(time, loadedTime))
                return;
            for (ApplicationPolicy policy : policies.values())
                policy.clear();
            for (String line : time == null ? new ArrayList<String>() : Files.readAllLines(path, StandardCharsets.UTF_8))
            {
                number++;
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                List<String> fields = new ArrayList<String>();
                for (String field : line.split("\t", -1))
                    fields.add(unescape(field));
                policies.computeIfAbsent(fields.get(1), id -> new ApplicationPolicy(this, id))
                    .read(fields.get(0), fields.subList(2, fields.size()));
            }
            loadedFile = path;
            loadedTime = time;
        }
        catch (IOException e)
        {
            throw new PolicyStoreException("Cannot read the policy store " + path + ": " + e, e);
        }
        catch (RuntimeException e)
        {
            throw new PolicyStoreException("Policy store " + path + ", line " + number + ": " + e, e);
        }
    }

    synchronized void save() throws PolicyStoreException
    {
        Path path = file.get();
        List<List<String>> lines = new ArrayList<List<String>>();
        for (ApplicationPolicy policy : policies.values())
            policy.write(lines);
        StringBuilder text = new StringBuilder(HEADER);
        for (List<String> line : lines)
        {
            for (int i = 0; i < line.size(); i++)
                text.append(i == 0 ? "" : "\t").append(escape(line.get(i)));
            text.append('\n');
        }
        try
        {
            Files.createDirectories(path.toAbsolutePath().getParent());
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.write(temp, text.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            loadedFile = path;
            loadedTime = Files.getLastModifiedTime(path);
        }
        catch (IOException e)
        {
            throw new PolicyStoreException("Cannot write the policy store " + path + ": " + e, e);
        }
    }

    private static String escape(String value)
    {
        if (value == null)
            return "\\0";
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String field)
    {
        if (field.equals("\\0"))
            return null;
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < field.length(); i++)
        {
            char c = field.charAt(i);
            if (c == '\\' && i + 1 < field.length())
            {
                c = field.charAt(++i);
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            value.append(c);
        }
        return value.toString();
    }
}
