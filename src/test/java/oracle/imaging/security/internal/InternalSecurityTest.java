/*
 * Runs the inherited SecurityCases tests against the shared TestHost, which is started once for
 * the class, and adds one case in which role-based calls are refused.
 */
package oracle.imaging.security.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.SystemSecurity;
import oracle.imaging.TestHost;
import oracle.imaging.security.SecurityCases;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The security cases under the database profile (ipm.policystore.provider=IPM, TestHost's setting).
 */
public class InternalSecurityTest extends SecurityCases
{
  @BeforeAll
  public static void start() throws Exception
  {
    TestHost.start();
  }

  @Test
  public void refusesApplicationRoles() throws Exception
  {
    SecurityService admin = login("admin").getSecurityService();
    // Listing roles fails outright with a TCM code instead of returning an empty list.
    assertEquals("TCM-06013", code(() -> admin.findRoles("*")));
    // Only the ROLE entry is reported, as VM-04014; the admin USER entry beside it raises nothing.
    assertEquals("[VM-04014]", codes(() -> admin.setSystemSecurity(SystemSecurity.SystemArea.INPUTS, List.of(
        new SystemSecurity(member("admin", USER), true), new SystemSecurity(member("Reviewers", SecurityMember.Type.ROLE), true)))));
  }
}
