/*
 * Creates, fetches, lists and deletes supporting content documents attached to a main imaging
 * document in the content server, each identified by the main document's dDocName plus a
 * caller-chosen key. Public methods first turn the main document GUID into a dDocName with
 * UcmDocUtils, then issue admin requests through UcmRequest. An existing item is found through the
 * supporting content info service, and the dID in its response both shows that the item exists and
 * addresses the later get-file and delete calls. Service failures reach the caller as
 * ImagingException.
 */
package oracle.imaging.repository.ucm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.AutoDeleteFileInputStream;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Holds no state of its own beyond the connection details kept by the base class, so each call
 * builds and sends fresh service requests.
 */
public class UcmSupportingContentImpl extends UcmRepositoryOperationImpl
{
    // Services
    private static final String GET_FILE_SERVICE =  "GET_FILE";
    /**
     * Content server services called by this class; all of them are sent as admin requests.
     */
    private static final String GET_SUPPORTINGCONTENT_INFO_SERVICE = "IPM_GET_SUPPORTINGCONTENT_INFO";
    private static final String CREATE_SUPPORTINGCONTENT_SERVICE = "IPM_CREATE_SUPPORTINGCONTENT_DOCUMENT";
    private static final String GET_SUPPORTINGCONTENT_KEYLIST_SERVICE = "IPM_GET_SUPPORTINGCONTENT_KEYLIST";
    private static final String IPM_DELETE_SUPCONTENT_SERVICE = "IPM_DELETE_SUPCONTENT";

    // Response metadata field names
    private static final String IPM_SUPPORTKEY = "supportkey";

    public UcmSupportingContentImpl(final Connection.Details connectionDetails, final RepositoryDetail reposDetail)
    {
        super(connectionDetails, reposDetail);
    }

    /**
     * A null or zero-length stream means delete, and any other stream means create. Create fails
     * with TCM-02037 when the key already has content, so replacing content takes two calls: one
     * with empty content to delete, then one with the new content.
     */
    public void setSupportingContent(final String mainDocumentGuid, final String key, final String fileName,
            final InputStream fileContent, final ApplicationContext contextData) throws ImagingException
    {
        try
        {
            // get the dDocName for the mainDocument
            final String dDocName = UcmDocUtils.getDDocName(mainDocumentGuid);

            // if have valid file content, check to make sure that there isn't already an
            // existing supporting content document for the given key. An existing doc with the
            // same name is a user error, and if supportingContent exists for this key, we
            // will not overwrite it, but throw this new ImagingException
            if ((fileContent != null ) && (UcmDocUtils.inputStreamSize(fileContent) > 0))
            {
                // The check runs before the create so that a key never ends up with two supporting
                // documents.
                verifyKeyNotExist(dDocName, key);
                createSupportingContentDocument(dDocName, key, fileName, fileContent, contextData);
            }
            else
            {
                // Deleting a key that has no content is a no-op, because deleteSupportingContent
                // returns early when the lookup yields no dID.
                deleteSupportingContent(dDocName, key);
            }
        }
        catch (IOException e)
        {
            // An IOException here comes from sizing the stream or from the upload inside
            // createSupportingContentDocument.
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    /**
     * Returns null when the key has no supporting content; otherwise the stream reads the file
     * that the GET_FILE call stored locally.
     */
    public InputStream getSupportingContent(final String mainDocGuid, final String key) throws ImagingException
    {
        final String dDocName = UcmDocUtils.getDDocName(mainDocGuid);
        return fetchSupportingContent(dDocName, key);
    }

    /**
     * Builds a map from key to file name out of the SCKEYS result set; if the set is absent the
     * map is empty.
     */
    public Map<String, String> getSupportingContentInformation(final String mainDocGuid) throws ImagingException
    {
        Map<String, String> info = new HashMap<String, String>();
        final String dDocName = UcmDocUtils.getDDocName(mainDocGuid);

        // Get the supporting content key list
        UcmResponse keyList = getSupportingContentKeyList(dDocName);

        // Get the key list from the response and iterate over each key, adding it to info
        DataResultSet keyRs = keyList.getDataResultSet("SCKEYS");
        if (keyRs != null)
        {
            for (DataObject keyResult : keyRs.getRows())
            {
                final String keyValue = (String)keyResult.get("ipmKey");
                final String fileName = (String)keyResult.get("fileName");

                // Rows whose key or file name is null or empty are skipped, so every map entry has
                // both parts.
                if ((keyValue != null) && (keyValue.isEmpty() == false)
                    && (fileName != null) && (fileName.isEmpty() == false))
                {
                    // If two rows share a key, the later row's file name replaces the earlier one.
                    info.put(keyValue, fileName);
                }
            }
        }

        return info;
    }

    /**
     * Uploads the stream first, then calls the create service, which refers to the uploaded file
     * by its server path. Returns the new document's dID, or an empty string when the upload gives
     * no server location and no create call is made.
     */
    private String createSupportingContentDocument(final String reposDocumentId, final String key,
            final String fileName, final InputStream fileContent, final ApplicationContext contextData)
            throws ImagingException
    {
        final String methodName = "createSupportingContentDocument";
        
        logger.log(Level.FINEST, "Entering {0}", methodName);
        
        String dId = "";
        final String docExt = UcmDocUtils.getFileExtension(fileName);
        String serverFileLocation = null;
        try
        {
            // The upload must come first, because primaryFile:path below needs its returned
            // location.
            serverFileLocation = uploadStreamToUcm(fileContent, docExt);
        }
        catch (IOException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        
        try
        {
            if (null != serverFileLocation)
            {
                // Get all the required parameters which need to be passed to UCM
                Map<String, String> serviceParams = UcmRequest.createServiceParams();
    
                final Date now = new Date();
                // The current time, encoded in the form the RIDC data model uses, becomes the
                // creation date.
                final String inDate = DataObjectEncodingUtils.encodeDate(now);
    
                String supportSecurityGroup = getRepositoryProperty("group.suptcontent");
                String supportDocType = getRepositoryProperty("doctype.suptcontent");
    
                final String docTitle = UcmDocUtils.getTitleFromFileName(fileName);
                // The title passed as the file name is limited to 79 minus the extension length
                // before the dot and extension are appended; for extension pdf the limit is 76,
                // and ".pdf" adds 4 more characters.
                final String docFileName = UcmDocUtils.getTitleFromFileName(fileName,
                                                                (79 - docExt.length()))
                                                                + "." + docExt;
    
                // The key travels under the fixed supportkey parameter here and again under the
                // field name configured as system.supportkey a few lines below.
                serviceParams.put(IPM_SUPPORTKEY, key);
                serviceParams.put("ipmParentName", reposDocumentId);
                // this is an internal metadata field for Imaging/WCC.. must pass this value to be set
                serviceParams.put("dDocAuthor", "IPM_SystemServiceUser"); 
                serviceParams.put("dDocTitle", docTitle);
                serviceParams.put("dExtension", docExt);
                serviceParams.put("dSecurityGroup", supportSecurityGroup);
                serviceParams.put("dDocType", supportDocType);
                serviceParams.put("dCreateDate", inDate);
    
                /* Primary file name and its uploaded location on the server */
                serviceParams.put("primaryFile", docFileName);
                serviceParams.put("primaryFile:path", serverFileLocation);
               
                // save the key in the configured supporting content key field
                serviceParams.put((getRepositoryProperty("system.supportkey")), key);
                // Adds the storage rule parameter from the application context, looked up under
                // the IpmAnnotationStorageRule name.
                UcmDocUtils.addStorageRule(contextData, serviceParams, "IpmAnnotationStorageRule");
                
                
                UcmDocUtils.addPrimaryFileFormat(serviceParams);
    
                // Imaging user name
                serviceParams.put("ipmUser", SessionContext.getUser().getName());
    
                String parentDocTenant = null;
                final UcmRequest request = UcmRequest.createRequestForAdminWithTenant(connectionDetails,
                                                                           CREATE_SUPPORTINGCONTENT_SERVICE,
                                                                           serviceParams,
                                                                           parentDocTenant);
                final UcmResponse response = request.makeServiceCall();
                // The dID of the newly created document is read from the response's local data.
                dId = response.getLocalDataValue("dID");
            }
            
        }
        catch (ServiceException e)
        {
            throw convertDocumentRepositoryError(e);
        }
        finally
        {
            logger.log(Level.FINEST, "Exiting {0}", methodName);
        }

        return dId;
    }

    /**
     * Looks up the item for this parent and key, then calls the delete service with its dID, the
     * current user and the key.
     */
    private void deleteSupportingContent(final String reposDocumentId, final String key) throws ImagingException
    {
        final String methodName = "deleteSupportingContent";
        
        logger.log(Level.FINEST, "Entering {0}", methodName);
        try
        {
            UcmResponse response = getSupportingContentResponse(reposDocumentId, key);
            final String dId = response.getLocalDataValue("dID");

            // nothing to delete, so return
            if ((dId == null) || (dId.length() == 0))
            {
                return;
            }

            /*
             * Now call the service IPM_DELETE_SUPCONTENT with dID
             */
            Map<String,String> serviceParams = UcmRequest.createServiceParams();
            serviceParams.put("dID", dId.toString());
            serviceParams.put("ipmUser", SessionContext.getUser().getName());

            // the delete service also needs the supporting content key
            serviceParams.put(IPM_SUPPORTKEY, key);

            final UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,
                                                              IPM_DELETE_SUPCONTENT_SERVICE,
                                                              serviceParams);
            request.makeServiceCall();
        }
        catch (ServiceException e)
        {
            throw UcmErrors.convertRepositoryError(e);
        }
        finally
        {
            logger.log(Level.FINEST, "Exiting {0}", methodName);
        }
    }

    /**
     * Resolves the dID for the key, then requests the rendition named "Sup" followed by the key;
     * for key receipt the rendition is Supreceipt. Returns null when no dID is found.
     */
    private InputStream fetchSupportingContent(final String reposDocumentId, final String key) throws ImagingException
    {
        final String methodName = "fetchSupportingContent";
        
        logger.log(Level.FINEST, "Entering {0}", methodName);

        InputStream supportContent = null;
        try
        {
            final String dId = getSupportingContentId(reposDocumentId, key);

            // nothing to fetch, return null
            if ((dId == null) || (dId.length() <= 0))
            {
                return null;
            }

            /*
             * Get file details from UCM server
             */
            Map<String,String> serviceParams = UcmRequest.createServiceParams();
            serviceParams.put("dID", dId.toString());
            serviceParams.put("Rendition", "Sup" + key);

            final UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, GET_FILE_SERVICE, serviceParams);
            final UcmResponse response = request.makeServiceCall();

            try
            {
                // The response must have stored the file locally; if that location cannot be
                // opened, a FileNotFoundException follows and is wrapped below.
                supportContent = new AutoDeleteFileInputStream(response.getFileStorageLocation());
            }
            catch (FileNotFoundException e)
            {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
        }
        catch (ServiceException e)
        {
            throw UcmErrors.convertRepositoryError(e);
        }
        finally
        {
            logger.log(Level.FINEST, "Exiting {0}", methodName);
        }

        return supportContent;
    }


    /**
     * A key may in fact exist and caught and ignored in processing. However if the key does
     * exist, assume that it is a user error and thrown as an ImagingException
     * @param reposDocumentId
     * @param key
     * @throws ImagingException
     */
    private void verifyKeyNotExist(final String reposDocumentId, final String key) throws ImagingException
    {
        final String methodName = "verifyKeyNotExist";
        
        logger.log(Level.FINEST, "Entering {0}", methodName);

        // Any non-empty dID means content already exists for the key, which raises TCM-02037 with
        // no message arguments; on that path the exit log line is not written.
        final String supportingId = getSupportingContentId(reposDocumentId, key);
        if ((supportingId != null) && supportingId.length() > 0)
        {
            // supporting content already exists for this key
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02037", new String[]{});
        }

        logger.log(Level.FINEST, "Exiting {0}", methodName);
    }

    /**
     * Returns the dID from the info service response, or an empty string when the response's dID
     * is empty.
     */
    private String getSupportingContentId(final String repositoryDocId, final String key) throws ImagingException
    {
        final String methodName = "getSupportingContentId";
        
        logger.log(Level.FINEST, "Entering {0}", methodName);

        String dID = "";
        try
        {
            final UcmResponse response = getSupportingContentResponse(repositoryDocId, key);

            if (!response.getLocalDataValue("dID").isEmpty())
            {
                dID = response.getLocalDataValue("dID");
            }
        }
        finally
        {
            logger.log(Level.FINEST, "Exiting {0}", methodName);
        }
        return dID;
    }

    
    /**
     * Shared lookup that sends the parent dDocName and the key to the info service. Both the
     * existence check and the delete path read dID from the response it returns.
     */
    private UcmResponse getSupportingContentResponse(final String repositoryDocId, final String key)
            throws ImagingException
    {
        final String methodName = "getSupportingContentResponse";
        
        logger.log(Level.FINEST, "Entering {0}", methodName);

        Map<String, String> serviceParams = UcmRequest.createServiceParams();
        serviceParams.put("ipmParentName", repositoryDocId);
        serviceParams.put(IPM_SUPPORTKEY, key);

        try
        {
            final UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,
                                                              GET_SUPPORTINGCONTENT_INFO_SERVICE,
                                                              serviceParams);
            return request.makeServiceCall();
        }
        catch (ServiceException e)
        {
            throw UcmErrors.convertRepositoryError(e);
        }
        finally
        {
            logger.log(Level.FINEST, "Exiting {0}", methodName);
        }
    }

    /**
     * Returns the raw key list response; callers read the SCKEYS result set from it, as
     * getSupportingContentInformation does.
     */
    public UcmResponse getSupportingContentKeyList(final String repositoryDocId) throws ImagingException
    {
        final String methodName = "getSupportingContentKeyList";
        
        logger.log(Level.FINEST, "Entering {0}", methodName);

        Map<String,String> serviceParams = UcmRequest.createServiceParams();
        serviceParams.put("ipmParentName", repositoryDocId);

        try
        {
            final UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,
                                                              GET_SUPPORTINGCONTENT_KEYLIST_SERVICE,
                                                              serviceParams);
            return request.makeServiceCall();
        }
        catch (ServiceException e)
        {
            throw UcmErrors.convertRepositoryError(e);
        }
        finally
        {
            logger.log(Level.FINEST, "Exiting {0}", methodName);
        }
    }
}
