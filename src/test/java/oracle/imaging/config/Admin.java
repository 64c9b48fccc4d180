/*
 * Test helpers that reach the imaging server the way an administrator would: JMX operations and
 * attributes on the platform MBean server, SQL on the jdbc/IPMDS data source, and definitions
 * written as XML strings, unmarshalled with JAXB and created through a ServicesFactory. invoke and
 * invokeAs first look up the operation's parameter types through signature, so callers pass only
 * the arguments. application, search and input are used in a chain: the NameId that application
 * returns is passed to search and input, which call fieldId to turn a field name into the numeric
 * id stored for it. Each database helper opens and closes its own connection.
 */
package oracle.imaging.config;

import java.io.File;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.management.Attribute;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.sql.DataSource;
import javax.xml.bind.JAXB;

import oracle.imaging.Application;
import oracle.imaging.Definition;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.UserToken;

import weblogic.security.Security;

/**
 * What the administration tests share: JMX calls on the program's MBeans as an admin
 * client makes them (running as the user admin of the users file), and definitions of their own.
 */
class Admin
{
  /**
   * The MBean server every JMX helper here uses, including get and set, which run without any
   * subject.
   */
  static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();

  /** Invokes an operation of oracle.imaging:type=cmd|ipmt2p as admin; the signature is the MBean's. */
  static Object invoke(String type, String operation, Object... args) throws Exception
  {
    // The call runs under the admin subject of the users file through WebLogic's runAs; the
    // operation and its signature are resolved inside the action.
    try
    {
      return Security.runAs(TestHost.subject("admin"),
                            (PrivilegedExceptionAction<Object>)() -> MBS.invoke(new ObjectName("oracle.imaging:type=" + type),
                                                                                operation, args, signature(type, operation, args)));
    }
    catch (PrivilegedActionException e)
    {
      // The wrapped exception is rethrown so callers see the MBean server's own exception (for
      // example the MBeanException that IPMSystemCmdTest.refusal expects), not the
      // PrivilegedActionException around it.
      throw e.getException();
    }
  }

  /**
   * Invokes the operation as a user of the users file the way the JMX connector runs the call of
   * a client it authenticated: in the access control context of the user's subject.
   */
  static Object invokeAs(String user, String type, String operation, Object... args) throws Exception
  {
    try
    {
      // Unlike invoke, this binds the user's subject with Subject.doAs, so code that reads the
      // caller from the access control context sees this user.
      return Subject.doAs(TestHost.subject(user),
                          (PrivilegedExceptionAction<Object>)() -> MBS.invoke(new ObjectName("oracle.imaging:type=" + type),
                                                                              operation, args, signature(type, operation, args)));
    }
    catch (PrivilegedActionException e)
    {
      throw e.getException();
    }
  }

  /**
   * Takes the first operation in the MBean's info whose name matches and whose parameter count
   * equals the argument count; overloads with the same count are not told apart. A two-argument
   * call to listIPMDefinitions, for example, can match only a two-parameter operation of that
   * name. Returns null when nothing matches.
   */
  private static String[] signature(String type, String operation, Object[] args) throws Exception
  {
    for (MBeanOperationInfo info : MBS.getMBeanInfo(new ObjectName("oracle.imaging:type=" + type)).getOperations())
      if (info.getName().equals(operation) && info.getSignature().length == args.length)
      {
        // The types are copied in declared order, so the i-th argument must fit the i-th declared
        // parameter.
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++)
          signature[i] = info.getSignature()[i].getType();
        return signature;
      }
    return null;
  }

  static Object get(String attribute) throws Exception
  {
    return MBS.getAttribute(new ObjectName("oracle.imaging:type=config"), attribute);
  }

  static void set(String attribute, Object value) throws Exception
  {
    MBS.setAttribute(new ObjectName("oracle.imaging:type=config"), new Attribute(attribute, value));
  }

  /** The first column of the rows a query of the program's database (jdbc/IPMDS) gives. */
  static List<String> query(String sql, Object... parameters) throws Exception
  {
    // Each call looks the data source up through JNDI and closes both statement and connection
    // when done; no rows gives an empty list.
    List<String> values = new ArrayList<String>();
    try (Connection connection = ((DataSource)new InitialContext().lookup("jdbc/IPMDS")).getConnection();
         PreparedStatement statement = connection.prepareStatement(sql))
    {
      // JDBC placeholders are 1-based, so the i-th vararg fills placeholder i+1; update("INSERT
      // ... VALUES (?, ?)", "Letters", "Letter answers") binds Letters to the first.
      for (int i = 0; i < parameters.length; i++)
        statement.setObject(i + 1, parameters[i]);
      try (ResultSet rows = statement.executeQuery())
      {
        while (rows.next())
          values.add(rows.getString(1));
      }
    }
    return values;
  }

  /** Runs a statement on the program's database. */
  static void update(String sql, Object... parameters) throws Exception
  {
    try (Connection connection = ((DataSource)new InitialContext().lookup("jdbc/IPMDS")).getConnection();
         PreparedStatement statement = connection.prepareStatement(sql))
    {
      for (int i = 0; i < parameters.length; i++)
        statement.setObject(i + 1, parameters[i]);
      // The updated row count is not returned.
      statement.executeUpdate();
    }
  }

  /** A connection file (the XML of a connection, admin its manager) in the data folder. */
  static File connectionFile(String name, oracle.imaging.Connection.ConnectionType type, String... details)
  {
    oracle.imaging.Connection connection = new oracle.imaging.Connection(name);
    connection.setProperties(new oracle.imaging.Connection.Properties(type));
    oracle.imaging.Connection.Details values = new oracle.imaging.Connection.Details();
    for (int i = 0; i < details.length; i += 2)
      values.put(details[i], details[i + 1]);
    connection.setDetails(values);
    // The single security entry is for the user admin, matching the class comment's "admin its
    // manager".
    connection.setSecurity(List.of(new Definition.Security(new SecurityMember("admin", SecurityMember.Type.USER), true)));
    // The file is named after the connection in TestHost.domain(), so writing the same name again
    // overwrites it; IPMSystemCmdTest relies on this to modify Flow through the same path.
    File file = new File(TestHost.domain(), name + ".xml");
    JAXB.marshal(connection, file);
    return file;
  }

  /** The services of admin, without starting the shared program. */
  static ServicesFactory login() throws Exception
  {
    // login runs inside runAs as admin, with a new UserToken and the US locale.
    return Security.runAs(TestHost.subject("admin"),
                          (PrivilegedExceptionAction<ServicesFactory>)() -> ServicesFactory.login(new UserToken(), Locale.US));
  }

  /**
   * Definition security granting the group Administrators view, modify, delete and grantAccess; it
   * is appended to the application, search and input XML alike.
   */
  private static final String SECURITY = "<security><name>Administrators</name><type>GROUP</type><permissions>"
    + "<view>true</view><modify>true</modify><delete>true</delete><grantAccess>true</grantAccess></permissions></security>";

  /** An application on the connection with text fields of those names, stored on the volume. */
  static NameId application(ServicesFactory factory, String name, String connection, String volume, String... fields)
    throws Exception
  {
    // name, connection, volume and the field names are inserted into the XML unescaped, so they
    // must not contain markup characters such as < or &. The repository is written with id 0 and
    // the connection's name.
    StringBuilder xml = new StringBuilder("<application><name>" + name + "</name><properties><repository><id>0</id><name>"
                                          + connection + "</name></repository></properties>");
    // Each name becomes a TEXT field of length 20, in argument order; with no names the
    // application has no fields.
    for (String field : fields)
      xml.append("<fieldDefinitions><name>").append(field).append("</name><type>TEXT</type><length>20</length></fieldDefinitions>");
    // The one volume is used both for storage and as the supporting content volume.
    xml.append("<lifecyclePolicy><storagePolicy><volume>" + volume + "</volume></storagePolicy><supportingContentVolume>"
               + volume + "</supportingContentVolume></lifecyclePolicy>" + SECURITY
               + "<documentSecurity><name>Administrators</name><type>GROUP</type><permissions><view>true</view>"
               + "<write>true</write><delete>true</delete><grantAccess>true</grantAccess></permissions></documentSecurity>"
               + "</application>");
    return factory.getApplicationService().createApplication(JAXB.unmarshal(new StringReader(xml.toString()), Application.class));
  }

  /** A search on the field of the application, by the parameter Value. */
  static NameId search(ServicesFactory factory, String name, NameId app, String field) throws Exception
  {
    // The field id comes from the stored application, so the application must already exist; an
    // unknown field gives -1, which is written into the XML as is.
    long fieldId = fieldId(factory, app, field);
    // The application and field references are written as id and name pairs and reused in the
    // result column and in the search condition.
    String appId = "<id>" + app.getId() + "</id><name>" + app.getName() + "</name>";
    String fieldRef = "<id>" + fieldId + "</id><name>" + field + "</name>";
    // One parameter, Value, is compared with EQUAL_TEXT against the field, with an empty text
    // default and at most 100 rows; xsi:type marks the search tree as a condition.
    String xml = "<search xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><name>" + name + "</name>"
      + "<properties><maxRows>100</maxRows></properties><parameterDefinitions><name>Value</name>"
      + "<defaultOperator>EQUAL_TEXT</defaultOperator><possibleOperators>EQUAL_TEXT</possibleOperators>"
      + "<defaultValue searchValueType='TEXT'><text></text></defaultValue></parameterDefinitions>"
      + "<resultColumns><columnTitle>" + field + "</columnTitle><selectedFields><applicationId>" + appId
      + "</applicationId><fieldId>" + fieldRef + "</fieldId></selectedFields></resultColumns><searchExpressions>"
      + "<applicationId>" + appId + "</applicationId><searchTree xsi:type='condition'><fieldDefinition>" + fieldRef
      + "</fieldDefinition><searchOperator>EQUAL_TEXT</searchOperator><parameterName>Value</parameterName></searchTree>"
      + "</searchExpressions>" + SECURITY + "</search>";
    return factory.getSearchService().createSearch(JAXB.unmarshal(new StringReader(xml), Search.class));
  }

  /** A CSV input of the application, its second column filed in the field. */
  static NameId input(ServicesFactory factory, String name, NameId app, String field) throws Exception
  {
    // Section 1 of each CSV line is the file input section and section 2 is mapped to the field.
    // The data source pattern is the name's first letter plus *.txt, so "Invoice Input" gives
    // I*.txt; an empty name throws at charAt(0).
    String xml = "<input><name>" + name + "</name><properties><online>false</online><priority>1</priority></properties>"
      + "<mappings><application><id>" + app.getId() + "</id><name>" + app.getName() + "</name></application>"
      + "<fileInputSection>1</fileInputSection><primaryMappings><inputSection>2</inputSection><applicationField><id>"
      + fieldId(factory, app, field) + "</id><name>" + field + "</name></applicationField><useDefault>false</useDefault>"
      + "</primaryMappings></mappings><sourceProperties><inputSource>CSV Input Source</inputSource><dataSource>"
      + name.charAt(0) + "*.txt</dataSource><properties><entry><key>Delimiter</key><value>|</value></entry></properties>"
      + "</sourceProperties>" + SECURITY + "</input>";
    return factory.getInputService().createInput(JAXB.unmarshal(new StringReader(xml), Input.class));
  }

  static long fieldId(ServicesFactory factory, NameId app, String field) throws Exception
  {
    // Only the FIELDDEFINITIONS section is loaded; the first definition whose name equals field
    // exactly supplies the id, and -1 is returned when none does.
    for (Application.FieldDefinition definition : factory.getApplicationService()
           .getApplication(app, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS)).getFieldDefinitions())
      if (definition.getName().equals(field))
        return definition.getId();
    return -1;
  }
}
