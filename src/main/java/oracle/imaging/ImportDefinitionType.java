package oracle.imaging;

/**
 * Kinds of definition an import handles.
 */
public enum ImportDefinitionType {
	/**
	 * Tags the definition in both ImportSummary and ImportValidation.
	 */
	APPLICATION, SEARCH, INPUT
}
