package oracle.imaging.repository.ucm;

/**
 * Holds the document name and application id for an audit history query.
 */
public class UcmAuditSearchOptions extends oracle.imaging.repository.AuditSearchOptions {

	/**
	 * The document name
	 */
	private String documentName;

	/**
	 * The application ID this document belongs to
	 */
	private long appId;

	/**
	 * Set the document name
	 *
	 * @param documentName document name
	 */
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/**
	 * Get the document name
	 * 
	 * @return the document name
	 */
	public String getDocumentName() {
		return this.documentName;
	}

	/**
	 * Set the application ID
	 * 
	 * @param appId the application ID
	 */
	public void setAppId(long appId) {
		this.appId = appId;
	}

	/**
	 * Get the application ID
	 * 
	 * @return the application ID
	 */
	public long getAppId() {
		return this.appId;
	}
}
