package oracle.imaging.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.ValidationException;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.FieldValuesValidator;
import oracle.imaging.validation.Validator;

/**
 * A class that contains utility methods for document service operations.
 */
public class DocumentServiceUtils
{

    /**
     * Validates that the document id is valid (not null and of the format, "#.#")
     * 
     * @param id document identifier
     * 
     * @throws ImagingException when id is invalid
     */
    public void validateId( String id ) throws ImagingException
    {
        // Only the presence of a dot is checked, so "7." or ".3" pass here even though they are
        // not of the form "#.#".
        if ((null == id) || !id.contains(".")) 
        {
            throw new ImagingException( SessionContext.getUserLocale(), "TCM-00007", new String[]
            { } );
        }
    }

    /**
     * Validates that a version number is valid(i.e. is greater than zero)
     * 
     * @param version version number to check
     * 
     * @throws ImagingException when version is invalid
     */
    public void validateVersion( long version ) throws ImagingException
    {
        // Versions start at 1; zero and negative numbers are rejected.
        if (version < 1)
        {
            throw new ImagingException( SessionContext.getUserLocale(), "TCM-02034", new String[]
            { } );
        }
    }

    /**
     * Obtains the application id from the document id
     * 
     * @param documentId id of document we want to parse
     * 
     * @return the application id that corresponds to this document
     * 
     * @throws ImagingException when the document is invalid
     */
    public long getApplicationIdFromDocumentId( String documentId ) throws ImagingException
    {
        // A null id or one without a dot is rejected before parsing, so indexOf below never
        // returns -1.
        validateId(documentId);

        // Find the first "." in the documentId
        int index = documentId.indexOf(".", 0);

        // The application id is the text before the first dot, e.g. "12.345" gives 12; a
        // non-numeric prefix such as "ab.1" makes parseLong throw NumberFormatException, which is
        // not an ImagingException.
        return Long.parseLong(documentId.substring(0, index));
    }

    /**
     * Utility function to get inputStream from dataHandler object
     * 
     * @param data the binary data to read from
     * 
     * @return InputStream representing the binary data
     *
     * @throws ImagingException will be thrown if there is an error getting the
     *             inputStream from the dataHandler object
     */
    public InputStream dataHandlerToStream( DataHandler data ) throws ImagingException
    {
        try
        {   
            // A null handler gives a null stream rather than an error, so callers must check the
            // result.
            if (data == null)
            {
                return null;
            } 
            return data.getInputStream();
        }
        catch (IOException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    /**
     * Utility function to get dataHandler information from an inputStream object
     * 
     * @param stream specifies the input stream object
     * 
     * @return DataHandler representing the binary data
     * 
     * @throws ImagingException
     */
    public DataHandler streamToDataHandler( InputStream stream ) throws ImagingException
    {
        try
        {
            // A null stream gives a null handler rather than an error.
            if (stream == null)
            {
                return null;
            } 
            // ByteArrayDataSource reads the whole stream into memory here, so the content is
            // buffered in full and the caller's stream is consumed.
            return new DataHandler(new ByteArrayDataSource(stream, "application/octet-stream"));
        }
        catch (IOException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    /**
     * Validates that a document sectionSet is legal (not null or empty)
     * 
     * @param sectionSet Document "fetch" settings object
     * 
     * @throws ImagingException when the sectionSet contains no settings
     */
    public void validateSectionSet( Document.SectionSet sectionSet ) throws ImagingException
    {
        // A set with no section flags would fetch nothing, so it is rejected just like null.
        if ((null == sectionSet) || (0 == sectionSet.size())) 
        {
            throw new ImagingException( SessionContext.getUserLocale(), "TCM-00008", new String[]
            { } );
        }
    }

    /**
     * Validates that image stream is valid
     * For example
     * it is not null and has bytes available
     * @param stream binary data to validate
     * @param streamFileName the fileName of the stream to validate, being provided
     * in case an error message needs to be thrown
     * @throws ImagingException when input stream is null or empty
     */
    public void validateInputStream( InputStream stream, String streamFileName)  throws ImagingException
    {
        //if fileName is null or empty, set it to the empty (non-null) string
        final String fileName = (streamFileName == null || streamFileName.isEmpty()) ? "" : streamFileName;
        try  
        {
            if (null == stream)
            {
                // The file name is passed as a message argument; a null or empty name is sent as
                // "".
                throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-02012", new String[]
                    { fileName }); 
            }
            // available() only estimates what can be read without blocking, so a stream that is
            // not empty but has nothing ready yet is also rejected here.
            if (stream.available() == 0) 
            {
                throw new ImagingException( SessionContext.getUserLocale(), "TCM-02035", new String[]
                { fileName } );
            }
        }
        catch( IOException e)
        {
            // A failure while asking the stream for available bytes is reported with the same code
            // as a null stream.
            throw new ImagingException( SessionContext.getUserLocale(), e,  "TCM-02012", new String[]
                    { fileName } );   
        }
    
    }

    /**
     * Validates a given DataHandler is valid (not null)
     * 
     * @param data the DataHandler to validate
     * 
     * @throws ImagingException when the DataHandler is null (invalid)
     */
    public void validateDataHandler( DataHandler data ) throws ImagingException
    {
        if (null == data)
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-02026", 
                    new String[]
                    { } );     
        }
    }

    /**
     * Checks if the current user has permission to create documents
     * 
     * @param application definition of the existing application
     * 
     * @throws ImagingException if the user doesn't have permission
     */
    protected void checkCanCreateDocuments( Application application ) throws ImagingException
    {
        // Write permission on the document section of the application is what allows creation; a
        // missing permissions section counts as no permission.
        if ((null == application) || (null == application.getDocumentPermissions()) ||
            (!application.getDocumentPermissions().getWrite()) )
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-08005", new String[]
                    { } );
        }
    }

    /**
     * Validates the document properties for copyDocument attempt to the target
     * application.
     * @param document the copied document
     * @throws ImagingException
     */
    protected void checkCanCopyDocument( Document document ) throws ImagingException
    {
        // Copying requires the permissions section to be loaded and to grant view; a null document
        // fails the same way.
        if(!hasPermissionsSection(document) || !document.getPermissions().getView())               
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-02031", new String[]
                    { } );  
        }
    }

    /**
     * Checks if the current user can delete/move this Document
     * 
     * @param document the document to move to another application
     * 
     * @throws ImagingException when the user doesn't have permission
     */
    void checkCanMoveDocument( Document document ) throws ImagingException
    {
        if (null == document)
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-02032", new String[]
                    { } );
        }
        
        // Document is non-null here, but getProperties() is assumed to be loaded; a document
        // without its properties section fails here with NullPointerException.
        String documentLock = document.getProperties().getLockedBy();
        // A null or empty lockedBy means the document is not locked.
        final boolean isLocked = (null != documentLock) && !documentLock.isEmpty();
        
        // See if the document is locked
        if ( isLocked && (!SessionContext.getUser().getName().equals(documentLock)) )
        {
            // Locked by someone else and can't do this operation
            throw new ImagingException( SessionContext.getUserLocale(), "TCM-02006", 
                    new String[] 
                    { documentLock } );
        }

        // Moving requires delete permission, because the document is removed from its source
        // application.
        if (!hasPermissionsSection(document) || !document.getPermissions().getDelete())              
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-02032", new String[]
                    { } );  
        }
    }

    /**
     * Checks if the current user can delete this Document
     * 
     * @param document Document to be deleted
     * 
     * @throws ImagingException if the user doesn't have permission to delete
     */
    public void checkCanDeleteDocument( Document document ) throws ImagingException
    {
        // A null document or one without its permissions section is refused, as is one that lacks
        // delete permission.
        if (!hasPermissionsSection(document) || !document.getPermissions().getDelete())              
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-08006", new String[]
                    { } );  
        }

    }

    /**
     * This API validates the field values against the field
     * definitions of the application
     * 
     * @param application application whose field definitions are used
     * @param fieldValues List of values for a document
     * @param checkRequired Flag to validate required fields
     * 
     * @throws ImagingException when the field values break any
     *         required field(s) or check(s)
     * @throws ValidationException if the fieldValue can't be validated against
     *         the fieldDefinition
     */
    public void validateFieldValues(final Application application,
            final List<Document.FieldValue> fieldValues,  boolean checkRequired ) throws ImagingException, ValidationException
    {
        // checkRequired decides whether fields marked required must have a value; the application
        // provides the field definitions used.
        FieldValuesValidator.Context context =  new FieldValuesValidator.Context(checkRequired, application); 
        Validator.validate(fieldValues, context, FieldValuesValidator.class);
    }

    /**
     * Requires a non-blank name, an extension, and no path separator characters.
     */
    public void validateFileName( String fileName ) throws ImagingException
    { 
        // A name that is only whitespace counts as missing.
        if (fileName == null || fileName.trim().length() < 1)
        {
            // the filename is required
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-02016", new String[]
                    { } );
        }
        
        // a valid file name will always contain an extension (i.e. a dot followed by 
        // at least one additional character)
        String[] fileNameParts = fileName.split("\\.");
        // split drops trailing empty strings, so "name." and "name" both yield one part and are
        // rejected, while ".txt" yields two parts and passes.
        if (fileNameParts.length < 2) {
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-02016", new String[]
                    { } );
        }
        
        //invalid characters
        if ((fileName.contains("\\")) || (fileName.contains("/")))
        {
            // Either slash would let the name carry a directory path, so both are rejected.
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-02016", new String[]
                    { } );
        }
    }

    /**
     * This API validates the application id is not null and 
     * has either a positive id or a non-empty name.
     * @param applicationId Application id of the application.
     * @throws ImagingException if the application id is null, or has
     * neither a positive id nor a name.
     *
     */
    public void validateApplicationId( NameId applicationId ) throws ImagingException
    { 
        // a non-null NameId needs either a positive id or a non-empty name
        if( ( null == applicationId ) || 
                ( ( 1 > applicationId.getId() )  &&
                        ( ( null == applicationId.getName() ) || ( 0 == applicationId.getName().length() ) ) ) )
        {
            // The id or the name is enough; an id of 0 or less with a missing or empty name is
            // rejected.
            throw new ImagingException( SessionContext.getUserLocale(), 
                    "TCM-01025", new String[]
                    { } );
        }

        // The application's existence is not checked here
    }

    /**
     * Fills in missing field value ids by matching names (case-insensitive)
     * against the application's field definitions.
     */
    public void verifyFieldValueIds(List<Document.FieldValue> fieldValues, Application application) {
        // Values that already have a positive id are left alone; the first definition whose name
        // matches wins, and values with no match keep their id.
        for (Document.FieldValue fieldValue : fieldValues) {
            // An id of 0 or less means the caller supplied only the name.
            if (fieldValue.getId() <= 0) {
                for (Application.FieldDefinition fieldDef : application.getFieldDefinitions()) {
                    if ((fieldValue.getName() != null) && (fieldValue.getName().equalsIgnoreCase(fieldDef.getName())))
                    {
                        fieldValue.setId(fieldDef.getId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * The permissions section may not have been fetched, so a null value means no permissions are
     * known.
     */
    private boolean hasPermissionsSection(Document document)
    {
        return document != null && document.getPermissions() != null;
    }  
}
