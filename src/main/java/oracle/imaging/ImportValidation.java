/*
 * Pairs a definition, by type and NameId, with the list of errors found for it. The values are set
 * only through the constructor.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.List;

/**
 * A definition of an import that failed validation, with its errors.
 */
public class ImportValidation implements Serializable {
	private static final long serialVersionUID = 1L;

	private ImportDefinitionType definitionType;
	private NameId definitionNameId;
	private List<ValidationError> validationErrors;

	public ImportValidation() {
	}

	public ImportValidation(ImportDefinitionType definitionType, NameId definitionNameId,
			List<ValidationError> validationErrors) {
		this.definitionType = definitionType;
		this.definitionNameId = definitionNameId;
		// Keeps the caller's list itself, so later changes to that list show through
		// getValidationErrors.
		this.validationErrors = validationErrors;
	}

	public ImportDefinitionType getDefinitionType() {
		return definitionType;
	}

	public NameId getDefinitionNameId() {
		return definitionNameId;
	}

	public List<ValidationError> getValidationErrors() {
		return validationErrors;
	}
}
