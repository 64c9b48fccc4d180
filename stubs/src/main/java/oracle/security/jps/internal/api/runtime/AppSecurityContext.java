// Stand-in for the security platform's per-application context: the application's policy id.
package oracle.security.jps.internal.api.runtime;

public class AppSecurityContext
{
    private AppSecurityContext()
    {
    }

    /**
     * @return the policy-store application id the program was started with (system property
     *         jps.policystore.applicationid), or null if none was given
     */
    public static String getApplicationID()
    {
        return System.getProperty("jps.policystore.applicationid");
    }
}
