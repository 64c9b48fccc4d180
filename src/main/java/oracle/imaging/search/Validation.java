package oracle.imaging.search;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchValue;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.PersistedSearchValidator;
import oracle.imaging.validation.SearchValidator;
import oracle.imaging.validation.Validator;

public class Validation {

  // Flags used with Validation on modify search requests.
  public static final EnumSet<Search.SectionFlag> READONLY_SECTIONS =
    EnumSet.of(Search.SectionFlag.HISTORY, Search.SectionFlag.PERMISSIONS);

  /**
   * Throws an ImagingException if the nameId that was passed in is not valid.
   *
   * @param nameId The NameId of the search being validated.
   * @throws ImagingException If the nameId is determined to be invalid.
   */
  public static void validateSearchNameId(NameId nameId) throws ImagingException {
    if (!ServerUtils.isValidRequestNameId(nameId)) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-05005"); // The search name cannot be an empty string
    }
  }

  /**
   * Throws an ImagingException if search is null.
   *
   * @param search The Search to be checked.
   * @throws ImagingException If search is null.
   */
  public static void validateSearchParameter(Search search) throws ImagingException {
    if (search == null) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00028"); // Invalid parameter.
    }
  }

  /**
   * Throws an ImagingException if sectionSet contains none or if forModify  is true and there are
   * readonly sections marked for modification.
   *
   * @param sectionSet The sections to be checked.
   * @param forModify A boolean value that indicates if the sectionSet will be modified.
   * @throws ImagingException If no sections are present or there is any readonly section needing modification.
   */
  public static void validateSectionSet(Search.SectionSet sectionSet, boolean forModify) throws ImagingException {
    if (sectionSet == null || sectionSet.size() == 0) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00008"); // No section found
    }

    if (forModify) {
      // If they want to modify all sections then nothing to check.
      if (sectionSet.size() < EnumSet.allOf(Search.SectionFlag.class).size()) {
        for (Search.SectionFlag section : READONLY_SECTIONS) {
          if (sectionSet.contains(section)) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00029",
                                       new String[] { section.toString() }); // Cannot perform this operation on section
          }
        }
      }
    }
  }

  /**
   * Runs validation checks on a search to be created, including a
   * check that no search with the same name already exists.
   *
   * @param definitionManager The definitionManager being used by
   * this request.
   * @param search The search instance to create.
   * @param ignoreSecurity True if security fields should be ignored
   * in validation, otherwise security validation will occur.
   * @throws ImagingException If the search is null, contains errors or if a search
   * already exists with the same name.
   */
  public static void validateCreateSearch(DefinitionManager<PersistedSearch> definitionManager,
                                          Search search,
                                          boolean missingApplication,
                                          boolean ignoreSecurity) throws ImagingException {
    if (search == null) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-05004"); // Creating null search.
    }
    // The unique name check runs before the structural validation, so a duplicate name is reported
    // even when the search has other errors.
    definitionManager.performUniqueNameValidation(search, null);
    validateSearch(search, missingApplication, ignoreSecurity);
  }

  /**
   * This method validates the modification
   * of the existing search with the updated search.
   * The sectionSet parameter is used for the permission checks.
   *
   * @param definitionManager The definitionManager being used by this request.
   * @param existingSearch The search annotated with persistent
   * information such as the permissions that the user has.
   * @param updatedSearch The updated search to take the place of the
   * current search. It is checked for a unique name and validated.
   * @throws ImagingException If a validation error occurs such as the
   * same search name existing in the repository or if a permission check
   * fails.
   */
  public static void validateModifySearch(DefinitionManager<PersistedSearch> definitionManager,
                                          Search.SectionSet sectionSet,
                                          Search existingSearch,
                                          Search updatedSearch,
                                          boolean missingApplication)
    throws ImagingException {

    definitionManager.performUniqueNameValidation(updatedSearch, existingSearch);
    performModifySecurityValidation(definitionManager, sectionSet, existingSearch);
    validateSearch(updatedSearch, missingApplication);
  }

  /**
   * Runs the security validation checks for the securable PersistedSearch definition prior to the
   * modify search call actually doing the update.
   * @throws ImagingException if the caller does not have either modify or an exclusive GrantAccess permission to update the search
   */
  private static void performModifySecurityValidation(DefinitionManager<PersistedSearch> definitionManager,
                                                      Search.SectionSet sectionSet,
                                                      Definition definition)
    throws ImagingException {

    // Without modify permission, the only change allowed is one whose section set is exactly
    // SECURITY. Any other section alongside it is rejected.
    if (!definition.getPermissions().getModify()) {
      boolean accessOk = false;
      if (sectionSet.contains(Search.SectionFlag.SECURITY)) {
        accessOk = true;
        EnumSet<Search.SectionFlag> sectionFlags = sectionSet.getEnumSet();
        for (Search.SectionFlag sectionFlag : sectionFlags) {
          if (!sectionFlag.equals(Search.SectionFlag.SECURITY)) {
          accessOk = false;
          }
        }
      }
      if (!accessOk) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002"); // User does not have permission to perform this operation
      }
    }

    // Any change to SECURITY also needs grant access, even when the caller has modify permission.
    if (sectionSet.contains(Search.SectionFlag.SECURITY)) {
      if (!definition.getPermissions().getGrantAccess()) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06016"); // User does not have permission to change security
      }
    }
  }

  /**
   * Validate the structure of the search.
   */
  public static void validateSearch(Search search, boolean missingApplication, boolean ignoreSecurity)
    throws ImagingException {

    SearchValidator.Context context = null;
    if (ignoreSecurity) {
      // Leaving out SECURITY here means security content is not validated when ignoreSecurity is
      // true.
      context = new SearchValidator.Context(Search.SectionSet.allExcept(new Search.SectionFlag[] {
                                                                          Search.SectionFlag.PERMISSIONS,
                                                                          Search.SectionFlag.HISTORY,
                                                                          Search.SectionFlag.SECURITY }),
                                            missingApplication);
    } else {
    context = new SearchValidator.Context(Search.SectionSet.allExcept(new Search.SectionFlag[] {
                                                                        Search.SectionFlag.PERMISSIONS,
                                                                        Search.SectionFlag.HISTORY }),
                                          missingApplication);
    }

    List<ValidationError> validationErrors = new ArrayList<ValidationError>();
    // All errors are collected into the list first, then thrown together as a single
    // ValidationException.
    Validator.validate(search, context, validationErrors, SearchValidator.class);
    if (validationErrors.size() > 0) {
      throw new ValidationException(validationErrors);
    }
  }

  public static void validateSearch(Search search, boolean missingApplication) throws ImagingException {
    validateSearch(search, missingApplication, false);
  }

  /**
   * Validate the structure of the search.
   */
  public static void validateSearch(PersistedSearch search)
    throws ImagingException {

    PersistedSearchValidator.Context context = new PersistedSearchValidator.Context(Search.SectionSet.allExcept(new Search.SectionFlag[] {
                                                                        Search.SectionFlag.PERMISSIONS,
                                                                        Search.SectionFlag.HISTORY }));

    List<ValidationError> validationErrors = new ArrayList<ValidationError>();
    Validator.validate(search, context, validationErrors, PersistedSearchValidator.class);
    if (validationErrors.size() > 0) {
      throw new ValidationException(validationErrors);
    }
  }

  /**
   * Runs the necessary validations to ensure that a search may be executed.
   *
   * @param search The search to validate prior to executing.
   * @throws ImagingException If search may not be executed.
   */
  public static void validateExecuteSearch(Search search) throws ImagingException {
    if (! ServerUtils.isValidRequestNameId(search.toNameId())) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-05005"); // The search name cannot be an empty string
    }

    if (search.getResultColumns() == null ||
        search.getResultColumns().size() == 0) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-05006"); // The search requires at least one column to return.
    }
  }

  /**
   * Runs the necessary validations to ensure that an ImportSearch
   * may be modified.
   *
   * @param search The imported search to merge into the existing search.
   * @throws ImagingException If the existing search cannot be loaded or the modification is invalid.
   */
  public static void validateImportSearchModify(DefinitionManager<PersistedSearch> definitionManager,
                                                Search search,
                                                boolean missingApplication,
                                                Search.SectionSet sectionSet)
    throws ImagingException {
    // The section set is checked as not-for-modify, so read-only sections are not rejected at this
    // point. The permission checks run later inside validateModifySearch.
    validateSectionSet(sectionSet, false); // normal section set checks, not for modify.

    PersistedSearch existingSearch = definitionManager.retrieveDefinition(search.toNameId(), true);
    if (existingSearch == null) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026"); // Failed to load search object for modification.
    } else {
      // The imported search is merged with the stored one before validation, so sections not in
      // the set are validated using their stored values.
      Search updatedSearch = SearchServiceUtils.mergeSections(search, existingSearch, sectionSet);
      // The search already exists, so validate it as a modification rather than a create.
      validateModifySearch(definitionManager, sectionSet, existingSearch, updatedSearch, missingApplication);
    }
  }

  /**
   * Runs the validations necessary for search arguments.
   *
   * @param search The PersistedSearch being argued.
   * @param arguments Collection of SearchArgument objects to validate for the persisted
   * search. This may be null, in which case only required parameter checks will be made.
   * @throws ImagingException If given SearchArguments are invalid for parameters defined for search.
   */
  public static void validateSearchArguments(PersistedSearch search,
                                             List<SearchArgument> arguments) throws ImagingException {

    // Every parameter definition is seeded with null. A null value afterward means no argument has
    // been given for that parameter. Parameter definitions must be non-null here.
    HashMap<Search.ParameterDefinition, SearchArgument> parameterArgumentMappings = new HashMap<Search.ParameterDefinition, SearchArgument>();

    // Initialize the mapping from parameters to arguments for upcoming required checks.
    for (Search.ParameterDefinition parameterDef : search.getParameterDefinitions()) {
      parameterArgumentMappings.put(parameterDef, null);
    }

    if (arguments != null) {
      for (SearchArgument argument : arguments) {
        Search.ParameterDefinition parameterDef = findSearchParameter(search, argument);
        if (parameterDef == null) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-05013"); // Invalid parameter name
        }

        // Fail if multiple arguments were provided for same parameter definition.
        if (parameterArgumentMappings.get(parameterDef) != null) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-05015"); // Multiple arguments assigned to single search parameter.
        }

        Search.Operator operator = argument.getOperatorValue();
        Search.Operator paramDefaultOperator = parameterDef.getDefaultOperator();

        // a read-only parameter rejects a different operator only when there is at most one possible operator.
        int numberOfOperators = parameterDef.getPossibleOperators().size();
        SearchValue argSearchValue = argument.getParameterValue();
        Object argValue = argSearchValue == null ? null : argSearchValue.getValue();
        SearchValue paramDefaultSearchValue = parameterDef.getDefaultValue();
        // The parameter's default value must be non-null, or this line throws a
        // NullPointerException.
        Object paramDefaultValue = paramDefaultSearchValue.getValue();


        if (parameterDef.isReadOnly()) {
          // argument must be using a read-only parameters defaults
          // and cannot override its values.
          if ((operator != paramDefaultOperator && numberOfOperators <= 1) ||
             (paramDefaultValue == null && argValue != null) ||
             (paramDefaultValue != null && !paramDefaultValue.equals(argValue))) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-05014"); // Read-only parameter values cannot be overridden.
          }

        } else {
          // Ensure valid operator specified for parameter definition.
          assertValidOperator(operator, paramDefaultOperator, parameterDef.getPossibleOperators());

          // verify compatible types, and skip check if value is null.
          if (argSearchValue != null && argValue != null) {
            SearchValue.Type argValueType = argSearchValue.getSearchValueType();
            SearchValue.Type paramValueType = paramDefaultSearchValue.getSearchValueType();

            // Verify same data type for argument and parameter definition values.
            if (argValueType != paramValueType &&
                !(argValueType == SearchValue.Type.DATE &&
                  (paramValueType == SearchValue.Type.RELATIVEDATETIME ||
                   paramValueType == SearchValue.Type.RELATIVEDATE ||
                   paramValueType == SearchValue.Type.DATETIME)) &&
                !(argValueType == SearchValue.Type.DATETIME &&
                  paramValueType == SearchValue.Type.RELATIVEDATETIME) &&
                !(argValueType == SearchValue.Type.RELATIVEDATE &&
                  paramValueType == SearchValue.Type.DATE) &&
                !(argValueType == SearchValue.Type.RELATIVEDATETIME &&
                  paramValueType == SearchValue.Type.DATETIME) &&
                !(argValueType == SearchValue.Type.CURRENTUSER &&
                  paramValueType == SearchValue.Type.TEXT) &&
                !(argValueType == SearchValue.Type.TEXT &&
                  paramValueType == SearchValue.Type.CURRENTUSER)) {
              throw new ImagingException(SessionContext.getUserLocale(), "TCM-05016"); // Invalid search value type, verify value type matches parameter default value type.
            }
          }
        }

        parameterArgumentMappings.put(parameterDef, argument);
      }
    }

    // check for required parameters without arguments.
    for (Search.ParameterDefinition parameterDef : search.getParameterDefinitions()) {
      // Required parameters are checked only after every argument is processed, so a bad argument
      // is reported before a missing one.
      if (parameterDef.isRequired() && parameterArgumentMappings.get(parameterDef) == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-05009",
                                   new String[]{parameterDef.getName()}); // Search parameter is required.
      }
    }
  }

  private static void assertValidOperator(Search.Operator operator,
                                   Search.Operator paramDefaultOperator,
                                   List<Search.Operator> validOperators) throws ImagingException {
    // A null operator is valid when the parameter has a default operator, and it then falls back
    // to that default.
    if (operator == null && paramDefaultOperator == null) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-05012"); // Invalid operator for search parameter
    }

    // A copy is used so that adding the default operator and EQUAL does not change the parameter
    // definition's own list.
    List<Search.Operator> updatedValidList = new ArrayList<Search.Operator>();
    if (validOperators != null) {
      updatedValidList.addAll(validOperators);
    }


    // The default operator is always allowed.
    if (!updatedValidList.contains(paramDefaultOperator)) {
      updatedValidList.add(paramDefaultOperator);
    }

    // EQUAL_TEXT also permits EQUAL.
    if (updatedValidList.contains(Search.Operator.EQUAL_TEXT)) {
      updatedValidList.add(Search.Operator.EQUAL);
    }

    if (operator != null && !updatedValidList.contains(operator)) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-05012"); // Invalid operator for search parameter
    }
  }

  /**
   * Attempts to find a parameter definition that matches the given search argument.
   *
   * @param search The PersistedSearch to search for the parameter definition matching the parameter name
   * defined by the given SearchArgument.
   * @param argument SearchArgument to be compared with the search parameter definitions of given Search.
   * @return Parameter definition to apply for given search argument as defined by its parameter name, null
   * if there is no matching parameter definition in the search.
   */
  private static Search.ParameterDefinition findSearchParameter(PersistedSearch search,
                                                                SearchArgument argument) {
    if (argument == null) {
      return null;
    }

    String parameterName = argument.getParameterName();
    if (parameterName == null || parameterName.isEmpty()) {
      return null;
    }

    List<Search.ParameterDefinition> parameterDefinitions = search.getParameterDefinitions();
    if (parameterDefinitions == null) {
      return null;
    }

    for (Search.ParameterDefinition parameter : parameterDefinitions) {
      // Parameter is found when its name matches the parameter name of the given argument.
      if (parameterName.equalsIgnoreCase(parameter.getName())) {
        return parameter;
      }
    }

    return null;
  }
}
