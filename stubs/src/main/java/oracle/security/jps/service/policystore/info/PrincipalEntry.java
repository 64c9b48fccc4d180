// Stand-in for the policy store's principal entry (principal class or kind, and name).
package oracle.security.jps.service.policystore.info;

import java.util.Objects;

public class PrincipalEntry
{
    private final String type;
    private final String name;

    /**
     * @param type the principal's class name, or the JpsPrincipalType name of an application role
     */
    public PrincipalEntry(String type, String name)
    {
        this.type = type;
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object other)
    {
        return other instanceof PrincipalEntry && Objects.equals(type, ((PrincipalEntry) other).type)
            && Objects.equals(name, ((PrincipalEntry) other).name);
    }

    public int hashCode()
    {
        return Objects.hash(type, name);
    }

    public String toString()
    {
        return type + ":" + name;
    }
}
