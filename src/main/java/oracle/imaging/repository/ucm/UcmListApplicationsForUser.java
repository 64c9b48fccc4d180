/*
 * Lists the applications that a named user can reach with a given permission, returned as NameId
 * pairs. Unlike the admin listing, the request carries the supplied user and tenant, plus the
 * system GUID and permission string as service parameters. The service call is timed,
 * ServiceException is converted to ImagingException, and each row of the APPLICATIONS result set
 * is mapped to a NameId.
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.RepositoryDetail;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmListApplicationsForUser extends UcmRepositoryOperationImpl
{
  private static final String LIST_APPLICATIONS_SERVICE = "IPM_LIST_APPLICATIONS_FOR_USER";
  private static final String SYSTEM_PARAM = "ipmSystem";
  /**
   * Parameter that carries the caller's permission string to the service.
   */
  private static final String USERPERM_PARAM = "ipmUserPermission";
  private static final String RESULTSET = "APPLICATIONS";
  private static final String APPNAME_FIELD = "appName";
  /**
   * Column holding the application id in this service's reply, read instead of the appId column
   * used by the admin listing.
   */
  private static final String IMAGINGID_FIELD = "imagingId";

  /** Logger for this class */
  protected IpmLogger localLogger = IpmLogger.getRepositoryLogger(this);

  public UcmListApplicationsForUser(Connection.Details details, RepositoryDetail repositoryDetail)
  {
    super(details, repositoryDetail);
  }
  
  public UcmListApplicationsForUser(Connection.Details details)
  {
    super(details);
  }
  
  /**
   * Returns one NameId per result row in row order, or an empty list when there are no rows.
   */
  public List<NameId> execute(String user, String userTenant, String permission) throws ImagingException
  {
    String methodName = "execute";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());

    Map<String, String> serviceParams = UcmRequest.createServiceParams();    
    serviceParams.put(SYSTEM_PARAM, UcmAppUtils.getSystemGUID());
    // pass the permission param in the UCM service call
    serviceParams.put(USERPERM_PARAM, permission);

    UcmRequest request = null;
    UcmResponse response = null;

    try
    {
      // Built with the supplied user and tenant rather than through createRequestForAdmin.
      request = new UcmRequest(connectionDetails, user, userTenant, LIST_APPLICATIONS_SERVICE, serviceParams);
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

      // The expected result is a list of applications. Put them into a list of names and ids.
      DataResultSet docInfoRs = response.getDataResultSet(RESULTSET);
      List<DataObject> rows = docInfoRs.getRows();

      if (rows != null && !rows.isEmpty())
      {
        List<NameId> apps = new ArrayList<NameId>(rows.size());
        for (DataObject row : rows)
        {
          // An empty imagingId leaves the id at 0, while "7" becomes 7.
          Long id = 0L;
          String imagingId = (String) row.get(IMAGINGID_FIELD);
          if (!imagingId.isEmpty())
           id = Long.parseLong(imagingId);
          String name = (String) row.get(APPNAME_FIELD);
          NameId nameId = new NameId(id, name);
          apps.add(nameId);
        }

        return apps;
      }

      return Collections.<NameId> emptyList();
    }
    finally
    {
      // Closes the method timing point on both the return and the exception paths.
      localLogger.exiting(lp);
    }
  }
}
