package oracle.imaging;

import java.io.InputStream;
import java.util.List;

import javax.activation.DataHandler;

/**
 * This interface defines the local facing interface for Documents.
 * This interface "extends" DocumentService to inherit the "primed" methods
 * that are supported by local and remote clients
 */
public interface LocalDocumentService extends DocumentService {
	  /**
	  *Creates and after metadata validation persists the document as new version 1
	  *@param contentStream the content stream of the document
	  *@param contentType the mime type of the content field
	  *@param applicationNameId the application identifier
	  *@param fieldValues metadata fields
	  *@param includeRepositoryFields whether repository fields are included
	  *@throws ImagingException
	  *@return returns the newly created document id
	  */
	  String createDocument(InputStream contentStream, String contentType, NameId applicationNameId,
			  List<Document.FieldValue> fieldValues, boolean includeRepositoryFields) throws ImagingException;
	  /**
	   *Creates and after metadata validation persists the document as new version 1
	   *@param content the content stream of the document
	   *@param contentType the mime type of the content field
	   *@param applicationNameId the application identifier
	   *@param fieldValues metadata fields
	   *@param includeRepositoryFields whether repository fields are included
	   *@param storeLocationContext the storage location context
	   *@throws ImagingException
	   *@return returns the newly created document id
	   */
		String createDocument(InputStream content, String contentType,
				NameId applicationNameId, List<Document.FieldValue> fieldValues,
				boolean includeRepositoryFields,
				String storeLocationContext ) throws ImagingException;
	  /**
	  *Updates and after metadata validation persists the document either by overwriting the current version or creating a new one
	  *@param documentId the document's identifier
	  *@param contentStream the (new) content stream of the document
	  *@param contentType the mime type of the content field
	  *@param fieldValues the updates metadata fields
	  *@param createNewVersion whether to overwrite the current version or persists it as new version
	  *@throws ImagingException
	  *@return the updated document's id
	  */
	  String updateDocument(String documentId, InputStream contentStream,
			  String contentType, List<Document.FieldValue> fieldValues, boolean createNewVersion)
			  throws ImagingException;
	  /**
	  *Returns the current document content stream (without annotations)
	  *@param documentId the document's identifier
	  *@throws ImagingException
	  *@return returns the document content stream of the current version
	  */
	  DataHandler retrieve(String documentId) throws ImagingException;
	  /**
	  *Returns the document content stream (without annotations) of one of the previous versions
	  *@param documentId the document's identifier
	  *@param version the version to be retrieved
	  *@throws ImagingException
	  *@return returns the document content stream
	  */
	  DataHandler retrieveVersion(String documentId, long version) throws ImagingException;
	  /**
	  *Renders the current document version to the specified mime type
	  *@param documentId the document's identifier
	  *@param withAnnotations whether the annotations of document are included in returned content stream (ignored media type is DWG)
	  *@param withRedactions whether the redactions of document are included in returned content stream (ignored if annotations are otherwise set to false or media type is DWG)
	  *@param renditionOutput the mime type and rendering type (needs to be valid)
	  *@return returns rendition of the document with parameters
	  */
	  Rendition retrieveRendition(String documentId, boolean withAnnotations,
			  boolean withRedactions, RenderOptions.RenditionOutput renditionOutput,
			  int[] annotationFilter) throws ImagingException;
	  /**
	  *Renders the document of the specified version to the specified mime type
	  *@param documentId the document's identifier
	  *@param version the version of the document that should be rendered
	  *@param withAnnotations whether the annotations of document are included in returned content stream (ignored media type is DWG)
	  *@param withRedactions whether the redactions of document are included in returned content stream (ignored if annotations are otherwise set to false or media type is DWG)
	  *@param renditionOutput the mime type (needs to be valid) and rendering type
	  *@return returns rendition of the document with parameters
	  */
	  Rendition retrieveVersionRendition(String documentId, long version,
			  boolean withAnnotations, boolean withRedactions,
			  RenderOptions.RenditionOutput renditionOutput, int[] annotationFilter) throws ImagingException;
	  /**
	  *Renders the current document version to the specified mime type
	  *@param documentId the document's identifier
	  *@param renderOptions the options for this render
	  *@return returns rendering result of the document and page with parameters and optional image map data
	  */
	  RenderResult retrievePage(String documentId, RenderOptions renderOptions)
	                  throws ImagingException;
	  /**
	  *Renders the document of the specified version to the specified mime type
	  *@param documentId the document's identifier
	  *@param version the version of the document that should be rendered
	  *@param renderOptions the options for this render
	  *@return returns rendering result of the document and page with parameters and optional image map data
	  */
	  RenderResult retrieveVersionPage(String documentId, long version, RenderOptions renderOptions)
						   throws ImagingException;
	  /**
	  *Retrieves stored annotations of the specified version
	  *@param documentId the document's identifier
	  *@param version the version to be returned (-1 is interpreted as current version)
	  *@return returns stream of the annotations
	  */
	  DataHandler getAnnotationsVersion(String documentId, long version)
			  throws ImagingException;
	  /**
	  *Stores a supporting content stream of the document
	  *@param documentId the document's identifier
	  *@param supportingContentId the identifier of the supporting content
	  *@param type the type of the supporting content
	  *@param contentStream the supporting content stream
	  */
	  void setSupportingContentStream(String documentId, 
			  						  String supportingContentId,
			  						  String type,
			  						  InputStream contentStream) throws ImagingException;
	  
	  /**
	   * Returns the supporting content stored for the document under the given identifier.
	   */
	  InputStream getSupportingContentStream(String documentId, 
			  						         String supportingContentId) throws ImagingException;
	  
	  /**
	  *Submits the specified document for processing in the specified workflow. No 
      *versioning take place
	  *@param documentId the document's identifier
	  *@param workflowId the identifier for workflow to submit document to
	  */
	  void submitToWorkflow(String documentId, long workflowId)
			  throws ImagingException;
}
