/*
 * Holds the mapping-function choices offered for payload items, converts between field types and
 * mapping function types, and splits supporting-content references into a key and a path.
 */
package oracle.imaging.bpel;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.FieldType;
import oracle.imaging.WorkflowFunction;

/**
 * BPEL payload mapping utility class.
 */
public class PayloadMapping {
	public static final String TYPE_XML_BOOLEAN = "boolean";

	public static final String TYPE_XML_COMPLEX = "complex";
	
	/**
	 * These are the document, application and batch metadata functions plus SUPPORTING_CONTENT.
	 * getStandardChoicesList returns this same list object, so a change made by one caller is seen
	 * by every later caller.
	 */
	private static final List<WorkflowFunction> COMMON_META = new ArrayList<WorkflowFunction>();
	
	private static final List<WorkflowFunction> LITERAL_CHOICES; 
	
	private static List<WorkflowFunction> customChoices;
	
	static {
		COMMON_META.add(WorkflowFunction.DOCUMENT_ID);
		COMMON_META.add(WorkflowFunction.DOCUMENT_NAME);
		COMMON_META.add(WorkflowFunction.DOCUMENT_VERSION);
		COMMON_META.add(WorkflowFunction.DOCUMENT_CREATE_BY);
		COMMON_META.add(WorkflowFunction.DOCUMENT_CREATE_DATE);
		COMMON_META.add(WorkflowFunction.DOCUMENT_MODIFY_BY);
		COMMON_META.add(WorkflowFunction.DOCUMENT_MODIFY_DATE);
		COMMON_META.add(WorkflowFunction.DOCUMENT_MIME_TYPE);
		COMMON_META.add(WorkflowFunction.DOCUMENT_URL);
		COMMON_META.add(WorkflowFunction.DOCUMENT_URL_PATH);
		COMMON_META.add(WorkflowFunction.DOCUMENT_URL_ROOT);
		COMMON_META.add(WorkflowFunction.DOCUMENT_SIZE);
		COMMON_META.add(WorkflowFunction.DOCUMENT_STORAGE_VOLUME);
		COMMON_META.add(WorkflowFunction.DOCUMENT_STORAGE_VOLUME_DATE);
		COMMON_META.add(WorkflowFunction.APPLICATION_ID);
		COMMON_META.add(WorkflowFunction.APPLICATION_NAME);
		COMMON_META.add(WorkflowFunction.BATCH_ID);
		COMMON_META.add(WorkflowFunction.SUPPORTING_CONTENT);
		
		LITERAL_CHOICES = new ArrayList<WorkflowFunction>();
		LITERAL_CHOICES.add(WorkflowFunction.VALUE_TRUE);
		LITERAL_CHOICES.add(WorkflowFunction.VALUE_FALSE);		
	}

	private PayloadMapping() {
	}
	
	public static final List<WorkflowFunction> getStandardChoicesList() {
		return COMMON_META;
	}
	
	/**
	 * The list is created on the first call and the same list is returned afterwards, so entries
	 * added by callers are kept for the life of the class.
	 */
	public static List<WorkflowFunction> getSystemChoicesList() {
		if (customChoices == null) {
			customChoices = new ArrayList<WorkflowFunction>();
		}
		return customChoices;
	}
	
	public static List<WorkflowFunction> getLiteralChoicesList() {
		return LITERAL_CHOICES;
	}

	/**
	 * Returns the appropriate mapping type from the specified field type.
	 *
	 * @param fieldType
	 *            the field type.
	 * @return the corresponding mapping type.
	 */
	public static WorkflowFunction.FunctionType getMappingType(
			FieldType fieldType) {
		// DATETIME and DATE both map to DATE, so getFieldType(getMappingType(DATETIME)) returns
		// DATE, not DATETIME. Any field type not listed maps to TEXT.
		switch (fieldType) {
		case DATE:
			return WorkflowFunction.FunctionType.DATE;

		case DECIMAL:
			return WorkflowFunction.FunctionType.DECIMAL;

		case NUMBER:
			return WorkflowFunction.FunctionType.NUMBER;
		
		case DATETIME:
			return WorkflowFunction.FunctionType.DATE;

		default:
			return WorkflowFunction.FunctionType.TEXT;
		}
	}

	/**
	 * Returns the appropriate field type from the specified mapping type.
	 *
	 * @param functionType
	 *            the mapping type.
	 * @return the corresponding field type.
	 */
	public static FieldType getFieldType(
			WorkflowFunction.FunctionType functionType) {
		switch (functionType) {
		case DATE:
			return FieldType.DATE;

		case DECIMAL:
			return FieldType.DECIMAL;

		case NUMBER:
			return FieldType.NUMBER;

		default:
			return FieldType.TEXT;
		}
	}

	//To retrieve the key and Xpath expression for supporting content
	public static String[] parseSupportingContentValue(String value){
		String [] scUrlValue;
		scUrlValue = new String[2];
		// Splitting with limit 2 cuts at the first colon only, so colons inside the path are kept:
		// a.xml:/x[@t='1:2'] gives a.xml and /x[@t='1:2']. A null value, or one without a colon,
		// gives two nulls.
		if(value!=null && value.contains(":")){
			scUrlValue = value.split(":", 2);
		} else {
			scUrlValue[0] = null;
			scUrlValue[1] = null;
		}
		return scUrlValue;
	}
}
