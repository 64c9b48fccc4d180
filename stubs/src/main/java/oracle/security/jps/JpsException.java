// Stand-in for the security platform's root checked exception.
package oracle.security.jps;

public class JpsException extends Exception
{
    public JpsException(String message)
    {
        super(message);
    }

    public JpsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
