/*
 * Declares operations on documents named by a String id. A file is first uploaded to get a token,
 * and createDocument and updateDocument take that token in place of file data. Reading, locking,
 * copying, moving, annotations, page order and supporting content each act on an existing id, and
 * every operation reports failure as ImagingException.
 */
package oracle.imaging;

import java.util.List;

import javax.activation.DataHandler;

/**
 * Document operations: upload, create, update, read, lock, copy, move,
 * annotations, page order, supporting content and workflow submission.
 */
public interface DocumentService {
	/** Keeps the file in the session and returns the token that names it. */
	String uploadDocument(DataHandler data, String fileName) throws ImagingException;

	/**
	 * Builds from an upload token, not file data, so uploadDocument must come first within the
	 * same session.
	 */
	String createDocument(String uploadToken, NameId applicationId, List<Document.FieldValue> fieldValues,
			boolean submitToWorkflow) throws ImagingException;

	String updateDocument(String documentId, String uploadToken, List<Document.FieldValue> fieldValues,
			boolean reserved) throws ImagingException;

	void deleteDocument(String documentId) throws ImagingException;

	void deleteDocuments(String[] documentIds) throws ImagingException;

	Document getDocument(String documentId, Document.SectionSet sectionSet) throws ImagingException;

	Document getDocumentVersion(String documentId, long version, Document.SectionSet sectionSet)
			throws ImagingException;

	List<Document> getDocuments(String[] documentIds, Document.SectionSet sectionSet) throws ImagingException;

	/**
	 * Counterpart of getDocumentVersion for many documents, with a versions array passed beside
	 * the ids.
	 */
	List<Document> getDocuments(String[] documentIds, long[] versions, Document.SectionSet sectionSet)
			throws ImagingException;

	/**
	 * Returns the document like getDocument, with the sections the set selects; unlockDocument
	 * takes the same id.
	 */
	Document lockDocument(String documentId, Document.SectionSet sectionSet) throws ImagingException;

	void unlockDocument(String documentId) throws ImagingException;

	String copyDocument(String documentId, NameId applicationId, List<Document.FieldValue> fieldValues,
			boolean copyAnnotations) throws ImagingException;

	String moveDocument(String documentId, NameId targetAppId, List<Document.FieldValue> fieldValues)
			throws ImagingException;

	DataHandler getAnnotations(String documentId) throws ImagingException;

	void setAnnotations(String documentId, DataHandler annotData) throws ImagingException;

	void modifyPageOrder(String documentId, List<PageChange> pageChanges) throws ImagingException;

	void setSupportingContent(String documentId, String key, String fileName, DataHandler dataHandler)
			throws ImagingException;

	DataHandler getSupportingContent(String documentId, String key) throws ImagingException;

	/**
	 * Filters by a Document.Ability and returns application NameIds, the form that copyDocument
	 * and moveDocument take for their target.
	 */
	List<NameId> listTargetApplications(Document.Ability docAbility) throws ImagingException;

	void submitToWorkflow(String documentId) throws ImagingException;
}
