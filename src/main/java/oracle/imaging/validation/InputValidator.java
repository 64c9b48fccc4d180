/*
 * Checks an Input definition by running a fixed series of sub-validators over it, each reporting
 * problems as validation errors. The Context names the sections the caller requires and carries
 * the target application and an optional input source. The top-level validate passes one shared
 * error list to each sub-validator through Validator.validate, and throws a single
 * ValidationException if any error was recorded. Inside the mappings check, checks on each mapping
 * run first, and checks over the whole set for required and duplicate fields follow.
 */
package oracle.imaging.validation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.Input.FieldMap;
import oracle.imaging.Input.Mappings;
import oracle.imaging.Input.SectionFlag;
import oracle.imaging.Input.SectionSet;
import oracle.imaging.NameId;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.StringHelper;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator.ContextValidator;

/**
 * An <code>InputValidator</code> validates field definitions established for the input method.
 */
public class InputValidator extends ContextValidator<Input, InputValidator.Context> {
  /**
   * The caller's section set goes to the parent context as an EnumSet. The application is the one
   * that mappings are checked against, and the source, when set, is asked to validate inputs that
   * are not control inputs.
   */
  public static class Context extends DefinitionValidator.Context {
    Application application;
    InputSource source;

    public Context(SectionSet sectionSet, Application application, InputSource source) {
      super(sectionSet.getEnumSet());
      this.application = application;
      this.source = source;
    }
  }

  // Reports sections required by the context that are missing from the definition
  public static class RequiredSectionsValidator extends ContextValidator<Input, Context> {
    @Override
    public void validate(Input value, Context context) throws ValidationException {
      List<ValidationError> validationErrors = new ArrayList<ValidationError>();
      
      // Only sections named in the context are required, and a section outside the set may be
      // null. Every missing section is collected before anything is thrown.
      if (context.sectionSet.contains(SectionFlag.PROPERTIES)) {
        if (value.getProperties() == null)
          validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), SectionFlag.PROPERTIES.name()));
      }

      if (context.sectionSet.contains(SectionFlag.MAPPINGS)) {
        if (value.getMappings() == null)
          validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), SectionFlag.MAPPINGS.name()));
      }
      
      if (context.sectionSet.contains(SectionFlag.SOURCE_PROPERTIES)) {
        if (value.getSourceProperties() == null)
          validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), SectionFlag.SOURCE_PROPERTIES.name()));
      }

      if (validationErrors.size() > 0)
        throw new ValidationException(validationErrors);
    }
  }

  // Validates Properties section form and contents
  public static class PropertiesValidator extends ContextValidator<Input, Context> {

    @Override
    public void validate(Input value, Context context) throws ValidationException {
      List<ValidationError> validationErrors = new ArrayList<ValidationError>();
      if (value.getSourceProperties() != null) {
        // unless this is the control input source, let the input source validate the input
        String inputSource = value.getSourceProperties().getInputSource();
        // A null input source name is recorded as an error and skips the delegated validation.
        if(inputSource == null){
          ValidationError validationError = Validator.newValidationError("VM-08020", 
              SessionContext.getUserLocale());
          validationErrors.add(validationError);
        } else if ( (inputSource).compareTo("Control Input Source") != 0){
          // A ValidationException from the input source leaves this method at once, so the
          // priority check below does not run and no collected error is thrown.
          if (context.source != null) {
            context.source.validateInput(value);
          }
        }
      }
      
      if (value.getProperties() != null) {
        int pri = value.getProperties().getPriority();
        // Priority must lie in 0 to 9 inclusive; a value such as 10 or -1 is reported with the bad
        // number.
        if ((pri < 0) || (pri > 9) ){
          ValidationError validationError = Validator.newValidationError("VM-08019", 
            SessionContext.getUserLocale(),String.valueOf(pri));
          validationErrors.add(validationError);
        }
      }
      if (validationErrors.size() > 0)
        throw new ValidationException(validationErrors);
    }
  }

  public static class MappingsValidator extends ContextValidator<Input, Context> {
    /**
     * Both fields are set at the start of each validate call and read by the private helpers, so
     * the helpers must only run after these assignments in the same call.
     */
    private Input validationInput;
    private Application mappedApp;

    @Override
    public void validate(Input value, Context context) throws ValidationException {
      validationInput = value;
      mappedApp = context.application;

      List<ValidationError> validationErrors = new ArrayList<ValidationError>();

      Mappings mappings = value.getMappings();

      // A null Mappings section passes here; its absence is reported by the required-sections
      // check when that section is flagged.
      if (mappings != null) {
        // These two failures, and an unknown application below, throw at once instead of being
        // collected, so no per-mapping errors are reported with them.
        if (mappings.getApplication() == null
            || mappings.isEmpty() )
          throw newValidationException("VM-08003", SessionContext.getUserLocale());

        if (context.application == null) {
          throw newValidationException("VM-08004", SessionContext.getUserLocale(), mappings.getApplication().getName(), String.valueOf(mappings.getApplication().getId()));
        }
        // check Files input selection (this is required even if there are no attachments)
        String fileSelectionKey = mappings.getFileInputSection();
        if ((fileSelectionKey == null) || (fileSelectionKey.trim().length() == 0)) {
          ValidationError validationError = Validator.newValidationError("VM-08024", 
            SessionContext.getUserLocale());
          validationErrors.add(validationError);
        }   
        List<FieldMap> primaryMappings = mappings.getPrimaryMappings();
        for (FieldMap mapping : primaryMappings) { 
          // Each failed structural check ends work on that mapping with continue, so the
          // application lookup only sees mappings whose input section and field reference are
          // usable.
          if (!isInputSectionValid(mapping)) {
            ValidationError validationError = Validator.newValidationError("VM-08003", 
              SessionContext.getUserLocale());
            validationErrors.add(validationError);
            continue;
          }

          if (!isAppFieldNameIdValid(mapping)) {
            ValidationError validationError = Validator.newValidationError("VM-08005", 
              SessionContext.getUserLocale(), mapping.getInputSection());
            validationErrors.add(validationError);
            continue;
          }

          // report error if applicationfield (if specified by name) is not in application
          ensureAppFieldExists(validationErrors, mapping);        

          // if there is date format, ensure it is a valid format
          validateDateFormat(validationErrors, mapping);
        }
        // raise error if a required field is not mapped
        ensureRequiredFieldsAreMapped(validationErrors);
        // check for application fields mapped more than once
        checkForMultipleFieldMappings(validationErrors);

        if (validationErrors.size() > 0)
          throw new ValidationException(validationErrors);
      }
    }

    /**
     * Also fails when the application field has neither a positive id nor a non-blank name, so the
     * next check only sees mappings that already passed this one.
     */
    private boolean isInputSectionValid(FieldMap mapping) {
      // check for header field
      if (mapping.getInputSection() == null || mapping.getInputSection().trim().length() == 0 ||
          !InputValidator.isValidRequestNameId(mapping.getApplicationField()))
        return false;
      return true;
    }

    // check for validity of application field name/id pair
    private boolean isAppFieldNameIdValid(FieldMap mapping) {

      // check for application field
      if (mapping.getApplicationField() == null || (mapping.getApplicationField().getId() == 0 && (mapping.getApplicationField().getName() == null || mapping.getApplicationField().getName().length() == 0))) {
        return false;
      }
      return true;
    }


    // check for existence of application field specified in mapping; check for default value
    private void ensureAppFieldExists(List<ValidationError> validationErrors, FieldMap mapping) {
      boolean found = false;
      // check to make sure mapped field exists in the mapped app
      for (FieldDefinition appField : mappedApp.getFieldDefinitions()) {
        // A definition matches on an equal id or on a case-insensitive name: id 0 with name
        // "invoice" matches a field named "Invoice". The first match in definition order wins.
        if (appField.getId() == mapping.getApplicationField().getId() ||
            appField.getName().equalsIgnoreCase(mapping.getApplicationField().getName())) {
          found = true;
          // check for default: if the mapping uses the default and the app field has none,
          // raise an error
          if (mapping.getUseDefault() && appField.getDefaultValue() == null) {
            ValidationError validationError = Validator.newValidationError("VM-08006", 
               SessionContext.getUserLocale(), mapping.getInputSection(), mapping.getApplicationField().getName(), String.valueOf(mapping.getApplicationField().getId()));
             validationErrors.add(validationError);
          }
          break;
        }
      }
      
      // Reported once per mapping, when no definition matched by id or by name.
      if (!found) {
         ValidationError validationError = Validator.newValidationError("VM-08008", 
           SessionContext.getUserLocale(), mapping.getApplicationField().getName(), String.valueOf(mapping.getApplicationField().getId()));
         validationErrors.add(validationError);
         
      }
    }
    /**
     * A pattern that SimpleDateFormat rejects, such as "yyyy-qq", is recorded with the pattern,
     * the mapping's text and the exception message; a null or empty pattern is not checked.
     */
    private void validateDateFormat( List<ValidationError> validationErrors, FieldMap mapping) {
      try{
        if (mapping.getDateFormat() != null && mapping.getDateFormat().length() > 0){
          // constructing the format rejects an invalid pattern
          new SimpleDateFormat(mapping.getDateFormat());
        }
      } catch (Exception e) { 
        validationErrors.add(Validator.newValidationError("VM-08014",
          SessionContext.getUserLocale(), mapping.getDateFormat(), mapping.toString(),e.getMessage()));
      }
    }

    // For each field defined in the application, if it is required the there must be a mapping generated for it.
    private void ensureRequiredFieldsAreMapped(List<ValidationError> validationErrors) {
      for (FieldDefinition appField : mappedApp.getFieldDefinitions()) {
        // Each required definition for which getMappingIfExists finds no mapping adds one error
        // naming the input and the field.
        if (appField.isRequired() && validationInput.getMappings().getMappingIfExists(appField) == null) {
          validationErrors.add(Validator.newValidationError("VM-08017", 
            SessionContext.getUserLocale(),validationInput.getName(), appField.getName()));
        }
      }
    }

    private void checkForMultipleFieldMappings(List<ValidationError> errors) {
      List<FieldMap> primaryMappings = validationInput.getMappings().getPrimaryMappings();
      List<NameId> mappedFields = new ArrayList<NameId>(primaryMappings.size());
      // Sameness is decided by NameId.equals through List.contains, so a field mapped three times
      // yields two errors.
      for (FieldMap mapping : primaryMappings) {
        // check whether field has been mapped yet
        if ( mappedFields.contains(mapping.getApplicationField())) {
      
          errors.add(Validator.newValidationError("VM-08022", 
            SessionContext.getUserLocale(),mapping.getApplicationField().getName()));
        } else {
          mappedFields.add(mapping.getApplicationField());
        }
      }
    }       
  }

  public static class SourceValidator extends ContextValidator<Input, Context> {
    @Override
    public void validate(Input value, Context context) throws ValidationException {

      Input.SourceProperties information = value.getSourceProperties();

      // Throws on the first problem, checking the data source before the input source.
      if (information != null) {
        // check to ensure the data source exists and is not empty
        if(StringHelper.isNullOrEmpty(information.getDataSource(), true)){
          throw newValidationException("VM-08011", SessionContext.getUserLocale());        
        }
        
        // check for input source which is required        
        if(StringHelper.isNullOrEmpty(information.getInputSource(), true)){
          throw newValidationException("VM-08012", SessionContext.getUserLocale());
        }
      }
    }
  }
      
  @Override
  public void validate(Input value, Context context) throws ValidationException, ImagingException {

    List<ValidationError> validationErrors = new ArrayList<ValidationError>();
    // The sub-validators run in this order against one shared error list, and every collected
    // error is thrown together at the end.
    Validator.validate(value, context, validationErrors,
        DefinitionValidator.class);
    Validator.validate(value, context, validationErrors,
        RequiredSectionsValidator.class);
    Validator.validate(value, context, validationErrors,
        PropertiesValidator.class);
    Validator.validate(value, context, validationErrors,
        SourceValidator.class);
    Validator.validate(value, context, validationErrors,
        MappingsValidator.class);
    
    // Security is validated only when the caller's section set includes it, and that validator
    // gets the security section without the input context.
    if (context.sectionSet.contains(SectionFlag.SECURITY)) {
      Validator.validate(value.getSecurity(), validationErrors,
          SecurityValidator.class);
    }

    if (validationErrors.size() > 0)
      throw new ValidationException(validationErrors);
  }
  
  public static boolean isValidRequestNameId(NameId nameId) {
    if (nameId == null) {
      return false;
    }
    // && binds tighter than ||: id 0 with name " " fails, id 5 with a null name passes, and id 0
    // with name "Amount" passes.
    return nameId.getId() > 0 || nameId.getName() != null && nameId.getName().trim().length() != 0;
  }
}
