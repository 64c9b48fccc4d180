// Stand-in for the identity-management API's "no such user or role" exception.
package oracle.security.idm;

public class ObjectNotFoundException extends IMException
{
    public ObjectNotFoundException(String message)
    {
        super(message);
    }
}
