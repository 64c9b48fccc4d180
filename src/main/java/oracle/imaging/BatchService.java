package oracle.imaging;

import java.util.List;

/**
 * Groups documents created from one input run into batches.
 */
public interface BatchService {
	/**
	 * The new batch is open and takes documents until committed.
	 */
	Batch createBatch(NameId targetApp, NameId sourceInputId) throws ImagingException;

	/**
	 * Committing closes the batch, so it is no longer open for documents.
	 */
	void commitBatch(Batch finishedBatch) throws ImagingException;

	/** Creates a document from an uploaded file in the open batch; returns its id. */
	String addDocumentToBatch(Batch openBatch, String documentToken, List<Document.FieldValue> fieldValues,
			String fileName, boolean submitToWorkflow) throws ImagingException;

	List<Batch> listBatches() throws ImagingException;

	Batch getBatch(long batchId) throws ImagingException;

	void removeEmptyBatch(long batchId) throws ImagingException;

	/**
	 * The sequence number is the one a document took when it was added to the batch.
	 */
	String findDocumentForBatchSequence(long batchId, long sequenceNumber) throws ImagingException;
}
