/*
 * Builds test definitions as XML text of the public model and turns them into Application, Search
 * and Input objects through Persistence.xmlToObj. The small builders (field, column, condition,
 * map) each return one XML fragment, and the larger builders splice those fragments into a whole
 * definition. Every definition carries the same two SECURITY members. The other helpers start the
 * host and log in as admin, collect names from ids, and turn an expected refusal into its
 * exception code.
 */
package oracle.imaging.application;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import oracle.imaging.Application;
import oracle.imaging.BaseId;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.Search;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.common.Persistence;

import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Definitions of the tests, written as a web-service caller sends them (XML of the public
 * model): applications on the connection "Local" with text, number, decimal and date fields,
 * a search over two of them, a CSV input on one.
 */
public class Definitions
{
  /**
   * Put on the searchTree element in search so that its xsi:type attribute has a bound prefix,
   * which a namespace-aware parser needs.
   */
  public static final String XSI = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";
  /**
   * Two members for every definition built here: the user admin with view, modify, delete and
   * grantAccess, and the group Readers with view only.
   */
  public static final String SECURITY = "<security><name>admin</name><type>USER</type><permissions><view>true</view>"
    + "<modify>true</modify><delete>true</delete><grantAccess>true</grantAccess></permissions></security>"
    + "<security><name>Readers</name><type>GROUP</type><permissions><view>true</view></permissions></security>";

  /** The started program, with the folder of "Local", and the services of admin. */
  public static ServicesFactory admin() throws Exception
  {
    // The host is started first, so the login below runs against the running program.
    TestHost.start();
    return TestHost.login("admin");
  }

  /** An application with Supplier (text), Number, Amount (decimal), Received (date) and the given fields. */
  public static Application application(String name, String fields) throws Exception
  {
    // The fields text is spliced in after Received, so it must be zero or more fieldDefinitions
    // elements such as field returns; an empty string gives just the four fields. Media:SG serves
    // as both the storage volume and the supporting content volume, and Administrators get view,
    // write, delete and grantAccess on documents.
    return (Application)Persistence.xmlToObj("<application><name>" + name + "</name>" + SECURITY
      + "<properties><repository><name>Local</name></repository></properties>"
      + field("Supplier", "TEXT", "<length>100</length><required>true</required>") + field("Number", "NUMBER", "")
      + field("Amount", "DECIMAL", "<scale>2</scale>") + field("Received", "DATE", "") + fields
      + "<lifecyclePolicy><storagePolicy><volume>Media:SG</volume></storagePolicy>"
      + "<supportingContentVolume>Media:SG</supportingContentVolume></lifecyclePolicy>"
      + "<documentSecurity><name>Administrators</name><type>GROUP</type><permissions><view>true</view><write>true</write>"
      + "<delete>true</delete><grantAccess>true</grantAccess></permissions></documentSecurity></application>", Application.class);
  }

  /**
   * Builds one field definition, with more as raw XML placed after the type: field("Amount",
   * "DECIMAL", "<scale>2</scale>") gives
   * <fieldDefinitions><name>Amount</name><type>DECIMAL</type><scale>2</scale></fieldDefinitions>.
   * Nothing is escaped, so each argument must already be valid XML content.
   */
  public static String field(String name, String type, String more)
  {
    return "<fieldDefinitions><name>" + name + "</name><type>" + type + "</type>" + more + "</fieldDefinitions>";
  }

  /**
   * A search over two applications: columns Supplier (both) and Amount (the first), the
   * condition Supplier = :Supplier on each.
   */
  public static Search search(String name, String app1, String app2) throws Exception
  {
    // Both search expressions share this one condition tree, so each application is filtered on
    // its own Supplier field by the same parameter.
    String tree = "<searchTree xsi:type='condition'" + XSI + ">" + condition("Supplier", "EQUAL_TEXT", "Supplier") + "</searchTree>";
    // The parameter Supplier offers only EQUAL_TEXT, which is the operator of the condition, and
    // maxRows is 50. The Amount column names a field of app1 only.
    return (Search)Persistence.xmlToObj("<search><name>" + name + "</name>" + SECURITY
      + "<properties><maxRows>50</maxRows></properties><parameterDefinitions><name>Supplier</name>"
      + "<defaultOperator>EQUAL_TEXT</defaultOperator><possibleOperators>EQUAL_TEXT</possibleOperators></parameterDefinitions>"
      + "<resultColumns><columnTitle>Supplier</columnTitle>" + column(app1, "Supplier") + column(app2, "Supplier") + "</resultColumns>"
      + "<resultColumns><columnTitle>Amount</columnTitle>" + column(app1, "Amount") + "</resultColumns>"
      + "<searchExpressions><applicationId><name>" + app1 + "</name></applicationId>" + tree + "</searchExpressions>"
      + "<searchExpressions><applicationId><name>" + app2 + "</name></applicationId>" + tree + "</searchExpressions></search>", Search.class);
  }

  /**
   * One selected field of a result column, naming both the application and the field by name
   * rather than by id.
   */
  public static String column(String app, String field)
  {
    return "<selectedFields><applicationId><name>" + app + "</name></applicationId><fieldId><name>" + field + "</name></fieldId></selectedFields>";
  }

  /**
   * Returns the three child elements of a condition with no enclosing element; the caller wraps
   * them, as search does in its searchTree.
   */
  public static String condition(String field, String operator, String parameter)
  {
    return "<fieldDefinition><name>" + field + "</name></fieldDefinition><searchOperator>" + operator
      + "</searchOperator><parameterName>" + parameter + "</parameterName>";
  }

  /** A CSV input ("|", columns 1-4 to the four fields, 5 the file) on the application. */
  public static Input input(String name, String app, String sample) throws Exception
  {
    // Column 5 is the file section, and columns 1 to 4 map to Supplier, Number, Amount and
    // Received, with the date read as yyyy-MM-dd. The sample goes unescaped into dataSample,
    // online is false, and the source matches invoices*.txt split on |.
    return (Input)Persistence.xmlToObj("<input><name>" + name + "</name>" + SECURITY
      + "<properties><online>false</online></properties><mappings><application><name>" + app + "</name></application>"
      + "<fileInputSection>5</fileInputSection>" + map("1", "Supplier", "") + map("2", "Number", "") + map("3", "Amount", "")
      + map("4", "Received", "<dateFormat>yyyy-MM-dd</dateFormat>") + "</mappings>"
      + "<sourceProperties><inputSource>CSV Input Source</inputSource><dataSource>invoices*.txt</dataSource><dataSample>"
      + sample + "</dataSample><properties><entry><key>Delimiter</key><value>|</value></entry></properties>"
      + "</sourceProperties></input>", Input.class);
  }

  /**
   * One primary mapping from an input column, given as its number in text, to a field by name;
   * more adds settings such as a date format.
   */
  private static String map(String column, String field, String more)
  {
    return "<primaryMappings><inputSection>" + column + "</inputSection><applicationField><name>" + field
      + "</name></applicationField>" + more + "</primaryMappings>";
  }

  /**
   * Keeps the order of the ids.
   */
  public static List<String> names(List<? extends BaseId> ids)
  {
    return ids.stream().map(BaseId::getName).collect(Collectors.toList());
  }

  /** The code of the refusal. */
  public static String code(Executable call)
  {
    // assertThrows fails the test if the call returns normally or throws anything other than an
    // ImagingException, so a value here is always a refusal's code.
    return assertThrows(ImagingException.class, call).getExceptionCode();
  }
}
