/*
 * Bundles a rendered file's name, MIME type and content, plus a Document that can be attached
 * after construction.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.activation.DataHandler;

/**
 * A whole document rendered to one file (TIFF or the original).
 */
public class Rendition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String filename;
	private String mimeType;
	/**
	 * The field is transient, so Java serialization keeps the name, type and document but drops
	 * the content, which reads as null after deserialization.
	 */
	private transient DataHandler content;
	private Document document;

	public Rendition(String filename, String mimeType, DataHandler content) {
		this.filename = filename;
		this.mimeType = mimeType;
		this.content = content;
	}

	public String getFilename() {
		return filename;
	}

	public String getMimeType() {
		return mimeType;
	}

	public DataHandler getContent() {
		return content;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}
}
