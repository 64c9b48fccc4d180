package oracle.imaging.repository.ucm;

import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.ValidationException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmCreateApplicationImpl extends UcmRepositoryOperationImpl
{
  private static final String LOCAL_APP_NAME = "ApplicationName";
  private static final String APP_DATA_NAME  = "ApplicationData";

  private static final String CREATE_APP_SERVICE      = "IPM_CREATE_APPLICATION";
  private static final String POST_CREATE_APP_SERVICE = "IPM_MODIFY_APPLICATION_ID";

  public UcmCreateApplicationImpl(Connection.Details connectionDetails)
  {
    super(connectionDetails);
  }

  /**
   * Create an application in the underlying repository
   * 
   * @param application internal application object
   * @return ApplicationContextData with repository info
   * @throws ImagingException for general errors
   * @throws ValidationException for validation errors
   */
  ApplicationContext createApplication(Application application) throws ImagingException, ValidationException
  {
    final String methodName = "createApplication"; //NON-NLS   
    TimingLogPoint lp = logger.entering(getClass(),methodName);
    ApplicationContext contextData = null;
    try
    {
      Map<String, String> serviceParams = UcmRequest.createServiceParams();
      serviceParams.put(LOCAL_APP_NAME, application.getName());
      serviceParams.put("ipmSystemGuid", UcmAppUtils.getSystemGUID());

      TransferFile appDefFile = UcmAppUtils.getApplicationTransferFile(application);

      UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, CREATE_APP_SERVICE, serviceParams, appDefFile, APP_DATA_NAME);
      // Application operations use the longer application timeout instead of the default one.
      request.setTimeout(getAppTimeout());
      UcmResponse response = request.makeServiceCall();

      // Update the context data and add a warning if there is one
      contextData = UcmAppUtils.getContextData(application, response);
      // A warning in the response is carried in the context data rather than failing creation.
      UcmAppUtils.addWarningMessageIfPresent(contextData, response);

      // Update the context data context field entries
      UcmResponse.RecordSet appFieldsRS = response.getRecordSet("IpmAppFields");
      UcmAppUtils.updateContextFieldEntries(application.getFieldDefinitions(), contextData, appFieldsRS);

      return contextData;
    }
    catch (ImagingException e)
    {
      // Rethrown as is so the catch-all below does not wrap an ImagingException a second time.
      throw e;
    }
    catch (ServiceException e)
    {
      // Repository service errors are mapped to imaging errors with the cause kept.
      throw convertRepositoryErrorWithCause(e);
    }
    catch (Exception e)
    {
      // Wrap any other failure
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(lp);
    }
  }

  /**
   * This method initializes the application after the underlying repository
   * has created the new application. It will use the contextData passed in
   * to be used at this time.
   * 
   * @param contextData
   * @throws ImagingException
   */
  void postCreateApplication(ApplicationContext contextData) throws ImagingException
  {
    final String methodName = "postCreateApplication"; //NON-NLS
    TimingLogPoint lp = logger.entering(getClass(),methodName);
    
    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put("ipmAppId"      , contextData.get("REPOSITORY_APP_ID"));
    // The imaging application id is sent as its decimal string.
    serviceParams.put("ipmImagingAppId"     , contextData.getAppId() + ""); //NON-NLS
    serviceParams.put("ipmViewerUrlFormat", contextData.get("IPM_VIEWER_URL_FORMAT")); //NON-NLS

    try
    {
      // retry several times if the repository call fails
      int attemptedCount = 0;
      boolean success = false;
      
      // Up to ten tries spaced about one second apart, so a failure can take roughly ten seconds
      // before it surfaces.
      do 
      {
        // Update the application id in the repository
        try
        {
          UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, POST_CREATE_APP_SERVICE, serviceParams);
          request.makeServiceCall();
          
          success = true;
        }
        catch (ServiceException e)
        {
          attemptedCount++;
          
          try
          {
            Thread.sleep(987);
          }
          catch (InterruptedException f)
          {
            // An interrupt only shortens the pause; the retry count still decides when to stop.
            ExceptionHandler.logAndIgnoreException(lp, f);
          }
          
          // rethrow the exception after ten failed attempts
          if (attemptedCount >= 10)
          {
            // Only ServiceException is retried; any other exception leaves the loop on the first
            // failure.
            throw UcmErrors.convertRepositoryError(e);
          }
        }
      }
      while (! success);
    }
    finally
    {
      logger.exiting(lp);
    }
  }
}
