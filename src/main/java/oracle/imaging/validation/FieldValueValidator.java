/*
 * Validates one typed field value against its field definition, using one shared validator per
 * field type that getInstance picks from a static map. The base validate requires the value's type
 * to equal the definition's type, then optionally runs the required check and then the picklist
 * check. Subclasses override validate, call the base version first, and then add checks for their
 * type, such as text length or decimal scale and range. Failures are raised as
 * ValidationException, built by Validator from a message key and the user's locale from
 * SessionContext. The text picklist check can also rewrite the value's case in place.
 */
package oracle.imaging.validation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import oracle.i18n.text.NumberFormat;
import oracle.i18n.util.UnsupportedItemException;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.FieldType;
import oracle.imaging.PickList;
import oracle.imaging.TypedValue;
import oracle.imaging.ValidationException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.session.SessionContext;

/**
 * FieldValueValidator class is responsible for validating Document values.
 *
 */
public abstract class FieldValueValidator {
  
  /**
   * Adds a maximum-length check and stricter required and picklist rules for text values; its
   * picklist check may change the TypedValue it is given.
   */
  public static class TextFieldValueValidator extends FieldValueValidator {
    /**
     * @see FieldValueValidator#validate(oracle.imaging.TypedValue, oracle.imaging.Application.FieldDefinition, boolean, boolean)
     * @param value
     * @param fieldDefinition
     * @param verifyRequired
     * @param verifyPicklist
     * @throws ValidationException
     */
    @Override
    public void validate(TypedValue value, FieldDefinition fieldDefinition, boolean verifyRequired, boolean verifyPicklist) throws ValidationException {

      // The type, required and picklist checks run first, so a wrong type or a missing value is
      // reported before any length problem.
      super.validate(value, fieldDefinition, verifyRequired, verifyPicklist);

      // verify length of the text fields, since these can be of different length
      // and we don't validate it in validate method
      if(value.getValue() != null) {
        String stringValue = (String)value.getValue();
        int maxLength = fieldDefinition.getLength();
        // Length is counted in Java chars: with a maximum of 10, the 11-char value "hello world"
        // fails, while a value of exactly 10 chars passes.
        if(stringValue.length() > maxLength) {
          throw Validator.newValidationException("VM-01008", SessionContext.getUserLocale(), fieldDefinition.getName(), String.valueOf(maxLength));
        }
      }
    }
    
    /**
     * @see FieldValueValidator#validateRequired(oracle.imaging.TypedValue, oracle.imaging.Application.FieldDefinition)
     * @param typedValue
     * @param fieldDefinition
     * @throws ValidationException
     */
    @Override
    public void validateRequired(TypedValue typedValue, FieldDefinition fieldDefinition) throws ValidationException {
      if(fieldDefinition.isRequired()) {
        if(typedValue.getValue() == null) {
          throw Validator.newValidationException("VM-02004", SessionContext.getUserLocale(),
              String.valueOf(fieldDefinition.getId()), fieldDefinition.getName());
        }
        else if(typedValue.getValue().toString().trim().length() == 0) {
          throw Validator.newValidationException("VM-02004", SessionContext.getUserLocale(),
              String.valueOf(fieldDefinition.getId()), fieldDefinition.getName());
        }
      }
    }
    
    
    /**
     * @see FieldValueValidator#validatePicklist(oracle.imaging.TypedValue, oracle.imaging.Application.FieldDefinition)
     * @param typedValue
     * @param fieldDefinition
     * @throws ValidationException
     */
    @Override
    public void validatePicklist(TypedValue typedValue, FieldDefinition fieldDefinition) throws ValidationException {
      PickList picklist = fieldDefinition.getPickList();
      
      // No picklist, an empty picklist, a null value or an empty string form skips the check, so a
      // blank value passes here and is left to the required check.
      if((picklist == null) || (picklist.isEmpty()) || (picklist.size() <= 0) || (typedValue.getValue() == null) || ((typedValue.getStringValue()).isEmpty())) return;

      boolean foundValue = false;
      for(TypedValue pickListValue : picklist) {
        if(pickListValue == null) continue;  // skip null entries
        
        String picklistValue = pickListValue.toString();
        // The match ignores case, and the stored value is replaced by the entry's spelling: "red"
        // becomes "Red" if the list holds "Red".
        if(picklistValue.equalsIgnoreCase(typedValue.getStringValue())) {
          foundValue = true;
          typedValue.setValue(picklistValue);    // correct the case if required
          break;
        }
      }
      
      if(!foundValue) {
        // Numeric values are reported by their string form, and all others by String.valueOf of
        // the raw value.
        if((typedValue.getType() == FieldType.DECIMAL) || (typedValue.getType() == FieldType.NUMBER)) {
          throw Validator.newValidationException("VM-02005", SessionContext.getUserLocale(), typedValue.getStringValue(), String.valueOf(fieldDefinition.getId()), fieldDefinition.getName());
        }
        throw Validator.newValidationException("VM-02005", SessionContext.getUserLocale(), String.valueOf(typedValue.getValue()), String.valueOf(fieldDefinition.getId()), fieldDefinition.getName());
      }
    }  // validatePicklist(TypedValue, FieldDefinition)
  } // class TextFieldValueValidator

  public static class NumberFieldValueValidator extends FieldValueValidator {
    @Override
    public void validate(TypedValue value, FieldDefinition fieldDefinition, boolean verifyRequired, boolean verifyPicklist) throws ValidationException {
      super.validate(value, fieldDefinition, verifyRequired, verifyPicklist);
    }
  }

  public static class FloatFieldValueValidator extends FieldValueValidator {
    @Override
    public void validate(TypedValue value, FieldDefinition fieldDefinition, boolean verifyRequired, boolean verifyPicklist) throws ValidationException {
      super.validate(value, fieldDefinition, verifyRequired, verifyPicklist);
    }
  }
  
  public static class DecimalFieldValueValidator extends FieldValueValidator {
    /**
     * Total digits shared by the integer and fraction parts; the range bound below is 10 to the
     * power of this value minus the field's scale.
     */
    private static final int DECIMAL_PRECISION = 15;
    /**
     * @see FieldValueValidator#validate(oracle.imaging.TypedValue, oracle.imaging.Application.FieldDefinition, boolean, boolean)
     * @param value
     * @param fieldDefinition
     * @param verifyRequired
     * @param verifyPicklist
     * @throws ValidationException
     */
    @Override
    public void validate(TypedValue value, FieldDefinition fieldDefinition, boolean verifyRequired, boolean verifyPicklist) throws ValidationException {
      super.validate(value, fieldDefinition, verifyRequired, verifyPicklist);
      int scale = fieldDefinition.getScale();
      // A scale outside 1 to 15 skips both the scale check and the range check, so such fields get
      // only the base checks.
      if( scale < 1 || scale > 15) {
        return;
      }
      if(value.getValue() != null ) {
        BigDecimal decimalValue = (BigDecimal) value.getValue();
        // 1.234 has scale 3, so it is rejected for a field of scale 2, while 1.2 (scale 1) passes.
        if (decimalValue.scale() > fieldDefinition.getScale()) {
          throw Validator.newValidationException("VM-01007", SessionContext.getUserLocale(),
              fieldDefinition.getName());
        }
        int power;
        power = DECIMAL_PRECISION - scale;

        // For scale 2, power is 13, so the bounds are plus and minus 1.0E13 as doubles.
        Double rangeMax = new Double(Math.pow (10.0, power));
        Double rangeMin = new Double(-1.0 * Math.pow (10.0, power));
        
        // The double's string, such as "1.0E13", is parsed and widened to the field's scale,
        // giving 10000000000000.00 for scale 2; only zeros are added, so setScale needs no
        // rounding.
        BigDecimal maxRange = new BigDecimal(rangeMax.toString()).setScale(scale);
        BigDecimal minRange = new BigDecimal(rangeMin.toString()).setScale(scale);
        
        if ( decimalValue != null ) {
          int compareMin = decimalValue.compareTo(minRange);
          int compareMax = decimalValue.compareTo(maxRange);

          // Both bounds are exclusive: with scale 2, 9999999999999.99 passes, but
          // 10000000000000.00 and -10000000000000.00 fail.
          if  (compareMin <= 0 || compareMax >= 0) {

              // These plain strings are kept if locale formatting below throws
              // UnsupportedItemException.
              String maxText = maxRange.toString();
              String minText = minRange.toString();

              // format the range bounds for the user's locale with the i18n package
              try {
                NumberFormat numberFormat = NumberFormat.getInstance(2, SessionContext.getUserLocale());
                numberFormat.setNumberOfFractionalDigits(scale);
                maxText = numberFormat.format(maxRange.doubleValue());
                minText = numberFormat.format(minRange.doubleValue());
              }
              catch (UnsupportedItemException ex) {
                // value stays default;
                ExceptionHandler.logAndIgnoreException(ex);
              }
              
              // The message carries the rejected value, the field name, then the lower and upper
              // bounds.
              throw Validator.newValidationException("VM-01017",
                                                     SessionContext.getUserLocale(),
                                                     value.getValue().toString(),
                                                     fieldDefinition.getName(), minText, maxText
                                                     );
          }
        }
      }
    }
  } // class DecimalFieldValueValidator
  
  /**
   * Registered for both DATE and DATETIME; it adds nothing to the base checks.
   */
  public static class DateFieldValueValidator extends FieldValueValidator {
    @Override
    public void validate(TypedValue value, FieldDefinition fieldDefinition, boolean verifyRequired, boolean verifyPicklist) throws ValidationException {
      super.validate(value, fieldDefinition, verifyRequired, verifyPicklist);
    }
  }
  
  /**
   * Each type shares one instance across all calls, and the validators hold no instance fields. A
   * type with no entry here is rejected by getInstance.
   */
  private static Map<FieldType, FieldValueValidator> fieldValueValidators = new HashMap<FieldType, FieldValueValidator>(1);
  static {
    fieldValueValidators.put(FieldType.TEXT, new TextFieldValueValidator());
    fieldValueValidators.put(FieldType.NUMBER, new NumberFieldValueValidator());
    fieldValueValidators.put(FieldType.DECIMAL, new DecimalFieldValueValidator());
    fieldValueValidators.put(FieldType.DATE, new DateFieldValueValidator());
    fieldValueValidators.put(FieldType.DATETIME, new DateFieldValueValidator());
  }
  
  /**
   * A null type, or a type with no map entry, raises an error naming the field.
   */
  public static FieldValueValidator getInstance(FieldDefinition fieldDefinition) throws ValidationException {
    FieldType fieldType = fieldDefinition.getType();
    if(fieldType != null) {
      if(fieldValueValidators.containsKey(fieldType)) {
        return fieldValueValidators.get(fieldType);
      }
    }
    throw Validator.newValidationException("VM-01002", 
      SessionContext.getUserLocale(), fieldDefinition.getName());
  } // getInstance(FieldDefinition)
  
  /**
   * Validates the typedValue that represents value of application field passed in fieldDefinition matches its definition.
   * @param typedValue
   * @param fieldDefinition
   * @param verifyRequired
   * @param verifyPicklist
   * @throws ValidationException
   */
  public void validate(TypedValue typedValue, FieldDefinition fieldDefinition, boolean verifyRequired, boolean verifyPicklist) throws ValidationException {
    // Types are compared by reference, so the value must carry exactly the definition's type; the
    // error carries no field name.
    if(typedValue.getType() != fieldDefinition.getType()) {
      throw Validator.newValidationException("VM-01009", SessionContext.getUserLocale());
    }
    
    // Required runs before picklist, so a missing required value is reported instead of a picklist
    // mismatch; each check throws on its first failure.
    if(verifyRequired) validateRequired(typedValue, fieldDefinition);
    if(verifyPicklist) validatePicklist(typedValue, fieldDefinition);
  } // validate(TypedValue, FieldDefinition, boolean, boolean)
  
  /**
   * Verifies the value for a required field is not empty
   * @param typedValue
   * @param fieldDefinition
   * @throws ValidationException
   */
  public void validateRequired(TypedValue typedValue, FieldDefinition fieldDefinition) throws ValidationException {
    // Only null fails here; an empty or blank value passes unless a subclass, such as the text
    // validator, overrides this.
    if(fieldDefinition.isRequired() && typedValue.getValue() == null) {
        throw Validator.newValidationException("VM-02004", SessionContext.getUserLocale(),
            String.valueOf(fieldDefinition.getId()), fieldDefinition.getName());
    }
  }
  
  /**
   * Verifies the value of field matches one of the valid values defined for the picklist.
   * If the picklist is empty, the value is not validated.
   * @param typedValue
   * @param fieldDefinition
   * @throws ValidationException
   */
  public void validatePicklist(TypedValue typedValue, FieldDefinition fieldDefinition) throws ValidationException {
    PickList picklist = fieldDefinition.getPickList();
    
    if ((picklist == null) || (picklist.isEmpty()) || (picklist.size() <= 0) || (typedValue.getValue() == null)) return;

    boolean foundValue = false;
    for(TypedValue pickListValue : picklist) {
      // Entries and the value are compared by their toString forms, ignoring case; unlike the text
      // override, the value is not rewritten.
      if(pickListValue.toString().equalsIgnoreCase(typedValue.toString())) {
        foundValue = true;
        break;
      }
    }
    
    if(!foundValue) {
      if((typedValue.getType() == FieldType.DECIMAL) || (typedValue.getType() == FieldType.NUMBER)) {
        throw Validator.newValidationException("VM-02005", SessionContext.getUserLocale(), typedValue.getStringValue(), String.valueOf(fieldDefinition.getId()), fieldDefinition.getName());
      }
      throw Validator.newValidationException("VM-02005", SessionContext.getUserLocale(), String.valueOf(typedValue.getValue()), String.valueOf(fieldDefinition.getId()), fieldDefinition.getName());
    }
  }  // validatePicklist(TypedValue, FieldDefinition)

}
