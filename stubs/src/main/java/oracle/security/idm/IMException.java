// Stand-in for the identity-management API's checked exception.
package oracle.security.idm;

public class IMException extends Exception
{
    public IMException(String message)
    {
        super(message);
    }

    public IMException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
