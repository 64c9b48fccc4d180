// Stand-in for the identity-management API's user.
package oracle.security.idm;

import java.security.Principal;
import java.util.List;

import weblogic.security.principal.WLSUserImpl;

public class User
{
    private final String name;
    private final String guid;
    final List<String> groups;

    User(String name, String guid, List<String> groups)
    {
        this.name = name;
        this.guid = guid;
        this.groups = groups;
    }

    public String getName() throws IMException
    {
        return name;
    }

    public String getGUID() throws IMException
    {
        return guid;
    }

    public UserProfile getUserProfile() throws IMException
    {
        return new UserProfile();
    }

    /**
     * @return the principal of this user, as a signed-in subject holds it
     */
    public Principal getPrincipal()
    {
        return new WLSUserImpl(name, guid);
    }

    public String toString()
    {
        return name;
    }

    /**
     * The user's profile attributes.
     */
    public class UserProfile
    {
        /**
         * @return the login name
         */
        public String getUserName()
        {
            return name;
        }
    }
}
