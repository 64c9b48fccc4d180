/*
 * Runs the inherited SecurityCases tests on a server of its own, started with the OPSS provider.
 * It then checks how the policy store is seeded, how grants reach users through application roles,
 * and that the store survives a restart. The shared host is shut down first so this server owns
 * the domain. The policy store is a tab-separated file in the domain that the tests read and
 * append to directly. The seeding test must run first, and the other tests build on the store
 * state it leaves.
 */
package oracle.imaging.security.opss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import host.ApplicationServer;

import oracle.imaging.Application;
import oracle.imaging.BasePermissions.Permission;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.SystemSecurity;
import oracle.imaging.SystemSecurity.SystemArea;
import oracle.imaging.TestHost;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.security.SecurityCases;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The security cases under the policy-store profile (ipm.policystore.provider=OPSS): the host
 * starts with no administrator named, IpmSystemInit (database profile, its own JVM) makes admin
 * the administrator in the database, and the first sign-in seeds the policy store from it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class OpssSecurityTest extends SecurityCases
{
  /**
   * Ports and settings are kept so the restart uses the same ones.
   */
  private static final Properties settings = TestHost.freePorts();
  /**
   * This field is replaced on restart, so stop() closes the latest instance.
   */
  private static ApplicationServer server;

  @BeforeAll
  public static void start() throws Exception
  {
    // The shared host is stopped before the domain is prepared again, so it does not run alongside
    // this server.
    TestHost.shutdown();
    TestHost.prepareDomain("");
    settings.setProperty("ipm.policystore.provider", "OPSS");
    server = ApplicationServer.start(settings);
    // Registers a file system repository in the domain's fsr folder under the name Local.
    TestHost.seed(server, "fsr://" + new File(TestHost.domain(), "fsr").getAbsolutePath() + "?name=Local");
  }

  @AfterAll
  public static void stop()
  {
    server.stop();
  }

  @Test
  @Order(1)
  public void seedsTheStoreFromTheDatabaseOnFirstSignIn() throws Exception
  {
    // bob signs in before admin, yet admin is still the only administrator: the store is seeded
    // from the database, not from whoever signs in first.
    SecurityService bob = login("bob").getSecurityService(), admin = login("admin").getSecurityService();
    for (SystemArea area : EnumSet.range(SystemArea.APPLICATIONS, SystemArea.SOLUTIONS))
    {
      assertEquals("[USER:admin [create, administrator]]", describe(admin.getSystemSecurity(area)));
      assertFalse(bob.getSystemPermissions(area).getAdministrator());
    }
    // The seeded user is written as a tab-separated line naming the WLSUserImpl principal.
    assertTrue(Files.readString(policyStore()).contains("WLSUserImpl\tadmin\t"));
  }

  @Test
  public void grantsThroughApplicationRoles() throws Exception
  {
    // a definition granted to a role creates it in the store
    application("ReviewApp", "<security><name>admin</name><type>USER</type><permissions><view>true</view><grantAccess>true" +
                "</grantAccess></permissions></security><security><name>Reviewers</name><type>ROLE</type><permissions>" +
                "<view>true</view></permissions></security>");
    SecurityService admin = login("admin").getSecurityService();
    // Reviewers exists only because the ReviewApp definition granted to it; a pattern that matches
    // no role gives an empty list.
    assertEquals("[ROLE:Reviewers]", admin.findRoles("*").toString());
    assertEquals("[]", admin.findRoles("x*").toString());
    SystemSecurity reviewers = new SystemSecurity(member("Reviewers", SecurityMember.Type.ROLE), false);
    reviewers.getPermissions().setPermission(Permission.CREATE, true);
    admin.setSystemSecurity(SystemArea.INPUTS, List.of(new SystemSecurity(member("admin", USER), true), reviewers));
    // The role has no members yet, so its create grant does not reach bob.
    assertFalse(login("bob").getSecurityService().getSystemPermissions(SystemArea.INPUTS).getCreate());

    // the members of application roles are kept in the store file
    Files.writeString(policyStore(), "member\timaging\tReviewers\tweblogic.security.principal.WLSGroupImpl\tSales\n",
                      StandardOpenOption.APPEND);
    // A fresh sign-in after the append picks up the member line, which puts bob in Reviewers
    // through the group Sales.
    InProcessServicesFactory bob = login("bob");
    assertEquals("[ROLE:Reviewers]", bob.getUserRoles().toString());
    assertTrue(bob.getSecurityService().getSystemPermissions(SystemArea.INPUTS).getCreate());
    // The role's view grant on ReviewApp reaches bob; alice, outside the role, gets neither that
    // nor create.
    assertTrue(names(bob.getApplicationService().listApplications(Application.Ability.VIEW)).contains("ReviewApp"));
    InProcessServicesFactory alice = login("alice");
    assertFalse(alice.getSecurityService().getSystemPermissions(SystemArea.INPUTS).getCreate());
    assertFalse(names(alice.getApplicationService().listApplications(Application.Ability.VIEW)).contains("ReviewApp"));
  }

  @Test
  public void keepsThePolicyStoreOverARestart() throws Exception
  {
    SystemSecurity bobCreates = new SystemSecurity(member("bob", USER), false);
    bobCreates.getPermissions().setPermission(Permission.CREATE, true);
    // bob gets create only; admin's entry, flagged true, reads back as create and administrator.
    login("admin").getSecurityService().setSystemSecurity(SystemArea.SOLUTIONS,
        List.of(new SystemSecurity(member("admin", USER), true), bobCreates));
    server.stop();
    // a new JVM reads the store file; this one reads it again once it has changed
    Files.setLastModifiedTime(policyStore(), FileTime.fromMillis(System.currentTimeMillis() + 2000));
    // The same settings give the new JVM the same ports, provider and domain.
    server = ApplicationServer.start(settings);
    // Both grants come back from the store file after the restart.
    assertEquals("[create]", granted(login("bob").getSecurityService().getSystemPermissions(SystemArea.SOLUTIONS)));
    assertEquals("[create, administrator]", granted(login("admin").getSecurityService().getSystemPermissions(SystemArea.SOLUTIONS)));
  }

  private static Path policyStore()
  {
    return new File(TestHost.domain(), "policy-store.txt").toPath();
  }
}
