/*
 * Serves saved-search operations: create, delete, fetch, list, modify, validate and execute. Most
 * public operations are bracketed by enterServiceOperation and exitServiceOperation for timing.
 * Stored searches go through a DefinitionManager of PersistedSearch with an EntityManager opened
 * and closed per call. Application definitions are read through a second manager that is briefly
 * switched to SYSTEM_VIEW to fill in names for stored ids. Writes convert a Search with
 * SearchServiceUtils, validate it and pass it through prepareSearchForSave before storing, and
 * database or persistence failures become ImagingException code TCM-00777.
 */
package oracle.imaging.search;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchParameters;
import oracle.imaging.SearchService;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.Persistence;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Implementation class of the interface SearchService
 */
public class SearchServiceImpl extends BaseServiceImpl implements SearchService {
  
  /**
   * Section set naming the field definitions and name sections of an application definition.
   */
  private static final Application.SectionSet appSectionSet = Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS, 
                                                                                        Application.SectionFlag.NAME);
  /**
   * Stores, finds, lists, modifies and deletes PersistedSearch definitions for every operation in
   * this class.
   */
  private DefinitionManager<PersistedSearch> definitionManager;
  /**
   * Application lookups, shared with executeManager; its view ability is switched temporarily
   * while names are filled in, so every switch must be undone.
   */
  private DefinitionManager<Application> appsDefinitionManager;
  /**
   * Converts between Search and PersistedSearch, merges and strips sections, and fills parameter
   * names.
   */
  private SearchServiceUtils utils;
  /**
   * Runs a prepared PersistedSearch against its applications with the caller's arguments.
   */
  private SearchExecuteManager executeManager; 
  /**
   * Shared policy instance that fills in security items when a search is read with its SECURITY
   * section.
   */
  private PolicyManager policyManager = PolicyManager.getInstance();

  /**
   * All three constructors build the same collaborators and differ only in how the base class gets
   * its context; executeManager always receives this instance's appsDefinitionManager.
   */
  public SearchServiceImpl() {
    definitionManager = new DefinitionManager<PersistedSearch>(PersistedSearch.class);
    appsDefinitionManager = new DefinitionManager<Application>(Application.class);
    executeManager =
        new SearchExecuteManager(appsDefinitionManager);
    utils = new SearchServiceUtils();
  }

  public SearchServiceImpl(WebServiceContext wsContext) {
    super(wsContext);
    definitionManager = new DefinitionManager<PersistedSearch>(PersistedSearch.class);
    appsDefinitionManager = new DefinitionManager<Application>(Application.class);
    executeManager =
        new SearchExecuteManager(appsDefinitionManager);
    utils = new SearchServiceUtils();
  }

  public SearchServiceImpl(SessionData sessionData) {
    super(sessionData);
    definitionManager = new DefinitionManager<PersistedSearch>(PersistedSearch.class);
    appsDefinitionManager = new DefinitionManager<Application>(Application.class);
    executeManager =
        new SearchExecuteManager(appsDefinitionManager);
    utils = new SearchServiceUtils();
  }

  /**
   * The order matters: parameter check, system-wide SEARCHES create permission,
   * missing-application flag, create validation, conversion, then validation of the converted
   * form. ignoreSearchSecurity reaches both create validation and the store call, but the create
   * permission check above runs regardless of it.
   */
  public NameId createSearch(Search search, boolean ignoreSearchSecurity) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("createSearch");
    try {
      Validation.validateSearchParameter(search);
      SystemManager systemManager = new SystemManager();
      if (!systemManager.getPermissions(SystemSecurity.SystemArea.SEARCHES).getCreate()) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002");
      }

      // True when the search has no application expressions, which lets create validation pass
      // without resolving applications.
      boolean missingApplications = getSearchApplications(search);

      Validation.validateCreateSearch(definitionManager, search, missingApplications, ignoreSearchSecurity);

      PersistedSearch persistedSearch = utils.createPersistedSearch(search);

      Validation.validateSearch(persistedSearch);

      NameId searchNameId = definitionManager.storeDefinitionIgnoreSecurity(utils.prepareSearchForSave(persistedSearch), null, ignoreSearchSecurity);
      // The new id is written back into the caller's Search object as a side effect, besides being
      // returned.
      search.setId(searchNameId.getId());
      return searchNameId;
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.SearchService#createSearch(oracle.imaging.Search)
   */
  @Override
  public NameId createSearch(Search search) throws ImagingException {
    // The public form always enforces search security.
    return createSearch(search, false);
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.SearchService#deleteSearch(oracle.imaging.NameId)
   */
  public void deleteSearch(NameId nameId) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("deleteSearch");
    // Declared outside the try so the finally block can close it; if openEntityManager fails it is
    // still null when closeEntityManager is called.
    EntityManager em = null;
    try {
      DefinitionManager.validateNameId(nameId);

      em = definitionManager.openEntityManager();
      // Lookup and delete share one EntityManager.
      PersistedSearch search = definitionManager.findDefinition(em, nameId, false);

      // Unlike the other lookups, this not-found error carries no name argument.
      if (search == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026");
      }

      // Delete permission comes from the stored search's own permissions, not the system area used
      // by create.
      if (!search.getPermissions().getDelete()) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002");
      }

      definitionManager.deleteDefinition(em, search);

    } catch (DatabaseException e) {
      // Both exception types map to TCM-00777 and keep the original as the cause.
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777");
    } catch (PersistenceException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777");
    }  finally {
      // The entity manager is closed on every path, including the validation and permission
      // exceptions thrown above.
      definitionManager.closeEntityManager(em);
      exitServiceOperation(logPoint);
    }

  }

  /*
   * (non-Javadoc)
   * @see
   * oracle.imaging.SearchService#executeSavedSearch(oracle.imaging.NameId,
   * java.util.List)
   */
  public Search.ResultSet executeSavedSearch(NameId nameId, List<SearchArgument> searchArguments)
      throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("executeSavedSearch");
    try {
      Validation.validateSearchNameId(nameId);

      // HISTORY and SECURITY are left out, so the lookup below loads neither.
      Search.SectionSet sectionSet =
          Search.SectionSet.of(Search.SectionFlag.RESULT_COLUMNS, Search.SectionFlag.PROPERTIES,
                        Search.SectionFlag.PARAMETERS, Search.SectionFlag.EXPRESSIONS);

      PersistedSearch persistedSearch = getSinglePersistedSearch(nameId, sectionSet);
      if (persistedSearch == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026",
                                   nameId.getName());
      }
      // The caller's arguments pass through unchanged.
      return executeManager.executeSearch(persistedSearch, searchArguments);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * oracle.imaging.SearchService#executeSearch(oracle.imaging.Search,
   * java.util.List)
   */
  public Search.ResultSet executeSearch(Search search, List<SearchArgument> searchArguments)
      throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("executeSearch");
    try {
      Validation.validateSearchParameter(search);

      Validation.validateSearch(search, getSearchApplications(search));

      // Starts null; it is loaded from storage only when the caller supplied no result columns.
      PersistedSearch persistedSearch = null;
      // Try to get the result columns from the database:
      if (search.getResultColumns() == null) {
        // The lookup uses the caller's own id and name; if nothing is found, or columns were
        // supplied, persistedSearch stays null and is built from the caller's object below.
        persistedSearch =
            getSinglePersistedSearch(new NameId(search.getId(), search.getName()),
                                     Search.SectionSet.of(Search.SectionFlag.RESULT_COLUMNS,
                                                          Search.SectionFlag.PROPERTIES,
                                                          Search.SectionFlag.PARAMETERS,
                                                          Search.SectionFlag.EXPRESSIONS));
      }

      // Each path validates the object that will actually be executed: the caller's search or the
      // stored one.
      if (persistedSearch == null) {
        Validation.validateExecuteSearch(search);
        // Converts a copy so the caller's Search is left unchanged by the conversion.
        persistedSearch = utils.createPersistedSearch(CopySearch(search));
      } else {
        Validation.validateExecuteSearch(persistedSearch);
      }

      // The same save preparation used by create and modify is applied before executing, though
      // nothing is stored here.
      persistedSearch = utils.prepareSearchForSave(persistedSearch);
      Validation.validateSearch(persistedSearch);

      return executeManager.executeSearch(persistedSearch, searchArguments);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.SearchService#getSearch(oracle.imaging.NameId,
   * oracle.imaging.Search.SectionSet)
   */
  public Search getSearch(NameId nameId, Search.SectionSet sectionSet) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("getSearch");
    try {
      DefinitionManager.validateNameId(nameId);

      // False here and true in modifySearch, the flag distinguishing read section sets from modify
      // section sets.
      Validation.validateSectionSet(sectionSet, false);

      // Null when the search is not found; names for stored ids are already filled in.
      Search search = getSingleSearch(nameId, sectionSet);
      if (search == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026",
                                   nameId.getName());
      }
      return search;
    } finally {
      exitServiceOperation(logPoint);
    }

  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.SearchService#getSearches(java.util.List,
   * oracle.imaging.Search.SectionSet)
   */
  public List<Search> getSearches(List<NameId> nameIds, Search.SectionSet sectionSet)
      throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("getSearches");
    try {
      DefinitionManager.validateNameIds(nameIds);

      Validation.validateSectionSet(sectionSet, false);

      List<Search> searchList = new ArrayList<Search>();

      // Searches that are not found are skipped silently, so the result can be shorter than the
      // input; for three ids with the middle one missing, two searches come back and positions no
      // longer match.
      for (NameId nameId : nameIds) {
        Search search = getSingleSearch(nameId, sectionSet);
        if (search != null) {
          searchList.add(search);
        }
      }

      return searchList;
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.SearchService#getSearchParameters(oracle.imaging.NameId)
   */
  public SearchParameters getSearchParameters(NameId nameId) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("getSearchParameters");

    try {
        ServerUtils.isValidRequestNameId(nameId);

      // Only properties, name and parameters are kept; result columns and expressions are
      // stripped.
      PersistedSearch persistedSearch =
          getSinglePersistedSearch(nameId, Search.SectionSet.of(Search.SectionFlag.PROPERTIES,
                                                         Search.SectionFlag.NAME,
                                                         Search.SectionFlag.PARAMETERS));

      if (persistedSearch == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026",
                                   nameId.getName());
      }

      // Fills parameter names before wrapping, so the returned SearchParameters carries readable
      // names.
      utils.updateSearchParameterNames(persistedSearch);

      return new SearchParameters(persistedSearch);
    } finally {
      exitServiceOperation(logPoint);
    }

  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.SearchService#listSearches(oracle.imaging.Search.Ability)
   */
  @Override
  public List<NameId> listSearches(Search.Ability ability) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("listSearches");

    try {
      List<NameId> list = null;

        // Maps the ability across enums by constant name; Enum.valueOf throws
        // IllegalArgumentException when DefinitionManager.Ability has no constant of that name,
        // and a null ability throws NullPointerException.
        list = definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));

      return list;
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.imaging.SearchService#modifySearch(oracle.imaging.Search,
   * oracle.imaging.Search.SectionSet)
   */
  public void modifySearch(Search search, Search.SectionSet sectionSet) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("modifySearch");
    try {
      Validation.validateSearchParameter(search);

      // True allows the section flags that apply to modification.
      Validation.validateSectionSet(sectionSet, true);

      PersistedSearch existingSearch = definitionManager.retrieveDefinition(search.toNameId(), true);

      if (existingSearch == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026",
                                   search.getName());
      }
      SearchServiceUtils utils = this.utils;
      // Combines the caller's search with the stored one according to sectionSet; from here on the
      // merged search, not the caller's object, is validated and saved.
      Search updatedSearch = SearchServiceUtils.mergeSections(search, existingSearch, sectionSet);

      // Computed on the merged search, so expressions kept from storage count.
      boolean missingApplications = getSearchApplications(updatedSearch);

      Validation.validateModifySearch(definitionManager, sectionSet,
                                      existingSearch, updatedSearch, missingApplications);

      // Build the updated PersistedSearch
      PersistedSearch updatedPersistedSearch = this.utils.createPersistedSearch(updatedSearch);

      Validation.validateSearch(updatedPersistedSearch);

      // The prepared merged form is what replaces the stored definition.
      definitionManager.modifyDefinition(this.utils.prepareSearchForSave(updatedPersistedSearch), null);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /*
   * Validates a search that is to be imported or modified. The missingApplication
   * flag lets the validation pass even when the search's applications can not be
   * located.
   */
  public void validateImportSearchModify(Search search, boolean missingApplication, 
                                      Search.SectionSet sectionSet) throws ImagingException{

    TimingLogPoint logPoint = enterServiceOperation("validateImportSearchModify");
    try {
        // Only timing is added around the shared validation routine.
        Validation.validateImportSearchModify(definitionManager, search, missingApplication, sectionSet);
    } finally {
       exitServiceOperation(logPoint);
    }                             
  }

  /**
   * Returns null when nothing is stored under nameId; otherwise fills in names for ids, then
   * builds a Search limited to sectionSet.
   */
  private Search getSingleSearch(NameId nameId, Search.SectionSet sectionSet)
      throws ImagingException {
    Search search = null;
    PersistedSearch persistedSearch = getSinglePersistedSearch(nameId, sectionSet);

    if (persistedSearch != null) {
      search = getNamesForIds(persistedSearch).getSearch(sectionSet);
    }
    return search;
  }

  /**
   * Exposes the same utils instance this service uses, not a new one.
   */
  public SearchServiceUtils getSearchServiceUtils() {
    return utils;
  }

  private PersistedSearch getSinglePersistedSearch(NameId nameId, Search.SectionSet sectionSet) 
      throws ImagingException {
    TimingLogPoint logPoint = logger.entering(getClass(), "getSinglePersistedSearch");

    try {
      PersistedSearch returnSearch = null;
      // History and security are loaded from storage only when requested, which keeps ordinary
      // reads lighter.
      boolean loadHistory = sectionSet.contains(Search.SectionFlag.HISTORY);
      boolean loadSecurity = sectionSet.contains(Search.SectionFlag.SECURITY);

      EntityManager em = null;
      try {
        em = definitionManager.openEntityManager();
        PersistedSearch persistedSearch = definitionManager.retrieveDefinition(em, nameId, loadSecurity, loadHistory);

        if (persistedSearch != null) {
          // Drops sections not named in sectionSet before anything else touches the result.
          returnSearch = SearchServiceUtils.removeSections(persistedSearch, sectionSet);
          if (sectionSet.contains(Search.SectionFlag.SECURITY)) {
            List<Definition.Security> securityList = returnSearch.getSecurity();
            // The list is completed by the policy manager and then set back on the search.
            policyManager.ensureSecurityItems(securityList);

            returnSearch.setSecurity(securityList);
          } 
        } else {
          // Not-found is logged at FINER and returns null; each caller decides whether that is an
          // error.
          logger.log(Level.FINER, "NameId {0}, not found.", nameId.toString());
        }

        return returnSearch;
      } finally {
        // The inner finally closes the entity manager before the outer handlers map failures to
        // TCM-00777.
        definitionManager.closeEntityManager(em);
      }
    }  catch (DatabaseException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777");
    } catch (PersistenceException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777");
    } finally {
      logger.exiting(logPoint);
    }
  }

  /**
   * For each selected field of each result column, the application is looked up by id and its name
   * copied in; a missing application throws TCM-00026, while a missing field leaves the field name
   * as stored.
   */
  private PersistedSearch getNamesForIds(PersistedSearch search)
      throws ImagingException {
    if (search.getResultColumns() != null) {
      DefinitionManager.Ability originalAbility = appsDefinitionManager.getViewAbility();

      // SYSTEM_VIEW lets names resolve even for applications the current user may not view.
      appsDefinitionManager.setViewAbility(DefinitionManager.Ability.SYSTEM_VIEW);
      try {
        for (Search.ResultColumn resultColumn : search.getResultColumns()) {
          for (Search.SelectedField selectedField : resultColumn.getSelectedFields()) {
            Application app =
                appsDefinitionManager.findDefinition(selectedField.getApplicationId());
            if (app == null) {
              throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026");
            }
            selectedField.getApplicationId().setName(app.getName());

            Application.FieldDefinition field = SearchBuilder.findFieldDefinition(app, selectedField.getFieldId());
            if (field != null) {
              selectedField.getFieldId().setName(field.getName());
            }
          }
        }
      } finally {
        // Restored in finally because the manager is shared with executeManager; leaving it in
        // SYSTEM_VIEW after a failure would widen later lookups.
        appsDefinitionManager.setViewAbility(originalAbility);
      }
    }

    if (search.getSearchExpressions() != null) {
      for (Search.ApplicationExpression appTree : search.getSearchExpressions()) {
        // Each application expression gets its own view-ability switch and restore.
        getConditionsNamesAndIds(appTree);
      }
    }

    // Parameter names are filled last, after columns and expressions.
    utils.updateSearchParameterNames(search);

    return search;
  }

  private void getConditionsNamesAndIds(Search.ApplicationExpression appTree)
      throws ImagingException {
    // A null expression is skipped without touching the view ability.
    if (appTree != null) {
      DefinitionManager.Ability originalAbility = appsDefinitionManager.getViewAbility();

      appsDefinitionManager.setViewAbility(DefinitionManager.Ability.SYSTEM_VIEW);

      try {
        Application app = appsDefinitionManager.findDefinition(appTree.getApplicationId());
        if (app == null) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026");
        }
        // The application name is set before walking the tree, so it is filled even if no
        // condition matches a field.
        appTree.getApplicationId().setName(app.getName());

        getConditionsNamesAndIds(app, appTree.getSearchTree());
      } finally {
        appsDefinitionManager.setViewAbility(originalAbility);
      }
    }
  }

  /**
   * Walks the expression tree depth-first, left then right; leaves are cast to Condition, and each
   * leaf fills only what is missing, so a condition holding a name but id 0 takes the field's id
   * while keeping its name.
   */
  private void getConditionsNamesAndIds(Application app, Search.Node tree) {
    if (tree != null) {
      if (tree.isLeaf()) {
        Search.Condition condition = (Search.Condition) tree;

        Application.FieldDefinition field =
          SearchBuilder.findFieldDefinition(app, condition.getFieldDefinition());

        // An unknown field leaves the condition exactly as stored.
        if( field == null){
          return;
        }


        NameId conditionNameId = condition.getFieldDefinition();
        if (conditionNameId.getName() == null) {
          conditionNameId.setName(field.getName());
        }

        if (conditionNameId.getId() == 0l) {
          conditionNameId.setId(field.getId());
        }

        // Writes the updated NameId back onto the condition after filling in its missing parts.
        condition.setFieldDefinition(conditionNameId);
      } else {
        getConditionsNamesAndIds(app, tree.getLeftOperand());
        getConditionsNamesAndIds(app, tree.getRightOperand());
      }
    }
  }

  /**
   * Copy of the Search instance. Helper function to ensure the search object is not modified.
   * @param search Search object to copy
   * @return Copy of the Search object.
   * @throws ImagingException Conversion Exceptions.
   */
  private Search CopySearch(Search search) throws ImagingException {
    // Serialising to XML and parsing it back yields a separate object graph, so later changes to
    // the copy do not reach the caller's search.
    return (Search) Persistence.xmlToObj(Persistence.objToXml(search), Search.class); 
  }

  /**
   * This routine is imaging specific and performs checks for the necessary values to be present in a search create operation. If any values are invalidated an exception is thrown.
   * @param search Search Object validate.
   * @param missingApplications Checks the Application references of the search after missing applications have 
   * been added to the application list. If expression tree is empty set this to true.
     * @param ignoreSecurity Indicator to ignore security checks and permit create of search and stamp security to all existing.
   * @throws ImagingException
   */

  public void validateCreateSearch(Search search, boolean missingApplications, boolean ignoreSecurity) throws ImagingException{
     // Unlike most public operations, this is not timed.
     Validation.validateCreateSearch(definitionManager, search, missingApplications, ignoreSecurity);
  }

  /**
   * Checks whether the search has no application expressions.
   * @param search The search instance to check
   * @return Boolean - True: Missing application and add his flag. False: No missing applications present.
   */
  private boolean getSearchApplications(Search search) {
    // The initial value is overwritten by both branches below: a null or empty list gives true,
    // and one or more expressions give false.
    boolean missingApplication = true;

    List<Search.ApplicationExpression> appExpressions = search.getSearchExpressions();

    // Find if we need to add missing applications for update notice
    if (appExpressions == null || appExpressions.size()<=0)
        missingApplication = true;
    else
        missingApplication = false;

    return missingApplication;
  }
}
