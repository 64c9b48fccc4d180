/*
 * Deletes an application's repository counterpart with one admin service call, identified by the
 * REPOSITORY_APP_ID from its context. A timeout is not taken as failure; the code then polls
 * IPM_APP_EXISTS until the repository reports the application gone or the polling gives up.
 * Repository errors about stored documents or a locked application become their own imaging error
 * codes.
 */
package oracle.imaging.repository.ucm;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmDeleteApplicationImpl extends UcmRepositoryOperationImpl
{
  private static final String DELETE_APP_SERVICE = "IPM_DELETE_APPLICATION";

  public UcmDeleteApplicationImpl(Connection.Details connectionDetails)
  {
    super(connectionDetails);
  }

  /**
   * Send a delete application request to the repository
   * 
   * @param contextData application context data
   * @throws ImagingException if there is an error for delete of the application
   */
  void deleteApplication(ApplicationContext contextData) throws ImagingException
  {
    final String methodName = "deleteApplication"; //NON-NLS
    logger.log(Level.FINEST, "Entering {0}", methodName);
    
    // A null or empty context cannot name an application, so it fails with TCM-00026 before any
    // request is built.
    if (contextData == null || contextData.isEmpty())
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[] {});
    }


    String appId = contextData.get("REPOSITORY_APP_ID");
    // The underlying repository has no notion of the application id, it may not have existed
    if (appId == null || appId.isEmpty())
      return;

    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put("ipmAppId", appId);

    UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, DELETE_APP_SERVICE, serviceParams);
    request.setTimeout(getAppTimeout()); // app operations require a longer timeout
    
    try
    {
      request.makeServiceCall();
    }
    catch (ServiceException e)
    {
      // Only these two repository codes get dedicated messages: TCM-01018 when the application
      // still holds documents, TCM-01019 when another application operation holds the lock.
      Map<Integer, UcmErrors.Conversion> conversions = new HashMap<Integer, UcmErrors.Conversion>();
      
      UcmErrors.Conversion hasDocuments = new UcmErrors.Conversion("TCM-01018");
      conversions.put(UcmErrors.IPM_APP_CONTAINS_DOCUMENTS, hasDocuments);
      
      UcmErrors.Conversion appBusy = new UcmErrors.Conversion("TCM-01019");
      conversions.put(UcmErrors.IPM_APP_OPERATION_LOCKED, appBusy);
      
      throw UcmErrors.convertRepositoryError(e, conversions);
    }
    catch (ImagingException e)
    {
      // A timeout may mean the deletion is still running on the server, so the code waits for it
      // rather than failing; other imaging errors pass through unchanged.
      if (UcmErrors.isTimeout(e))
      {
        waitForAppDeletion(serviceParams);
      }
      else
      {
        throw e;
      }
    }
    finally
    {
      logger.log(Level.FINEST, "Exiting {0}", methodName);
    }
  }

  // Poll the repository until the app is deleted
  private void waitForAppDeletion(Map<String, String> serviceParams) throws ImagingException
  {
    // check for status of the application
    int attemptedCount = 0;
    // Each pass sleeps 2003 ms before the check. attemptedCount runs 0 to 6 over seven existence
    // checks, and the eighth pass throws TCM-01021 after its sleep, roughly 16 seconds in all.
    boolean appIsDeleted = false;
    do
    {
      try
      {
        Thread.sleep(2003);
      }
      catch (InterruptedException f)
      {
        // An interrupted sleep is logged and polling goes on with the next check.
        ExceptionHandler.logAndIgnoreException(f);
      }
      if (attemptedCount > 6)
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-01021", new String[] {});

      attemptedCount++;

      // The same ipmAppId parameters used for the delete identify the application to check.
      UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, "IPM_APP_EXISTS", serviceParams);
      try
      {
        UcmResponse response = request.makeServiceCall();

        // When ipmAppExists is absent from the response, the default of false counts the
        // application as deleted.
        if (! response.getLocalDataValueAsBoolean("ipmAppExists", false))
        {
          appIsDeleted = true;
        }
      }
      catch (ServiceException e)
      {
        UcmErrors.convertRepositoryError(e);
      }
    }
    while (! appIsDeleted);
  }
}
