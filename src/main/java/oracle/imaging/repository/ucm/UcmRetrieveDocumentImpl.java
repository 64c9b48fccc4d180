/*
 * Fetches the raw content of a stored document from the content server through admin service
 * requests and hands it back as a stream. The versioned overload makes two calls: DOC_INFO_BY_NAME
 * reads the REVISION_HISTORY result set to find the dID of the wanted revision, then GET_FILE
 * fetches that dID. The unversioned overload makes one GET_FILE call for the latest revision. Both
 * wrap the temporary file that UcmResponse wrote in an AutoDeleteFileInputStream, return null when
 * the reply is a binder rather than a file, and convert a ServiceException through UcmErrors.
 */
package oracle.imaging.repository.ucm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.AutoDeleteFileInputStream;
import oracle.imaging.common.DocumentId;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmRetrieveDocumentImpl extends UcmRepositoryOperationImpl {

    public UcmRetrieveDocumentImpl(Connection.Details connectionDetails) {
        super(connectionDetails);
    }

    /**
     * If successful, returns a stream over a temporary file holding the raw content of the requested revision;
     * the file is deleted when the stream is closed.
     */
    public InputStream retrieveRawDocument(String documentId, long version) throws ImagingException {

        // first call is to get the dID of the requested revision, then a call to get the actual file content
        Map<String, String> serviceParams = UcmRequest.createServiceParams();

        // documentId needs to be converted to the UCM dDocName
        String dDocName = UcmDocUtils.getDDocName(documentId);

        UcmResponse responseDocInfo = null;
        UcmRequest requestDocInfo = null;

        serviceParams.put("dDocName", dDocName);
        requestDocInfo = UcmRequest.createRequestForAdmin(connectionDetails, "DOC_INFO_BY_NAME", serviceParams);
        try {
            responseDocInfo = requestDocInfo.makeServiceCall();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        }
        // grab revision history
        DataResultSet docInfoRS = responseDocInfo.getDataResultSet("REVISION_HISTORY");
        // The row index counts back from the end of the history: with 3 rows, version 1 selects
        // index 2 and version 3 selects index 0. A version outside 1 to the row count gives an
        // index outside the list, and List.get throws. The long is narrowed to int before the
        // subtraction.
        DataObject testRow = (DataObject)docInfoRS.getRows().get(docInfoRS.getRows().size() - (int) version);   
        String ucmDocumentId = (String) testRow.get("dID");


        // access the Content Server using the dID for the requested revision
        serviceParams.put("dDocName", dDocName);
        // The same map is reused, so dDocName from the first call is still set; adding dID points
        // this GET_FILE call at one revision.
        serviceParams.put("dID", ucmDocumentId);
        serviceParams.put("RevisionSelectionMethod", "Specific");
        requestDocInfo = UcmRequest.createRequestForAdmin(connectionDetails, "GET_FILE", serviceParams);
        try {
            responseDocInfo = requestDocInfo.makeServiceCall();
            // A binder reply carries no file, so getFileStorageLocation would return null;
            // returning null here avoids building a File from it.
            if (!responseDocInfo.isFileResponse()) {
                return null;
            }
            // The path is the canonical path of the temporary file that the UcmResponse
            // constructor created and filled from the response stream.
            File responseFile = new File(responseDocInfo.getFileStorageLocation());
            try {
                //input stream for responseFile
                InputStream fileStream = new AutoDeleteFileInputStream(responseFile);
                return fileStream;            
            } catch (FileNotFoundException e) {
                    // A missing temporary file is reported as an ImagingException in the user's
                    // locale.
                    throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        } 
    }

    public InputStream retrieveRawDocument(String documentId) throws ImagingException {
        Map<String, String> serviceParams = UcmRequest.createServiceParams();
        // Here the dDocName comes from DocumentId.getRepositoryDocId, whereas the versioned
        // overload uses UcmDocUtils.getDDocName.
        String dDocName = DocumentId.getRepositoryDocId(documentId);
        serviceParams.put("dDocName", dDocName);
        // With no dID given, Latest lets the server choose the revision, so no revision-history
        // lookup is needed.
        serviceParams.put("RevisionSelectionMethod", "Latest");

        UcmRequest requestDocInfo = UcmRequest.createRequestForAdmin(connectionDetails, "GET_FILE", serviceParams);
        try {
            UcmResponse responseDocInfo = requestDocInfo.makeServiceCall();
            if (!responseDocInfo.isFileResponse()) {
                return null;
            }
            File responseFile = new File(responseDocInfo.getFileStorageLocation());
            try {
                //input stream for responseFile
                InputStream fileStream = new AutoDeleteFileInputStream(responseFile);
                return fileStream;            
            } catch (FileNotFoundException e) {
                    throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        } 
    }
}
