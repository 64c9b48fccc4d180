package oracle.imaging.repository.ucm;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.Search.ApplicationExpression;
import oracle.imaging.Search.Condition;
import oracle.imaging.Search.Node;
import oracle.imaging.Search.Operator;
import oracle.imaging.Search.ParameterDefinition;
import oracle.imaging.Search.ResultColumn;
import oracle.imaging.Search.SelectedField;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchValue;
import oracle.imaging.SearchValue.Type;
import oracle.imaging.TypedValue;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.search.SearchBuilder;
import oracle.imaging.search.data.CompiledSearch;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.search.data.PersistedSearch.RepositoryApplicationItem;
import oracle.imaging.search.data.SearchCompiler;
import oracle.imaging.session.SessionContext;

/**
 * Creates the request with appropriate parameters necessary for executing the saved search
 */
public class UcmSearchCompiler extends SearchCompiler
{
    // Private Instance Variables -----------------------------------------------
    private IpmLogger           logger;
    private String              serviceName;
    private Map<SelectedField.DocumentProperty, String> SYSTEM_FIELDS_TRANSLATOR      = new HashMap<SelectedField.DocumentProperty, String>();
    private Map<Condition.Property, String> UCM_COLUMN_NAMES_BY_PROPERTY = new HashMap<Condition.Property, String>();
    private static final Map<Operator, String> OPERATOR_FORMATS_BY_OPERATOR = new HashMap<Operator, String>();
    /**
     * {0} is the application id field and {1} the repository application id.
     */
    private static final String OPERATOR_FORMAT_DEFAULT_SEARCH = "((<NOT> (dFormat <matches> `form/hcsp`)) <AND> ({0} <matches> `{1}`))";
    private static final String OPERATOR_FORMAT_TEXT_EQUALS = "({0} <matches> `{1}`)";
    /**
     * Also matches documents whose field is empty, so they are not excluded by a not-equals test.
     */
    private static final String OPERATOR_FORMAT_TEXT_NOT_EQUALS = "(<NOT> ({0} <matches> `{1}`) <OR> ({0} <matches> ``)) ";
    private static final String OPERATOR_FORMAT_FULL_TEXT_SEARCH = "(<ftx>{1}</ftx>)";


    private Connection.Details  connectionDetails;
    private RepositoryDetail    repositoryDetail;
    
    // Static Variables ---------------------------------------------------------
    static 
    {
        // In every format {0} is the column or left expression and {1} the value or right
        // expression. Values sit between backticks.
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.AND,                 "({0} <AND> {1})");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.BEGINS_WITH,         "({0} <starts> `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.CONTAINS,            "({0} <substring> `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.ENDS_WITH,           "({0} <ends> `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.EQUAL,               "({0} = `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.EQUAL_TEXT,          OPERATOR_FORMAT_TEXT_EQUALS);
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.GREATER_THAN,        "({0} > `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.GREATER_THAN_OR_EQUAL, "({0} >= `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.LESS_THAN,           "({0} < `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.LESS_THAN_OR_EQUAL,  "({0} <= `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.NOT_EQUAL,           "(<NOT> ({0} = `{1}`) <OR> ({0} = ``))");
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.NOT_EQUAL_TEXT, OPERATOR_FORMAT_TEXT_NOT_EQUALS);
        OPERATOR_FORMATS_BY_OPERATOR.put(Operator.OR,                  "({0} <OR> {1})");
    }
    
    UcmSearchCompiler(Connection.Details connectionDetails, RepositoryDetail repositoryDetail)
    {
        this.connectionDetails = connectionDetails;
        this.repositoryDetail = repositoryDetail;
        this.serviceName = this.getClass().getSimpleName();
        this.logger = IpmLogger.getRepositoryLogger();
        init();
    }

    /**
     * Builds a query of the form: 
     * <default search expression> AND <rest of search expression>
     */
    @Override
    public CompiledSearch compileSearchExpressions(PersistedSearch search, List<SearchArgument> searchArguments,
        Application app, ApplicationExpression applicationTree) throws ImagingException
    {
        // create a lower-cased parameter name to parameterDefinition map
        Map<String, ParameterDefinition> definitionMap = new HashMap<String, ParameterDefinition>();
        // Names are lower-cased here and at every lookup, so parameter and argument names match
        // case-insensitively. A later duplicate name replaces an earlier one.
        for (ParameterDefinition definition : search.getParameterDefinitions())
        {
            String nextParameterName = definition.getName();
            if (nextParameterName != null)
                nextParameterName = nextParameterName.toLowerCase();
            // A definition with no name is stored under the null key.
            definitionMap.put(nextParameterName, definition);
        }
        
        // create a lower-cased parameter name to search argument map
        Map<String, SearchArgument> argumentMap = new HashMap<String, SearchArgument>();
        // No arguments (null, as Validation.validateSearchArguments allows) leaves the map empty.
        if (searchArguments != null)
        for(SearchArgument argument : searchArguments)
        {
            String nextParameterName = argument.getParameterName();
            // Every argument must be named; a null name fails with TCM-05013.
            if (nextParameterName == null)
            {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-05013", new String[] { nextParameterName });
            }
            argumentMap.put(nextParameterName.toLowerCase(), argument);
        }
        
        // Start putting together the smart search string
        // Do default search
        PersistedSearch.RepositoryApplicationMap appMap = search.getRepositoryApplicationMap();
        NameId appNameId = applicationTree.getApplicationId();
        long appId = appNameId.getId();
        // An application id of 0 makes the key fall back to the application's name.
        String appIdKey = appId != 0 ?
            Long.toString(appId) :
            appNameId.getName();
        PersistedSearch.RepositoryApplicationItem item = appMap.getApplicationIdMap().get(appIdKey);
        
        NameId repoAppNameId = item.getRepositorySourceId(); 
        Object searchExpression = compileDefaultSearch(repoAppNameId);

        // Add rest of query
        HashMap<String, PersistedSearch.RepositoryApplicationItem> fieldMap = appMap.getFieldMap(appId);
        Object compiledSearchTree = compileSearchTree(applicationTree.getSearchTree(), definitionMap, argumentMap, appNameId, fieldMap);
        // compiledSearchTree is null when no condition produced an expression. The query then
        // filters only by application, and that case is passed to UcmCompiledSearch as its first
        // argument.
        if (compiledSearchTree != null)
        {
            searchExpression = join(searchExpression, Operator.AND, compiledSearchTree);
        }

        logger.log(Level.FINEST, "This is the UCM query string being executed: {0}", searchExpression);
 
        // The system fields are always requested, even when no result column selects them. The set
        // drops duplicates when a column maps to one of them.
        HashSet<String> ucmFieldSet = new HashSet<String>();
        ucmFieldSet.add(getRepositoryField("system.appId"));
        ucmFieldSet.add(getRepositoryField("system.batchId"));
        ucmFieldSet.add(getRepositoryField("system.createDate"));
        ucmFieldSet.add(getRepositoryField("system.createBy"));
        ucmFieldSet.add(getRepositoryField("system.supportkey"));


        // What fields are we selecting results from?
        List<String> repoColumnsForReport = new ArrayList<String>();
        // repoColumnsForReport gets exactly one entry per result column, with null where this
        // application has no mapping, so its indexes stay aligned with search.getResultColumns().
        for (ResultColumn resultColumn : search.getResultColumns())
        {
            SelectedField selectedField = null;
            for (SelectedField nextField : resultColumn.getSelectedFields())
            {
                if (SearchBuilder.compareIds(nextField.getApplicationId(), appNameId))
                {
                    selectedField = nextField;
                    break;
                }
            }
            if (selectedField == null)
            {
                // this column doesn't have an entry for this application, so add a null
                repoColumnsForReport.add(null);
            }
            else
            {
                // if it is one of the special saved searches columns use the mapping,
                // otherwise use the repository id
                String repositoryFieldId = SYSTEM_FIELDS_TRANSLATOR.get(selectedField.getProperty());
                if (repositoryFieldId == null)
                {
                    NameId fieldId = selectedField.getFieldId();
                    if (fieldId != null)
                    {
                        PersistedSearch.RepositoryApplicationItem appItem = fieldMap.get(Long.toString(fieldId.getId()));
                        if (appItem != null)
                        {
                            repositoryFieldId = appItem.getRepositoryFieldId();   
                        }
                    }
                }
                if (repositoryFieldId == null)
                {
                    // this column doesn't have an entry for this application, so add a null
                    repoColumnsForReport.add(null);
                    continue;
                }
                ucmFieldSet.add(repositoryFieldId);
                repoColumnsForReport.add(repositoryFieldId);
            }
        }
        

        // Add fields we are selecting from and create ipmFields string
        StringBuffer ucmFieldsString = new StringBuffer();
        for (String nextUcmField : ucmFieldSet)
        {
            // Only names starting with "x" go into IpmFields, so dDocName and VaultFileSize can be
            // report columns without being listed here. HashSet iteration order makes the order of
            // this list vary.
            if (nextUcmField.startsWith("x"))
            {
                if (ucmFieldsString.length() > 0)
                    ucmFieldsString.append(",");
                ucmFieldsString.append(nextUcmField);
            }
        }

        // Create service params and add our query
        Map<String, String> parameters = UcmRequest.createServiceParams();
        parameters.put("QueryText", (String)searchExpression); // execute the smartsearch
        
        int maxRows = search.getProperties().getMaxRows();
        // Zero or a negative maximum sends no ResultCount.
        if (maxRows > 0)
        {
            parameters.put("ResultCount", Integer.toString(maxRows));
        }
        parameters.put("IpmFields", ucmFieldsString.toString());
        parameters.put("UseSearchCache", "0");
        
        // Use database metadata query only if full text search is disabled
        if (!app.getProperties().isFullTextSearch())
        {
            parameters.put("SearchEngineName", "Database.Metadata");
        }
        
        String disableClientControlled = System.getenv("WccImagingDisableClientControlled");
        // Boolean.valueOf is true only for "true" in any case, so an unset variable or any other
        // value still sends ClientControlled=1.
        if (!Boolean.valueOf(disableClientControlled))
        {
            parameters.put("ClientControlled",  "1");
        }

        String attrTypes = compileAttributeTypes(applicationTree.getSearchTree(), definitionMap, argumentMap, appNameId, fieldMap);
        // Null means no condition contributed a field type, so blFieldTypes is left out.
        if (attrTypes != null)
        {
            parameters.put("blFieldTypes", attrTypes);
        }
        
        parameters.put("blDateFormat", "yyyy-MM-dd HH:mm:ss z");
        
        // Create request
        String userName = SessionContext.getUser().getName();
        String userTenant = SessionContext.getUser().getTenantName();
        UcmRequest request = new UcmRequest(connectionDetails, userName, userTenant, "GET_SEARCH_RESULTS", parameters);

        IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
        int searchTimeout = ipmSystemConfig.getSearchTimeout();
        // A timeout of zero or less leaves the request's own timeout unchanged.
        if (searchTimeout > 0)
        {
            request.setTimeout(searchTimeout);
        }

        return new UcmCompiledSearch(compiledSearchTree==null, request, appId, repoColumnsForReport, connectionDetails, repositoryDetail);
    }
    
    /**
     * Builds the blFieldTypes list as comma-separated "column type" pairs, one per leaf condition
     * that maps to a repository field, for example "xAmount decimal,xDue date".
     */
    private String compileAttributeTypes(Node searchNode, Map<String, ParameterDefinition> parameterDefMap, Map<String, SearchArgument> argumentMap, NameId repoAppId, HashMap<String, PersistedSearch.RepositoryApplicationItem> fieldMap) throws ImagingException
    {
        if (searchNode == null)
        {
            return null;
        }
        
        StringBuffer attributeTypes = null;
        
        if (searchNode.isLeaf())
        {
            Condition condition = (Condition)searchNode;
            // Full-text conditions, conditions without a field definition and fields missing from
            // fieldMap contribute no pair.
            if (condition.getProperty() == Condition.Property.DOCUMENT_CONTENT)
                return null; // not relevant to fields
            
            NameId fieldDefId = condition.getFieldDefinition();
            if (fieldDefId == null)
                return null;
            
            PersistedSearch.RepositoryApplicationItem repAppItem = fieldMap.get(Long.toString(fieldDefId.getId()));
            if (repAppItem == null)  // shouldn't happen, but if so skip this field
                return null;
            
            if (attributeTypes == null)
            {
                attributeTypes = new StringBuffer();
            }
            else
            {
                attributeTypes.append(",");
            }
            
            String parameterName = condition.getParameterName();
            ParameterDefinition parameterDef = null;
            SearchArgument argument = null;
            if (parameterName != null)
            {
                parameterName = parameterName.toLowerCase(); 
                parameterDef = parameterDefMap.get(parameterName);
                argument = argumentMap.get(parameterName);
            }

            String ucmColumnName;
            if (condition.isProperty())
            {
                Condition.Property property = condition.getProperty();
                ucmColumnName = UCM_COLUMN_NAMES_BY_PROPERTY.get(property);
            }
            else
            {
                ucmColumnName = repAppItem.getRepositoryFieldId();
            }
            attributeTypes.append(ucmColumnName);
            attributeTypes.append(" ");

            // blFieldTypes has types: date, decimal, int, text
            Type searchValueType = parameterDef != null ?
                parameterDef.getDefaultValue().getSearchValueType() :
                condition.getSearchValue().getSearchValueType();
            // When the condition is a parameter, the type comes from the definition's default
            // value rather than the condition. Relative date types, which compileCondition
            // resolves to absolute dates, are therefore still reported as date.
            switch (searchValueType)
            {
                case DATE:
                case DATETIME:
                case RELATIVEDATE:
                case RELATIVEDATETIME:
                { attributeTypes.append("date"); break;}
                
                case DECIMAL:
                { attributeTypes.append("decimal"); break;}
                
                case NUMBER:
                { attributeTypes.append("int"); break;}
                
                case CURRENTUSER:
                case TEXT:
                { attributeTypes.append("text"); break;}
            };
            
            return attributeTypes.toString();
        }
        
        
        String left = compileAttributeTypes(searchNode.getLeftOperand(), parameterDefMap, argumentMap, repoAppId, fieldMap);
        String right = compileAttributeTypes(searchNode.getRightOperand(), parameterDefMap, argumentMap, repoAppId, fieldMap);
        // Null fragments are skipped, so no empty entries or stray commas appear between pairs.
        return (left == null && right == null) ?
            null :
            (
             left == null ? right :
                            (
                             right == null ? left :
                                             (left + "," + right)
                            )
            );
    }

    // Protected Methods --------------------------------------------------------
    /**
     * Creates and compiles the default portion of the search, the application
     */
    protected Object compileDefaultSearch(NameId repoAppNameId)
    {
        // Every query starts with this filter. It restricts results to the application and
        // excludes documents whose dFormat matches form/hcsp.
        return MessageFormat.format(OPERATOR_FORMAT_DEFAULT_SEARCH,
                                    getRepositoryField("system.appId"),
                                    Long.toString(repoAppNameId.getId()));
    }

    /**
     * Compiles the search expressions
     */
    protected Object compileCondition(Condition condition, ParameterDefinition parameterDef, SearchArgument argument, NameId repoAppId, RepositoryApplicationItem repAppItem) throws ImagingException
    {
        // Get search value
        SearchValue searchValue = getSearchValue(condition, parameterDef, argument);

        // Return if the cannot be processed
        if (!SearchBuilder.isValueValid(searchValue))
            return null;

        // Get repository field id
        String ucmColumnName;
        if (condition.isProperty())
        {
            Condition.Property property = condition.getProperty();
            ucmColumnName = UCM_COLUMN_NAMES_BY_PROPERTY.get(property);
        }
        else
        {
            ucmColumnName = repAppItem.getRepositoryFieldId();
        }


        // Call compileDateCondition() if we are processing a date
        if (searchValue.getSearchValueType() == SearchValue.Type.DATE ||
            (searchValue.getSearchValueType() == SearchValue.Type.DATETIME
             && parameterDef != null
             && parameterDef.getDefaultValue().getSearchValueType().equals(SearchValue.Type.RELATIVEDATETIME)))
        { 
            // Only DATE values, and DATETIME values from a RELATIVEDATETIME parameter, get
            // whole-day handling. Other DATETIME values are compared using the string from
            // getStringValue below.
            return compileDateCondition(ucmColumnName, getSearchOperator(condition, parameterDef, argument), (Date)searchValue.getValue(), searchValue.getSearchValueType(), parameterDef, condition);
        }

        // Create search expression based on the operator
        String stringRepresentationOfValue = searchValue.getStringValue();
        String repoOperator;
        // The full-text format uses only {1}, so the null column name mapped for DOCUMENT_CONTENT
        // never appears. Backticks are not stripped on this path.
        if (condition.getProperty() == Condition.Property.DOCUMENT_CONTENT)
        {
            // use Full text Search
            repoOperator = OPERATOR_FORMAT_FULL_TEXT_SEARCH;
        }
        else
        {
            // The value sits between backticks in the query, so a backtick in it is dropped
            // rather than allowed to end the literal.
            if (stringRepresentationOfValue != null)
                stringRepresentationOfValue = stringRepresentationOfValue.replace("`", "");
            Operator operator = getSearchOperator(condition, parameterDef, argument);
            repoOperator = OPERATOR_FORMATS_BY_OPERATOR.get(operator);
            // TEXT values are compared with matches instead of =, and their NOT_EQUAL also matches
            // empty fields. On UCM10G repositories BEGINS_WITH and ENDS_WITH values are wrapped in
            // double quotes.
            if (TypedValue.typeOfValue(searchValue.getValue()) == FieldType.TEXT) // need to treat TEXT differently
            {
                if (operator == Operator.EQUAL)
                {
                    repoOperator = OPERATOR_FORMAT_TEXT_EQUALS;
                }
                else if (operator == Operator.NOT_EQUAL)
                {
                    repoOperator = OPERATOR_FORMAT_TEXT_NOT_EQUALS;
                }
                else if((operator == Operator.BEGINS_WITH || operator == Operator.ENDS_WITH) && 
                        repositoryDetail.getRepositoryType() == RepositoryDetail.TYPE.UCM10G) // check different semantics for stemming of beginswith, endswith
                    stringRepresentationOfValue = "\"" + stringRepresentationOfValue + "\"";
                // everything else handled as expected
            }
        }

        // MessageFormat treats only the pattern specially, so braces or quotes in the column name
        // or value are inserted as they are.
        return MessageFormat.format(repoOperator, ucmColumnName, stringRepresentationOfValue);
    }

    /**
     * Compile a date condition for a repository search. 
     */
    protected Object compileDateCondition(String fieldText, Operator operator, Date dateValue, Type type, 
            ParameterDefinition parameterDef, Condition condition)
    {
        // It gets a little tricky when operator is equal or not equal. Use the date from 00:00:00 until just before
        // midnight for that date.
        Calendar calendar = Calendar.getInstance(SessionContext.getUserLocale());
        // Whatever the type, the time of day is set to 00:00:00 below, so DATETIME values reaching
        // this method are also compared by whole day.
        calendar.setTime(dateValue);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", SessionContext.getUserLocale()); 

        // For DATE values the year, month and day are read in the JVM default zone and moved onto
        // a GMT calendar, then formatted in GMT, so day boundaries are GMT midnights. DATETIME
        // values keep the default zone, and its offset appears in the string.
        if (type == SearchValue.Type.DATE)
        {
            Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), SessionContext.getUserLocale());
            // set does not clear milliseconds, but the format pattern omits them, so the strings
            // are unaffected.
            gmtCalendar.set(calendar.get(Calendar.YEAR), 
                    calendar.get(Calendar.MONTH), 
                    calendar.get(Calendar.DAY_OF_MONTH), 
                    0, 0, 0);
            calendar = gmtCalendar;
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        // start the day time at 00:00:00
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        
        String startDate = dateFormat.format(calendar.getTime());
        
        // add moves by a calendar day rather than 24 hours, so across a daylight-saving change
        // tomorrowDate is still the next midnight. For a value on day D the three strings are D
        // 00:00:00, D+1 00:00:00 and D 23:59:59.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        String tomorrowDate = dateFormat.format(calendar.getTime()); 

        calendar.add(Calendar.SECOND, -1); 
        String endStartDate = dateFormat.format(calendar.getTime());
        
        switch (operator) 
        {
            case EQUAL:
            {
                return createInclusiveClause(fieldText, startDate, endStartDate);
            }
            // Also matches documents whose field is empty, like the non-date NOT_EQUAL format.
            case NOT_EQUAL:
            {
                return "(<NOT> (" + createInclusiveClause(fieldText, startDate, endStartDate) + ") <OR> " + fieldText + " = ``)";
            }
            // After day D means from D+1 00:00:00 on, so the exclusive bound becomes >=
            // tomorrowDate.
            case GREATER_THAN:
            {
                // join against one day greater
                return join(fieldText, Operator.GREATER_THAN_OR_EQUAL, tomorrowDate);
            }
            // On or before day D includes the whole day, up to D 23:59:59.
            case LESS_THAN_OR_EQUAL:
            {
                // join against one second before midnight
                return join(fieldText, Operator.LESS_THAN_OR_EQUAL, endStartDate);    
            }
            // LESS_THAN and GREATER_THAN_OR_EQUAL compare against D 00:00:00, which already gives
            // whole-day meaning.
            default:
            {
                // join against 00:00:00
                return join(fieldText, operator, startDate);
            }
        }
    }
    
    /**
     *  Between 2 inclusive dates
     */
    private String createInclusiveClause(String fieldText,         
                                       String startDate, 
                                       String endDate)
    {
        return (String)join(join(fieldText, Operator.GREATER_THAN_OR_EQUAL, startDate), Operator.AND, join(fieldText, Operator.LESS_THAN_OR_EQUAL, endDate));
    }

    /**
     * Joins the left and right expressions using a logical operator
     */
    protected Object join(Object leftExpression, Operator operator, Object rightExpression)
    {
        // Return the right expression if the left expression is empty.
        if (leftExpression == null)
            return rightExpression;

        // Return the left expression if the right expression is empty.
        if (rightExpression == null)
            return leftExpression;

        // Join left and right expressions using the logical operator
        return MessageFormat.format(OPERATOR_FORMATS_BY_OPERATOR.get(operator), leftExpression, rightExpression);
    }

    /**
     * Returns the operator from the condition or parameter definition that will be used to compile
     * the expression.
     */
    private Operator getSearchOperator(Condition condition, ParameterDefinition parameterDef, SearchArgument argument) throws ImagingException
    {
        // Without a parameter definition the condition's operator is used and any argument
        // operator is ignored.
        if (parameterDef == null)
            return condition.getSearchOperator();

        Operator operator = null;

        // Initialize the operator using the optional passed in search argument or the one
        // from the condition
        if (argument != null)
        {
            operator = argument.getOperatorValue();

            // A read-only definition with at most one possible operator rejects any argument
            // operator (TCM-05014), even one equal to the default. Otherwise the operator must be
            // the default or in the possible list (TCM-05012).
            if (operator != null)
            {
                // Throw exception if the operator in the argument is not allowed by the definition
                if (parameterDef.isReadOnly() && parameterDef.getPossibleOperators().size() <= 1)
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-05014", new String[] {});

                if (operator != parameterDef.getDefaultOperator() && !parameterDef.getPossibleOperators().contains(operator))
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-05012", new String[] { operator.name() });
            }
        }

        // Default the operator to the operator used by the parameter or the one in the condition
        // if there isn't one passed in the search argument.
        if (operator == null)
        {
            // Fallback order is the argument, then the definition's default, then the condition.
            operator = parameterDef.getDefaultOperator();

            if (operator == null)
                operator = condition.getSearchOperator();
        }

        return operator;
    }

    /**
     * Returns the value from the search argument, parameter definition or condition that will be used to
     * compile the expression.
     */
    private SearchValue getSearchValue(Condition condition, ParameterDefinition parameterDef, SearchArgument argument) throws ImagingException
    {
        // Resolution order is a valid argument value, then the read-only default, then the
        // condition's value. A required parameter still without a valid value before the condition
        // fallback fails with TCM-05009.
        SearchValue searchValue = null;

        // Initialize the value using the optional passed in search argument and the parameter
        // definition
        if (parameterDef != null)
        {
            // Set default to the value from the search argument.
            if (argument != null)
            {
                // An argument value without usable content is accepted even for a read-only
                // definition and falls through to the defaults below.
                searchValue = argument.getParameterValue();

                // Throw exception if the value in the argument is not allowed by the definition
                if (SearchBuilder.isValueValid(searchValue) && parameterDef.isReadOnly() && !searchValue.equals(parameterDef.getDefaultValue()))
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-05014", new String[] {});
            }

            // This parameter should be read only if its definition is configured that way- use the default instead
            if (parameterDef.isReadOnly())
                searchValue = parameterDef.getDefaultValue();

            // Throw if the value is still invalid and the parameter is required
            if (!SearchBuilder.isValueValid(searchValue) && parameterDef.isRequired())
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-05009", new String[] { parameterDef.getName() });
        }

        // Default the value to the value in the condition if none have been resolved yet
        if (!SearchBuilder.isValueValid(searchValue))
            searchValue = condition.getSearchValue();

        if (SearchBuilder.isValueValid(searchValue))
        {
            // Convert current user types with null values to text. These CURRENTUSER types are
            // allowed as input and used in place as a marker of a search parameter that shields
            // the user from having to enter the current that is automatically resolved. If the 
            // current user parameter was not passed as a paramter in the call, resolve the current
            // user since its search value type is current user.
            if (searchValue.getSearchValueType() == SearchValue.Type.CURRENTUSER && (searchValue.getValue() == null || searchValue.getStringValue().isEmpty()))
            {
                // An empty CURRENTUSER value becomes the session user's name as TEXT. A non-empty
                // one is kept as it is.
                searchValue = new SearchValue(SearchValue.Type.TEXT, SessionContext.getUser().getName());
            }
            else if (searchValue.getSearchValueType() == SearchValue.Type.RELATIVEDATE)
            {
                // relative values are day offsets from today
                Date todayPlusOffset = getAbsoluteDate((Integer)searchValue.getValue());
                // Becomes DATE, whose time of day compileDateCondition later discards.
                searchValue = new SearchValue(SearchValue.Type.DATE, todayPlusOffset);
            }
            else if (searchValue.getSearchValueType() == SearchValue.Type.RELATIVEDATETIME)
            {
                Date todayPlusOffset = getAbsoluteDate((Integer)searchValue.getValue());
                searchValue = new SearchValue(SearchValue.Type.DATETIME, todayPlusOffset);
            }
        }

        return searchValue;
    }

    /**
     * Returns the current date shifted by the given number of days
     */
    private Date getAbsoluteDate(Integer offset) throws ImagingException
    {
        Calendar calendar = Calendar.getInstance(SessionContext.getUserLocale());
        calendar.setTime(new Date());
        // Offsets are whole days and may be negative, and the current time of day is kept. For
        // example, -7 gives this time seven days ago.
        calendar.add(Calendar.DAY_OF_YEAR, offset);

        Date absoluteDate = calendar.getTime();

        // Before returning the absolute date, make sure that it is still within a reasonable range
        // of dates by adding one additional day to the calendar
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        // Checking the following day keeps the next midnight, which compileDateCondition formats
        // as an upper bound, inside years 1 to 9999. Outside that range it fails with TCM-70021
        // and the offset.
        if (calendar.get(Calendar.YEAR) <= 0 || calendar.get(Calendar.YEAR) > 9999)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-70021", new String[] { offset.toString() });

        return absoluteDate;
    }

    /**
     * Must run after repositoryDetail is set, because the column names come from its repository
     * properties. That is also why these maps are per instance rather than static.
     */
    private void init()
    {
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Condition.Property.CREATE_DATE, getRepositoryField("system.createDate"));
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Condition.Property.CREATED_BY_NAME, getRepositoryField("system.createBy"));
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Condition.Property.BATCHID, getRepositoryField("system.batchId"));
        //keep the null - we need to special-handle this in the query
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Condition.Property.DOCUMENT_CONTENT, null);
        
        // Document id and size map to fixed column names; the other system fields come from
        // repository properties.
        SYSTEM_FIELDS_TRANSLATOR.put(SelectedField.DocumentProperty.DOCUMENT_ID, "dDocName");
        SYSTEM_FIELDS_TRANSLATOR.put(SelectedField.DocumentProperty.CREATE_DATE, getRepositoryField("system.createDate"));
        SYSTEM_FIELDS_TRANSLATOR.put(SelectedField.DocumentProperty.CREATED_BY_NAME, getRepositoryField("system.createBy"));
        SYSTEM_FIELDS_TRANSLATOR.put(SelectedField.DocumentProperty.SIZE, "VaultFileSize");
        SYSTEM_FIELDS_TRANSLATOR.put(SelectedField.DocumentProperty.BATCHID, getRepositoryField("system.batchId"));
    }
    
    private String getRepositoryField(String fieldname)
    {
        return UcmDocUtils.getRepositoryProp(repositoryDetail, fieldname);
    }
}
