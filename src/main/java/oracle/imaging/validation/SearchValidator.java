/*
 * Validates a search definition section by section according to the section set held in the
 * context. The top-level validate always runs the definition, required-section and properties
 * checks, and runs the result-column and security checks only when those sections are requested.
 * All of these run on one shared error list, which is thrown as one ValidationException at the
 * end. The result-column check itself stops at the first problem, and it also requires each
 * application used in the search expressions to appear among the result columns' applications.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator.ContextValidator;

public class SearchValidator extends ContextValidator<Search, SearchValidator.Context>
{
    public static class Context extends DefinitionValidator.Context
    {
        /**
         * Set by the caller when the search's application could not be found; PropertiesValidator
         * turns it into VM-09009.
         */
        boolean missingApplication = false;

        public Context(Search.SectionSet sectionSet, boolean missingApplication)
        {
            super(sectionSet.getEnumSet());

            this.missingApplication = missingApplication;
        }
    }

    /**
     * Adds VM-07008 for each requested section whose content is absent, collecting both cases
     * before throwing.
     */
    public static class RequiredSectionsValidator extends ContextValidator<Search, Context>
    {
        @Override
        public void validate(Search value, Context context) throws ValidationException
        {
            List<ValidationError> validationErrors = new ArrayList<ValidationError>();

            // Properties are required only when the PROPERTIES section is in the set.
            if (context.sectionSet.contains(Search.SectionFlag.PROPERTIES) && value.getProperties() == null)
            {
                validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), Search.SectionFlag.PROPERTIES.name()));
            }

            // Result columns count as missing when the list is null or empty.
            if (context.sectionSet.contains(Search.SectionFlag.RESULT_COLUMNS) && (value.getResultColumns() == null || value.getResultColumns()
                                                                                                                          .size() == 0))
            {
                validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), Search.SectionFlag.RESULT_COLUMNS.name()));
            }

            if (validationErrors.size() > 0)
            {
                throw new ValidationException(validationErrors);
            }
        }
    }

    /**
     * Rejects the search when the context reports a missing application; the search itself is not
     * inspected.
     */
    public static class PropertiesValidator extends ContextValidator<Search, Context>
    {
        @Override
        public void validate(Search value, Context context) throws ValidationException
        {
            if (context.missingApplication)
            {
                throw newValidationException("VM-09009", SessionContext.getUserLocale());
            }
        }
    }

    /**
     * Checks result columns one field at a time and throws on the first problem instead of
     * collecting errors.
     */
    public static class SearchDisplayColumnsValidator extends ContextValidator<Search, Context>
    {

        @Override public void validate(Search value, Context context) throws ValidationException
        {
            // At least one result column is required (VM-09002).
            if(value.getResultColumns() == null || value.getResultColumns().size() == 0)
            {
                throw newValidationException("VM-09002", SessionContext.getUserLocale());
            }

            List applicationList = new ArrayList<>();
            for(Search.ResultColumn column : value.getResultColumns())
            {
                if(column.getColumnTitle() == null || column.getColumnTitle().isEmpty())
                {
                    throw newValidationException("VM-09006", SessionContext.getUserLocale());
                }

                // Null entries among the selected fields are skipped and contribute no
                // application.
                for(Search.SelectedField field : column.getSelectedFields())
                {
                    if(field == null)
                        continue;

                    NameId appName = field.getApplicationId();
                    // Every selected field must name its application with a valid id, otherwise
                    // VM-09003.
                    if(!ServerUtils.isValidRequestNameId(appName))
                    {
                        throw newValidationException("VM-09003", SessionContext.getUserLocale());
                    }
                    
                    // A field without a valid field id is accepted only when it selects a property
                    // instead, otherwise VM-09004.
                    if(!ServerUtils.isValidRequestNameId(field.getFieldId()))
                    {
                        if(field.getProperty() == null)
                        {
                            throw newValidationException("VM-09004", SessionContext.getUserLocale());
                        }
                    }
                    
                    // Records each distinct application across all columns, for the search
                    // expression check below.
                    updateAppList(applicationList, appName);
                }
            }
            
            // VM-09008 is raised when no application was recorded, e.g. when every selected field
            // is null.
            if (applicationList.isEmpty()) 
            {
                throw newValidationException("VM-09008", SessionContext.getUserLocale());
            }
            else if (value.getSearchExpressions() != null) 
            {
                //Check if fields under the result columns belong to apps declared in search expressions
                for (Search.ApplicationExpression applicationExpression : value.getSearchExpressions()) 
                {
                    // Each search expression's application must be one that a result column
                    // selects; for example, result fields only from application A with expressions
                    // on A and B throw VM-09011 for B.
                    if (!applicationList.contains(applicationExpression.getApplicationId())) 
                    {
                        String appName = applicationExpression.getApplicationId().getName();
                        if(appName == null)
                        {
                            // When the application id carries no name, its numeric id is shown in
                            // the message instead.
                            appName = Long.toString(applicationExpression.getApplicationId().getId());
                        }
                        throw newValidationException("VM-09011", SessionContext.getUserLocale(), value.getName(), appName); 
                    }
                }
            }
        }
        
        /**
         * Adds the application id only if an equal one is not already present, keeping the list
         * free of duplicates.
         */
        private void updateAppList(List applicationList, NameId appNameId)
        {
            if(!applicationList.contains(appNameId))
                applicationList.add(appNameId);
        }
    }

    /**
     * Order matters only for how errors are gathered: each check is handed the same list, and one
     * exception is thrown after all of them have run.
     */
    @Override
    public void validate(Search value, Context context) throws ValidationException, ImagingException
    {
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();

        Validator.validate(value, context, validationErrors, DefinitionValidator.class);

        Validator.validate(value, context, validationErrors, RequiredSectionsValidator.class);

        Validator.validate(value, context, validationErrors, PropertiesValidator.class);

        // Column checks run only when result columns were requested, matching
        // RequiredSectionsValidator, which flags them as missing only in that case.
        if(context.sectionSet.contains(Search.SectionFlag.RESULT_COLUMNS))
        {
            Validator.validate(value, context, validationErrors, SearchDisplayColumnsValidator.class);
        }

        // Security is validated on its own object without this context.
        if(context.sectionSet.contains(Search.SectionFlag.SECURITY))
        {
            Validator.validate(value.getSecurity(), validationErrors, SecurityValidator.class);
        }

        if(validationErrors.size() > 0)
        {
            throw new ValidationException(validationErrors);
        }
    }
}
