package oracle.imaging;

import java.util.List;

/**
 * Exports definitions (applications, searches, inputs) and imports them again.
 */
public interface ImportExportService {
	ExportData performExport(List<NameId> appNameIds, List<NameId> searchNameIds, List<NameId> inputNameIds,
			String exportComments) throws ImagingException;

	/**
	 * Returns one summary per definition, telling whether it was created or modified.
	 */
	List<ImportSummary> performImport(ImportData importData) throws ImagingException;

	/** Checks the definitions without importing them; returns those that fail. */
	List<ImportValidation> performValidation(ImportData importData) throws ImagingException;
}
