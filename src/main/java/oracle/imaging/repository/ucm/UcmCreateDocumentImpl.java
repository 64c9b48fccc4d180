package oracle.imaging.repository.ucm;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmCreateDocumentImpl extends UcmRepositoryOperationImpl
{
  public UcmCreateDocumentImpl(Connection.Details connectionDetails, RepositoryDetail reposDetail)
  {
    super(connectionDetails, reposDetail);
  }

  /**
   * Create a new document in the repository by uploading the file
   * and then checking in the content.
   *
   * @param stream content to use
   * @param fileName to use on the server, will be truncated if longer than 80 characters
   * @param fieldValues list of fields to assign, may be null
   * @param appGenBatchId
   * @param appGenBatchSeq
   * @param contextData from the application
   * @param application with names of fields
   * @param uploadTimeout timeout for the upload and check in
   * @return ipm document Id, always returns may throw an exception if there is no result
   * @throws ImagingException for errors uploading the file or checking in the content
   */
  public String createDocument(InputStream stream, String fileName,
      List<Document.FieldValue> fieldValues, long appGenBatchId, long appGenBatchSeq, ApplicationContext contextData,
      Application application, int uploadTimeout) throws ImagingException
  {
    // Upload the file to the repository
    String docExt = UcmDocUtils.getFileExtension(fileName);
    String uploadFileLocation = null;
    try
    {
      uploadFileLocation = uploadStreamToUcm(stream, docExt, uploadTimeout);
    }
    catch (IOException ex)
    {
      throw new ImagingException(SessionContext.getUserLocale(), ex);
    }

    // Check in the new document
    String applicationId = contextData.get("REPOSITORY_APP_ID");
    String appSecurityGroup = contextData.get("IpmSecurityGroupAppDocuments");
    String appDocType = getRepositoryProperty("doctype.application");

    String docTitle = UcmDocUtils.getTitleFromFileName(fileName);
    // Keeps the name within 80 characters: 79 minus the extension length plus the dot. For "pdf"
    // the base name is cut to 76 characters.
    String docFileName = UcmDocUtils.getTitleFromFileName(fileName, 79 - docExt.length()) + "." + docExt;

    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    UcmDocUtils.addAutoNumberProps(getRepositoryProperty("config.autoprefix"), serviceParams);
    serviceParams.put("dDocAuthor",  SessionContext.getUser().getName());
    serviceParams.put("dDocTitle",   docTitle);
    serviceParams.put("dExtension",  docExt);
    serviceParams.put("dSecurityGroup",   appSecurityGroup);
    serviceParams.put("dDocType",    appDocType);
    UcmDocUtils.addStorageRule(contextData, serviceParams, "IpmInitialStorageRule");
    UcmDocUtils.addProfileTrigger(contextData, repositoryDetail, serviceParams); 
    serviceParams.put("primaryFile", docFileName);
    serviceParams.put("primaryFile:path", uploadFileLocation);
    serviceParams.put(getRepositoryProperty("system.appId"), applicationId);

    String batchIdValue = "";
    String batchSeqValue = "";
    // Batch id must be positive and sequence zero or more; otherwise an empty value is sent so the
    // fields are still present.
    if (appGenBatchId > 0)
      batchIdValue = Long.valueOf(appGenBatchId).toString();
    if (appGenBatchSeq > -1)
      batchSeqValue = Long.valueOf(appGenBatchSeq).toString();
    serviceParams.put(getRepositoryProperty("system.batchId"), batchIdValue);
    serviceParams.put(getRepositoryProperty("system.batchSeq"), batchSeqValue);

    UcmDocUtils.addPrimaryFileFormat(serviceParams);

    // Fast check-in is requested only when the application enables it.
    if (application.getProperties().isFastCheckIn())
    {
      serviceParams.put("useFastCheckin", "true");
    }

    if ( fieldValues != null)
    {
      verifyFieldValueIds(fieldValues, application);
      for (Document.FieldValue fieldVal : fieldValues)
      {
        String key = contextData.get(UcmInternalConstants.Context.getFieldNameKey(fieldVal.getId()));
        // make sure this is a property we know about, otherwise the file
        // would still be uploaded, but the document can never be checked in.
        if (null != key && ! key.isEmpty())
        {
          serviceParams.put(key, getUcmAcceptableValue(fieldVal));
        }
        else
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-02023", new String[] {fieldVal.getName(), String.valueOf(fieldVal.getId())});
      }
    }

    String userName   = SessionContext.getUser().getName();
    String userTenant = SessionContext.getUser().getTenantName();

    UcmRequest request = new UcmRequest(connectionDetails, userName, userTenant, "CHECKIN_NEW", serviceParams);
    request.setTimeout(uploadTimeout);
    request.setForceEnglishUS(true);

    try
    {
      UcmResponse response = request.makeServiceCall();

      // If There is no data, then bail out now
      if (! response.hasData() )
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00789", new String[] {});

      String ucmdDocName = response.getLocalDataValue("dDocName");
      String ipmDocumentId = UcmDocUtils.getDocumentId(ucmdDocName, application.getId());
      return ipmDocumentId;
    }
    catch (ServiceException e)
    {
      throw convertDocumentRepositoryError(e);
    }
  }
  
  // Fill in missing field ids by matching the field names against the application's definitions
  private void verifyFieldValueIds(List<Document.FieldValue> fieldValues, Application application)
  {
    for (Document.FieldValue fieldValue : fieldValues)
    {
      // Only ids of zero or less are resolved, by case-insensitive name match; the first matching
      // definition wins.
      if (fieldValue.getId() <= 0)
      {
        for (Application.FieldDefinition fieldDef : application.getFieldDefinitions())
        {
          if (fieldValue.getName().equalsIgnoreCase(fieldDef.getName()))
          {
            fieldValue.setId(fieldDef.getId());
            break;
          }
        }
      }
      
      if (fieldValue.getId() <= 0)
      {
      }
    }
  }
}
