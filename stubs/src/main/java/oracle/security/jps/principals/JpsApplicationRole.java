// Stand-in for the security platform's application-role principal.
package oracle.security.jps.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 * An application role of the policy store, equal to another application role of the same name.
 */
public class JpsApplicationRole implements Principal, Serializable
{
    private final String name;

    public JpsApplicationRole(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object other)
    {
        return other instanceof JpsApplicationRole && name.equals(((JpsApplicationRole) other).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
