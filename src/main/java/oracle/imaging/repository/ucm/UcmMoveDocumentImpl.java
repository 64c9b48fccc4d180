/*
 * Moves a document from its current application to a target application through the move service,
 * acting as the session user. The source document id is split into its repository name and source
 * application id. The target application id comes from the context, and the new field values are
 * sent as parameters keyed by repository column name. The result is a new document id built from
 * the returned repository name and the target application's id.
 */
package oracle.imaging.repository.ucm;

import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.session.SessionContext;

public class UcmMoveDocumentImpl extends UcmRepositoryOperationImpl
{
  private final String IPM_MOVE_DOCUMENT_SERVICE = "IPM_MOVE_DOCUMENT";

  public UcmMoveDocumentImpl(Connection.Details connectionDetails)
  {
    super(connectionDetails);
  }

  /**
   * Move document from source application to target application. Returns the document id in target application.
   */
  public String moveDocumentTo(Document sourceDocument, Application targetApplication,
      List<Document.FieldValue> fieldValues, ApplicationContext contextData) throws ImagingException
  {
    // targetApplication is what we want app id to be
    String applicationId = contextData.get("REPOSITORY_APP_ID");

    // Element 0 is the repository document name and element 1 is the id of the application the
    // document comes from.
    String[] parsedId = UcmDocUtils.parseDocumentId(sourceDocument.getId());
    String repositoryDocId = parsedId[0];
    String appIdFrom = parsedId[1];

    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put("ipmAppId", applicationId);
    serviceParams.put("dDocName", repositoryDocId);
    serviceParams.put("ipmAppIdFrom", appIdFrom);

    // Checks the field value ids against the target application before any of them are mapped to
    // parameters.
    UcmDocUtils.verifyFieldValueIds(fieldValues, targetApplication);

    if (fieldValues != null)
    {
      for (Document.FieldValue fieldVal : fieldValues)
      {
        // Values whose id has no mapped column name, or an empty one, are not sent.
        String fieldName = contextData.get(UcmInternalConstants.Context.getFieldNameKey(fieldVal.getId()));
        if (fieldName != null && !fieldName.isEmpty()) // skip fields that have no repository field name
          serviceParams.put(fieldName, getUcmAcceptableValue(fieldVal));
      }
    }

    String userName = SessionContext.getUser().getName();
    String userTenant = SessionContext.getUser().getTenantName();
    UcmRequest request = new UcmRequest(connectionDetails, userName, userTenant, IPM_MOVE_DOCUMENT_SERVICE,
        serviceParams);
    // Forces the request locale to English (US) instead of the user's locale.
    request.setForceEnglishUS(true); // force the request locale to English (US)

    UcmResponse response = null;

    try
    {
      response = request.makeServiceCall();
    }
    catch (Exception e)
    {
      // Every failure of the call, service or otherwise, is wrapped with the session user's
      // locale.
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }

    String ucmdDocName = response.getLocalDataValue("dDocName");
    // The new id pairs the returned repository name with the target application's id.
    String ipmDocumentId = UcmDocUtils.getDocumentId(ucmdDocName, targetApplication.getId());
    return ipmDocumentId;
  }
}
