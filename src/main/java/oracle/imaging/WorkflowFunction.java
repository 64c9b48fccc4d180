package oracle.imaging;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The functions that fill a workflow payload item from a document. Functions marked as
 * needing a value take one: the field name for DOCUMENT_FIELDVALUE, "key:xpath" for
 * SUPPORTING_CONTENT, a template of [FUNCTION] tokens for FORMAT_VALUE, the value for
 * POLICY_OVERRIDE.
 */
public enum WorkflowFunction {
    APPLICATION_ID(FunctionType.NUMBER, false),
    APPLICATION_NAME(FunctionType.TEXT, false),
    BATCH_ID(FunctionType.NUMBER, false),
    DOCUMENT_CREATE_BY(FunctionType.TEXT, false),
    DOCUMENT_CREATE_DATE(FunctionType.DATE, false),
    DOCUMENT_FIELDVALUE(FunctionType.TEXT, true),
    DOCUMENT_ID(FunctionType.TEXT, false),
    DOCUMENT_MIME_TYPE(FunctionType.TEXT, false),
    DOCUMENT_MODIFY_BY(FunctionType.TEXT, false),
    DOCUMENT_MODIFY_DATE(FunctionType.DATE, false),
    DOCUMENT_NAME(FunctionType.TEXT, false),
    DOCUMENT_SIZE(FunctionType.NUMBER, false),
    DOCUMENT_STORAGE_VOLUME(FunctionType.TEXT, false),
    DOCUMENT_STORAGE_VOLUME_DATE(FunctionType.DATE, false),
    DOCUMENT_URL(FunctionType.TEXT, false),
    DOCUMENT_URL_PATH(FunctionType.TEXT, false),
    DOCUMENT_URL_ROOT(FunctionType.TEXT, false),
    DOCUMENT_VERSION(FunctionType.NUMBER, false),
    FORMAT_VALUE(FunctionType.TEXT, true),
    POLICY_OVERRIDE(FunctionType.POLICY, true),
    SUPPORTING_CONTENT(FunctionType.XML, true),
    VALUE_TRUE(FunctionType.BOOLEAN, false),
    VALUE_FALSE(FunctionType.BOOLEAN, false);

    /**
     * The kind of value a function produces, and the payload (XML schema) types it can fill.
     */
    public enum FunctionType {
        /**
         * POLICY fills only an item of type policy.
         */
        POLICY("policy"),
        /**
         * Each kind fills its own schema types, plus the text types string, normalizedString and
         * token, and anyType and anySimpleType.
         */
        BOOLEAN("boolean", "string", "normalizedString", "token", "anyType", "anySimpleType"),
        DATE("date", "dateTime", "time", "string", "normalizedString", "token", "anyType", "anySimpleType"),
        DECIMAL("decimal", "float", "double", "string", "normalizedString", "token", "anyType", "anySimpleType"),
        FLOAT("float", "double", "decimal", "string", "normalizedString", "token", "anyType", "anySimpleType"),
        NUMBER("int", "integer", "long", "short", "byte", "nonNegativeInteger", "positiveInteger",
               "nonPositiveInteger", "negativeInteger", "unsignedLong", "unsignedInt", "unsignedShort",
               "unsignedByte", "decimal", "float", "double", "string", "normalizedString", "token",
               "anyType", "anySimpleType"),
        TEXT("string", "normalizedString", "token", "anyURI", "anyType", "anySimpleType"),
        /** An XML element; it fills a complex (or untyped) payload item. */
        XML("anyType");

        private final List<String> payloadTypes;

        private FunctionType(String... payloadTypes) {
            // Types are matched as exact local names, so a prefixed name such as xs:int matches
            // nothing.
            this.payloadTypes = Arrays.asList(payloadTypes);
        }

        /**
         * Whether a value of this kind can fill a payload item of the given schema type (its
         * local name). Only XML values fill complex items.
         */
        public boolean mapsToPayloadType(String payloadType, boolean isComplexType) {
            // This is checked first: a complex item refuses every kind but XML, even TEXT, whose
            // list has anyType.
            if (isComplexType) {
                return this == XML;
            }
            return payloadType != null && payloadTypes.contains(payloadType);
        }
    }

    private final FunctionType type;
    private final boolean valueRequired;

    private WorkflowFunction(FunctionType type, boolean valueRequired) {
        this.type = type;
        this.valueRequired = valueRequired;
    }

    public FunctionType getType() {
        return type;
    }

    public boolean isValueRequired() {
        return valueRequired;
    }

    /**
     * The display label of the function: its name in words, e.g. "Document Create Date".
     */
    public String getLabel(Locale locale) {
        StringBuilder label = new StringBuilder();
        // Constant names have no empty parts, so charAt(0) below cannot fail.
        for (String word : name().split("_")) {
            if (label.length() > 0) {
                label.append(' ');
            }
            label.append(word.charAt(0)).append(word.substring(1).toLowerCase(locale == null ? Locale.ENGLISH : locale));
        }
        return label.toString();
    }

    /**
     * The function of the given name (ignoring case), or null when there is none.
     */
    public static WorkflowFunction getWorkflowFunction(String name) {
        for (WorkflowFunction function : values()) {
            // A null name matches nothing, so null is returned.
            if (function.name().equalsIgnoreCase(name)) {
                return function;
            }
        }
        return null;
    }
}
