/*
 * Security tests shared by the subclasses that run them, driving every service through users
 * signed in one by one. login wraps ServicesFactory.login in Security.runAs with a Subject from
 * TestHost and unwraps PrivilegedActionException, so callers see the service's own exception. Each
 * test checks, for one kind of definition, that listing, reading, modifying, deleting and granting
 * follow the caller's security items or system permissions. The builders item, security,
 * connection and application make definitions with mutable security lists. code and codes turn
 * expected failures into error codes, while names, granted and describe turn results into strings
 * for assertEquals. Some tests delete what they created, because later tests on the same host
 * would otherwise see it.
 */
package oracle.imaging.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.security.auth.Subject;
import javax.xml.bind.JAXB;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.BasePermissions;
import oracle.imaging.BasePermissions.Permission;
import oracle.imaging.BaseSecurity;
import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchService;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.ServicesFactory;
import oracle.imaging.SystemSecurity;
import oracle.imaging.SystemSecurity.SystemArea;
import oracle.imaging.TestHost;
import oracle.imaging.UserToken;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.application.Definitions;
import oracle.imaging.factory.InProcessServicesFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import weblogic.security.Security;
import weblogic.security.principal.WLSUserImpl;

/**
 * The security cases as alice (Engineering, Readers) and bob (Sales, Readers) meet them, with admin
 * as the administrator; a subclass runs them under one security profile on a started host that
 * holds the file-system connection "Local".
 */
public abstract class SecurityCases
{
  /**
   * Shorthands for the two member types used throughout the security items.
   */
  protected static final SecurityMember.Type USER = SecurityMember.Type.USER, GROUP = SecurityMember.Type.GROUP;

  /** Signs in a user of TestHost.USERS as the application server would run the call. */
  public static InProcessServicesFactory login(String name) throws Exception
  {
    // Delegates to the Subject overload with the subject TestHost builds for that name.
    return login(TestHost.subject(name));
  }

  /**
   * Runs the factory login inside runAs so the service sees the subject as the calling identity;
   * the result is cast to the in-process factory that this host returns.
   */
  protected static InProcessServicesFactory login(Subject subject) throws Exception
  {
    try
    {
      return Security.runAs(subject, (PrivilegedExceptionAction<InProcessServicesFactory>)
                            () -> (InProcessServicesFactory)ServicesFactory.login(new UserToken(), Locale.US));
    }
    catch (PrivilegedActionException e)
    {
      // Rethrows the checked exception from inside the action, so assertThrows in code() sees
      // ImagingException itself rather than the wrapper.
      throw e.getException();
    }
  }

  @Test
  public void signsInUsersOfTheIdentityStore() throws Exception
  {
    InProcessServicesFactory alice = login("alice"), bob = login("bob");
    assertEquals("alice", alice.getUserInfo().getName());
    assertEquals("1B2C3D4E5F60718293A4B5C6D7E8F901", alice.getUserInfo().getGuid());
    // Members print as TYPE:name, and the groups appear in the order the service returns them.
    assertEquals("[GROUP:Engineering, GROUP:Readers]", alice.getUserGroups().toString());
    assertEquals("[GROUP:Sales, GROUP:Readers]", bob.getUserGroups().toString());
    assertEquals(List.of(), alice.getUserRoles());

    Subject reserved = new Subject(), stranger = new Subject();
    // A subject carrying a reserved user name is refused with TCM-06010; carol, whom findUsers
    // does not find, is refused with TCM-06012.
    reserved.getPrincipals().add(new WLSUserImpl("IPM_AgentServiceUser", "00"));
    stranger.getPrincipals().add(new WLSUserImpl("carol", "0C0C0C0C0C0C0C0C0C0C0C0C0C0C0C0C"));
    assertEquals("TCM-06010", code(() -> login(reserved)));
    assertEquals("TCM-06012", code(() -> login(stranger)));
  }

  @Test
  public void showsConnectionsToTheirGranteesOnly() throws Exception
  {
    ConnectionService admin = login("admin").getConnectionService();
    // alice holds view and modify but not grantAccess or delete on ForAlice, which the failures
    // below depend on.
    NameId forAlice = admin.createConnection(connection("ForAlice", new Definition.Security(member("admin", USER), true),
                                                       item("alice", USER, Permission.VIEW, Permission.MODIFY)));
    // ForSales holds only the Sales item, with view and grantAccess, which is enough for bob to
    // list it under MANAGE.
    NameId forSales = admin.createConnection(connection("ForSales", item("Sales", GROUP, Permission.VIEW, Permission.GRANTACCESS)));
    try
    {
      ConnectionService alice = login("alice").getConnectionService(), bob = login("bob").getConnectionService();
      assertEquals("[ForAlice]", names(alice.listConnections(Connection.Ability.VIEW)));
      assertEquals("[ForSales]", names(bob.listConnections(Connection.Ability.MANAGE)));
      Connection mine = alice.getConnection(forAlice, Connection.SectionSet.all());
      // getPermissions reports the caller's own effective permissions, not the union of all items.
      assertEquals("[view, modify]", granted(mine.getPermissions()));
      // Both security items are visible to alice even though one of them belongs to admin.
      assertEquals(2, mine.getSecurity().size());
      assertEquals("TCM-00026", code(() -> bob.getConnection(forAlice, Connection.SectionSet.all())));
      // Without grantAccess her security change is refused with TCM-06016, and without delete her
      // delete is refused with TCM-06002.
      assertEquals("TCM-06016", code(() -> alice.modifyConnection(mine, Connection.SectionSet.of(Connection.SectionFlag.SECURITY))));
      assertEquals("TCM-06002", code(() -> alice.deleteConnection(forAlice)));

      Connection sales = bob.getConnection(forSales, Connection.SectionSet.all());
      // bob has grantAccess but not modify, so PROPERTIES is refused while the SECURITY change
      // below goes through.
      assertEquals("TCM-06002", code(() -> bob.modifyConnection(sales, Connection.SectionSet.of(Connection.SectionFlag.PROPERTIES))));
      sales.getSecurity().add(item("alice", USER, Permission.VIEW));
      bob.modifyConnection(sales, Connection.SectionSet.of(Connection.SectionFlag.SECURITY));
      assertEquals("[ForAlice, ForSales]", names(alice.listConnections(Connection.Ability.VIEW)));
      // The item bob added gives alice exactly view on ForSales.
      assertEquals("[view]", granted(alice.getConnection(forSales, Connection.SectionSet.all()).getPermissions()));
    }
    finally
    {
      // repository connections of the test type would stand in the way of the application tests
      admin.deleteConnection(forAlice);
      // Runs even when an assertion fails, through the finally block.
      admin.deleteConnection(forSales);
    }
  }

  @Test
  public void showsApplicationsToTheirGranteesOnly() throws Exception
  {
    // PERMISSIONS must be requested for getPermissions to be filled in on the returned
    // application.
    Application.SectionSet sections = Application.SectionSet.of(Application.SectionFlag.NAME, Application.SectionFlag.SECURITY,
                                                                Application.SectionFlag.PERMISSIONS);
    // The security XML is placed verbatim after the field definitions by the application helper.
    NameId aliceApp = application("AliceApp", "<security><name>admin</name><type>USER</type><permissions><view>true</view>" +
                                  "<grantAccess>true</grantAccess></permissions></security><security><name>alice</name>" +
                                  "<type>USER</type><permissions><view>true</view><modify>true</modify></permissions></security>");
    NameId salesApp = application("SalesApp", "<security><name>Sales</name><type>GROUP</type><permissions><view>true</view>" +
                                  "<grantAccess>true</grantAccess></permissions></security>");
    ApplicationService alice = login("alice").getApplicationService(), bob = login("bob").getApplicationService();
    assertEquals("[AliceApp]", names(alice.listApplications(Application.Ability.MANAGE)));
    assertEquals("[SalesApp]", names(bob.listApplications(Application.Ability.VIEW)));
    Application mine = alice.getApplication(aliceApp, sections);
    assertEquals("[view, modify]", granted(mine.getPermissions()));
    // An application bob holds no item for is reported with the same code as an unknown id.
    assertEquals("TCM-00026", code(() -> bob.getApplication(aliceApp, sections)));
    assertEquals("TCM-06016", code(() -> alice.modifyApplication(mine, Application.SectionSet.of(Application.SectionFlag.SECURITY))));

    Application sales = bob.getApplication(salesApp, sections);
    assertEquals("TCM-06002", code(() -> bob.modifyApplication(sales, Application.SectionSet.of(Application.SectionFlag.NAME))));
    // alice belongs to Engineering, so the view that bob grants here makes SalesApp visible to
    // her.
    sales.getSecurity().add(item("Engineering", GROUP, Permission.VIEW));
    bob.modifyApplication(sales, Application.SectionSet.of(Application.SectionFlag.SECURITY));
    assertEquals("[AliceApp, SalesApp]", names(alice.listApplications(Application.Ability.VIEW)));
  }

  @Test
  public void showsSearchesAndInputsToTheirGranteesOnly() throws Exception
  {
    // on two applications that Readers view: a change of an input validates it against its application
    ServicesFactory admin = login("admin");
    NameId orders = admin.getApplicationService().createApplication(Definitions.application("Orders", ""));
    NameId returns = admin.getApplicationService().createApplication(Definitions.application("Returns", ""));
    Search aliceSearch = Definitions.search("AliceSearch", "Orders", "Returns"), salesSearch = Definitions.search("SalesSearch", "Orders", "Returns");
    Input aliceInput = Definitions.input("AliceInput", "Orders", "orders.txt"), salesInput = Definitions.input("SalesInput", "Orders", "orders.txt");
    // The same owner object goes into the security list of all four definitions.
    Definition.Security owner = item("admin", USER, Permission.VIEW, Permission.DELETE, Permission.GRANTACCESS);
    // Search and Input share Definition, so one loop sets the security of both kinds.
    for (Definition mine : new Definition[] { aliceSearch, aliceInput })
      mine.setSecurity(security(owner, item("alice", USER, Permission.VIEW, Permission.MODIFY)));
    for (Definition sales : new Definition[] { salesSearch, salesInput })
      sales.setSecurity(security(owner, item("Sales", GROUP, Permission.VIEW, Permission.GRANTACCESS)));

    SearchService searches = admin.getSearchService();
    NameId forAlice = searches.createSearch(aliceSearch), forSales = searches.createSearch(salesSearch);
    SearchService alice = login("alice").getSearchService(), bob = login("bob").getSearchService();
    Search.SectionSet sections = Search.SectionSet.of(Search.SectionFlag.NAME, Search.SectionFlag.SECURITY, Search.SectionFlag.PERMISSIONS);
    assertEquals("[AliceSearch]", names(alice.listSearches(Search.Ability.MANAGE)));
    assertEquals("[SalesSearch]", names(bob.listSearches(Search.Ability.VIEW)));
    Search search = alice.getSearch(forAlice, sections);
    // As with connections, alice holds view and modify only, which leads to the two refusals that
    // follow.
    assertEquals("[view, modify]", granted(search.getPermissions()));
    assertEquals("TCM-00026", code(() -> bob.getSearch(forAlice, sections)));
    assertEquals("TCM-06016", code(() -> alice.modifySearch(search, Search.SectionSet.of(Search.SectionFlag.SECURITY))));
    assertEquals("TCM-06002", code(() -> alice.deleteSearch(forAlice)));
    // bob holds view and grantAccess through Sales, so a name change is refused while his security
    // change succeeds.
    Search sales = bob.getSearch(forSales, sections);
    assertEquals("TCM-06002", code(() -> bob.modifySearch(sales, Search.SectionSet.of(Search.SectionFlag.NAME))));
    sales.getSecurity().add(item("alice", USER, Permission.VIEW));
    bob.modifySearch(sales, Search.SectionSet.of(Search.SectionFlag.SECURITY));
    assertEquals("[AliceSearch, SalesSearch]", names(alice.listSearches(Search.Ability.VIEW)));

    // Repeats the same grantee checks for inputs, whose application is Orders.
    InputService inputs = admin.getInputService();
    NameId aliceOwn = inputs.createInput(aliceInput), salesOwn = inputs.createInput(salesInput);
    InputService aliceInputs = login("alice").getInputService(), bobInputs = login("bob").getInputService();
    Input.SectionSet inputSections = Input.SectionSet.of(Input.SectionFlag.NAME, Input.SectionFlag.SECURITY, Input.SectionFlag.PERMISSIONS);
    assertEquals("[AliceInput]", names(aliceInputs.listInputs(Input.Ability.MANAGE)));
    assertEquals("[SalesInput]", names(bobInputs.listInputs(Input.Ability.VIEW)));
    Input input = aliceInputs.getInput(aliceOwn, inputSections);
    assertEquals("[view, modify]", granted(input.getPermissions()));
    assertEquals("TCM-00026", code(() -> bobInputs.getInput(aliceOwn, inputSections)));
    assertEquals("TCM-06016", code(() -> aliceInputs.modifyInput(input, Input.SectionSet.of(Input.SectionFlag.SECURITY))));
    assertEquals("TCM-06002", code(() -> aliceInputs.deleteInput(aliceOwn)));
    Input salesIn = bobInputs.getInput(salesOwn, inputSections);
    assertEquals("TCM-06002", code(() -> bobInputs.modifyInput(salesIn, Input.SectionSet.of(Input.SectionFlag.NAME))));
    salesIn.getSecurity().add(item("alice", USER, Permission.VIEW));
    bobInputs.modifyInput(salesIn, Input.SectionSet.of(Input.SectionFlag.SECURITY));
    assertEquals("[AliceInput, SalesInput]", names(aliceInputs.listInputs(Input.Ability.VIEW)));

    // applications that Readers view would stand in the way of the application tests
    searches.deleteSearch(forAlice);
    // The searches are deleted before the applications they span, because the search tests expect
    // a delete to be refused while a search still uses the application.
    searches.deleteSearch(forSales);
    inputs.deleteInput(aliceOwn);
    inputs.deleteInput(salesOwn);
    admin.getApplicationService().deleteApplication(orders);
    admin.getApplicationService().deleteApplication(returns);
  }

  @Test
  public void setsAndGetsTheSecurityOfEachArea() throws Exception
  {
    SecurityService admin = login("admin").getSecurityService();
    SecurityService alice = login("alice").getSecurityService(), bob = login("bob").getSecurityService();
    // every area but INTEGRATIONS, which has no administrator unless one is set through the store
    for (SystemArea area : EnumSet.range(SystemArea.APPLICATIONS, SystemArea.SOLUTIONS))
    {
      // Engineering gets create and no administrator flag; alice gains her permissions through
      // this group.
      SystemSecurity engineers = new SystemSecurity(member("Engineering", GROUP), false);
      engineers.getPermissions().setPermission(Permission.CREATE, true);
      // The admin item is built with the flag set, which describe renders as administrator.
      List<SystemSecurity> items = List.of(new SystemSecurity(member("admin", USER), true), engineers);
      admin.setSystemSecurity(area, items);
      // describe sorts the strings, so GROUP lines come before USER lines; admin's item also
      // reports create, which was not set explicitly. The area name is the failure message, so a
      // failure shows which area broke.
      assertEquals("[GROUP:Engineering [create], USER:admin [create, administrator]]", describe(admin.getSystemSecurity(area)), area.name());
      // bob is in neither Engineering nor the admin item, so he holds no system permission in the
      // area.
      assertEquals("[create]", granted(alice.getSystemPermissions(area)));
      assertEquals("[]", granted(bob.getSystemPermissions(area)));
      // Without the administrator flag, alice can neither read nor replace the area's security
      // list.
      assertEquals("TCM-06002", code(() -> alice.getSystemSecurity(area)));
      assertEquals("TCM-06002", code(() -> alice.setSystemSecurity(area, items)));
    }
  }

  @Test
  public void refusesSecurityListsWithoutAdministratorOrKnownMembers() throws Exception
  {
    SecurityService admin = login("admin").getSecurityService();
    // An empty list yields a single validation error.
    assertEquals("[VM-04001]", codes(() -> admin.setSystemSecurity(SystemArea.SEARCHES, new ArrayList<SystemSecurity>())));
    // A list holding only unknown carol without the administrator flag yields three errors,
    // compared in the order the service reports them.
    assertEquals("[VM-04014, VM-04017, VM-04011]", codes(() -> admin.setSystemSecurity(SystemArea.SEARCHES,
                                                          List.of(new SystemSecurity(member("carol", USER), false)))));
    ConnectionService connections = login("admin").getConnectionService();
    // A connection whose only item is alice with no permissions yields two errors.
    assertEquals("[VM-04016, VM-04009]", codes(() -> connections.createConnection(connection("Nobody's", item("alice", USER)))));
    // The same member listed twice yields one error of its own.
    assertEquals("[VM-04002]", codes(() -> admin.setSystemSecurity(SystemArea.SEARCHES, List.of(
        new SystemSecurity(member("admin", USER), true), new SystemSecurity(member("admin", USER), true)))));
  }

  @Test
  public void findsUsersAndGroupsByWildcards() throws Exception
  {
    SecurityService bob = login("bob").getSecurityService();
    // "*" matches every user; "A*" also finds the lower-case names, so matching ignores case.
    assertEquals("[USER:admin, USER:alice, USER:bob]", bob.findUsers("*").toString());
    assertEquals("[USER:admin, USER:alice]", bob.findUsers("A*").toString());
    assertEquals("[]", bob.findUsers("carol").toString());
    assertEquals("[GROUP:Readers]", bob.findGroups("*ers").toString());
    // "a*" finds Administrators as well, matching without regard to case.
    assertEquals("[GROUP:Administrators, GROUP:authenticated]", bob.findGroups("a*").toString());
  }

  protected static SecurityMember member(String name, SecurityMember.Type type)
  {
    return new SecurityMember(name, type);
  }

  protected static Definition.Security item(String name, SecurityMember.Type type, Permission... permissions)
  {
    // Permissions that are not named keep whatever default a new Definition.Permissions holds;
    // with no arguments the item grants nothing, as the connection validation case relies on.
    Definition.Permissions granted = new Definition.Permissions();
    for (Permission permission : permissions)
      granted.setPermission(permission, true);
    return new Definition.Security(member(name, type), granted);
  }

  protected static List<Definition.Security> security(Definition.Security... items)
  {
    // Copies into an ArrayList because Arrays.asList is fixed-size, and tests call add on
    // getSecurity() after a get.
    return new ArrayList<Definition.Security>(Arrays.asList(items));
  }

  /** A repository connection of the type the connection service accepts without a server. */
  protected static Connection connection(String name, Definition.Security... security)
  {
    Connection connection = new Connection(name);
    connection.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
    connection.setDetails(new Connection.Details());
    // The detail value is passed through as given; with it, the service accepts the connection
    // without contacting a server, as the Javadoc says.
    connection.getDetails().put("repository.type", "IMR");
    // Copied into a mutable list for the same reason as in security().
    connection.setSecurity(new ArrayList<Definition.Security>(Arrays.asList(security)));
    return connection;
  }

  /** An application on "Local" with one field, the given security items and admin's document security. */
  protected static NameId application(String name, String security) throws Exception
  {
    // The security argument must be empty or well-formed security elements, because it is spliced
    // between the field definitions and the lifecycle policy.
    String xml = "<application><name>" + name + "</name><properties><repository><id>0</id><name>Local</name></repository>" +
      "</properties><fieldDefinitions><name>Title</name><type>TEXT</type><length>40</length></fieldDefinitions>" + security +
      "<lifecyclePolicy><storagePolicy><volume>Media:SG</volume></storagePolicy><supportingContentVolume>Media:SG" +
      "</supportingContentVolume></lifecyclePolicy><documentSecurity><name>Administrators</name><type>GROUP</type>" +
      "<permissions><view>true</view><write>true</write><grantAccess>true</grantAccess></permissions></documentSecurity>" +
      "</application>";
    // Signs in admin afresh on each call, so tests need no admin factory of their own to create
    // applications.
    return login("admin").getApplicationService().createApplication(JAXB.unmarshal(new StringReader(xml), Application.class));
  }

  public static String code(Executable call)
  {
    // Fails the test if the call returns normally or throws something that is not an
    // ImagingException; otherwise returns the exception's code.
    return assertThrows(ImagingException.class, call).getExceptionCode();
  }

  public static String codes(Executable call)
  {
    // Keeps the service's order of validation errors, so expected lists must match it exactly, for
    // example "[VM-04016, VM-04009]".
    return assertThrows(ValidationException.class, call).getValidationErrors().stream().map(ValidationError::getCode).toList().toString();
  }

  protected static String names(List<NameId> ids)
  {
    // Names keep the list's order and print as a bracketed, comma-separated string.
    return ids.stream().map(NameId::getName).toList().toString();
  }

  /** The permissions held, as property names. */
  protected static String granted(BasePermissions permissions)
  {
    // Output order follows getKeys, not the grant order: view and modify granted print as "[view,
    // modify]".
    return permissions.getKeys().stream().filter(permissions::getPermission).map(Permission::getPropName).toList().toString();
  }

  /** Each item as TYPE:name [permissions], sorted. */
  protected static String describe(List<? extends BaseSecurity> items)
  {
    // Each entry prints as, for example, "USER:admin [create, administrator]"; the strings are
    // then sorted as text, so the type prefix decides the order first.
    return items.stream().map(item -> item.getType() + ":" + item.getName() + " " + granted(item.getPermissions())).sorted()
                .toList().toString();
  }
}
