package oracle.imaging.repository;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Document;

/**
 * What a repository needs, besides new content, to update a document.
 */
public class UpdateDocumentData
{
    private String fileName;
    private List<Document.FieldValue> fieldValues;
    private Application application;
    private boolean versionAnnotations;
    private int documentFileTimeOut;

    /**
     * @param fileName the document's file name
     * @param fieldValues the new field values, or null to keep them
     * @param application the application of the document
     * @param versionAnnotations whether the annotations are carried to the new version
     * @param documentFileTimeOut timeout for sending the content, in milliseconds
     */
    public UpdateDocumentData(String fileName, List<Document.FieldValue> fieldValues, Application application,
                              boolean versionAnnotations, int documentFileTimeOut)
    {
        this.fileName = fileName;
        // The list is kept as passed, not copied, so later changes by the caller show in
        // getFieldValues; null means the field values stay as they are.
        this.fieldValues = fieldValues;
        this.application = application;
        this.versionAnnotations = versionAnnotations;
        // No range check is made here; a zero or negative timeout is kept as given.
        this.documentFileTimeOut = documentFileTimeOut;
    }

    public String getFileName()
    {
        return fileName;
    }

    public List<Document.FieldValue> getFieldValues()
    {
        return fieldValues;
    }

    public Application getApplication()
    {
        return application;
    }

    public boolean getVersionAnnotations()
    {
        return versionAnnotations;
    }

    public int getDocumentFileTimeOut()
    {
        return documentFileTimeOut;
    }
}
