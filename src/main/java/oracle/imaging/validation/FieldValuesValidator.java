package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.Document.FieldValue;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator.ContextValidator;

/**
 * FieldValuesValidator class is responsible for validating the field values for a given document.
 * It will check to see whether all required fields have values and the field values are valid. 
 *
 */

public class FieldValuesValidator extends ContextValidator<List<FieldValue>, FieldValuesValidator.Context> {

  public static class Context {
    boolean verifyAllRequiredSet ;
    Application application;

    public Context (boolean verifyAllRequiredSet, Application application) {
      this.application = application;
      this.verifyAllRequiredSet = verifyAllRequiredSet;
    }
  }

  /**
   * Validates the list of field values for a given document.
   *
   * @param fieldValues - document field values
   * @param context - context contains the Description of the application
   * @throws ValidationException
   */
  @Override
  public void validate(List<FieldValue> fieldValues, FieldValuesValidator.Context context) throws ValidationException {
    // Errors are collected across all field values, so the caller gets every problem in one
    // exception rather than only the first.
    List<ValidationError> validationErrors = new ArrayList<ValidationError>();
    FieldValueValidator fieldValueValidator;
    FieldDefinition field = null;
    Map<Long, FieldDefinition> appFieldsByIdMap = appFieldIdMap(context.application);
    Map<String,FieldDefinition> appFieldsByNameMap = appFieldNameMap(context.application);
    // This map stores the ids of fields that passed validation. A field whose value failed is not
    // counted as set, so the required check below also reports it.
    Map<Long, Object> appFieldsSet = new HashMap<Long, Object>();

    // Walk through the list of inputted field values and make sure they are valid
    // Validate the attempted field lookup, field value, picklist;
    // Add field it mapped to the mapped field collection         
    if (fieldValues != null) {
      for (FieldValue fieldValue : fieldValues ) {
        try {
          field = getMatchingFieldDef(fieldValue, appFieldsByIdMap, appFieldsByNameMap);
        }
        catch (ValidationException vEx) {
          // A value that matches no field definition is recorded as an error and skipped, without
          // stopping the loop.
          validationErrors.addAll(vEx.getValidationErrors());
          continue;
        }

        try { 
          fieldValueValidator = FieldValueValidator.getInstance(field);
          fieldValueValidator.validate(fieldValue.getTypedValue(), field, true, true);

          // check to see if this field has already been mapped
          // can't have duplicates in the field value list
          Long fieldKey = field.getId();
          // A second value for the same field is an error, even if both values passed validation.
          if(appFieldsSet.containsKey(fieldKey)){
            ValidationError validationError = Validator.newValidationError("VM-02002",
                SessionContext.getUserLocale(),
                String.valueOf(field.getId()),
                field.getName());
            validationErrors.add(validationError);
          } else {
            appFieldsSet.put(fieldKey, field);
          }
        }
        catch ( ValidationException vEx ) {
          validationErrors.addAll(vEx.getValidationErrors());
          continue;
        } // try
      } // for fieldValue
    } // if fieldValues != null
    


     // Walks the application required fields and see if they are present in the field data set, if
     // not then add an error
    if (context.verifyAllRequiredSet) { 
      // This check runs even when fieldValues is null, so a null list reports every required field
      // as missing.
      for (FieldDefinition requiredCheck: appFieldsByIdMap.values()) {
        if (requiredCheck.isRequired()) {
          Long checkKey = requiredCheck.getId();
          if (!appFieldsSet.containsKey(checkKey)) {
            ValidationError validationError = Validator.newValidationError("VM-02003",
                SessionContext.getUserLocale(),
                String.valueOf(requiredCheck.getId()),
                requiredCheck.getName());
            validationErrors.add(validationError);
          }
        } // if requiredCheck.isRequired()
      } // for requiredCheck
    } // if context.verifyAllRequiredSet

    // The exception is thrown only after both passes, so duplicate, invalid and missing-field
    // errors are reported together.
    if ((validationErrors.size() > 0)) {
      // There was some problem with the mapping fields; throw exception
      throw new ValidationException(validationErrors);
    }
  } // validate(List<Document.FieldValue>, Context)

  /**
   * This method will build the map for the Fields Definitions and the keys to each map element
   * being the FieldDefinition ID number.  This will help to speed up the lookup process later
   * on
   *
   * @param application - Description of the application
   * @return -  FieldDefinition Map
   */
  Map<Long, FieldDefinition> appFieldIdMap(Application application) {
    Map<Long, FieldDefinition> theMap = new HashMap<Long, FieldDefinition>();

    // Walk through the entire list of application fields and make the Map with keys being the
    // field ID with element being the FieldDefinition
    for (FieldDefinition field: application.getFieldDefinitions()) {
      Long key = field.getId();
      // When ids repeat, the first definition is kept and later ones are ignored.
      if (!theMap.containsKey(key))
        theMap.put(key,field);
    }
    return theMap;
  }

  /**
   * This method will build the map for the Fields Definitions and the keys to each map element
   * being the FieldDefinition name.  This will help to speed up the lookup process later
   * on
   *
   * @param application - Description of the application
   * @return -  FieldDefinition Map
   */
  Map<String,FieldDefinition> appFieldNameMap(Application application) {
    Map<String,FieldDefinition> theMap = new HashMap<String,FieldDefinition>();

    // Walk through the entire list of application fields and make the Map with keys being the
    // FieldName with element being the FieldDefinition
    for (FieldDefinition field: application.getFieldDefinitions()) {
      String key = field.getName();
      // Names are keyed case-sensitively, and the first definition with a given name is kept.
      if (!theMap.containsKey(key))
        theMap.put(key,field);
    }
    return theMap;
  }

  /**
   * This method will return the field definition matching the field value from the fieldValue list
   *
   * @param fieldValue - import field value
   * @param appFieldsByIdMap - application field definitions by ID
   * @param appFieldsByNameMap - application field definitions by name
   * @return - matched field definition
   * @throws ValidationException if no matching field definition is found
   */
  FieldDefinition getMatchingFieldDef(FieldValue fieldValue,
                                            Map<Long, FieldDefinition> appFieldsByIdMap,
                                            Map<String, FieldDefinition> appFieldsByNameMap)
    throws ValidationException {
    FieldDefinition field = null;
    // Test for valid and postive ID
    if (fieldValue.getId() > 0) {
      Long key = (fieldValue.getId()) ;
      field = appFieldsByIdMap.get(key);
    }
      
    // Test for valid and non-null name String length > 0
    if( (fieldValue.getId() <= 0) && (field == null) && (fieldValue.getName() != null) && (fieldValue.getName().trim().length() > 0) ) {
      String key = fieldValue.getName().trim();
      field = appFieldsByNameMap.get(key);
    }
      
    // No field matched by ID or name
    if(field == null ) {
      throw Validator.newValidationException("VM-02001", SessionContext.getUserLocale(),
         String.valueOf(fieldValue.getId()), 
         fieldValue.getName());
    }

    return field;
  }

}
