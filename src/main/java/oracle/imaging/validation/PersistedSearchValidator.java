/*
 * Validates a persisted search's conditions against per-type tables of allowed operators. The
 * top-level validate runs two nested validators on the same error list, then throws one
 * ValidationException if anything was collected. SearchParameterValidator walks each application's
 * condition tree and checks each leaf's operator against validOperators (for field conditions) or
 * validPropertyOperators (for property conditions), and requires full-text search for
 * DOCUMENT_CONTENT. SearchOperatorPicklistValidator handles parameters that offer a choice of
 * operators: the default must be among the choices, and each choice must be allowed for every
 * condition bound to that parameter. Applications are resolved by id through a lazily created
 * DefinitionManager, and an unknown id aborts with TCM-00026.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.Search;
import oracle.imaging.Search.ApplicationExpression;
import oracle.imaging.Search.Condition;
import oracle.imaging.Search.Condition.Property;
import oracle.imaging.Search.Node;
import oracle.imaging.Search.Operator;
import oracle.imaging.Search.ParameterDefinition;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.search.SearchBuilder;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator.ContextValidator;

public class PersistedSearchValidator extends ContextValidator<PersistedSearch, PersistedSearchValidator.Context>
{
    /**
     * Only adapts a search section set into the enum set the definition context expects; it adds
     * no state of its own.
     */
    public static class Context extends DefinitionValidator.Context
    {
        public Context(Search.SectionSet sectionSet)
        {
            super(sectionSet.getEnumSet());
        }
    }

    /**
     * Checks the operator of every leaf condition in every application expression, collecting all
     * VM-09005 and VM-09010 errors before throwing once.
     */
    public static class SearchParameterValidator extends ContextValidator<PersistedSearch, Context>
    {

        @Override
        public void validate(PersistedSearch value, PersistedSearchValidator.Context context) throws ValidationException, ImagingException
        {

            // With no search expressions there are no conditions to check, so the search passes.
            if ((value.getSearchExpressions() == null) || (value.getSearchExpressions().size() == 0))
            {
                return;
            }

            List<ValidationError> validationErrors = new ArrayList<ValidationError>();
            DefinitionManager definitionManager = null;
            Application app;

            // Each application expression has its own tree, and its conditions are checked against
            // the fields and properties of that expression's application.
            for (ApplicationExpression appTree : value.getSearchExpressions())
            {

                if (appTree.getSearchTree() == null)
                {
                    continue;
                }

                // The manager is built only when the first non-empty tree is found, so a search
                // whose trees are all null never creates one.
                if (definitionManager == null)
                {
                    definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW);
                }

                app = (Application)definitionManager.findDefinition(appTree.getApplicationId());

                // An unknown application stops validation at once with an ImagingException rather
                // than a collected error, discarding any errors gathered so far.
                if (app == null)
                {
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
                }

                // Errors from all applications are added to the same list.
                validateTree(app, appTree.getSearchTree(), validationErrors);
            }

            if (validationErrors.size() > 0)
            {
                throw new ValidationException(validationErrors);
            }
        }

        /**
         * Depth-first walk: a leaf is treated as a Condition and checked, while an inner node only
         * has both operands visited, so compound nodes themselves add no errors.
         */
        private void validateTree(Application app, Node tree, List<ValidationError> validationErrors)
        {
            if (tree == null)
            {
                return;
            }

            if (tree.isLeaf())
            {
                validateCondition(app, tree, (Condition)tree, validationErrors);
                return;
            }
            else
            {
                validateTree(app, tree.getLeftOperand(), validationErrors);
                validateTree(app, tree.getRightOperand(), validationErrors);
            }
        }

        /**
         * Looks up the operator's allowed flag for the condition's property or for its field's
         * type; a null operator skips that lookup but not the full-text check.
         */
        private void validateCondition(Application app, Node tree, Condition condition, List<ValidationError> validationErrors)
        {
            Application.FieldDefinition field;

            if (condition.isProperty())
            {
                // For example, CREATED_BY_NAME with GREATER_THAN maps to false and adds VM-09005
                // naming GREATER_THAN and CREATED_BY_NAME.
                if(condition.getSearchOperator() != null)
                    if (!validPropertyOperators.get(condition.getProperty())
                                           .get(condition.getSearchOperator()))
                    {
                        validationErrors.add(newValidationError("VM-09005", SessionContext.getUserLocale(), condition.getSearchOperator().name(), condition.getProperty().name()));
                    }

                // Document content conditions also need the owning application to have full-text
                // search turned on, or VM-09010 names the property and the application.
                if (condition.getProperty() == Condition.Property.DOCUMENT_CONTENT)
                {
                    if (!app.getProperties().isFullTextSearch())
                    {
                        validationErrors.add(newValidationError("VM-09010", SessionContext.getUserLocale(), condition.getProperty().name(), app.getName()));
                    }
                }
            }
            else
            {
                // The field definition is resolved from the application so its type can select the
                // row in validOperators; for example, a TEXT field with LESS_THAN maps to false
                // and adds VM-09005 naming LESS_THAN and TEXT.
                field = SearchBuilder.findFieldDefinition(app,
                                                          condition.getFieldDefinition()); if (condition.getSearchOperator() != null)
                if(!validOperators.get(field.getType())
                                    .get(condition.getSearchOperator()))
                {
                    validationErrors.add(newValidationError("VM-09005", SessionContext.getUserLocale(), condition.getSearchOperator().name(), field.getType().name()));
                }

            }
        }
    }

    /**
     * Validates parameters that let the user pick an operator: the default operator must be one of
     * the choices, and each choice must suit every condition that uses the parameter.
     */
    public static class SearchOperatorPicklistValidator extends ContextValidator<PersistedSearch, Context>
    {

        @Override
        public void validate(PersistedSearch value, PersistedSearchValidator.Context context) throws ValidationException, ImagingException
        {

            if ((value.getSearchExpressions() == null) || (value.getSearchExpressions().size() == 0))
            {
                return;
            }

            // Without parameter definitions there are no operator picklists to check.
            if ((value.getParameterDefinitions() == null) || (value.getParameterDefinitions().size() == 0))
            {
                return;
            }

            ArrayList<ParameterDefinition> paramsWithOperatorPicklist = new ArrayList<ParameterDefinition>();
            for (ParameterDefinition parameterDef : value.getParameterDefinitions())
            {
                //look for operator picklists
                if (parameterDef.getPossibleOperators() != null && parameterDef.getPossibleOperators().size() > 1)
                {
                    // Only parameters with more than one possible operator count as picklists; a
                    // single fixed operator is left to SearchParameterValidator.
                    paramsWithOperatorPicklist.add(parameterDef);
                }
            }

            //if no params with operator picklists, we're done.
            if (paramsWithOperatorPicklist.size() == 0)
            {
                // Returning here also avoids creating a DefinitionManager when nothing needs one.
                return;
            }

            // Shared by all parameters, so the manager is created once even though the loops below
            // run for each parameter.
            DefinitionManager definitionManager = null;
            Application app;
            List<ValidationError> validationErrors = new ArrayList<ValidationError>();

            for (ParameterDefinition parameterDef : paramsWithOperatorPicklist)
            {
                // The default operator check runs once per parameter, before and independent of
                // any tree.
                CheckDefaultOperatorInPicklist(validationErrors, parameterDef);

                // Every parameter is checked against every application's tree because a parameter
                // name may be used in any of them.
                for (ApplicationExpression appTree : value.getSearchExpressions())
                {

                    if (appTree.getSearchTree() == null)
                    {
                        continue;
                    }

                    if (definitionManager == null)
                    {
                        definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW);
                    }

                    // The application is looked up again for each parameter and tree pair; an
                    // unknown id aborts at once with TCM-00026.
                    app = (Application)definitionManager.findDefinition(appTree.getApplicationId());

                    if (app == null)
                    {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
                    }

                    // Only leaves bound to this parameter are checked, using this application to
                    // resolve field types.
                    validateTree(app, parameterDef, appTree.getSearchTree(), validationErrors);
                }


            }

            if (validationErrors.size() > 0)
            {
                throw new ValidationException(validationErrors);
            }
        }

        /**
         * Adds VM-09007 when the default operator is not among the possible operators; with
         * choices EQUAL and NOT_EQUAL and default CONTAINS, the loop finds no match and one error
         * names CONTAINS and the parameter.
         */
        private void CheckDefaultOperatorInPicklist(List<ValidationError> validationErrors, ParameterDefinition parameterDef)
        {
            boolean found = false;
            for (Operator operator : parameterDef.getPossibleOperators())
            {
                // Operator is an enum, so identity comparison finds the matching constant.
                if (parameterDef.getDefaultOperator() == operator)
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                validationErrors.add(newValidationError("VM-09007", SessionContext.getUserLocale(), parameterDef.getDefaultOperator().name(), parameterDef.getName()));
            }

        }

        /**
         * Depth-first walk that checks all possible operators of the parameter against each leaf
         * condition whose parameter name matches.
         */
        private void validateTree(Application app, ParameterDefinition parameterDef, Node tree, List<ValidationError> validationErrors)
        {
            if (tree == null)
            {
                return;
            }

            if (tree.isLeaf())
            {
                Condition condition = (Condition)tree;
                // Conditions that are not parameterised are not affected by any picklist.
                if (condition.getParameterName() == null)
                {
                    return;
                }
                // Parameter names match ignoring case, so a condition naming "status" is bound to
                // a parameter named "Status".
                if (parameterDef.getName()
                                .compareToIgnoreCase(condition.getParameterName()) != 0)
                {
                    return;
                }
                else
                {
                    // A field condition is checked by its field's type and a property condition by
                    // its property, using the same tables as SearchParameterValidator.
                    if (!condition.isProperty())
                    {
                        Application.FieldDefinition field = SearchBuilder.findFieldDefinition(app,
                                                                                              condition.getFieldDefinition());

                        // Each disallowed choice adds its own error; choices EQUAL and CONTAINS on
                        // a DATE field give one VM-09005 for CONTAINS, since EQUAL maps to true.
                        for (Operator operator : parameterDef.getPossibleOperators())
                        {

                            if (!validOperators.get(field.getType())
                                               .get(operator))
                            {
                                validationErrors.add(newValidationError("VM-09005", SessionContext.getUserLocale(), operator.name(), field.getType().name()));
                            }

                        }
                    }
                    else
                    {
                        // For a property condition, every choice must be allowed for that
                        // property; DOCUMENT_CONTENT accepts CONTAINS only.
                        for (Operator operator : parameterDef.getPossibleOperators())
                        {
                            if (!validPropertyOperators.get(condition.getProperty())
                                                       .get(operator))
                            {

                                validationErrors.add(newValidationError("VM-09005", SessionContext.getUserLocale(), operator.name(), condition.getProperty().name()));
                            }
                        }
                    }

                    return;
                }
            }
            else
            {
                // Inner nodes only pass the walk down both operands; the same parameter may be
                // bound at several leaves, and each is checked.
                validateTree(app, parameterDef, tree.getLeftOperand(), validationErrors);
                validateTree(app, parameterDef, tree.getRightOperand(), validationErrors);

                return;
            }
        }
    }

    /**
     * Runs both nested validators on one error list so that parameter and picklist problems are
     * reported together in one exception.
     */
    @Override
    public void validate(PersistedSearch value, Context context) throws ValidationException, ImagingException
    {
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();

        // The parameter check runs first; the picklist check still runs afterwards on the same
        // list.
        Validator.validate(value, context, validationErrors, SearchParameterValidator.class);

        Validator.validate(value, context, validationErrors, SearchOperatorPicklistValidator.class);

        // An empty list after both runs means the search is valid.
        if (validationErrors.size() == 0)
        {
            return;
        }

        throw new ValidationException(validationErrors);
    }

    /**
     * Per field type, whether each operator may be used in a condition on a field of that type;
     * only entries set to true are accepted. Compound operators are false for every type because
     * they join conditions and never appear in a leaf.
     */
    protected static HashMap<FieldType, HashMap<Operator, Boolean>> validOperators = new HashMap<FieldType, HashMap<Operator, Boolean>>()
    {
        {
            // Text fields accept the string operators and plain and text equality or inequality,
            // but no ordering comparison.
            put(FieldType.TEXT, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String comparison operators
                    put(Operator.BEGINS_WITH, true);
                    put(Operator.ENDS_WITH, true);
                    put(Operator.CONTAINS, true);
                    put(Operator.EQUAL_TEXT, true);

                    // Comparison search operators
                    put(Operator.EQUAL, true);
                    put(Operator.GREATER_THAN, false);
                    put(Operator.GREATER_THAN_OR_EQUAL, false);
                    put(Operator.LESS_THAN, false);
                    put(Operator.LESS_THAN_OR_EQUAL, false);
                    put(Operator.NOT_EQUAL, true);
                    put(Operator.NOT_EQUAL_TEXT, true);
                }
            });

            // Date fields, like the other non-text types below, accept equality, inequality and
            // ordering comparisons but no string operator.
            put(FieldType.DATE, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String comparison operators
                    put(Operator.BEGINS_WITH, false);
                    put(Operator.ENDS_WITH, false);
                    put(Operator.CONTAINS, false);
                    put(Operator.EQUAL_TEXT, false);

                    // Comparison search operators
                    put(Operator.EQUAL, true);
                    put(Operator.GREATER_THAN, true);
                    put(Operator.GREATER_THAN_OR_EQUAL, true);
                    put(Operator.LESS_THAN, true);
                    put(Operator.LESS_THAN_OR_EQUAL, true);
                    put(Operator.NOT_EQUAL_TEXT, false);
                    put(Operator.NOT_EQUAL, true);
                }
            });

            // Same allowed set as DATE.
            put(FieldType.DATETIME, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String comparison operators
                    put(Operator.BEGINS_WITH, false);
                    put(Operator.ENDS_WITH, false);
                    put(Operator.CONTAINS, false);
                    put(Operator.EQUAL_TEXT, false);

                    // Comparison search operators
                    put(Operator.EQUAL, true);
                    put(Operator.GREATER_THAN, true);
                    put(Operator.GREATER_THAN_OR_EQUAL, true);
                    put(Operator.LESS_THAN, true);
                    put(Operator.LESS_THAN_OR_EQUAL, true);
                    put(Operator.NOT_EQUAL_TEXT, false);
                    put(Operator.NOT_EQUAL, true);
                }
            });

            // Same allowed set as DATE.
            put(FieldType.DECIMAL, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String comparison operators
                    put(Operator.BEGINS_WITH, false);
                    put(Operator.ENDS_WITH, false);
                    put(Operator.CONTAINS, false);
                    put(Operator.EQUAL_TEXT, false);

                    // Comparison search operators
                    put(Operator.EQUAL, true);
                    put(Operator.GREATER_THAN, true);
                    put(Operator.GREATER_THAN_OR_EQUAL, true);
                    put(Operator.LESS_THAN, true);
                    put(Operator.LESS_THAN_OR_EQUAL, true);
                    put(Operator.NOT_EQUAL_TEXT, false);
                    put(Operator.NOT_EQUAL, true);
                }
            });

            // Same allowed set as DATE.
            put(FieldType.NUMBER, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String comparison operators
                    put(Operator.BEGINS_WITH, false);
                    put(Operator.ENDS_WITH, false);
                    put(Operator.CONTAINS, false);
                    put(Operator.EQUAL_TEXT, false);

                    // Comparison search operators
                    put(Operator.EQUAL, true);
                    put(Operator.GREATER_THAN, true);
                    put(Operator.GREATER_THAN_OR_EQUAL, true);
                    put(Operator.LESS_THAN, true);
                    put(Operator.LESS_THAN_OR_EQUAL, true);
                    put(Operator.NOT_EQUAL_TEXT, false);
                    put(Operator.NOT_EQUAL, true);
                }
            });
        }
    };

    /**
     * Per searchable property, whether each operator may be used in a property condition; only
     * entries set to true are accepted.
     */
    protected static HashMap<Property, HashMap<Operator, Boolean>> validPropertyOperators = new HashMap<Property, HashMap<Operator, Boolean>>()
    {
        {
            // Batch id and create date conditions accept equality, inequality and ordering but no
            // string operator.
            put(Condition.Property.BATCHID, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String Comparison operators
                    put(Operator.BEGINS_WITH, false);
                    put(Operator.ENDS_WITH, false);
                    put(Operator.CONTAINS, false);
                    put(Operator.EQUAL_TEXT, false);

                    // Comparison search operators
                    put(Operator.EQUAL, true);
                    put(Operator.GREATER_THAN, true);
                    put(Operator.GREATER_THAN_OR_EQUAL, true);
                    put(Operator.LESS_THAN, true);
                    put(Operator.LESS_THAN_OR_EQUAL, true);
                    put(Operator.NOT_EQUAL_TEXT, false);
                    put(Operator.NOT_EQUAL, true);
                }
            });
            put(Condition.Property.CREATE_DATE, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String Comparison operators
                    put(Operator.BEGINS_WITH, false);
                    put(Operator.ENDS_WITH, false);
                    put(Operator.CONTAINS, false);
                    put(Operator.EQUAL_TEXT, false);

                    // Comparison search operators
                    put(Operator.EQUAL, true);
                    put(Operator.GREATER_THAN, true);
                    put(Operator.GREATER_THAN_OR_EQUAL, true);
                    put(Operator.LESS_THAN, true);
                    put(Operator.LESS_THAN_OR_EQUAL, true);
                    put(Operator.NOT_EQUAL_TEXT, false);
                    put(Operator.NOT_EQUAL, true);
                }
            });
            // Creator name is compared as text, so only the string operators, EQUAL_TEXT and
            // NOT_EQUAL_TEXT are accepted, not plain EQUAL or NOT_EQUAL.
            put(Condition.Property.CREATED_BY_NAME, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String Comparison operators
                    put(Operator.BEGINS_WITH, true);
                    put(Operator.ENDS_WITH, true);
                    put(Operator.CONTAINS, true);
                    put(Operator.EQUAL_TEXT, true);

                    // Comparison search operators
                    put(Operator.EQUAL, false);
                    put(Operator.GREATER_THAN, false);
                    put(Operator.GREATER_THAN_OR_EQUAL, false);
                    put(Operator.LESS_THAN, false);
                    put(Operator.LESS_THAN_OR_EQUAL, false);
                    put(Operator.NOT_EQUAL_TEXT, true);
                    put(Operator.NOT_EQUAL, false);
                }
            });
            // Document content accepts CONTAINS alone; validateCondition also requires full-text
            // search on the application.
            put(Condition.Property.DOCUMENT_CONTENT, new HashMap<Operator, Boolean>()
            {
                {
                    // Compound search operators
                    put(Operator.AND, false);
                    put(Operator.OR, false);
                    put(Operator.NOT, false);

                    // String Comparison operators
                    put(Operator.BEGINS_WITH, false);
                    put(Operator.ENDS_WITH, false);
                    put(Operator.CONTAINS, true);
                    put(Operator.EQUAL_TEXT, false);

                    // Comparison search operators
                    put(Operator.EQUAL, false);
                    put(Operator.GREATER_THAN, false);
                    put(Operator.GREATER_THAN_OR_EQUAL, false);
                    put(Operator.LESS_THAN, false);
                    put(Operator.LESS_THAN_OR_EQUAL, false);
                    put(Operator.NOT_EQUAL_TEXT, false);
                    put(Operator.NOT_EQUAL, false);
                }
            });
        }
    };
}
