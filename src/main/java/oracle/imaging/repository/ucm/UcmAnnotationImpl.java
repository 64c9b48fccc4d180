package oracle.imaging.repository.ucm;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;

/**
 * <p>Annotation operations for the Oracle Universal Content Management Repository.</p>
 */
public class UcmAnnotationImpl extends UcmRepositoryOperationImpl
{
    /**
     * Constructor for the annotation implementation class.
     *
     * @param connectionDetails The connection details that will used for server
     *                          connectivity when performing the operation.
     * @param repositoryDetail The detail of the current image repository
     */
    public UcmAnnotationImpl(Connection.Details connectionDetails, RepositoryDetail repositoryDetail)
    {
        // Shares the connection details and repository detail with the base class, which the
        // storage helpers below reuse for every call.
        super(connectionDetails, repositoryDetail);
    }
    
    
    /**
     * Retrieves document annotations given the Document ID.
     *
     * @param documentId The document id
     * @param version The document version, or -1 for the latest
     * @param contextData Application context information to use when determining document location
     * @return InputStream of annotations content, or null if none exist.
     */
    public InputStream getAnnotations(String documentId, long version, ApplicationContext contextData) throws ImagingException 
    {
        // A new storage helper is built per call; it keeps no state between calls.
        UcmAnnotationStorage annnotationsStorage = new UcmAnnotationStorage(connectionDetails, repositoryDetail);
        InputStream newAnnotStream = annnotationsStorage.retrieveDocumentAnnotations(documentId, version, contextData);
        // Annotations are stored in the new format, so the stream is converted before it goes back
        // to callers expecting the old one.
        return convertToOldAnnotStream(documentId, newAnnotStream);
    }
    
    /**
     * 
     * Convert annotations in the new format into the format expected by older clients.
     * 
     * @param documentId
     * @param newAnnotStream
     * @return inputstream, or null if newAnnotStream is null
     * @throws ImagingException
     */
    public InputStream convertToOldAnnotStream(String documentId, InputStream newAnnotStream) throws ImagingException{
        
        // A null stream means the document has no annotations and is passed through unchanged
        // rather than converted.
        if(newAnnotStream != null){
            return UcmAnnotationUtils.convertNewToOldAnnotStream(documentId, newAnnotStream);
        }
        return newAnnotStream;
        
    }

    /**
     * Stores the document annotations for the given Document ID
     *
     * @param documentId The document id
     * @param annotStream The document annotations
     * @param contextData Application context information to use when determining document location
     * @param isRedacted boolean flag identifying whether the annotations contain redaction
     */
    public void setAnnotations(String documentId, InputStream annotStream, 
                               ApplicationContext contextData, boolean isRedacted) throws ImagingException
    {
        // A page count of 0 means none is known, and the storage layer then omits the parent page
        // count parameter.
        setAnnotations(documentId, annotStream, contextData, isRedacted, 0);
    }


    /**
     * Stores the document annotations for the given Document ID, and caches the
     * page counts for the source document
     *
     * @param documentId The document id
     * @param annotStream The document annotations
     * @param contextData Application context information to use when determining document location
     * @param isRedacted boolean flag identifying whether the annotations contain redaction
     * @param pageCount The page count of the source document
     */
    public void setAnnotations(String documentId, InputStream annotStream, 
                               ApplicationContext contextData, boolean isRedacted, int pageCount) throws ImagingException
    {
        String serverFileLocation = null;
        try {
            // The stream is first staged on the content server with an xml extension; the returned
            // location becomes the primary file of the annotation document.
            serverFileLocation = uploadStreamToUcm(annotStream, "xml");
            logger.log(Level.FINEST, "Annotation file for Document " + documentId + 
                                " has been staged to: " + serverFileLocation);
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        
        // Nothing is stored if staging returned no location; this case is silently skipped rather
        // than reported.
        if (null != serverFileLocation) {
            UcmAnnotationStorage annnotationsStorage = new UcmAnnotationStorage(connectionDetails, repositoryDetail);
            // The current session user's name is recorded with the annotation, separate from the
            // fixed system author.
            annnotationsStorage.storeDocumentAnnotations(documentId, serverFileLocation, contextData, 
                                        isRedacted, SessionContext.getUser().getName(), pageCount);
        }
    }


    /**
     * Deletes the document annotations given the Document ID.
     *
     * @param documentId The document id
     * @param contextData Application context information to use when determining document location
     */
    public void deleteAnnotations(String documentId, ApplicationContext contextData) throws ImagingException 
    {
        UcmAnnotationStorage annnotationsStorage = new UcmAnnotationStorage(connectionDetails, repositoryDetail);
        // Deleting when no annotations exist does nothing and raises no error.
        annnotationsStorage.deleteDocumentAnnotations(documentId, contextData);
    }
}
