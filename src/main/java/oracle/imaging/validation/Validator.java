package oracle.imaging.validation;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.imaging.ImagingException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.resources.ValidationMessages;

/**
 * Base class and factory for Validators.  A validator must be created by 
 * clients and invoked using the validate method.  When validation errors are
 * encountered the following philosophy will be followed:
 * <br/>
 * 1. If a basic exception dependency exists for specific validation we
 * will short circuit the validation and return.  For example, null check
 * that returns after exception.
 * <br/>
 * 2. We will attempt to return as much information as possible relative to the
 * problem encountered.  For example if we are validating 2 fields and they 
 * both fail we will return both failures at once.  
 *
 */
public abstract class Validator
{
    /**
     * The platform line separator is used to join messages in getErrorMessage(List).
     */
    public static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Inner class representing a validator with a single input arg.
     *
     * @param <T>
     */
    public static abstract class SimpleValidator<T> extends Validator
    {
        public abstract void validate(T arg)
            throws ValidationException, ImagingException;
    }
    
    /**
     * Inner class representing a validator which can accept a validation context.
     * @param <T>
     * @param <C>
     */
    public static abstract class ContextValidator<T,C> extends Validator
    {
        public abstract void validate(T arg1, C context)
            throws ValidationException, ImagingException;
    }

    /**
     * Validates the object(s) using the Validator class specified.  The
     * validator must have a public no arg ctor and be a subclass of 
     * SimpleValidator.  This method is compatible for validators which
     * take no validation context.
     *
     * @param <T> type of the object(s) to validate
     * @param <V> the validator type
     * @param objToValidate the object(s) to validate
     * @param validatorClass the validator class to use
     */
    @SuppressWarnings("unchecked")
	public static <T,V extends SimpleValidator>
        void validate(T objToValidate, 
                      Class<V> validatorClass)
        throws ImagingException
    {
        try
        {       
            // newInstance requires an accessible no-arg constructor. Reflection failures become
            // RuntimeExceptions because they point to a bad validator class, not bad input.
            V v = validatorClass.newInstance();
            
            v.validate(objToValidate);
        }
        catch(IllegalAccessException iae)
        {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
        catch(InstantiationException ie)
        {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
    }

    /**
     * Validates the object(s) using the Validator class specified.  The
     * validator must have a public no arg ctor and be a subclass of 
     * SimpleValidator.  This method is compatible for validators which
     * take no validation context.  Validation errors are added to
     * validationErrors instead of being thrown, skipping errors whose
     * message is already in the list.
     *
     * @param <T> instance of object(s) to validate
     * @param <V> the validator type
     * @param objToValidate the object(s) to validate
     * @param validationErrors list of errors
     * @param validatorClass the validator class to use
     */
    @SuppressWarnings("unchecked")
	public static <T,V extends SimpleValidator>
        void validate(T objToValidate, List<ValidationError> validationErrors, 
                      Class<V> validatorClass)
        throws ImagingException
    {
        try
        {       
            V v = validatorClass.newInstance();

            // A ValidationException from this call is caught and merged into the caller's list
            // instead of being thrown.
            v.validate(objToValidate);
            
        }
        catch(IllegalAccessException iae)
        {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
        catch(InstantiationException ie)
        {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
        catch (ValidationException e)
        {
            // New errors are compared by message text, not by code, so two errors with different
            // codes but the same message are merged. Errors repeated inside one new batch are all
            // kept, because only the existing entries are searched.
            if(!validationErrors.isEmpty())
            {
                List<ValidationError> listOfNewErrors = new ArrayList<ValidationError>();
                for(ValidationError newerror: e.getValidationErrors())
                {
                    String newerrormsg = newerror.getMessage();
                    boolean found = false;
                    for(ValidationError error: validationErrors)
                    {
                        String errormsg = error.getMessage();
                        // This assumes every existing error has a non-null message, since a null
                        // one would throw here.
                        if(errormsg.equals(newerrormsg))
                        {
                            found = true;
                            break;
                        }
                    }
                    if(!found)
                        listOfNewErrors.add(newerror);
                }
                // New errors are added after the scan, so the check never compares new errors
                // against each other.
                validationErrors.addAll(listOfNewErrors);
            }
            else
                validationErrors.addAll(e.getValidationErrors());            
        }
    }

    /**
     * Validates the object(s) using the Validator class specified.  The
     * validator must have a public no arg ctor and be a subclass of 
     * Validator.  This methos is compatible for validators which use 
     * a Validator.Context as the arg used to validate the objects of 
     * interest.
     *
     * @param <T> When multiple object(s) are supplied they are 
     *            encapsulated by the supplied context.
     * @param <C>
     * @param objToValidate the object(s) to validate
     * @param context context Object for specific validator
     * @param validatorClass the validator class to use
     */
    @SuppressWarnings("unchecked")
	public static <T,C,V extends ContextValidator>
        void validate(T objToValidate, C context, 
                      Class<V> validatorClass)
        throws ImagingException
    {
        
        // Unlike the list-taking overloads, this one lets a ValidationException reach the caller.
        try
        {
            V v = validatorClass.newInstance();
            
            v.validate(objToValidate, context);
        }
        catch(IllegalAccessException iae)
        {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
        catch(InstantiationException ie)
        {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
        
    }
    /**
     * Validates the object(s) using the Validator class specified.  The
     * validator must have a public no arg ctor and be a subclass of 
     * Validator.  This methos is compatible for validators which use 
     * a Validator.Context as the arg used to validate the objects of 
     * interest.
     *
     * @param <T> When multiple object(s) are supplied they are 
     *            encapsulated by the supplied context.
     * @param <C>
     * @param objToValidate the object(s) to validate
     * @param context context Object for specific validator
     * @param validatorClass the validator class to use
     * @param validationErrors list of errors
     */
    @SuppressWarnings("unchecked")
    public static <T, C, V extends ContextValidator> void validate(T objToValidate,
                                                                   C context,
                                                                   List<ValidationError> validationErrors,
                                                                   Class<V> validatorClass) throws ImagingException
    {
        try
        {
            V v = validatorClass.newInstance();

            v.validate(objToValidate, context);
        }
        catch (IllegalAccessException iae)
        {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
        catch (InstantiationException ie)
        {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
        catch (ValidationException e)
        {
            // This overload appends every error without the message-based deduplication used by
            // the SimpleValidator variant.
            validationErrors.addAll(e.getValidationErrors());
        }

    }

    public static String getErrorMessage(String validationCode, Locale locale, Object ... args)
    {
        ResourceBundle rb =
           ResourceBundle.getBundle(ValidationMessages.class.getCanonicalName(), locale);
        
        // MessageFormat is applied only when arguments are given. Otherwise the raw bundle text is
        // returned, so quotes and braces are not processed.
        if(args != null && args.length > 0)
        {
            // A missing code throws MissingResourceException from getString.
            MessageFormat messageForm = new MessageFormat(rb.getString(validationCode), locale);
            return messageForm.format(args);
        }
        
        return rb.getString(validationCode);
    }
    
    public static String getErrorMessage(List<String> messages)
    {
        StringBuilder sb = new StringBuilder();
        
        for(String message : messages )
        {
            // Each message, including the last, is followed by a separator.
            sb.append(message + NEWLINE);
        }
        
        return sb.toString();
    }

    /**
     * Messages are not resolved here. The code, locale and arguments are handed to
     * ValidationError.
     */
    public static ValidationError newValidationError(String validationCode, Locale locale, String ... objects)
    {
        return new ValidationError(validationCode, locale, objects);
    }

    /**
     * This wraps a single error, for checks that stop at the first failure, such as an empty input
     * list.
     */
    public static ValidationException newValidationException(String validationCode, Locale locale, String ... objects)
    {
       ValidationError ve = newValidationError(validationCode, locale, objects);       
       return new ValidationException(ve);
    }
}
