// Stand-in for the web framework's per-request context (session scope and security context).
package oracle.adf.share;

import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

import weblogic.security.Security;
import weblogic.security.principal.WLSUserImpl;

/**
 * The framework context of the calling code. This host has no web sessions, so every caller
 * shares the application's one session scope, which lasts until the program stops; the security
 * context names the user the caller runs as.
 */
public class ADFContext
{
  private static final ADFContext CURRENT = new ADFContext();

  private final SessionScope sessionScope = new SessionScope();
  private final SecurityContext securityContext = new SecurityContext();

  public static ADFContext getCurrent()
  {
    return CURRENT;
  }

  public ADFScope getSessionScope()
  {
    return sessionScope;
  }

  public SecurityContext getSecurityContext()
  {
    return securityContext;
  }

  /**
   * Who the caller is.
   */
  public static class SecurityContext
  {
    /** The name of the user the calling thread runs as, or null if none. */
    public String getUserName()
    {
      Subject subject = Security.getCurrentSubject();
      if (subject == null)
        return null;
      for (WLSUserImpl user : subject.getPrincipals(WLSUserImpl.class))
        return user.getName();
      return null;
    }
  }

  private static class SessionScope extends ConcurrentHashMap<String, Object> implements ADFScope
  {
    /** The scope ends only with the program, so no listener is ever called. */
    public void addScopeListener(ADFScopeListener listener)
    {
    }
  }
}
