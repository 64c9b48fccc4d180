package oracle.imaging.repository.ucm;

import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.session.SessionContext;

public class UcmCopyDocumentImpl extends UcmRepositoryOperationImpl
{
  private final String IPM_COPY_DOCUMENT_SERVICE =  "IPM_COPY_DOCUMENT"; //NON-NLS
  
  public UcmCopyDocumentImpl(Connection.Details connectionDetails)
  {
    super(connectionDetails);
  }

  /**
   * Copy the given document to the given application using the AppFlds provided.
   * @param sourceDocument document to be copied
   * @param targetApplication target application to copy the document
   * @param fieldValues list of AppFlds used to copy
   * @param contextData application context for document
   * @param copyAnnotations flag to copy annotations
   * @return document Id from the new document created
   * @throws ImagingException if there is an error while copying the document
   */
  public String copyDocument(Document sourceDocument, Application targetApplication, List<Document.FieldValue> fieldValues, ApplicationContext contextData, boolean copyAnnotations) throws ImagingException
  {
    String applicationId = contextData.get("REPOSITORY_APP_ID");
    // Only the first part of the parsed imaging id is the repository content name.
    String repositoryDocId = UcmDocUtils.parseDocumentId(sourceDocument.getId())[0];

    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put("ipmAppId", applicationId);
    serviceParams.put("dDocName", repositoryDocId);

    // Runs before the null check below, so it must accept a null list.
    UcmDocUtils.verifyFieldValueIds(fieldValues, targetApplication);
    if (fieldValues != null)
    {
      for (Document.FieldValue fieldVal : fieldValues)
      {
        String fieldName = contextData.get(UcmInternalConstants.Context.getFieldNameKey(fieldVal.getId()));
        // Fields with no repository name mapped in the context are skipped silently, unlike
        // document creation, which rejects them.
        if (fieldName != null && !fieldName.isEmpty())
        {
          serviceParams.put(fieldName, getUcmAcceptableValue(fieldVal));
        }
      }
    }

    String userTenant = null;
    // The tenant is passed as null, so the copy runs as the admin with no user tenant.
    UcmRequest request = UcmRequest.createRequestForAdminWithTenant(connectionDetails, IPM_COPY_DOCUMENT_SERVICE, serviceParams, userTenant);

    // Forces English so the response text does not depend on the user locale.
    request.setForceEnglishUS(true);

    UcmResponse response = null;
    try
    {
      response = request.makeServiceCall();
    }
    catch (Exception e)
    {
      // Wrap any failure of the service call
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }

    // The new document name from the repository is combined with the target application id, not
    // the source one.
    String ucmdDocName = response.getLocalDataValue("dDocName");
    String ipmDocumentId = UcmDocUtils.getDocumentId(ucmdDocName, targetApplication.getId());
    return ipmDocumentId;
  }


}
