// Stand-in for the application server's group principal.
package weblogic.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * A group principal, equal to another group principal of the same name.
 */
public class WLSGroupImpl implements Principal, Serializable
{
    private final String name;

    public WLSGroupImpl(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass() && name.equals(((WLSGroupImpl) other).name);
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
