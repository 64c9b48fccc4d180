/*
 * Fetches application data from the content server: listApplications returns the applications
 * registered under this system's GUID as NameId pairs, and getAppInfo loads one application's
 * repository settings into an ApplicationContext. Both methods follow the same sequence. They
 * build the service parameters, create an admin request, and time the service call with a
 * dependency log point. Any ServiceException becomes an ImagingException. Then they read the
 * response. The method-level timing point opened on entry is closed in an outer finally, so it is
 * logged whether the method returns or throws.
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmListApplications extends UcmRepositoryOperationImpl
{
  /**
   * Service that lists applications; its reply carries them in the APPLICATIONS result set.
   */
  private static final String LIST_APPLICATIONS_SERVICE = "IPM_LIST_APPLICATIONS";
  /**
   * Request parameter that carries this system's GUID to the listing service.
   */
  private static final String SYSTEM_PARAM = "ipmSystem";
  private static final String APPS_RESULTSET = "APPLICATIONS";
  private static final String APPNAME_FIELD = "appName";
  private static final String UCMID_FIELD = "appId";

  /**
   * Service and parameter used by getAppInfo to load a single application by its repository id.
   */
  private static final String IPM_APP_INFO = "IPM_APP_INFO";
  private static final String APPID_PARAM = "ipmAppId";

  /** Logger for this class */
  protected IpmLogger localLogger = IpmLogger.getRepositoryLogger(this);

  public UcmListApplications(Connection.Details details, RepositoryDetail repositoryDetail)
  {
    super(details, repositoryDetail);
  }

  public UcmListApplications(Connection.Details details)
  {
    super(details);
  }
  
  /**
   * Returns one NameId per row of the APPLICATIONS result set, in row order, or an empty list when
   * getRows gives null or no rows.
   */
  public List<NameId> listApplications() throws ImagingException
  {
    String methodName = "execute";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());

    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put(SYSTEM_PARAM, UcmAppUtils.getSystemGUID());
    
    UcmRequest request = null;
    UcmResponse response = null;

    try
    {
      // Issued as an admin request, not on behalf of a session user.
      request = UcmRequest.createRequestForAdmin(connectionDetails, LIST_APPLICATIONS_SERVICE, serviceParams);
      TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
      try
      {
        response = request.makeServiceCall();
      }
      catch (ServiceException e)
      {
        logger.logException(lp1, e);
        // The finally below still closes the dependency timing point before this exception leaves
        // the method.
        throw UcmErrors.convertRepositoryError(e);
      }
      finally
      {
        localLogger.logExitingDependency(lp1);
      }

      // The expected result is a list of applications. Put them into a list of names and ids.
      DataResultSet docInfoRs = response.getDataResultSet(APPS_RESULTSET);
      List<DataObject> rows = docInfoRs.getRows();

      if (rows != null && !rows.isEmpty())
      {
        List<NameId> apps = new ArrayList<NameId>(rows.size());
        for (DataObject row : rows)
        {
          // An empty appId string leaves the id at 0: a row with appId "" and appName "X" becomes
          // NameId(0, "X"), while appId "42" becomes 42.
          Long ucmId = 0L;
          String ucmIdStr = (String) row.get(UCMID_FIELD);
          if (!ucmIdStr.isEmpty())
            ucmId = Long.parseLong(ucmIdStr);
          String appName = (String) row.get(APPNAME_FIELD);
          
          NameId nameId = new NameId(ucmId, appName);
          apps.add(nameId);
        }

        return apps;
      }

      return Collections.<NameId> emptyList();
    }
    finally
    {
      localLogger.exiting(lp);
    }
  }

  /**
   * return the context with the application data filled in.
   */
  public ApplicationContext getAppInfo(long ucmId, Application application) throws ImagingException
  {
    String methodName = "getAppInfo";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    
    Map<String, String> serviceParams = UcmRequest.createServiceParams();    
    // The repository id is sent as decimal text, so 1234 becomes "1234".
    serviceParams.put(APPID_PARAM, String.valueOf(ucmId));

    UcmRequest request = null;
    UcmResponse response = null;

    try
    {
      request = UcmRequest.createRequestForAdmin(connectionDetails, IPM_APP_INFO, serviceParams);
      TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
      try
      {
        response = request.makeServiceCall();
      }
      catch (ServiceException e)
      {
        logger.logException(lp1, e);
        throw UcmErrors.convertRepositoryError(e);
      }
      finally
      {
        localLogger.logExitingDependency(lp1);
      }
      
      // Builds the context from the reply first. The IpmAppFields record set then updates the
      // field entries for each of the application's field definitions in that same context object.
      ApplicationContext contextData = UcmAppUtils.getContextData(application, response);
      UcmResponse.RecordSet appFieldsRS = response.getRecordSet("IpmAppFields");
      UcmAppUtils.updateContextFieldEntries(application.getFieldDefinitions(), contextData, appFieldsRS);
      
      return contextData;
    }
    finally
    {
      localLogger.exiting(lp);
    }
  }
}
