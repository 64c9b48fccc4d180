// Stand-in for the application server's security API: the subject the calling thread runs as.
package weblogic.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Keeps the subject of the calling thread. {@link #runAs} sets it for the length of an action and
 * puts the previous one back afterwards, so calls may nest. Outside of runAs the caller runs as
 * the subject of its access control context: that of a JMX client the connector authenticated.
 */
public final class Security
{
    private static final ThreadLocal<Subject> current = new ThreadLocal<Subject>();

    private Security()
    {
    }

    /**
     * @return the subject the calling thread runs as, or null when it runs as none
     */
    @SuppressWarnings("removal")
    public static Subject getCurrentSubject()
    {
        Subject subject = current.get();
        return subject != null ? subject : Subject.getSubject(AccessController.getContext());
    }

    public static <T> T runAs(Subject subject, PrivilegedAction<T> action)
    {
        Subject previous = current.get();
        current.set(subject);
        try
        {
            return action.run();
        }
        finally
        {
            restore(previous);
        }
    }

    public static <T> T runAs(Subject subject, PrivilegedExceptionAction<T> action) throws PrivilegedActionException
    {
        Subject previous = current.get();
        current.set(subject);
        try
        {
            return action.run();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PrivilegedActionException(e);
        }
        finally
        {
            restore(previous);
        }
    }

    private static void restore(Subject previous)
    {
        if (previous == null)
            current.remove();
        else
            current.set(previous);
    }
}
