// Stand-in for the application server's user principal (name and GUID of a signed-in user).
package weblogic.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user principal. Two user principals are equal when their names are equal; the GUID is carried
 * along for the identity-store lookup at login.
 */
public class WLSUserImpl implements Principal, Serializable
{
    private final String name;
    private final String guid;

    public WLSUserImpl(String name)
    {
        this(name, null);
    }

    public WLSUserImpl(String name, String guid)
    {
        this.name = name;
        this.guid = guid;
    }

    public String getName()
    {
        return name;
    }

    public String getGuid()
    {
        return guid;
    }

    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass() && name.equals(((WLSUserImpl) other).name);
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
