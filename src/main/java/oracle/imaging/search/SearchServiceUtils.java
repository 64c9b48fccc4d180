package oracle.imaging.search;

import java.util.ArrayList;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.search.data.SearchContextData;
import oracle.imaging.session.SessionContext;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Helper functions for preparing, merging and resetting searches.
 */
public class SearchServiceUtils {

  /**
   * Populate the name fields in the ParameterDefinition structures.
   * @param persistedSearch The search to be processed.
   */
  public void updateSearchParameterNames(PersistedSearch persistedSearch) throws ImagingException {
    if (persistedSearch.getParameterDefinitions() != null) {
      for (Search.ParameterDefinition paramDef : persistedSearch.getParameterDefinitions()) {
        if (paramDef.getPicklistApplication() == null || paramDef.getPicklistField() == null) {
          // Do Nothing. No picklist for this parameter definition.
        } else if (paramDef.getPicklistApplication().getId() > 0 && paramDef.getPicklistField().getId() >= 0) {
          // This loads the application definition on each qualifying parameter, so one lookup runs
          // per picklist parameter. The lookup is not cached.
          Application app = getApplicationFieldDefs(paramDef.getPicklistApplication());
          // If the application or the field cannot be found, the stored ids are kept and the names
          // stay unset.
          if (app != null) {
            paramDef.getPicklistApplication().setName(app.getName());
            Application.FieldDefinition fieldDef = SearchBuilder.findFieldDefinition(app, paramDef.getPicklistField());
            if (fieldDef != null) {
              paramDef.getPicklistField().setName(fieldDef.getName());
              // The picklist comes from the current field definition, which replaces any picklist
              // already held by the parameter.
              paramDef.setPicklist(fieldDef.getPickList());
            }
          }
        }
      }
    }
  }

  /**
   * Remove the sections which are not wanted by the getSearch request from the returned
   * search object.
   * @param search The search to remove unspecified sections from.
   * @param sections The sections to keep.
   * @return the updated search.
   */
  public static PersistedSearch removeSections(PersistedSearch search, Search.SectionSet sections) {
    // Sections that are not requested become null. The caller must not expect a non-null list for
    // a section it left out.
    if (! sections.contains(Search.SectionFlag.PROPERTIES)) {
      search.setProperties(null);
    }
    if (! sections.contains(Search.SectionFlag.RESULT_COLUMNS)) {
      search.setResultColumns(null);
    }
    // For parameters and expressions, a requested section is always non-null after this call, so a
    // caller can iterate it without a null check.
    if (! sections.contains(Search.SectionFlag.PARAMETERS)) {
      search.setParameterDefinitions(null);
    } else if (search.getParameterDefinitions() == null) {
      // Requested sections get an empty list rather than null.
      search.setParameterDefinitions(new ArrayList<Search.ParameterDefinition>());
    }
    if (! sections.contains(Search.SectionFlag.EXPRESSIONS)) {
      search.setSearchExpressions(null);
    } else if (search.getSearchExpressions() == null) {
      search.setSearchExpressions(new ArrayList<Search.ApplicationExpression>());
    }
    return search;
  }

  /**
   * Builds a new search that takes the given sections from the updated search
   * and all other sections from the persisted search.
   * @param updatedSearch The object containing the updated properties.
   * @param persistedSearch The object supplying the unchanged sections.
   * @param sections The sections to modify.
   * @return The merged search.
   */
  protected static Search mergeSections(Search updatedSearch, PersistedSearch persistedSearch, Search.SectionSet sections)
    throws ImagingException {

    // The merged search is a new object, and its id always comes from the persisted search. An id
    // in the updated search is ignored, so a merge can never retarget a different stored search.
    Search parsedSearch = SearchBuilder.createSearch();
    parsedSearch.setId(persistedSearch.getId());
    if (sections.contains(Search.SectionFlag.NAME)) {
      parsedSearch.setName(updatedSearch.getName());
    } else {
      parsedSearch.setName(persistedSearch.getName());
    }
    if (sections.contains(Search.SectionFlag.DESCRIPTION)) {
      parsedSearch.setDescription(updatedSearch.getDescription());
    } else {
      parsedSearch.setDescription(persistedSearch.getDescription());
    }
    if (sections.contains(Search.SectionFlag.PROPERTIES)) {
      parsedSearch.setProperties(updatedSearch.getProperties());
    } else {
      parsedSearch.setProperties(persistedSearch.getProperties());
    }
    // The parameter list is cleared on every path before it is refilled. This stops definitions
    // left over from createSearch from surviving the merge.
    parsedSearch.getParameterDefinitions().clear();
    if (sections.contains(Search.SectionFlag.PARAMETERS)) {
      parsedSearch.getParameterDefinitions().clear();
      if (updatedSearch.getParameterDefinitions() != null) {
        for (Search.ParameterDefinition newParam : updatedSearch.getParameterDefinitions()) {
          // Parameters are copied one at a time through addParameterDefinition, while the other
          // list sections are handed over whole with their setters.
          parsedSearch.addParameterDefinition(newParam);
        }
      }
    } else {
      parsedSearch.getParameterDefinitions().clear();
      if (persistedSearch.getParameterDefinitions() != null) {
        for (Search.ParameterDefinition curParam : persistedSearch.getParameterDefinitions()) {
          parsedSearch.addParameterDefinition(curParam);
        }
      }
    }
    if (sections.contains(Search.SectionFlag.RESULT_COLUMNS)) {
      parsedSearch.setResultColumns(updatedSearch.getResultColumns());
    } else {
      parsedSearch.setResultColumns(persistedSearch.getResultColumns());
    }
    if (sections.contains(Search.SectionFlag.EXPRESSIONS)) {
      parsedSearch.setSearchExpressions(updatedSearch.getSearchExpressions());
    } else {
      parsedSearch.setSearchExpressions(persistedSearch.getSearchExpressions());
    }
    // Security is taken from the persisted search unless SECURITY is requested. A merge that
    // leaves out SECURITY therefore keeps the stored security settings.
    if (sections.contains(Search.SectionFlag.SECURITY)) {
      parsedSearch.setSecurity(updatedSearch.getSecurity());
    } else {
      parsedSearch.setSecurity(persistedSearch.getSecurity());
    }

    return parsedSearch;
  }

  /**
   * Creates and populates the PersistedSearch object with information from the given Search.
   * @param aSearch The search object to save.
   * @return The resulting PersistedSearch object.
   * @throws ImagingException when the search is null or check data cannot be loaded.
   */
  public PersistedSearch createPersistedSearch(Search aSearch) throws ImagingException {
    // Null is rejected here, before PersistedSearch is built from the search.
    if ( null == aSearch ) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00028"); //Search passed in is null, invalid parameter
    }

    PersistedSearch search = new PersistedSearch(aSearch);
    // Application context data must be loaded before the default expressions are added. The loop
    // below reads the application list from the repository application map that this call fills.
    SearchContextData.LoadApplicationContextData(search);

    // If no ApplicationExpressions provided, then add an entry per application
    if (search.getSearchExpressions() == null) {
      search.setSearchExpressions(new ArrayList<Search.ApplicationExpression>());
    }
    // An empty expression list, like a null one, gets one expression per application in the
    // search, each with a null search tree. For example, a search over two applications ends up
    // with two expressions.
    if (search.getSearchExpressions().isEmpty()) {
      for (NameId application : search.getRepositoryApplicationMap().getApplicationsInSearch()) {
        search.addApplicationExpression(new Search.ApplicationExpression(application, null));
      }
    }

    return search;
  }

  /**
   * Translates the search so that it may be stored. Names are translated to IDs.
   * @param search The search to be persisted.
   * @return The translated search.
   * @throws ImagingException If search cannot be translated for persistence
   */
  public PersistedSearch prepareSearchForSave(PersistedSearch search) throws ImagingException {
    // set IDs and remove names for the result columns
    if (search.getResultColumns() != null) {
      for (Search.ResultColumn resultColumn : search.getResultColumns()) {
        for (Search.SelectedField selectedField : resultColumn.getSelectedFields()) {
           // The application and field NameId objects of each selected field are changed in place.
           resolveNameIdToId(search, selectedField.getApplicationId(), selectedField.getFieldId());
        }
      }
    }

    // set IDs and remove names for the application search expressions
    if (search.getSearchExpressions() != null) {
      for (Search.ApplicationExpression appExpression : search.getSearchExpressions()) {
        resolveNamesToIds(search, appExpression);
      }
    }

    // set IDs and remove names for the search parameter definitions
    if (search.getParameterDefinitions() != null ) {
      for (Search.ParameterDefinition parameterDef : search.getParameterDefinitions()) {
        resolveNamesToIds(search, parameterDef);
      }
    }

    return search;
  }

  /**
   * Add the Name IDs for the tree nodes
   */
  private void resolveNamesToIds(PersistedSearch search, Search.ApplicationExpression appTree) {
    if (appTree != null) {
      // The field argument is null, so only the application reference is resolved here. The tree
      // leaves are resolved below against the same application.
      resolveNameIdToId(search, appTree.getApplicationId(), null);

      // Deep walk the search tree
      resolveNamesToIds(search, appTree.getApplicationId(), appTree.getSearchTree());
    }
  }

  /**
   * Walk the search tree, resolving name or id entries if necessary.
   */
  private void resolveNamesToIds(PersistedSearch search, NameId applicationNameId, Search.Node tree) {
    if (tree != null) {
      if (tree.isLeaf()) {
        // A leaf node is always cast to Condition, so every leaf in the tree must be a Condition.
        Search.Condition cond = (Search.Condition)tree;
        resolveNameIdToId(search, applicationNameId, cond.getFieldDefinition());
      } else {
        // walk the children
        resolveNamesToIds(search, applicationNameId, tree.getLeftOperand());
        resolveNamesToIds(search, applicationNameId, tree.getRightOperand());
      }
    }
  }

  /**
   * Translate the name->id fields to the ID version so they can be stored.
   */
  private void resolveNameIdToId(PersistedSearch search, NameId applicationNameId, NameId fieldNameId) {
    // An id of 0 or less counts as unresolved and is looked up by name. If no match is found, the
    // id stays 0.
    if (applicationNameId.getId() <= 0) {
      applicationNameId.setId(getAppId(search, applicationNameId.getName()));
    }
    // The name is cleared even when the lookup fails. After this, a reference that could not be
    // resolved holds only id 0.
    applicationNameId.setName(null);

    if (fieldNameId != null) {
      // A field with a null or empty name is never looked up. Its name is still cleared below.
      if (fieldNameId.getId() <= 0 && fieldNameId.getName() != null && !fieldNameId.getName().isEmpty()) {
        // The field is looked up under the application id just resolved above. The application
        // must therefore be resolved first.
        fieldNameId.setId(getFieldId(search, applicationNameId, fieldNameId.getName()));
      }
      fieldNameId.setName(null);
    }
  }

  /**
   * Add field and application IDs in a Picklist def. This is a NOOP if there is no pick list.
   */
  private void resolveNamesToIds(PersistedSearch search, Search.ParameterDefinition parameterDef)
    throws ImagingException {
    if (parameterDef.getPicklistApplication() != null &&
        parameterDef.getPicklistApplication().getName() != null &&
        parameterDef.getPicklistApplication().getId() <= 0 &&
        !parameterDef.getPicklistApplication().getName().isEmpty()) {
      // Only a named, unresolved picklist application is resolved, and its name is then cleared. A
      // picklist application with an id already set keeps its name.
      resolveNameIdToId(search, parameterDef.getPicklistApplication(), null);
    }

    if (parameterDef.getPicklistField() != null &&
        parameterDef.getPicklistField().getName() != null &&
        parameterDef.getPicklistField().getId() <= 0 &&
        !parameterDef.getPicklistField().getName().isEmpty()) {
      // The field name is not cleared here, unlike in resolveNameIdToId. If no picklist
      // application is set, the lookup below needs a non-null application to read its id from.
      parameterDef.getPicklistField().setId(getFieldId(search,
                                                       parameterDef.getPicklistApplication(),
                                                       parameterDef.getPicklistField().getName()));
    }
  }

  /**
   * Retrieve the application definition with its field definitions loaded.
   */
  private Application getApplicationFieldDefs(NameId appNameId) throws ImagingException {
    // Retrieve the definition from the definition manager.
    DefinitionManager<Application> definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW);
    // The NameId is checked before an entity manager is opened, so an invalid request opens no
    // connection.
    DefinitionManager.validateNameId(appNameId);
    EntityManager em = definitionManager.openEntityManager();
    try {
      Application returnApplication = definitionManager.retrieveDefinition(em, appNameId, false, false);
      // Ensure we have access to the lazily loaded fieldDefn collection
      returnApplication.getFieldDefinitions();
      return returnApplication;
    } catch (DatabaseException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777"); // Could not load definition.
    } catch (PersistenceException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777"); // Could not load definition.
    } finally {
      // The entity manager is closed on every path, including when a database or persistence
      // exception is turned into an ImagingException.
      definitionManager.closeEntityManager(em);
    }
  }

  /**
   * Lookup the numeric application ID value given a name.
   * @param search The persisted search containing application metadata.
   * @param applicatioName The name of the application to decode
   * @return The application id, or 0 if the application is not found.
   */
  private long getAppId(PersistedSearch search, String applicatioName) {
    for (PersistedSearch.RepositoryApplicationItem applicationItem : search.getRepositoryApplicationMap().getApplicationIdMap().values()) {
      // Names are compared without regard to case, and the first match wins. A null application
      // name passed in would fail inside compareToIgnoreCase.
      if (applicationItem.getApplicationId().getName().compareToIgnoreCase(applicatioName) == 0) {
        return applicationItem.getApplicationId().getId();
      }
    }
    return 0;
  }

  /**
   * Lookup the numeric application and field definition values given a name.
   * @param search The persisted search containing application and field metadata.
   * @param applicationNameId The application containing the field to decode.
   * @param fieldName The name of the field.
   * @return The field id, or 0 if the field is not found.
   */
  private long getFieldId(PersistedSearch search, NameId applicationNameId, String fieldName) {

    // The field is looked up by application id, so an application id left at 0 can only match what
    // the map holds under 0.
    NameId fieldNameId = search.getRepositoryApplicationMap().getFieldNameId(applicationNameId.getId(),
                                                                             fieldName);
    if (fieldNameId != null) {
      return fieldNameId.getId();
    }
    return 0;
  }

  /**
   * Reset the IDs to 0 for all items in the search tree so the search definition can be promoted to another domain.
   * @param search The search to reset.
   */
  public void resetIds(Search search) {
    if (search.getResultColumns() != null) {
      for (Search.ResultColumn resultColumn : search.getResultColumns()) {
        for (Search.SelectedField selectedField : resultColumn.getSelectedFields()) {
          if (selectedField.getApplicationId() != null) {
            selectedField.getApplicationId().setId(0);
          }
          if (selectedField.getFieldId() != null) {
            selectedField.getFieldId().setId(0);
          }
        }
      }
    }

    // set IDs for the application search expressions
    if (search.getSearchExpressions() != null) {
      for (Search.ApplicationExpression appTree : search.getSearchExpressions()) {
        resetIds(appTree);
      }
    }

    if (search.getParameterDefinitions() != null )
    for (Search.ParameterDefinition paramDef : search.getParameterDefinitions()) {
      // Picklist ids are reset only when both the application and the field are present. A
      // picklist with only one of them keeps its id.
      if (paramDef.getPicklistApplication() != null && paramDef.getPicklistField() != null) {
        paramDef.getPicklistApplication().setId(0);
        paramDef.getPicklistField().setId(0);
      }
    }
  }

  /**
   * Reset the IDs to 0 for all items in the application tree so the search definition can be promoted to another domain.
   * @param appTree The tree to reset.
   */
  private void resetIds(Search.ApplicationExpression appTree) {
    if (appTree != null) {
      // The application id of an expression is assumed to be non-null, unlike the null-checked
      // references above.
      appTree.getApplicationId().setId(0);

      // Deep walk the search tree
      resetIds(appTree.getSearchTree());
    }
  }

  /**
   * Walk the search tree, resetting the IDs to 0.
   */
  private void resetIds(Search.Node tree) {
    if (tree != null) {
      if (tree.isLeaf()) {
        Search.Condition cond = (Search.Condition)tree;
        if (cond.getFieldDefinition() != null) {
          cond.getFieldDefinition().setId(0);
        }
      } else {
        // walk the children
        resetIds(tree.getLeftOperand());
        resetIds(tree.getRightOperand());
      }
    }
  }
}
