package oracle.imaging;

import java.io.Serializable;

/**
 * One change to the page order of a document. Append and insert take the
 * page from an uploaded file (upload token); insert places it at the new page
 * number, move takes the current page to the new number, delete removes the
 * current page.
 */
public class PageChange implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ChangeType {
		AppendPage, InsertPage, MovePage, DeletePage
	}

	private ChangeType changeType;
	private int currentPageNumber;
	/**
	 * Used by insert and move; append and delete do not read it.
	 */
	private int newPageNumber;
	/**
	 * Only append and insert read the token.
	 */
	private String uploadToken;

	/**
	 * Leaves the change type null, both page numbers 0 and no token.
	 */
	public PageChange() {
	}

	public PageChange(ChangeType changeType, int currentPageNumber, int newPageNumber, String uploadToken) {
		this.changeType = changeType;
		this.currentPageNumber = currentPageNumber;
		this.newPageNumber = newPageNumber;
		this.uploadToken = uploadToken;
	}

	public ChangeType getChangeType() {
		return changeType;
	}

	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	public int getNewPageNumber() {
		return newPageNumber;
	}

	public String getUploadToken() {
		return uploadToken;
	}
}
