package oracle.imaging.repository;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Document;

/**
 * What a repository needs, besides the content, to create a document.
 */
public class CreateDocumentData
{
    private String fileName;
    private List<Document.FieldValue> fieldValues;
    private Application application;
    /**
     * Both batchId and batchSeq are -1 for a document that does not come from a batch.
     */
    private long batchId;
    private long batchSeq;
    private int documentFileTimeOut;
    private String tenant;

    /**
     * @param fileName the document's file name
     * @param fieldValues the document's field values
     * @param application the application the document is created in
     * @param batchId the batch the document comes from, or -1
     * @param batchSeq the sequence of the document in its batch, or -1
     * @param documentFileTimeOut timeout for sending the content, in milliseconds
     * @param tenant the tenant to create the document for, or null for the session user's
     */
    public CreateDocumentData(String fileName, List<Document.FieldValue> fieldValues, Application application,
                              long batchId, long batchSeq, int documentFileTimeOut, String tenant)
    {
        this.fileName = fileName;
        // The list is kept by reference, so later changes by the caller show through
        // getFieldValues.
        this.fieldValues = fieldValues;
        this.application = application;
        this.batchId = batchId;
        this.batchSeq = batchSeq;
        this.documentFileTimeOut = documentFileTimeOut;
        // A null tenant means the session user's tenant, so null is a valid value here.
        this.tenant = tenant;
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

    public long getBatchId()
    {
        return batchId;
    }

    public long getBatchSeq()
    {
        return batchSeq;
    }

    public int getDocumentFileTimeOut()
    {
        return documentFileTimeOut;
    }

    public String getTenant()
    {
        return tenant;
    }
}
