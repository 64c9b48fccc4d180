/*
 * Checks one field definition of an application before it is accepted. The top-level validate runs
 * the name, type, length, scale, default-value and pick-list checks in that order against one
 * error list, and throws one ValidationException if anything was reported. Context supplies the
 * owning application, used to find the repository that sets the text length limit, and a
 * repository manager whose reserved names a field may not use. Either may be null, which skips
 * that lookup. Default and pick-list values are checked through the FieldValueValidator obtained
 * for the field.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.PickList;
import oracle.imaging.TypedValue;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;

/**
 * The FieldDefinition validator. Validates data integrity of
 * the FieldDefinition including field name, field type, length,
 * scale, default value and pick list.
 *
 */

public class FieldDefinitionValidator extends Validator.ContextValidator<Application.FieldDefinition, FieldDefinitionValidator.Context>
{

    public static class Context
    {
        Application application;
        RepositoryManager repoMan;
        
        public Context(Application application, RepositoryManager repoMan)
        {
            this.application = application;
            this.repoMan = repoMan;
        }
    }
    
    public static class NameValidator extends Validator.ContextValidator<Application.FieldDefinition, Context>
    {
        @Override
        public void validate(Application.FieldDefinition value, Context context) throws ValidationException
        {
            String fieldName = value.getName();
            
            // A null or blank name throws VM-02007 at once, because the remaining checks need a
            // non-null name.
            if (fieldName == null || fieldName.trim().length() == 0)
            {
                throw newValidationException("VM-02007", SessionContext.getUserLocale());
            }
            
            List<ValidationError> validationErrors = new ArrayList<ValidationError>();
            if (fieldName.length() > 50)
            {
                ValidationError validationError = newValidationError("VM-01039", SessionContext.getUserLocale(), fieldName, String.valueOf(50));
                validationErrors.add(validationError);
            }
            // Reserved names are matched against the upper-cased field name, so 'date' is caught
            // only if the list holds 'DATE'. With no repository manager this check is skipped.
            if (context.repoMan != null)
            {
                List<String> reservedNames = context.repoMan.getReservedNames();
                if (reservedNames.contains(fieldName.toUpperCase()))
                {
                    ValidationError validationError = newValidationError("VM-01014", SessionContext.getUserLocale(), value.getName());
                    validationErrors.add(validationError);
                }
            }
            // p1 rejects a backslash, CR, LF, tab, slash, colon, asterisk, question mark, double
            // quote, angle bracket or pipe anywhere in the name. p2 rejects a name ending in a
            // backslash or a period, e.g. 'Total.'. Either match reports VM-02007, this time with
            // the name, alongside any length or reserved-name error.
            Pattern p1 = Pattern.compile("[\\\\\r\n\t/:*?\"<>|]");
            Pattern p2 = Pattern.compile("[\\\\.]$");
            Matcher m1 = p1.matcher(fieldName);
            Matcher m2 = p2.matcher(fieldName);
            if (m1.find() || m2.find())
            {
                ValidationError validationError = newValidationError("VM-02007", SessionContext.getUserLocale(), fieldName);
                validationErrors.add(validationError);
            }
            if( validationErrors.size() > 0 )
            {
                throw new ValidationException(validationErrors);
            }
        }
    }
        
    public static class TypeValidator extends Validator.ContextValidator<Application.FieldDefinition, Context>
    {
        @Override
        public void validate(Application.FieldDefinition value, Context context) throws ValidationException
        {
            // The returned instance is not used; this step counts only through a
            // ValidationException the lookup may throw for the field.
            FieldValueValidator.getInstance(value);
        }
    }

    public static class LengthValidator extends Validator.ContextValidator<Application.FieldDefinition, Context>
    {
        @Override
        public void validate(Application.FieldDefinition value, Context context) throws ValidationException
        {
            // Only TEXT fields are limited, and their length must lie between 1 and maxLength.
            // maxLength is 1000 unless the application's repository reports UCM10G, UCM11G or
            // NONE, which lowers it to 200. A failed repository lookup is logged and leaves the
            // limit at 1000. So a TEXT length of 500 passes when the lookup fails but fails
            // against a UCM11G repository.
            int minLength = 1;
            int length = value.getLength();
            int maxLength = 1000;
            if (context.application != null)
            {
                Application.Properties props = context.application.getProperties();
                if (props != null)
                {
                    NameId repoId = props.getRepository();
                    if (repoId != null)
                    {
                        try
                        {
                            RepositoryManager repository = RepositoryManagerFactory.getInstance(repoId);
                            RepositoryDetail repositoryDetail = repository.getRepositoryDetails(true);
                            if( repositoryDetail.getRepositoryType() == RepositoryDetail.TYPE.UCM10G ||
                                repositoryDetail.getRepositoryType() == RepositoryDetail.TYPE.UCM11G ||
                                repositoryDetail.getRepositoryType() == RepositoryDetail.TYPE.NONE )
                            {
                                maxLength = 200;
                            }
                        }
                        catch(ImagingException ex)
                        {
                            ExceptionHandler.logAndIgnoreException(ex);
                        }
                    }
                }
            }
            boolean textField = value.getType() != null && value.getType() == FieldType.TEXT;
            boolean decimalField = value.getType() != null && value.getType() == FieldType.DECIMAL;
            if( textField && (length < minLength || length > maxLength) )
            {
                throw newValidationException("VM-01003", SessionContext.getUserLocale(), value.getName(), String.valueOf(minLength),String.valueOf(maxLength));
            }
        }
    }
    
    public static class ScaleValidator extends Validator.ContextValidator<Application.FieldDefinition, Context>
    {
        @Override
        public void validate(Application.FieldDefinition value, Context context) throws ValidationException
        {
            boolean decimalField = value.getType() != null && value.getType() == FieldType.DECIMAL;
            // Scale for a DECIMAL field must be 1 to 15 inclusive, so 0 and 16 both throw
            // VM-01004; other types ignore scale.
            if( decimalField && (value.getScale() <= 0 || value.getScale() > 15))
            {
                throw newValidationException("VM-01004", SessionContext.getUserLocale(), value.getName());
            }
        }
    }
    
    public static class DefaultValueValidator extends Validator.ContextValidator<Application.FieldDefinition, Context>
    {
        @Override
        public void validate(Application.FieldDefinition value, Context context) throws ValidationException
        {

            // A null default is allowed. A failing default is rethrown as a single VM-01005 naming
            // the field and carrying the inner message, with the first inner error's code kept as
            // the sub-code.
            Object defaultValue = value.getDefaultValue();
            if (defaultValue != null)
            {
            TypedValue typedValue = new TypedValue(defaultValue);
            FieldValueValidator fieldValueValidator = FieldValueValidator.getInstance(value);
                try
                {
                    fieldValueValidator.validate(typedValue, value, false, true);
                }
                catch(ValidationException e)
                {
                    ValidationError validationError = newValidationError("VM-01005", SessionContext.getUserLocale(), value.getName() , e.getMessage());
                    validationError.setSubCode(e.getValidationErrors().get(0).getCode());
                    throw new ValidationException(validationError);
                }
            }
        }
    }
    
    public static class PickListValidator extends Validator.ContextValidator<Application.FieldDefinition, Context>
    {
        @Override
        public void validate(Application.FieldDefinition value, Context context) throws ValidationException
        {
            // Runs only for a non-empty pick list. Every problem becomes a VM-01006 error naming
            // the field and the item, with the specific code as the sub-code. That code is
            // VM-01035, VM-01015, VM-01034, VM-01016 or the field validator's own. All of them are
            // thrown together after the loop.
            PickList pickList = value.getPickList();
            if (pickList != null && pickList.size() > 0)
            {
                FieldValueValidator fieldValueValidator;
                List<ValidationError> validationErrors = new ArrayList<ValidationError>();
                fieldValueValidator = FieldValueValidator.getInstance(value);
                PickList dupCheckList = new PickList();
                for (TypedValue picklistItem : pickList)
                {
                    Object picklistItemValue = null;
                    if(picklistItem != null) 
                    {
                      try 
                      {
                        picklistItemValue = picklistItem.getValue();
                      }
                      catch(Exception e) 
                      { // the value does not match the item type
                        // The item gets VM-01035 with its type and the loop moves on, so it is
                        // neither duplicate-checked nor validated as a field value.
                        ValidationError validationError = newInvalidPickListError(value, picklistItem, "VM-01035", picklistItem.getType());
                        validationErrors.add(validationError);
                        continue;
                      }
                    }

                    // A null item or a null value gets VM-01015, and because the remaining checks
                    // sit in the else branch, nothing else is checked for it.
                    if (picklistItem == null || picklistItemValue == null)
                    {
                        ValidationError validationError = newInvalidPickListError(value, picklistItem, "VM-01015");
                                validationErrors.add(validationError);
                    }
                    else {
                        // For a required field, an empty string value is refused with VM-01034;
                        // the item is still duplicate-checked and validated.
                        if (value.isRequired() && picklistItem.getStringValue().length() == 0)
                        {
                        ValidationError validationError = newInvalidPickListError(value, picklistItem, "VM-01034");
                                        validationErrors.add(validationError);
                        }

                // check for duplicates
                            if (dupCheckList.contains(picklistItem))
                            {
                                ValidationError validationError = newInvalidPickListError(value, picklistItem, "VM-01016");
                                validationErrors.add(validationError);
                            }
                            else
                            {
                                // Only first occurrences are kept, so three equal items report
                                // VM-01016 for the second and the third.
                                dupCheckList.add(picklistItem);
                            }
                        
                    try
                    {
                        // A failure here is wrapped by the ValidationException overload below,
                        // which reuses the exception's message.
                        fieldValueValidator.validate(picklistItem, value, false, false);
                    }
                    catch(ValidationException e)
                    {
                        ValidationError validationError = newInvalidPickListError(value, picklistItem, e);
                                        validationErrors.add(validationError);
                    }
                }
                }
                if( validationErrors.size() > 0 )
                {
                    throw new ValidationException(validationErrors);
                }
            }
    
        }

        /**
         * Wraps a field-value failure as VM-01006 carrying the exception message. The sub-code
         * comes from the first inner error and stays unset when the exception holds none.
         */
        private ValidationError newInvalidPickListError(Application.FieldDefinition field, TypedValue picklistItem, ValidationException e)
        {
            String pickListValue = (picklistItem != null) ? picklistItem.getStringValue() : String.valueOf(null);
            String message = e.getMessage();
            ValidationError validationError = newValidationError("VM-01006", SessionContext.getUserLocale(), field.getName(), pickListValue, message);
            if (e.getValidationErrors().size() > 0)
            {
                validationError.setSubCode(e.getValidationErrors().get(0).getCode());
            }
            return validationError;
        }

        /**
         * Builds the message for the given code and arguments first, then wraps it in VM-01006
         * with that code as the sub-code; a null item is shown as 'null'.
         */
        private ValidationError newInvalidPickListError(Application.FieldDefinition field, TypedValue picklistItem, String code, Object... args)
        {
            String pickListValue = (picklistItem != null) ? picklistItem.getStringValue() : String.valueOf(picklistItem);
                  String message;
                  message = Validator.getErrorMessage(code, SessionContext.getUserLocale(), args);

                  ValidationError validationError = newValidationError("VM-01006", SessionContext.getUserLocale(), field.getName(), pickListValue, message);
                validationError.setSubCode(code);
            return validationError;
        }

    }

    @Override
    public void validate(final Application.FieldDefinition value, final Context context) throws ValidationException, ImagingException
    {
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();
        Validator.validate(value, context, validationErrors, NameValidator.class);
        // The type check comes before the default-value and pick-list checks, which obtain a
        // FieldValueValidator for the same field.
        Validator.validate(value, context, validationErrors, TypeValidator.class);
        Validator.validate(value, context, validationErrors, LengthValidator.class);
        Validator.validate(value, context, validationErrors, ScaleValidator.class);
        Validator.validate(value, context, validationErrors, DefaultValueValidator.class);
        Validator.validate(value, context, validationErrors, PickListValidator.class);
        if( validationErrors.size() > 0 )
        {
            throw new ValidationException(validationErrors);
        }
    }
}
