package oracle.imaging.repository.ucm;

import java.util.HashMap;
import java.util.Map;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Handles the locking and unlocking of documents in a UCM repository.
 * 
 */
public class UcmLockUnlockDocumentImpl extends UcmRepositoryOperationImpl
{
  public UcmLockUnlockDocumentImpl(Connection.Details connectionDetails)
  {
    super(connectionDetails);
  }

  /**
   * Lock the specified document in a UCM document repository. The document is locked by the current user. Throws an
   * ImagingException if the document is already locked or if there is a problem locking.
   */
  public void lockDocument(String documentId) throws ImagingException
  {
    // Maps the imaging document id to the repository content name that the lock service keys on.
    String dDocName = UcmDocUtils.getDDocName(documentId);
    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put("dDocName", dDocName);

    // The lock is taken in the session user's name, which later decides who may unlock without
    // lockAdmin.
    String userName = SessionContext.getUser().getName();
    String userTenant = SessionContext.getUser().getTenantName();
    UcmRequest request = new UcmRequest(connectionDetails, userName, userTenant, "IPM_LOCK_DOCUMENT", serviceParams);

    try
    {
      request.makeServiceCall();
    }
    catch (ServiceException e)
    {
      // -18 and -20 may both refer to a bad doc id, so cover both cases.
      Map<Integer, UcmErrors.Conversion> conversions = new HashMap<Integer, UcmErrors.Conversion>();
      UcmErrors.Conversion notFound = new UcmErrors.Conversion("TCM-02001", new String[] { documentId });
      conversions.put(UcmErrors.RESOURCE_INSUFFICIENT_PRIVILEGE, notFound);
      conversions.put(UcmErrors.RESOURCE_CANNOT_ACCESS, notFound);

      // the lock failed. Determine if it was because the doc was already locked
      UcmErrors.Conversion locked = new UcmErrors.Conversion(true, "TCM-02004",
          new String[] { "dCheckoutUser" });
      conversions.put(UcmErrors.IPM_DOCUMENT_LOCKED, locked);

      // or because it could not be locked for some other reason
      UcmErrors.Conversion cantLock = new UcmErrors.Conversion("TCM-02005");
      conversions.put(UcmErrors.IPM_COULD_NOT_LOCK, cantLock);

      throw UcmErrors.convertRepositoryError(e, conversions);
    }
  }

  /**
   * Unlock the specified document in a UCM document repository. The document is unlocked by the current user, or by
   * the lock admin when lockAdmin is set. Throws an ImagingException if the document is locked by another user or if
   * there is a problem unlocking.
   */
  public void unlockDocument(String documentId, boolean lockAdmin) throws ImagingException
  {
    String dDocName = UcmDocUtils.getDDocName(documentId);
    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put("dDocName", dDocName);

    // Null user and tenant send the request without a user identity, used when lockAdmin is set to
    // release a lock held by anyone.
    String userName = null;
    String userTenant = null;

    if (!lockAdmin)
    {
      userName = SessionContext.getUser().getName();
      userTenant = SessionContext.getUser().getTenantName();
    }

    UcmRequest request = new UcmRequest(connectionDetails, userName, userTenant,
        "IPM_UNLOCK_DOCUMENT", serviceParams);

    try
    {
      request.makeServiceCall();
    }
    catch (ServiceException e)
    {
      Map<Integer, UcmErrors.Conversion> conversions = new HashMap<Integer, UcmErrors.Conversion>();
      UcmErrors.Conversion couldNotUnlock = new UcmErrors.Conversion("TCM-02007");
      conversions.put(UcmErrors.IPM_COULD_NOT_UNLOCK, couldNotUnlock);

      // the unlock failed. Determine if it was because the doc was locked
      UcmErrors.Conversion locked = new UcmErrors.Conversion(true, "TCM-02006",
          new String[] { "dCheckoutUser" });
      conversions.put(UcmErrors.IPM_DOCUMENT_LOCKED, locked);

      throw UcmErrors.convertRepositoryError(e, conversions);
    }
  }
}
