/*
 * Exercises the search service end to end against applications built with the Definitions helpers.
 * The first test builds a search over two applications from XML, creates it, reads it back by
 * section sets, modifies it, checks it from another user and deletes it. The second test expects
 * changes to applications that a saved search spans to be refused until the search is deleted. The
 * third maps forbidden and invalid searches to exception codes. The private xml helper makes
 * variants the builder cannot express: it round-trips a search through its XML text with one
 * substitution.
 */
package oracle.imaging.search;

import static oracle.imaging.application.Definitions.XSI;
import static oracle.imaging.application.Definitions.application;
import static oracle.imaging.application.Definitions.code;
import static oracle.imaging.application.Definitions.column;
import static oracle.imaging.application.Definitions.condition;
import static oracle.imaging.application.Definitions.field;
import static oracle.imaging.application.Definitions.names;
import static oracle.imaging.application.Definitions.search;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.Search.SectionFlag;
import oracle.imaging.Search.SectionSet;
import oracle.imaging.SearchService;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.application.Definitions;
import oracle.imaging.common.Persistence;

import org.junit.jupiter.api.Test;

public class SearchServiceTest
{
  /**
   * Serializes the search, replaces every occurrence of from with to in the XML text and parses a
   * new Search, so the argument stays as it was. String.replace changes all matches, which is why
   * callers include closing tags such as "</searchOperator>" so that only the intended elements
   * match.
   */
  private static Search xml(Search search, String from, String to) throws Exception
  {
    return (Search)Persistence.xmlToObj(Persistence.objToXml(search).replace(from, to), Search.class);
  }

  /**
   * A search over two applications: parameters (a date default, a read-only decimal, a pick
   * list), a document property column, conditions on every field type; get, modify, delete.
   */
  @Test
  public void managesSearchesOverTwoApplications() throws Exception
  {
    ServicesFactory admin = Definitions.admin();
    // Kind is a TEXT field with a two-entry pick list, Bill then Credit; the Kind parameter below
    // points at this field, and the last assertion of the retrieval block expects the same entries
    // back.
    admin.getApplicationService().createApplication(application("Invoices", field("Kind", "TEXT",
      "<length>10</length><pickList type='TEXT'><text>Bill</text></pickList><pickList type='TEXT'><text>Credit</text></pickList>")));
    admin.getApplicationService().createApplication(application("Receipts", ""));
    // Builds Supplier AND (Received OR Amount) as nested conjunctions; each condition names the
    // parameter that supplies its value, so Supplier, Since and Max must match parameter
    // definitions of the search.
    String tree = "<searchTree xsi:type='conjunction'" + XSI + "><leftOperand xsi:type='condition'>" + condition("Supplier", "BEGINS_WITH", "Supplier")
      + "</leftOperand><operator>AND</operator><rightOperand xsi:type='conjunction'><leftOperand xsi:type='condition'>"
      + condition("Received", "GREATER_THAN_OR_EQUAL", "Since") + "</leftOperand><operator>OR</operator><rightOperand xsi:type='condition'>"
      + condition("Amount", "LESS_THAN", "Max") + "</rightOperand></rightOperand></searchTree>";
    // Parameters are declared in the order Supplier, Since, Max, Kind, and getSearchParameters is
    // expected to return that order. The first result column selects Supplier from both
    // applications and the second selects the DOCUMENT_ID property of Invoices. The Receipts
    // expression is a single condition that carries a literal NUMBER value of 7.
    Search recent = (Search)Persistence.xmlToObj("<search><name>Recent</name>" + Definitions.SECURITY + "<properties><maxRows>20</maxRows></properties>"
      + "<parameterDefinitions><name>Supplier</name><defaultOperator>BEGINS_WITH</defaultOperator><possibleOperators>BEGINS_WITH</possibleOperators>"
      + "<required>true</required></parameterDefinitions><parameterDefinitions><name>Since</name><defaultOperator>GREATER_THAN_OR_EQUAL</defaultOperator>"
      + "<defaultValue searchValueType='DATE'><date>2024-01-01T00:00:00Z</date></defaultValue></parameterDefinitions>"
      + "<parameterDefinitions><name>Max</name><defaultOperator>LESS_THAN</defaultOperator><defaultValue searchValueType='DECIMAL'>"
      + "<decimal>100.50</decimal></defaultValue><readOnly>true</readOnly></parameterDefinitions><parameterDefinitions><name>Kind</name>"
      + "<picklistApplication><name>Invoices</name></picklistApplication><picklistField><name>Kind</name></picklistField></parameterDefinitions>"
      + "<resultColumns><columnTitle>Supplier</columnTitle>" + column("Invoices", "Supplier") + column("Receipts", "Supplier") + "</resultColumns>"
      + "<resultColumns><columnTitle>Id</columnTitle><selectedFields><applicationId><name>Invoices</name></applicationId>"
      + "<property>DOCUMENT_ID</property></selectedFields></resultColumns>"
      + "<searchExpressions><applicationId><name>Invoices</name></applicationId>" + tree + "</searchExpressions>"
      + "<searchExpressions><applicationId><name>Receipts</name></applicationId><searchTree xsi:type='condition'" + XSI + ">"
      + condition("Number", "EQUAL", "Number") + "<searchValue searchValueType='NUMBER'><long>7</long></searchValue></searchTree>"
      + "</searchExpressions></search>", Search.class);
    SearchService searches = admin.getSearchService();
    NameId id = searches.createSearch(recent);
    // createSearch is expected to set the new id on the passed object as well as return it.
    assertEquals(id.getId(), recent.getId());

    // The lookup uses "RECENT" against the stored "Recent", so name lookup ignores case; VM-07004
    // in the third test fits the same rule.
    Search stored = searches.getSearch(new NameId("RECENT"), SectionSet.all());
    assertEquals(20, stored.getProperties().getMaxRows());
    assertEquals("Invoices Supplier, Receipts Supplier", stored.getResultColumns().get(0).getSelectedFields().stream()
                 .map(f -> f.getApplicationId().getName() + " " + f.getFieldId().getName()).collect(Collectors.joining(", ")));
    assertEquals(Search.SelectedField.DocumentProperty.DOCUMENT_ID, stored.getResultColumns().get(1).getSelectedFields().get(0).getProperty());
    Search.Node invoiceTree = stored.getSearchExpressions().get(0).getSearchTree();
    // The right operand of the root is the OR conjunction, and its left operand is the Received
    // condition, so this checks that the nesting survived storage.
    assertEquals("Received", ((Search.Condition)invoiceTree.getRightOperand().getLeftOperand()).getFieldDefinition().getName());
    // The stored long comes back as a Long, so the expected value is written as 7L.
    assertEquals(7L, ((Search.Condition)stored.getSearchExpressions().get(1).getSearchTree()).getSearchValue().getValue());
    assertEquals(List.of("Supplier", "Since", "Max", "Kind"), searches.getSearchParameters(id).getSearchParameters().stream()
                 .map(Search.ParameterDefinition::getName).collect(Collectors.toList()));
    // the pick list of the parameter is the field's, as a caller receives it
    assertTrue(Persistence.objToXml(searches.getSearchParameters(id).getSearchParameters().get(3))
               .contains("<picklist type=\"TEXT\"><text>Bill</text></picklist><picklist type=\"TEXT\"><text>Credit</text></picklist>"));

    // the caller changes what it got: a column less, another name
    Search changed = searches.getSearch(id, SectionSet.of(SectionFlag.NAME, SectionFlag.RESULT_COLUMNS));
    // Drops the DOCUMENT_ID column, leaving only the Supplier column.
    changed.getResultColumns().remove(1);
    changed.setName("Recent suppliers");
    searches.modifySearch(changed, SectionSet.of(SectionFlag.NAME, SectionFlag.RESULT_COLUMNS));
    Search modified = searches.getSearch(id, SectionSet.of(SectionFlag.NAME, SectionFlag.RESULT_COLUMNS, SectionFlag.HISTORY));
    assertEquals("Recent suppliers", modified.getName());
    assertEquals(1, modified.getResultColumns().size());
    // One create and one modify are expected to leave two history entries.
    assertEquals(2, modified.getHistory().size());
    // The unknown id 9999 is skipped rather than failing the call, so only the one found search is
    // named.
    assertEquals(List.of("Recent suppliers"), names(searches.getSearches(List.of(id, new NameId(9999)), SectionSet.of(SectionFlag.NAME))));

    // bob's abilities come from the security items that Definitions.SECURITY adds: he may view the
    // search but not manage it.
    SearchService bob = TestHost.login("bob").getSearchService();
    assertTrue(names(bob.listSearches(Search.Ability.VIEW)).contains("Recent suppliers"));
    assertFalse(names(bob.listSearches(Search.Ability.MANAGE)).contains("Recent suppliers"));

    searches.deleteSearch(id);
    assertFalse(names(searches.listSearches(Search.Ability.VIEW)).contains("Recent suppliers"));
  }

  /** The application change listener: fields and applications that saved searches use stay. */
  @Test
  public void refusesApplicationChangesThatBreakSearches() throws Exception
  {
    ServicesFactory admin = Definitions.admin();
    ApplicationService apps = admin.getApplicationService();
    NameId orders = apps.createApplication(application("Orders", ""));
    NameId returns = apps.createApplication(application("Returns", ""));
    // The search names both applications, so each of them is in use by a saved search.
    NameId search = admin.getSearchService().createSearch(search("Orders and returns", "Orders", "Returns"));

    Application fields = apps.getApplication(orders, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));
    // Drops the first field definition of Orders; the same fields object is sent again once the
    // search is gone.
    fields.getFieldDefinitions().remove(0);
    assertEquals("VM-07007", code(() -> apps.modifyApplication(fields, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS))));
    assertEquals("VM-07006", code(() -> apps.deleteApplication(returns)));

    // With the search deleted, both previously refused changes are expected to succeed.
    admin.getSearchService().deleteSearch(search);
    apps.deleteApplication(returns);
    apps.modifyApplication(fields, Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));
  }

  /** Searches the caller may not create, see or change, and searches that are not valid. */
  @Test
  public void refusesInvalidOrForbiddenSearches() throws Exception
  {
    ServicesFactory admin = Definitions.admin();
    admin.getApplicationService().createApplication(application("Letters", ""));
    admin.getApplicationService().createApplication(application("Notes", ""));
    SearchService searches = admin.getSearchService();
    Search letters = search("Letters", "Letters", "Notes");
    // Removes the second security item that the builder supplies before admin creates the search;
    // the PERMISSIONS check below reuses this object.
    letters.getSecurity().remove(1);
    NameId id = searches.createSearch(letters);

    SearchService bob = TestHost.login("bob").getSearchService();
    // bob may not create searches, and he holds no item on the admin's search, so his get and
    // delete fail like lookups of unknown ids.
    assertEquals("TCM-06002", code(() -> bob.createSearch(search("Bobs", "Letters", "Notes"))));
    assertEquals("TCM-00026", code(() -> bob.getSearch(id, SectionSet.all())));
    assertEquals("TCM-00026", code(() -> bob.deleteSearch(id)));
    // An unknown id, an unknown id on modify and an unknown application named in an expression all
    // yield the same not-found code.
    assertEquals("TCM-00026", code(() -> searches.getSearchParameters(new NameId(9999))));
    Search unknown = search("Unknown", "Letters", "Notes");
    unknown.setId(9999);
    assertEquals("TCM-00026", code(() -> searches.modifySearch(unknown, SectionSet.of(SectionFlag.NAME))));
    assertEquals("TCM-00026", code(() -> searches.createSearch(search("Nowhere", "Letters", "Nowhere"))));
    // Passing the PERMISSIONS section to modifySearch has its own refusal code.
    assertEquals("TCM-00029", code(() -> searches.modifySearch(letters, SectionSet.of(SectionFlag.PERMISSIONS))));

    // The name differs from the stored "Letters" only in case and is refused as a duplicate.
    assertEquals("VM-07004", code(() -> searches.createSearch(search("LETTERS", "Letters", "Notes"))));
    Search noColumns = search("No columns", "Letters", "Notes");
    noColumns.setResultColumns(null);
    assertEquals("VM-07008", code(() -> searches.createSearch(noColumns)));
    // a search names its applications in its expressions, and shows a column of each
    Search noExpressions = search("No expressions", "Letters", "Notes");
    noExpressions.setSearchExpressions(null);
    assertEquals("VM-09009", code(() -> searches.createSearch(noExpressions)));
    Search noNotesColumn = search("No notes column", "Letters", "Notes");
    // Removes the Notes field from the only result column, so Notes is named in an expression but
    // shown in no column.
    noNotesColumn.getResultColumns().get(0).getSelectedFields().remove(1);
    assertEquals("VM-09011", code(() -> searches.createSearch(noNotesColumn)));
    // operators follow the field type; document content needs full text search
    assertEquals("VM-09005", code(() -> searches.createSearch(xml(search("Greater", "Letters", "Notes"), "EQUAL_TEXT</searchOperator>",
                                                                  "GREATER_THAN</searchOperator>"))));
    // The match spans the Supplier field element and its operator, so only that condition becomes
    // a DOCUMENT_CONTENT condition with CONTAINS.
    assertEquals("VM-09010", code(() -> searches.createSearch(xml(search("Content", "Letters", "Notes"), "<fieldDefinition><name>Supplier</name>"
                                                                  + "</fieldDefinition><searchOperator>EQUAL_TEXT", "<property>DOCUMENT_CONTENT</property><searchOperator>CONTAINS"))));
  }
}
