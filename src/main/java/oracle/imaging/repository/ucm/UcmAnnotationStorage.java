/*
 * Stores, reads and deletes a document's annotations, which live as a separate content-server
 * document linked to the parent through the parent's dDocName. Each public method first calls
 * findDocumentAnnotationsInfo, which validates the parent and reports whether an annotation
 * document exists. It then issues admin service calls: GET_FILE to read the annotation rendition,
 * a create or update service to store, and DELETE_DOC to remove. After a delete, and after a store
 * once the annotation document can be found, the parent is resubmitted for conversion so its index
 * picks up the annotation text. Every service call is wrapped in dependency timing log points, and
 * a ServiceException is passed to a repository error helper whose result is thrown.
 */
package oracle.imaging.repository.ucm;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.AutoDeleteFileInputStream;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Holds no per-call state beyond the connection and repository detail given to the superclass, so
 * UcmAnnotationImpl builds a new instance for each operation.
 */
public class UcmAnnotationStorage extends UcmRepositoryOperationImpl
{

    // Define UCM Services Used for Annotation Storage
    private static final String GET_FILE_SERVICE = "GET_FILE";
    private static final String DELETE_DOC_SERVICE = "DELETE_DOC";
    
    /**
     * The create service is chosen when the lookup finds no annotation document for the parent,
     * and the update service when it finds one.
     */
    private static final String CREATE_ANNOT_SERVICE = "IPM_CREATE_ANNOTATION_DOCUMENT";
    private static final String UPDATE_ANNOT_SERVICE = "IPM_UPDATE_ANNOTATION_DOCUMENT";
    /**
     * The plain info service serves lookups of the latest parent revision; the versioned one is
     * used whenever a version of 0 or above is requested.
     */
    private static final String GET_ANNOT_INFO_SERVICE = "IPM_GET_ANNOTATION_INFO";
    private static final String GET_VERSION_ANNOT_INFO_SERVICE = "IPM_GET_VERSION_ANNOTATION_INFO";
    private static final String DOC_INFO = "DOC_INFO";

    private static final String ANNOT_DOC_TITLE = "Oracle WebCenter Content: Imaging Document Annotations";
    /**
     * Local data key whose value "1" marks the annotation document as holding redactions.
     */
    private static final String HAS_REDACT = "hasRedaction";

    protected IpmLogger localLogger = IpmLogger.getRepositoryLogger(this);
    
    /**
     * Snapshot of one lookup response: the annotation document's dID and dDocName, its parent id
     * and its redaction flag. It is a non-static inner class, so each instance is tied to a
     * storage instance.
     */
    class AnnotDocInfo {
        private String dID;
        private String dDocName;
        private boolean redacted;
        private String parentId;

        public AnnotDocInfo(UcmResponse docInfoResponse) {
            this.dID = docInfoResponse.getLocalDataValue("dID");
            this.dDocName = docInfoResponse.getLocalDataValue("dDocName");
            // The parent id is later sent as dID to RESUBMIT_FOR_CONVERSION, so it identifies the
            // parent revision to reindex.
            this.parentId = docInfoResponse.getLocalDataValue("ipmParentId");
            String hasRedact = docInfoResponse.getLocalDataValue(HAS_REDACT);
            // A missing flag counts as not redacted, and any value other than "1" (for example
            // "0") also gives false.
            this.redacted = null != hasRedact ? hasRedact.equals("1") : false; 
        }
        
        public String getDID() {
            return this.dID;
        }
        
        public String getDDocName() {
            return this.dDocName;
        }
        
        public boolean isRedacted() {
            return this.redacted;
        }
        
        public String getParentId() {
            return this.parentId;
        }
    }
    
    public UcmAnnotationStorage(Connection.Details connectionDetails, RepositoryDetail repositoryDetail) 
        throws ImagingException
    {
        super(connectionDetails, repositoryDetail);
    }
    
    
    /**
     * 
     * @param documentId
     * @return null if no annotations exist
     */
    public InputStream retrieveDocumentAnnotations(String documentId, long version, ApplicationContext contextData) throws ImagingException
    {
        String methodName = "retrieveDocumentAnnotations";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        try {
            // The lookup validates the parent before anything else, so a bad parent is handled
            // there before any content is fetched.
            AnnotDocInfo  docInfo = findDocumentAnnotationsInfo(documentId, version, contextData);
            // No annotation document for that parent and version gives null rather than an empty
            // stream; UcmAnnotationImpl passes that null through unchanged.
            if( null == docInfo ) {
                return null;
            }
            return getAnnotationsContent(docInfo);
        } finally {
            localLogger.exiting(lp);
        }
    }
    

    public void storeDocumentAnnotations(String documentId, String serverFileLocation, 
                            ApplicationContext contextData, boolean isRedacted, 
                            String userName, int pageCount) throws ImagingException
    {
        String methodName = "storeDocumentAnnotations";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        
        // The parent's content name is sent as ipmParentName, which is what links the annotation
        // document to its parent.
        String dDocName = UcmDocUtils.getDDocName(documentId);
        try {
            Date now = new Date();
            // One timestamp serves as dCreateDate and, on update, as dInDate.
            String inDate = DataObjectEncodingUtils.encodeDate(now);
            // Repository properties supply the security group, the doc type and the name of the
            // field that carries the redaction flag.
            String annotSecurityGroup = getRepositoryProperty("group.annotation");
            String annotDocType = getRepositoryProperty("doctype.annotation");
            String redactFlag = getRepositoryProperty("system.redaction");
            
            Map<String,String> serviceParams = UcmRequest.createServiceParams();
            // Set the annotation associated parent document
            serviceParams.put("ipmParentName", dDocName);
            
            // Add page count of parent to annotation for use when extending style
            if (pageCount > 0) {
                // Sent only when positive; the four-argument setAnnotations passes 0, so the
                // parameter is left out in that case.
                serviceParams.put("ipmParentPageCount", Integer.toString(pageCount));
            }
            // Add IPM User data to annotation
            serviceParams.put("ipmUser", userName);
                
            // Set the annotation author = IPM_SystemServiceUser
            serviceParams.put("dDocAuthor", "IPM_SystemServiceUser");
            // Set the annotation document title
            serviceParams.put("dDocTitle", ANNOT_DOC_TITLE);
            // Matches the staged file, which UcmAnnotationImpl uploads with the "xml" extension.
            serviceParams.put("dExtension", "xml");
            // Set the annotation security group from the repository properties
            serviceParams.put("dSecurityGroup", annotSecurityGroup);
            // Set the annotation doc type from the repository properties
            serviceParams.put("dDocType", annotDocType);
            
            serviceParams.put("dCreateDate", inDate);
            
            // Points to the file already staged on the server by uploadStreamToUcm; the service
            // takes its primary file from there.
            serviceParams.put("primaryFile:path", serverFileLocation);

            // The field name comes from configuration, e.g. if "system.redaction" names field X, a
            // redacted store sends X=1 and an unredacted one X=0.
            serviceParams.put(redactFlag, isRedacted ? "1" : "0");

            // annotation storage rule
            UcmDocUtils.addStorageRule(contextData, serviceParams, "IpmAnnotationStorageRule");

            
            // Version -1 always targets the latest parent revision; a null result selects create,
            // a non-null result selects update.
            AnnotDocInfo annotDocInfo = findDocumentAnnotationsInfo(documentId, -1L, contextData);
            createOrUpdateAnnotationDocument(lp, inDate, serviceParams, annotDocInfo);
            
            // Resubmit parent for indexing (to pull in text of annotations)
            if( null == annotDocInfo ) {
                // After a create the first lookup was null, so a second lookup fetches the new
                // document's parent id; if it still finds nothing, no resubmission happens.
                annotDocInfo = findDocumentAnnotationsInfo(documentId, -1L, contextData);
            }
            if( null != annotDocInfo  ) {
                resubmitParentForIndexing(lp, annotDocInfo);
            }
        } finally {
            localLogger.exiting(lp);
        }
    }

    private void createOrUpdateAnnotationDocument(TimingLogPoint lp, String inDate, 
                                                  Map<String,String> serviceParams,
                                                  AnnotDocInfo annotDocInfo) throws ImagingException {
        String annotationService = null;
        if( null == annotDocInfo ) {
            annotationService = CREATE_ANNOT_SERVICE;
        } else {
            annotationService = UPDATE_ANNOT_SERVICE;
            // Only an update sends dInDate; a create relies on dCreateDate alone.
            serviceParams.put("dInDate", inDate);
        }
        
        String parentDocTenant = null;
        // The tenant argument is always null here.
        UcmRequest request = UcmRequest.createRequestForAdminWithTenant(connectionDetails,
                        annotationService, serviceParams, parentDocTenant);

        TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
        try {
            // The response is not inspected; only a ServiceException signals failure.
            request.makeServiceCall();
        } catch (ServiceException e) {
            throw convertDocumentRepositoryError(e);
        } finally {
            localLogger.logExitingDependency(lp1);
        }        
    }

    public void deleteDocumentAnnotations(String documentId, ApplicationContext contextData) throws ImagingException
    {
        String methodName = "deleteDocumentAnnotations";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        
        try {
            // With no annotation document the method returns quietly, with no delete call and no
            // reindex.
            AnnotDocInfo annotDocInfo = findDocumentAnnotationsInfo(documentId, -1L, contextData);
            if( null == annotDocInfo ) {
                return;
            }
            // The info is captured before deletion, so its parent id is still available to the
            // resubmission that follows.
            deleteAnnotationDocument(lp, annotDocInfo);
            resubmitParentForIndexing(lp, annotDocInfo);
        } finally {
            localLogger.exiting(lp);
        }
    }

    private void deleteAnnotationDocument(TimingLogPoint lp, AnnotDocInfo annotDocInfo) throws ImagingException  {
        Map<String,String> serviceParams = UcmRequest.createServiceParams();

        // Deleting by dID targets the specific annotation revision found by the lookup.
        serviceParams.put("dID", annotDocInfo.dID);
        
        UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,
                                              DELETE_DOC_SERVICE, serviceParams);        

        TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
        try {
            request.makeServiceCall();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        } finally {
            localLogger.logExitingDependency(lp1);
        }
    }

    private void resubmitParentForIndexing(TimingLogPoint lp, AnnotDocInfo annotDocInfo) throws ImagingException {
        Map<String,String> serviceParams = UcmRequest.createServiceParams();

        // The parent's id, not the annotation's, so the parent is reconverted and reindexed.
        serviceParams.put("dID", annotDocInfo.parentId);
        
        // Always resubmit
        serviceParams.put("AlwaysResubmit", "1");
        
        UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,
                             "RESUBMIT_FOR_CONVERSION", serviceParams);        

        TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
        try {
            request.makeServiceCall();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        } finally {
            localLogger.logExitingDependency(lp1);
        }
    
    }

    /**
     * Returns null when the parent has no annotation document; otherwise wraps the lookup
     * response. Parent validation runs on every call, including those that end in null.
     */
    private AnnotDocInfo findDocumentAnnotationsInfo(String docId, long version, ApplicationContext contextData) throws ImagingException {
        String methodName = "findDocumentAnnotationsInfo";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        String dDocName = UcmDocUtils.getDDocName(docId);
        
        String service = GET_ANNOT_INFO_SERVICE;
        Map<String,String> serviceParams = UcmRequest.createServiceParams();
        // Set the annotation associated parent document
        serviceParams.put("ipmParentName", dDocName);
        
        // Only -1 or lower uses the plain service; e.g. version 3 switches to the versioned
        // service and sends ipmParentVersion "3".
        if( version > -1L ) {
            service = GET_VERSION_ANNOT_INFO_SERVICE;
            serviceParams.put("ipmParentVersion", version+"");
        }
        
        UcmRequest request = null;
        UcmResponse response = null;
        
        // Look up the annotation document info to determine whether it exists
        try {

            request = UcmRequest.createRequestForAdmin(connectionDetails,
                service, serviceParams);        
        
            TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
            try {
                response = request.makeServiceCall();
            } catch (ServiceException e) {
                throw UcmErrors.convertRepositoryError(e);
            } finally {
                localLogger.logExitingDependency(lp1);
            }
            
            // Validate the parent document
            DataResultSet docInfoRs = response.getDataResultSet("DOC_INFO_PARENT");
            // The parent is checked against the DOC_INFO_PARENT result set before the annotation
            // dID is looked at.
            validateDocId(docId, contextData, docInfoRs, "TCM-03029");
    
            // No annotation document exists
            String ucmId = response.getLocalDataValue("dID");
            // An absent dID and an empty one both mean no annotation document exists.
            if( null == ucmId || ucmId.isEmpty() ) {
                return null;
            }
            
            return new AnnotDocInfo(response);
        } finally {
            localLogger.exiting(lp);
        }
    }


    private InputStream getAnnotationsContent(AnnotDocInfo annotDocInfo) throws ImagingException {
        String methodName = "getAnnotationsContent";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {
            Map<String, String> serviceParams = UcmRequest.createServiceParams();
            serviceParams.put("dID", annotDocInfo.dID);
            // Asks for the annotation rendition as an auxiliary system rendition instead of the
            // primary file.
            serviceParams.put("Rendition", "annotationRendition");
            serviceParams.put("AuxRenditionType", "System");
            UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, GET_FILE_SERVICE, serviceParams);

            TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
            UcmResponse response;
            try {
                response = request.makeServiceCall();
            } catch (ServiceException e) {
                throw UcmErrors.convertRepositoryError(e);
            } finally {
                localLogger.logExitingDependency(lp1);
            }

            InputStream annotContent = null;
            try {
                // The content arrives as a file at the response's storage location; the caller
                // receives the open stream and is responsible for closing it.
                annotContent = new AutoDeleteFileInputStream(response.getFileStorageLocation());
            } catch (FileNotFoundException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            return annotContent;
        } finally {
            localLogger.exiting(lp);
        }
    }    
}
