package oracle.imaging.repository.ucm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Updates an existing repository document by checking in a new revision. Metadata-only changes go
 * through UPDATE_DOCINFO and content changes go through CHECKIN_SEL. Both paths copy the stored
 * identity, security and system fields so the new revision keeps them.
 */
public class UcmUpdateDocumentImpl extends UcmRepositoryOperationImpl {

    public UcmUpdateDocumentImpl(Connection.Details connectionDetails, RepositoryDetail reposDetail) {
        super(connectionDetails, reposDetail);
    }

    /**
     * @param documentId       Document ID Name (ucm's dDocName)
     * @param stream         Stream containing a new content for the document. This can be NULL if there is no need to update content.
     * @param fieldValues    List of field values. This can be NULL if there is no need to update values.
     * @param fileName       File name for the new content. This is only needed if the content is not NULL.
     * @param versionAnnotations Not used; annotations are always versioned.
     * @param contextData    Context data.
     * @param application    The Application instance
     * @param timeout        Timeout value
     */
    public String updateDocument(String documentId, InputStream stream, List<Document.FieldValue> fieldValues,
                                String fileName, boolean versionAnnotations, ApplicationContext contextData,
                                Application application, int timeout)
            throws ImagingException {
        String ipmDocumentId = null;
        // If neither fields to update nor content to update get out now.
        boolean modifyFields = (fieldValues != null) && (fieldValues.size() > 0) ? true : false;
        boolean modifyContent = (stream != null) ? true : false;
        if (!modifyFields && !modifyContent) {
            // An empty field list counts as no field change. With no stream as well, nothing would
            // be sent, so the call is rejected before any repository request.
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02019", new String[] {});
        }

        Map<String, String> serviceParams = UcmRequest.createServiceParams();

        // if user friendly Id is used, get the real Id
        String dDocName = UcmDocUtils.getDDocName(documentId);
        serviceParams.put("dDocName", dDocName);

        // Get document meta data. We will need to copy the entire record
        // want to update only the changed values.
        UcmRequest requestDocInfo = UcmRequest.createRequestForAdmin(connectionDetails, "DOC_INFO_BY_NAME", serviceParams);
        UcmResponse responseDocInfo = null;
        try {
            // The current record is fetched with admin rights. Every later step needs its dID,
            // revision label, security group and system fields, whatever the caller can see.
            responseDocInfo = requestDocInfo.makeServiceCall();
        }
        catch (ServiceException se) {
            throw UcmErrors.convertRepositoryError(se);
        }
        DataResultSet docInfoRS = responseDocInfo.getDataResultSet("DOC_INFO");
        String lockedBy = null;
        // This pass takes the lock holder from the rows. The next loop overwrites it with the
        // value from checkDocumentLock.
        Iterator<DataObject> dataObjectIterator = docInfoRS.getRows().iterator();
        while(dataObjectIterator.hasNext()){
            DataObject row = dataObjectIterator.next();
            lockedBy = getLockedBy(row);
        }

        //Before modifying the document we need to ensure that it is not locked.
        dataObjectIterator = docInfoRS.getRows().iterator();
        while(dataObjectIterator.hasNext()){
            DataObject row = dataObjectIterator.next();
            lockedBy = checkDocumentLock(row);
        }

        // Lock document if necessary
        if (modifyContent && !isLocked(lockedBy)) {
            UcmLockUnlockDocumentImpl lockImpl = new UcmLockUnlockDocumentImpl(connectionDetails);
            lockImpl.lockDocument(documentId);
        }

        // Save current locked by name
        // Will be needed to check if the doc was locked by the user
        // since subsequent operation will require that the
        // doc be locked.
        boolean lockedToCurrentUser = false;
        // This is decided before the check-in. Afterwards the lock state is reset, so the original
        // holder can no longer be read from the repository.
        if (lockedBy != null && lockedBy.equals(SessionContext.getUser().getName())) {
            lockedToCurrentUser = true;
        }

        //initialize the variables requires to update the document
        String originalBatchId = null;
        String originalAppId = null;
        String ucmRevLabel = null;
        String ucmNextRev =  null;
        String ucmDocumentId = null;
        String ucmDocAccount = null;
        String ucmDocName = null;
        String ucmSecGroup = null;
        String ucmCreateDate = null;
        String ucmCreator = null;
        String ucmTriggerValue = null;

        /*
          At this point we have locked the document and now we have to get the appropriate revision label/tag
          for the document update. revision label is required for new check in operation.
          */

        // Get the row from the result set
        Iterator<DataObject> resultSetIterator = docInfoRS.getRows().iterator();
        // If several rows come back, the values from the last row win. Each row also costs one
        // extra IPM_GET_NEXT_REVLABEL call.
        while(resultSetIterator.hasNext()){
            DataObject row = resultSetIterator.next();

            /*
              Collect the existing metadata fields from dataObject row. We will copy them to new check in
              operation if they were not eplicitly modified by the user.
            */
            originalBatchId = (String)row.get(getRepositoryProperty("system.batchId"));
            originalAppId = (String)row.get(getRepositoryProperty("system.appId"));
            ucmRevLabel = (String)row.get("dRevLabel");
            ucmDocumentId = (String) row.get("dID");
            ucmDocAccount = (String) row.get("dDocAccount");
            ucmDocName =  (String)row.get("dDocName");
            ucmSecGroup = (String)row.get("dSecurityGroup");
            ucmCreateDate = (String)row.get(getRepositoryProperty("system.createDate"));
            ucmCreator =  (String)row.get(getRepositoryProperty("system.createBy"));
            // The profile trigger is optional. When no property is configured, no trigger value is
            // read or resent.
            String profileTriggerField = getRepositoryProperty("system.profileTrigger");
            if (profileTriggerField != null) {
                ucmTriggerValue = (String)row.get(profileTriggerField);
            }

            //get the appropriate revLabel/Tag for the current operation
            Map<String, String> dRevLabelserviceParams = UcmRequest.createServiceParams();
            dRevLabelserviceParams.put("dRevLabel", ucmRevLabel);
            UcmRequest requestRevLabel = UcmRequest.createRequestForAdmin(connectionDetails, "IPM_GET_NEXT_REVLABEL", dRevLabelserviceParams);
            UcmResponse responseRevLabel = null;
            try {
                responseRevLabel = requestRevLabel.makeServiceCall();
            }
            catch (ServiceException se) {
                throw UcmErrors.convertRepositoryError(se);
            }
            // ucmNextRev is the label the repository hands out for the next revision. The content
            // path always uses it, and the metadata path uses it only when configured to.
            ucmNextRev = responseRevLabel.getLocalDataValue("dRevLabel");
        }

        /*
          The document is now locked and we will make sure that we save the metadata values
          collected from the document
        */
        Map<String, String> updatedFieldValues = resolveFieldValues(modifyContent, fieldValues, contextData, docInfoRS);

        // Request creation
        Map<String, String> checkinParams = null;

        // filetype/doc type
        String appDocType = getRepositoryProperty("doctype.application");


        // A metadata-only update keeps the same dID and content and rewrites the record's fields.
        if(!modifyContent){

            // update Docinfo
            checkinParams = serviceParams;
            // The same map that carried the DOC_INFO_BY_NAME parameters is reused. It is cleared
            // so no lookup parameters leak into the update request.
            checkinParams.clear();

            checkinParams.put("dDocName", ucmDocName);
            checkinParams.put("dID", ucmDocumentId);

            //If UpdateDoc is configured to store version and UCM revision as either same (Doc) or new (IPM),
            //then we add an update for the revision label, implying revision update with new check in.
            IpmSystemConfig ipmSysConfig = new IpmSystemConfig();
            // Configuration decides whether a metadata change creates a new revision label or
            // reuses the current one.
            if(ipmSysConfig.getRevisionUpdateForMetadata())
            	checkinParams.put("dRevLabel", ucmNextRev);
            else
            	checkinParams.put("dRevLabel", ucmRevLabel);

            checkinParams.put("dSecurityGroup", ucmSecGroup);
            checkinParams.put("dDocAccount", ucmDocAccount);
            checkinParams.put("versionAnnotations", "true");

            // make sure we preserve the original batch, app ids
            checkinParams.put(getRepositoryProperty("system.appId"), originalAppId);
            checkinParams.put(getRepositoryProperty("system.batchId"), originalBatchId);

            if (ucmTriggerValue != null) {
                checkinParams.put(getRepositoryProperty("system.profileTrigger"), ucmTriggerValue);
            }

            // update field values
            if (modifyFields) {
                // Caller values go in last, so they override any copied system field with the same
                // name.
                checkinParams.putAll(updatedFieldValues);
            }

            String userName = SessionContext.getUser().getName();
            String userTenant = SessionContext.getUser().getTenantName();
            UcmRequest requestUpdateDocInfo = new UcmRequest(connectionDetails, userName, userTenant,
                    "UPDATE_DOCINFO", checkinParams);
            // The request runs as the session user rather than admin, so the repository applies
            // that user's permissions. Forcing English US makes responses come back in one fixed
            // locale.
            requestUpdateDocInfo.setForceEnglishUS(true);

            try {
                // make Update DocInfo call to UCM
                UcmResponse responseUpdateDocInfo = requestUpdateDocInfo.makeServiceCall();

                String ucm_dDocName = (String) responseUpdateDocInfo.getLocalDataValue("dDocName");
                // The returned dDocName is mapped back to an imaging document id for this
                // application.
                ipmDocumentId = UcmDocUtils.getDocumentId(ucm_dDocName, contextData.getAppId());
            }
            catch (ServiceException se) {
                throw convertDocumentRepositoryError(se);
            }
        }
        else{
            //update document content
            checkinParams = serviceParams;
            checkinParams.clear();

            String docExt = UcmDocUtils.getFileExtension(fileName);
            String uploadFileLocation = null;
            try {
                // An IOException during upload is reported as an ImagingException before the check-in.
                uploadFileLocation = uploadStreamToUcm(stream, docExt, timeout);
            }
            catch (IOException ioe) {
                throw new ImagingException(SessionContext.getUserLocale(), ioe);
            }

            //replace extension and append with original document title as appropriate
            String docTitle = UcmDocUtils.getTitleFromFileName(fileName);
            // This caps the file name near 80 characters. For example, with "tiff" (4 characters)
            // the title may take 75 characters, which plus the dot and extension gives exactly 80.
            String docFileName = UcmDocUtils.getTitleFromFileName(fileName, 79 - docExt.length()) + "." + docExt;

            checkinParams.put("dDocName", ucmDocName);
            checkinParams.put("dID", ucmDocumentId);
            checkinParams.put("dRevLabel", ucmNextRev);
            checkinParams.put("dSecurityGroup", ucmSecGroup);
            checkinParams.put("dDocTitle", docTitle);
            checkinParams.put("dExtension", docExt);
            checkinParams.put("dDocAccount", ucmDocAccount);
            // The author of the new revision is the session user. Creation date and creator are
            // carried over from the original so they do not change.
            checkinParams.put("dDocAuthor",SessionContext.getUser().getName());
            checkinParams.put("primaryFile", docFileName);
            checkinParams.put("primaryFile:path", uploadFileLocation);
            checkinParams.put("dDocType", appDocType);
            checkinParams.put(getRepositoryProperty("system.createDate"), ucmCreateDate);
            checkinParams.put(getRepositoryProperty("system.createBy"), ucmCreator);
            checkinParams.put("versionAnnotations", "true");

            // use file extension to set the primary file format
            UcmDocUtils.addPrimaryFileFormat(checkinParams);

            // Fast check-in is requested only when the application properties enable it.
            if (application.getProperties().isFastCheckIn()) {
                checkinParams.put("useFastCheckin", "true");
            }

            // make sure we preserve the original batch, app ids
            checkinParams.put(getRepositoryProperty("system.appId"), originalAppId);
            checkinParams.put(getRepositoryProperty("system.batchId"), originalBatchId);

            if (ucmTriggerValue != null)
                checkinParams.put(getRepositoryProperty("system.profileTrigger"), ucmTriggerValue);

            // update field values if any
            checkinParams.putAll(updatedFieldValues);

            // make Check In call to UCM
            String userName = SessionContext.getUser().getName();
            String userTenant = SessionContext.getUser().getTenantName();
            UcmRequest requestCheckinSel = new UcmRequest(connectionDetails, userName, userTenant, "CHECKIN_SEL", checkinParams);
            // The check-in is given the caller's timeout, because it may transfer large content.
            // The metadata path has no timeout set.
            requestCheckinSel.setTimeout(timeout);
            requestCheckinSel.setForceEnglishUS(true);
            try {
                UcmResponse responseCheckinSel = requestCheckinSel.makeServiceCall();
                String ucm_dDocName = (String)responseCheckinSel.getLocalDataValue("dDocName");
                ipmDocumentId = UcmDocUtils.getDocumentId(ucm_dDocName, contextData.getAppId());
            }
            catch (ServiceException se) {
                throw convertDocumentRepositoryError(se);
            }
        }

        // Lock document if necessary
        if (lockedToCurrentUser) {
            /*
              Document was summitted successfully and operation of UCM will
              reset the lock status. We need to make sure that we lock the document
              again and leave it locked for the user.
            */
            UcmLockUnlockDocumentImpl lockImpl = new UcmLockUnlockDocumentImpl(connectionDetails);
            // Re-locks the document after the check-in, so a user who held the lock before the
            // update still holds it afterwards.
            lockImpl.lockDocument(documentId);
        }

        /*
          We return the newly configured document Id, so that it can be used to
          identify the document later
        */

        return ipmDocumentId;
    }

    /**
     * Method to ensure that correct field values are used to update the document.
     *
     * @param modifyContent whether the user is modifying the content.
     * @param fieldValues metadata values needs to updated.
     * @param contextData application context data
     * @param docInfoRS  Resultset
     * @return Map<String, String>
     */
    private Map<String, String> resolveFieldValues(boolean modifyContent, List<Document.FieldValue> fieldValues, ApplicationContext contextData, DataResultSet docInfoRS) {
        // Builds the application-specific field values to send. Only context values starting with
        // "xIPM_APP_" are considered.
        Map<String, String> updatedFieldValues = new HashMap<String, String>();

        //need to consider values posted by UI (updatedFieldValues) as well as those from
        //DocInfo (in case a value posted by UI back-end is missing)
        String.valueOf(contextData.getAppId());
        // Only context entries whose value carries this prefix are treated as repository field
        // names.
        final String appFieldPrefix = "xIPM_APP_";
        Iterator<DataObject> iterator = docInfoRS.getRows().iterator();
        while(iterator.hasNext()){
            DataObject row = iterator.next();
            Collection<String> contextList = contextData.values();
            Iterator<String> contextDataValues = contextList.iterator();
            while(contextDataValues.hasNext()){
                String contextListData = contextDataValues.next();
                if (contextListData != null && contextListData.startsWith(appFieldPrefix)) {
                    //first check if we have the value in the new set of field values posted by UI
                    if (fieldValues != null) {
                        Document.FieldValue fieldValueFound = findFieldValueByContext(fieldValues, contextData, contextListData);
                        if (fieldValueFound != null) {
                            // A value the caller supplied wins over the stored one, even when it
                            // is empty.
                            updatedFieldValues.put(contextListData, getUcmAcceptableValue(fieldValueFound));
                            continue;
                        }
                    }

                    //otherwise use the value from DocInfo if there is one
                    String fieldValue = (String) row.get(contextListData);
                    // A stored value is resent only when it is non-empty. An absent or empty field
                    // is left out of the map.
                    if (fieldValue != null && fieldValue.length() > 0) {
                        updatedFieldValues.put(contextListData, fieldValue);
                    }
                }
            }

        }

        return updatedFieldValues;
    }

    /**
     * Returns the first caller field whose id maps, through the context data, to the given
     * repository field name. Returns null if none does.
     */
    private Document.FieldValue findFieldValueByContext(List<Document.FieldValue> fieldValues, ApplicationContext contextData, String fieldNameToFind) {
        //search the fieldValues list by field id, find the field-name in context data by that id.
        
        Document.FieldValue returnFieldValue = null;
        Iterator<Document.FieldValue> iterator = fieldValues.iterator();
        while(iterator.hasNext()){
            Document.FieldValue fieldValue = iterator.next();
            String fieldName = contextData.get(UcmInternalConstants.Context.getFieldNameKey(fieldValue.getId()));
            // compareTo throws on a null fieldName. Every field id therefore needs a name entry in
            // the context data.
            if (fieldNameToFind.compareTo(fieldName) == 0) {
                returnFieldValue = fieldValue;
                break;
            }
        }


        return returnFieldValue;
    }

}
