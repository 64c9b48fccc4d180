package oracle.imaging;

/**
 * Data type of an application field. FLOAT is known to the model but has no field value
 * validator, so fields of that type are rejected.
 */
public enum FieldType {
    TEXT,
    NUMBER,
    /**
     * Stays in the enum even though fields of this type fail validation.
     */
    FLOAT,
    DECIMAL,
    DATE,
    DATETIME
}
