/*
 * Records one import outcome as a definition type, a created-or-modified status and the
 * definition's NameId. The values are fixed by the constructor, since the class has no setters.
 */
package oracle.imaging;

import java.io.Serializable;

/**
 * What an import did with one definition.
 */
public class ImportSummary implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum DefinitionStatus {
		CREATED, MODIFIED
	}

	private ImportDefinitionType definitionType;
	private DefinitionStatus definitionStatus;
	private NameId definitionNameId;

	/**
	 * Leaves every field null, so readers of a summary built this way must expect nulls.
	 */
	public ImportSummary() {
	}

	public ImportSummary(ImportDefinitionType definitionType, DefinitionStatus definitionStatus,
			NameId definitionNameId) {
		this.definitionType = definitionType;
		this.definitionStatus = definitionStatus;
		this.definitionNameId = definitionNameId;
	}

	public ImportDefinitionType getDefinitionType() {
		return definitionType;
	}

	public DefinitionStatus getDefinitionStatus() {
		return definitionStatus;
	}

	public NameId getDefinitionNameId() {
		return definitionNameId;
	}
}
