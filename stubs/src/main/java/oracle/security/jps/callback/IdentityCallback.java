// Stand-in for the security platform's callback that names the identity to assert at sign-in.
package oracle.security.jps.callback;

import javax.security.auth.callback.Callback;

public class IdentityCallback implements Callback
{
    private String identity;

    public void setIdentity(String identity)
    {
        this.identity = identity;
    }

    public String getIdentity()
    {
        return identity;
    }
}
