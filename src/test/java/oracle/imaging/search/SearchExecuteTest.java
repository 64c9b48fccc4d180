/*
 * Runs searches over documents built once on a content-server connection. The setup creates two
 * applications, uploads five small text documents and records each returned id against a
 * one-character label, so that results can be checked as a sorted string of labels. Ad hoc
 * searches with a single condition are parsed from XML through Persistence and cover each field
 * type with its operators, document properties and the row limit. A saved search with parameters
 * spans both applications and is run with default, overridden and invalid arguments, and by users
 * with different rights.
 */
package oracle.imaging.search;

import static oracle.imaging.application.Definitions.XSI;
import static oracle.imaging.application.Definitions.column;
import static oracle.imaging.repository.ucm.Ucm.codes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.Application;
import oracle.imaging.Document.FieldValue;
import oracle.imaging.DocumentService;
import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchService;
import oracle.imaging.SearchValue;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.TypedValue;
import oracle.imaging.application.Definitions;
import oracle.imaging.common.Persistence;
import oracle.imaging.repository.ucm.Ucm;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Searches over two content-server applications: Invoices (documents 1, 2, 3; Readers view them)
 * and Memos (documents 4, 5; Engineering views them, Readers do not).
 */
public class SearchExecuteTest
{
  /**
   * Maps each created document id to its label, "1" to "5"; create fills it, and found and id read
   * it.
   */
  private static final Map<String, String> labels = new HashMap<>();
  private static ServicesFactory admin;

  @BeforeAll
  static void documents() throws Exception
  {
    // The test host's ucm.port setting is the content server's port for the connection.
    String port = TestHost.start().getSetting("ucm.port");
    admin = TestHost.login("admin");
    NameId content = admin.getConnectionService().createConnection(Ucm.connection("Content", port));
    Application invoices = Ucm.application("Invoices", content, "DefaultFileStore", Ucm.field("Vendor", FieldType.TEXT, 0),
      Ucm.field("Count", FieldType.NUMBER, 0), Ucm.field("Amount", FieldType.DECIMAL, 2), Ucm.field("Due", FieldType.DATE, 0),
      Ucm.field("Stamp", FieldType.DATETIME, 0));
    // Full-text search is enabled for Invoices only; the @DOCUMENT_CONTENT case finds document 2
    // by its uploaded text "beta".
    invoices.getProperties().setFullTextSearch(true);
    Application memos = Ucm.application("Memos", content, "DefaultFileStore", Ucm.field("Vendor", FieldType.TEXT, 0),
      Ucm.field("Amount", FieldType.DECIMAL, 2));
    // Memos drops Readers and gives Engineering view only, so the helper's Readers access does not
    // reach memos.
    memos.getDocumentSecurity().removeIf(s -> s.getName().equals("Readers"));
    memos.getDocumentSecurity().add(new Application.DocumentSecurity(Ucm.group("Engineering"), Ucm.permissions(true, false)));
    NameId invoiceId = admin.getApplicationService().createApplication(invoices);
    NameId memoId = admin.getApplicationService().createApplication(memos);
    // Documents 1 and 2 fill every field, while document 3 sets only Count; the cases below expect
    // 3 to be found by NOT_EQUAL on the fields it lacks (Vendor not Globex gives 13) and by no
    // other condition on them.
    create("1", invoiceId, "alpha", value("Vendor", "Acme Corp"), value("Count", 5L), value("Amount", new BigDecimal("10.50")),
           value("Due", new Date(Timestamp.valueOf("2024-01-10 00:00:00").getTime())), value("Stamp", Timestamp.valueOf("2024-01-10 10:00:00")));
    create("2", invoiceId, "beta", value("Vendor", "Globex"), value("Count", 7L), value("Amount", new BigDecimal("99.99")),
           value("Due", new Date(Timestamp.valueOf("2024-02-01 00:00:00").getTime())), value("Stamp", Timestamp.valueOf("2024-02-01 08:30:00")));
    create("3", invoiceId, "gamma", value("Count", 9L));
    // Both memo vendors also begin with Acme; 4 has Amount 5.00 and 5 has 0.50, below the saved
    // search's minimum of 1.00.
    create("4", memoId, "delta", value("Vendor", "Acme Ltd"), value("Amount", new BigDecimal("5.00")));
    create("5", memoId, "epsilon", value("Vendor", "Acme Mini"), value("Amount", new BigDecimal("0.50")));
  }

  private static FieldValue value(String name, Object value)
  {
    return new FieldValue(name, value);
  }

  /**
   * Uploads the text as a .txt file named after it, creates the document in the application and
   * records the returned id under the label.
   */
  private static void create(String label, NameId app, String content, FieldValue... values) throws Exception
  {
    DocumentService documents = admin.getDocumentService();
    String token = documents.uploadDocument(new DataHandler(new ByteArrayDataSource(content.getBytes(), "text/plain")), content + ".txt");
    labels.put(documents.createDocument(token, app, List.of(values), false), label);
  }

  /** The labels of the documents found, in order. */
  private static String found(Search.ResultSet results)
  {
    // Labels are sorted and joined, so "13" means documents 1 and 3 whatever order the server
    // returns; an id missing from labels would add "null".
    return results.getResults().stream().map(r -> labels.get(r.getDocument().getId())).sorted().collect(Collectors.joining());
  }

  /** A search of Invoices with one condition, on a field or (@NAME) a document property. */
  private static Search condition(String field, String operator, String type, String value) throws Exception
  {
    // Chooses the value element from the type: NUMBER gives long, DECIMAL gives decimal, DATE and
    // DATETIME give date, and anything else gives text; for example, Due with DATE wraps its value
    // in date.
    String element = type.equals("NUMBER") ? "long" : type.equals("DECIMAL") ? "decimal" : type.startsWith("DATE") ? "date" : "text";
    // A leading @ targets a document property named by the rest, so @CREATE_DATE becomes the
    // property CREATE_DATE; otherwise the condition targets the Invoices field of that name.
    String target = field.startsWith("@") ? "<property>" + field.substring(1) + "</property>"
                                          : "<fieldDefinition><name>" + field + "</name></fieldDefinition>";
    // maxRows 50 is far above the three invoices, so the result is never cut; the search has a
    // single column, the Invoices Vendor.
    return (Search)Persistence.xmlToObj("<search><name>Ad hoc</name>" + Definitions.SECURITY + "<properties><maxRows>50</maxRows>"
      + "</properties><resultColumns><columnTitle>Vendor</columnTitle>" + column("Invoices", "Vendor") + "</resultColumns>"
      + "<searchExpressions><applicationId><name>Invoices</name></applicationId><searchTree xsi:type='condition'" + XSI + ">" + target
      + "<searchOperator>" + operator + "</searchOperator><searchValue searchValueType='" + type + "'><" + element + ">" + value
      + "</" + element + "></searchValue></searchTree></searchExpressions></search>", Search.class);
  }

  @Test
  public void conditionsOnEachFieldTypeAndOperator() throws Exception
  {
    SearchService searches = admin.getSearchService();
    // Each row holds field, operator, value type, value and the expected labels. Text matching
    // ignores case in the cases below: BEGINS_WITH acme and ENDS_WITH corp both find 1, and EQUAL
    // globex finds 2. Memos 4 and 5 never appear because the search covers Invoices only. Count
    // GREATER_THAN 5 gives 23 (7 and 9), while GREATER_THAN_OR_EQUAL gives 123.
    String[][] cases = {
      { "Vendor", "BEGINS_WITH", "TEXT", "acme", "1" }, { "Vendor", "ENDS_WITH", "TEXT", "corp", "1" },
      { "Vendor", "CONTAINS", "TEXT", "lob", "2" }, { "Vendor", "EQUAL_TEXT", "TEXT", "Globex", "2" },
      { "Vendor", "EQUAL", "TEXT", "globex", "2" }, { "Vendor", "NOT_EQUAL", "TEXT", "Globex", "13" },
      { "Vendor", "NOT_EQUAL_TEXT", "TEXT", "Globex", "13" },
      { "Count", "EQUAL", "NUMBER", "7", "2" }, { "Count", "GREATER_THAN", "NUMBER", "5", "23" },
      { "Count", "GREATER_THAN_OR_EQUAL", "NUMBER", "5", "123" }, { "Count", "LESS_THAN", "NUMBER", "7", "1" },
      { "Count", "LESS_THAN_OR_EQUAL", "NUMBER", "7", "12" }, { "Count", "NOT_EQUAL", "NUMBER", "7", "13" },
      { "Amount", "EQUAL", "DECIMAL", "10.5", "1" }, { "Amount", "GREATER_THAN", "DECIMAL", "10.50", "2" },
      { "Amount", "LESS_THAN_OR_EQUAL", "DECIMAL", "99.99", "12" }, { "Amount", "NOT_EQUAL", "DECIMAL", "10.50", "23" },
      { "Due", "EQUAL", "DATE", "2024-01-10T00:00:00", "1" }, { "Due", "GREATER_THAN", "DATE", "2024-01-10T00:00:00", "2" },
      { "Due", "GREATER_THAN_OR_EQUAL", "DATE", "2024-01-10T00:00:00", "12" }, { "Due", "LESS_THAN", "DATE", "2024-02-01T00:00:00", "1" },
      { "Due", "LESS_THAN_OR_EQUAL", "DATE", "2024-02-01T00:00:00", "12" }, { "Due", "NOT_EQUAL", "DATE", "2024-01-10T00:00:00", "23" },
      { "Stamp", "EQUAL", "DATETIME", "2024-01-10T10:00:00", "1" }, { "Stamp", "GREATER_THAN", "DATETIME", "2024-01-10T10:00:00", "2" },
      { "Stamp", "LESS_THAN", "DATETIME", "2024-01-10T10:30:00", "1" }, { "Stamp", "NOT_EQUAL", "DATETIME", "2024-01-10T10:00:00", "23" },
      { "@CREATED_BY_NAME", "EQUAL_TEXT", "TEXT", "admin", "123" }, { "@CREATE_DATE", "GREATER_THAN", "DATE", "2020-01-01T00:00:00", "123" },
      { "@DOCUMENT_CONTENT", "CONTAINS", "TEXT", "beta", "2" } };
    for (String[] c : cases)
      assertEquals(c[4], found(searches.executeSearch(condition(c[0], c[1], c[2], c[3]), List.of())), String.join(" ", c));

    // Count above 0 matches 1, 2 and 3; with maxRows 2 only two come back and the result is
    // flagged as truncated, while the limit of 50 returns all three without the flag.
    Search limited = condition("Count", "GREATER_THAN", "NUMBER", "0");
    limited.getProperties().setMaxRows(2);
    Search.ResultSet results = searches.executeSearch(limited, List.of());
    assertEquals(2, results.getResults().size());
    assertTrue(results.areResultsTruncated());
    assertFalse(searches.executeSearch(condition("Count", "GREATER_THAN", "NUMBER", "0"), List.of()).areResultsTruncated());
  }

  /**
   * Vendor BEGINS_WITH :Vendor (or CONTAINS) AND Amount >= :Min (read-only, 1.00) in both
   * applications; columns Vendor, Amount, Count (Invoices only) and the document id.
   */
  private static Search vendors(String more) throws Exception
  {
    // One conjunction serves both applications, each condition tied by name to the Vendor or Min
    // parameter.
    String tree = "<searchTree xsi:type='conjunction'" + XSI + "><leftOperand xsi:type='condition'>"
      + Definitions.condition("Vendor", "BEGINS_WITH", "Vendor") + "</leftOperand><operator>AND</operator>"
      + "<rightOperand xsi:type='condition'>" + Definitions.condition("Amount", "GREATER_THAN_OR_EQUAL", "Min") + "</rightOperand></searchTree>";
    // The more argument is placed inside the Vendor parameter definition, so a caller can add an
    // element such as required.
    return (Search)Persistence.xmlToObj("<search><name>Vendors</name>" + Definitions.SECURITY + "<properties><maxRows>10</maxRows></properties>"
      + "<parameterDefinitions><name>Vendor</name><defaultOperator>BEGINS_WITH</defaultOperator><possibleOperators>BEGINS_WITH</possibleOperators>"
      + "<possibleOperators>CONTAINS</possibleOperators><defaultValue searchValueType='TEXT'><text>Acme</text></defaultValue>" + more
      + "</parameterDefinitions><parameterDefinitions><name>Min</name><defaultOperator>GREATER_THAN_OR_EQUAL</defaultOperator>"
      + "<possibleOperators>GREATER_THAN_OR_EQUAL</possibleOperators><defaultValue searchValueType='DECIMAL'><decimal>1.00</decimal>"
      + "</defaultValue><readOnly>true</readOnly></parameterDefinitions>"
      + "<resultColumns><columnTitle>Vendor</columnTitle>" + column("Invoices", "Vendor") + column("Memos", "Vendor") + "</resultColumns>"
      + "<resultColumns><columnTitle>Amount</columnTitle>" + column("Invoices", "Amount") + column("Memos", "Amount") + "</resultColumns>"
      + "<resultColumns><columnTitle>Count</columnTitle>" + column("Invoices", "Count") + "</resultColumns>"
      + "<resultColumns><columnTitle>Id</columnTitle><selectedFields><applicationId><name>Invoices</name></applicationId><property>DOCUMENT_ID"
      + "</property></selectedFields><selectedFields><applicationId><name>Memos</name></applicationId><property>DOCUMENT_ID</property>"
      + "</selectedFields></resultColumns><searchExpressions><applicationId><name>Invoices</name></applicationId>" + tree
      + "</searchExpressions><searchExpressions><applicationId><name>Memos</name></applicationId>" + tree + "</searchExpressions></search>",
      Search.class);
  }

  /**
   * Reverse lookup in labels; get throws if no document has the label.
   */
  private static String id(String label)
  {
    return labels.entrySet().stream().filter(e -> e.getValue().equals(label)).findFirst().get().getKey();
  }

  /**
   * The calls below pass null for the operator when they do not choose one.
   */
  private static SearchArgument argument(String parameter, SearchValue.Type type, Object value, Search.Operator operator)
  {
    SearchArgument argument = new SearchArgument(parameter, new SearchValue(type, value));
    argument.setOperatorValue(operator);
    return argument;
  }

  @Test
  public void savedSearchWithParametersOverTwoApplications() throws Exception
  {
    SearchService searches = admin.getSearchService();
    NameId id = searches.createSearch(vendors(""));
    // Lowercase acme, so the default BEGINS_WITH has to ignore case to find Acme Corp and Acme
    // Ltd.
    List<SearchArgument> acme = List.of(argument("Vendor", SearchValue.Type.TEXT, "acme", null));

    Search.ResultSet results = searches.executeSavedSearch(id, acme);
    assertEquals(List.of("Vendor", "Amount", "Count", "Id"), results.getColumnTitles());
    Map<String, String> rows = new HashMap<>();
    // Each row is the application name followed by the column values joined with spaces; a missing
    // value prints as null, as Count does for memo 4.
    for (Search.Result result : results.getResults())
      rows.put(labels.get(result.getDocument().getId()), result.getDocument().getProperties().getApplicationName() + " "
        + result.getColumnValues().stream().map(TypedValue::getValue).map(String::valueOf).collect(Collectors.joining(" ")));
    // the read-only Min (1.00) leaves out memo 5
    assertEquals(Map.of("1", "Invoices Acme Corp 10.50 5 " + id("1"), "4", "Memos Acme Ltd 5.00 null " + id("4")), rows);

    // With null arguments the test expects 1, 2 and 4: Globex's document 2 is found as well, while
    // 3 (no Amount) and 5 (0.50) stay out through Min.
    assertEquals("124", found(searches.executeSavedSearch(id, null)));
    // CONTAINS is one of Vendor's possible operators, and lob matches only Globex.
    assertEquals("2", found(searches.executeSavedSearch(id, List.of(argument("Vendor", SearchValue.Type.TEXT, "lob", Search.Operator.CONTAINS)))));
    // documents the caller may not view are not found
    assertEquals("14", found(TestHost.login("alice").getSearchService().executeSavedSearch(id, acme)));
    assertEquals("1", found(TestHost.login("bob").getSearchService().executeSavedSearch(id, acme)));

    // ENDS_WITH is not among Vendor's possible operators and is refused with TCM-05012.
    assertEquals(List.of("TCM-05012"), codes(() -> searches.executeSavedSearch(id, List.of(
      argument("Vendor", SearchValue.Type.TEXT, "x", Search.Operator.ENDS_WITH)))));
    // A value for the read-only Min is refused with TCM-05014.
    assertEquals(List.of("TCM-05014"), codes(() -> searches.executeSavedSearch(id, List.of(
      argument("Min", SearchValue.Type.DECIMAL, BigDecimal.ZERO, null)))));
    // A NUMBER value for the TEXT parameter Vendor is refused with TCM-05016.
    assertEquals(List.of("TCM-05016"), codes(() -> searches.executeSavedSearch(id, List.of(
      argument("Vendor", SearchValue.Type.NUMBER, 3L, null)))));
    // An argument for Colour, which the search does not define, is refused with TCM-05013.
    assertEquals(List.of("TCM-05013"), codes(() -> searches.executeSavedSearch(id, List.of(
      argument("Colour", SearchValue.Type.TEXT, "red", null)))));
    // Vendor marked required and no arguments given is refused with TCM-05009; a search id that
    // does not exist gives TCM-00026.
    assertEquals(List.of("TCM-05009"), codes(() -> searches.executeSearch(vendors("<required>true</required>"), List.of())));
    assertEquals(List.of("TCM-00026"), codes(() -> searches.executeSavedSearch(new NameId(99999), List.of())));
  }
}
