// Stand-in for the identity-management API's role (a group of the users file).
package oracle.security.idm;

public class Role
{
    private final String name;

    Role(String name)
    {
        this.name = name;
    }

    public String getName() throws IMException
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
