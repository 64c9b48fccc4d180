/*
 * Checks the name and description of a definition, but only for the sections that the context
 * names. The top-level validate runs the name check and then the description check with one shared
 * error list, and throws a single ValidationException if that list holds anything. Each individual
 * check throws its own errors rather than returning them.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.session.SessionContext;

/**
 * The Definition validator. Validates the Definition
 * name and description attributes.
 *
 */

public class DefinitionValidator extends Validator.ContextValidator<Definition, DefinitionValidator.Context>
{

    public static class Context
    {
        protected EnumSet sectionSet;
        
        public Context(EnumSet sectionSet)
        {
            this.sectionSet = sectionSet;
        }
        
        /**
         * Builds a one-flag set, so only the check for that section runs.
         */
        public Context(Enum sectionFlag)
        {
            this.sectionSet = EnumSet.of(sectionFlag);
        }
        
        /**
         * Matches by each flag's toString, case-sensitively, in a linear scan. 'NAME' therefore
         * finds a flag that prints as NAME, but 'name' does not.
         */
        public boolean containsSection(String sectionString)
        {
            for (Object value : sectionSet)
            {
                if ( sectionString.equals(value.toString()) )
                {
                    return true;
                }
            }
            return false;
        }
    }
    
    public static class DefinitionNameValidator extends Validator.ContextValidator<Definition, Context>
    {
        @Override
        public void validate(Definition value, Context context) throws ValidationException
        {
            if (context.containsSection("NAME"))
            {
                String name = value.getName();
                // A missing or empty name throws at once and skips the other checks. A name made
                // only of spaces is not empty by length, so it goes on.
                if (name == null || name.length() == 0)
                {
                    throw newValidationException("VM-07002", SessionContext.getUserLocale());
                }
                List<ValidationError> validationErrors = new ArrayList<ValidationError>();
                // Length and control-character problems are collected and thrown together: a
                // 201-character name containing a tab reports both VM-07003 and VM-07001.
                if (name.length() > 200)
                {
                    ValidationError validationError = newValidationError("VM-07003", SessionContext.getUserLocale(), String.valueOf(200));
                    validationErrors.add(validationError);
                }
                Pattern p1 = Pattern.compile("[\r\n\t]");
                Matcher m1 = p1.matcher(name);
                if (m1.find())
                {
                    ValidationError validationError = newValidationError("VM-07001", SessionContext.getUserLocale(), name);
                    validationErrors.add(validationError);
                }
                if( validationErrors.size() > 0 )
                {
                    throw new ValidationException(validationErrors);
                }
            }
        }
    }
        
    public static class DefinitionDescValidator extends Validator.ContextValidator<Definition, Context>
    {
        @Override
        public void validate(Definition value, Context context) throws ValidationException
        {
            if (context.containsSection("DESCRIPTION"))
            {
                String description = value.getDescription();
                // A null description is allowed. The limit is inclusive, so 1000 characters pass
                // and 1001 throw VM-07005.
                if (description != null && description.length() > 1000)
                {
                    throw newValidationException("VM-07005", SessionContext.getUserLocale(), String.valueOf(1000));
                }
            }
        }
    }
    
    @Override
    public void validate(final Definition value, final Context context) throws ValidationException, ImagingException
    {
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();
        Validator.validate(value, context, validationErrors, DefinitionNameValidator.class);
        Validator.validate(value, context, validationErrors, DefinitionDescValidator.class);
        if( validationErrors.size() > 0 )
        {
            throw new ValidationException(validationErrors);
        }
    }   
}
