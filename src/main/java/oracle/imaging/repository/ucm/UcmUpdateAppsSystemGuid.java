/*
 * Asks the content server, through the IPM_UPDATE_APPS_GUID service, to associate this system's
 * GUID with a list of application IDs. The IDs go out as one comma-joined string. A negative
 * status code in the response becomes an ImagingException carrying the server's status message.
 * IDs the server reports as unknown are only logged as a warning, and timing log points wrap both
 * the whole method and the service call.
 */
package oracle.imaging.repository.ucm;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmUpdateAppsSystemGuid extends UcmRepositoryOperationImpl
{
    
    private static final String IPM_UPDATE_APPS_GUID_SERVICE = "IPM_UPDATE_APPS_GUID";
    private static final String SYSTEM_PARAM = "ipmSystem";
    private static final String RESPONSE_UNKNOWN_IDS = "UnknownAppIds";
    private static final String APPIDS_FIELD = "ipmUcmAppIds";
    /**
     * Logger used for the method and dependency timing points in execute; it belongs to each
     * instance.
     */
    protected IpmLogger localLogger = IpmLogger.getRepositoryLogger(this);
    
    public UcmUpdateAppsSystemGuid(final Connection.Details details, final RepositoryDetail repositoryDetail)
    {
        super(details, repositoryDetail);
    }
    
    public UcmUpdateAppsSystemGuid(final Connection.Details details)
    {
        super(details);
    }

    
    
    /**
     * @param repoAppIds List of application IDs 
     * @throws ImagingException
     */
    public void execute(final List<String> repoAppIds) throws ImagingException
    {
        final String methodName = "execute";
        // The method timing point opened here is closed in the outer finally, whether the call
        // succeeds or throws.
        TimingLogPoint methodLp = localLogger.logEnteringMethod(methodName, getClass());
        
        final String comma = ",";
        StringBuffer appIds = new StringBuffer();
        
        // build our list of input app Ids
        Iterator<String> appIter = repoAppIds.iterator();
        // A comma is appended only when another element follows, so ["A","B","C"] becomes "A,B,C"
        // with no trailing comma, and an empty list sends an empty string.
        while (appIter.hasNext())
        {
            appIds.append(appIter.next());
            if (appIter.hasNext())
            {
                appIds.append(comma);
            }
        }
        
        final String localSystemDesc = UcmAppUtils.getSystemGUID();
        Map<String,String> serviceParams = UcmRequest.createServiceParams();
        serviceParams.put(SYSTEM_PARAM, localSystemDesc);
        serviceParams.put(APPIDS_FIELD, appIds.toString());
        
        UcmRequest request = null;
        UcmResponse response = null;
        
        try
        {
            request = UcmRequest.createRequestForAdmin(connectionDetails, IPM_UPDATE_APPS_GUID_SERVICE, serviceParams);

            TimingLogPoint depLp = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
            try
            {
                response = request.makeServiceCall();
                
                // A negative status is treated as failure even though makeServiceCall returned
                // without throwing; the status message is used as the exception's message.
                if (response.getStatusCode() < 0)
                {
                    throw new ImagingException(SessionContext.getUserLocale(), response.getStatusMessage(), new String[]{});
                }
                
                // The name comes from the repository.secondaries connection detail and is used
                // only in the log messages below.
                String name = connectionDetails.get("repository.secondaries");
                localLogger.fine(depLp, "Repository " + "'" + name + "' instructed to associate System " +
                                        "GUID with these application IDs: " + appIds.toString() );

                // Get and log any unknown appIds detected by the server.
                String unknown = response.getLocalDataValue(RESPONSE_UNKNOWN_IDS);
                // Unknown IDs do not fail the call: they are logged as a warning and execute still
                // returns normally.
                if (unknown != null && unknown.length() > 0)
                {
                    localLogger.warning(depLp, "Repository " + "'" + name + "' did not know/update " +
                                               "these application IDs: " + unknown );
                }
            }
            catch (ServiceException e)
            {
                // Both exception types are logged against the dependency timing point before being
                // rethrown, with ServiceException converted to ImagingException first.
                logger.logException(depLp, e);
                throw UcmErrors.convertRepositoryError(e);
            }
            catch (ImagingException e)
            {
                logger.logException(depLp, e);
                throw e;
            }
            finally
            {
                // Closes the dependency timing point on every path, before the outer finally
                // closes the method timing point.
                localLogger.logExitingDependency(depLp);
            }
        }
        finally
        {
            localLogger.exiting(methodLp);
        }
    }
}
