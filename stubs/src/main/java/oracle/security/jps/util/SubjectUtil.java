// Stand-in for the security platform's access to the caller's subject.
package oracle.security.jps.util;

import javax.security.auth.Subject;

import weblogic.security.Security;

public class SubjectUtil
{
    private SubjectUtil()
    {
    }

    /**
     * @return the subject the calling thread runs as (the application server's)
     */
    public static Subject getCurrentSubject()
    {
        return Security.getCurrentSubject();
    }
}
