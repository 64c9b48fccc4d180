package oracle.imaging;

/**
 * The result of a rendering: the options actually applied, plus the pages,
 * their file name and MIME type, and page counts.
 */
public class RenderResult extends RenderOptions {
	private static final long serialVersionUID = 1L;

	private String filename;
	private String originalFilename;
	private String mimeType;
	/**
	 * Null until setPages is called.
	 */
	private RenderPage[] pages;
	private int docPageCount;
	private int totalPageCount;
	/**
	 * False until setScaleFactor(int, boolean) is called; the inherited one-argument setter leaves
	 * it unchanged.
	 */
	private boolean scaleFactorApplied;
	private Document document;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public RenderPage[] getPages() {
		return pages;
	}

	public void setPages(RenderPage[] pages) {
		this.pages = pages;
	}

	/** Pages of the stored document. */
	public int getDocPageCount() {
		return docPageCount;
	}

	public void setDocPageCount(int docPageCount) {
		this.docPageCount = docPageCount;
	}

	/** Pages of the rendered output. */
	public int getTotalPageCount() {
		return totalPageCount;
	}

	public void setTotalPageCount(int totalPageCount) {
		this.totalPageCount = totalPageCount;
	}

	/** Sets the scale and whether the renderer could apply it. */
	public void setScaleFactor(int scaleFactor, boolean applied) {
		// Uses the inherited setter, so getScaleFactor reports the scale that was asked for even
		// when it could not be applied.
		setScaleFactor(scaleFactor);
		this.scaleFactorApplied = applied;
	}

	public boolean getScaleFactorApplied() {
		return scaleFactorApplied;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}
}
