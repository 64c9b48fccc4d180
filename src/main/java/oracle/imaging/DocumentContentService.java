/*
 * Declares read access to a document's stored file, its versions, renditions and rendered pages,
 * plus keyed supporting content streams. Each method taking a version mirrors one that takes only
 * the document id, and every method reports failure as ImagingException.
 */
package oracle.imaging;

import java.io.InputStream;

import javax.activation.DataHandler;

/**
 * Document content: the stored file, renditions, rendered pages and
 * supporting content streams.
 */
public interface DocumentContentService {
	DataHandler retrieve(String documentId) throws ImagingException;

	DataHandler retrieveVersion(String documentId, long version) throws ImagingException;

	Rendition retrieveRendition(String documentId, boolean withAnnotations, boolean preserveColor,
			RenderOptions.RenditionOutput outputType, int[] pages) throws ImagingException;

	Rendition retrieveVersionRendition(String documentId, long version, boolean withAnnotations,
			boolean preserveColor, RenderOptions.RenditionOutput outputType, int[] pages) throws ImagingException;

	RenderResult retrievePage(String documentId, RenderOptions renderOptions) throws ImagingException;

	RenderResult retrieveVersionPage(String documentId, long version, RenderOptions renderOptions)
			throws ImagingException;

	/**
	 * Stores the stream under a key for the document; getSupportingContentStream reads it back by
	 * the same document id and key.
	 */
	void setSupportingContentStream(String documentId, String key, String fileName, InputStream stream)
			throws ImagingException;

	InputStream getSupportingContentStream(String documentId, String key) throws ImagingException;
}
