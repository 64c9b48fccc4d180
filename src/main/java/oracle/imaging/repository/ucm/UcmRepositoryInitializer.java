package oracle.imaging.repository.ucm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingFaultDetail;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.MachinePort;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.repository.RepositoryInitializer;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * <p>Implements {@link RepositoryInitializer} for the Universal Content Management
 * repository type.</p>
 */
public class UcmRepositoryInitializer extends RepositoryInitializer
{

    /**
     * Stays NONE until a successful capability check reports a product version.
     */
    RepositoryDetail.TYPE type = RepositoryDetail.TYPE.NONE;

    public UcmRepositoryInitializer(Connection connection, SessionData sessionData)
    {
        super(connection);
    }


    @Override
    public RepositoryDetail.TYPE getRepositoryType() throws ImagingException
    {
        return this.type;
    }

    @Override
    public boolean isRepositoryConfigured() throws ImagingException
    {
        TimingLogPoint lp = enterOperation("isRepositoryConfigured");
        boolean isConfigured = false;
        try
        {

            // Kept outside the inner try so the error messages below can name the machine that was
            // being checked.
            String machineName = "";
            try
            {

                //
                // Before beginning, make a deep copy of the connection details.
                // This prevents the possibility of losing repository details.
                //
                Connection.Details copiedDetails = this.connectionDetails.getDetailsCopy();
                machineName = copiedDetails.get("repository.machine");

                // Skip check if no primary machine is set.
                if (!StringHelper.isNullOrEmpty(machineName))
                {
                    // Make sure we are NOT in failover mode.
                    copiedDetails.remove("repository.secondaries");

                    // The primary is checked with failover disabled so the result reflects that
                    // machine alone.
                    isConfigured = checkConfigured(copiedDetails);

                    // If the primary machine is not configured, stop here
                    if (isConfigured == false)
                    {
                        // A reachable but unconfigured primary ends the check; secondaries are not
                        // tried.
                        return false;
                    }
                }

                //Failover secondary machines
                String secondaries = this.connectionDetails.get("repository.secondaries");
                List<MachinePort> secondaryAddresses = MachinePort.parseMachines(MachinePort.Type.SECONDARY, secondaries);

                for (MachinePort secondary : secondaryAddresses)
                {
                    // Each secondary starts from a fresh copy so edits for one machine never leak
                    // into the next.
                    copiedDetails = this.connectionDetails.getDetailsCopy();
                    copiedDetails.remove("repository.secondaries");
                    copiedDetails.put("repository.machine", secondary.getMachineName());
                    copiedDetails.put("repository.port", Integer.toString(secondary.getPort()));
                    machineName = copiedDetails.get("repository.machine");

                    // Once any machine passed the full check, the remaining ones only need to
                    // answer a ping.
                    if (isConfigured == true)
                    {
                        repositoryConfiguredResponse(copiedDetails, "PING_SERVER");
                    } else
                    {
                        isConfigured = checkConfigured(copiedDetails);
                        if (isConfigured == false)
                        {
                            /*
                       Ping the server to test whether an exception is thrown:
                       0. If there is a standby machine, 
                           then the 'ping_server' service should always be successful.
                           Otherwise, a login exception will be thrown and we should abort the login.
                       1. Else if there is no standby , 
                           then the 'ping_server' service be able to avoid the exception from 'IPM_IMAGING_CAPABLE'
                     */
                            repositoryConfiguredResponse(copiedDetails, "PING_SERVER");
                        }
                    }
                }
                // With no primary and no secondaries this is still false.
                return isConfigured;

            } catch (ImagingException e)
            {
                ExceptionHandler.logAndIgnoreException(e);

                // Every failure is rethrown as TCM-00787 prefixed with the machine name,
                // preferring the first fault detail, then the message, then the cause.
                if (e.getFaultDetails() != null && e.getFaultDetails().size() > 0)
                {
                    throw new ImagingException(SessionContext.getUserLocale(),
                            new Exception(machineName + ": " + e.getFaultDetails().get(0).getErrorMessage()),
                            "TCM-00787", new String[0]);
                } else if (e.getCause() == null)
                {
                    throw new ImagingException(SessionContext.getUserLocale(), new Exception(machineName + ": " + e.getLocalizedMessage()), "TCM-00787",
                            new String[0]);
                } else
                {
                    throw new ImagingException(SessionContext.getUserLocale(), new Exception(machineName + ": " + e.getCause()), "TCM-00787",
                            new String[0]);
                }
            }
        } finally
        {
            exitOperation(lp, isConfigured);
        }
    }

    /**
     * Returns false only when the capability service itself is unknown; an empty response or a
     * failed JDK, version or profile check throws instead.
     */
    private Boolean checkConfigured(Connection.Details details) throws ImagingException
    {
        // now call the imaging capable service IPM_IMAGING_CAPABLE...
        UcmResponse response = repositoryConfiguredResponse(details,
                "IPM_IMAGING_CAPABLE");

        // If we encountered a service exception return false
        if (response == null)
            return false;

        // If the response has no data, throw an exception
        if (response.hasData() == false)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00789",
                    new String[0]);

        // Verify the correct JDK version
        checkJdk(response);

        // Determine the UCM version
        checkUcmVersion(response);

        // Check to see if Capture Profile Policy Trigger is enabled "profile.enabled"
        checkProfileTrigger(response);

        return true;
    }

    /**
     * Returns null when the error message names the service, which is read as the service not
     * existing on that server; other errors are converted, with status -20 mapped to a permission
     * error.
     */
    private UcmResponse repositoryConfiguredResponse(Connection.Details connectionDetails, String service)
            throws ImagingException
    {
        TimingLogPoint lp = enterOperation("repositoryConfiguredResponse");
        UcmResponse response;
        try
        {
            UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,service);
            try
            {
                response = request.makeServiceCall();
            } catch (ServiceException e)
            {
                if (e.getMessage().contains(service))
                {
                    ExceptionHandler.logAndIgnoreException(e);
                    return null;
                } else
                {
                    Map<Integer, UcmErrors.Conversion> conversions = new HashMap<Integer, UcmErrors.Conversion>();

                    UcmErrors.Conversion permissionDenied = new UcmErrors.Conversion(true, "TCM-00788", new String[]{"StatusMessage"});

                    conversions.put(UcmErrors.RESOURCE_INSUFFICIENT_PRIVILEGE, permissionDenied); // Permission error

                    ExceptionHandler.logAndIgnoreException(e);
                    throw UcmErrors.convertRepositoryError(e, conversions);
                }
            }
        } finally
        {
            // Runs on every exit path, including the null return and the rethrow.
            exitOperation(lp, -1);
        }
        return response;
    }

    private void checkJdk(UcmResponse response) throws ImagingException
    {
        String javaVersion = response.getLocalDataValue("JavaVersion");
        checkJdkVersion(javaVersion);
    }

    private void checkJdkVersion(String versionString) throws ImagingException
    {
        // Only check when a version was reported
        if (versionString != null)
        {
            try
            {
                // Example: "1.6.0_45" gives major 1, minor 6 and passes; "1.5.0" fails; "11"
                // passes with minor 0.
                String[] parts = versionString.split("\\.");
                int major = Integer.parseInt(parts[0]);
                // Versions such as "11" carry no minor part
                int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;

                if (major > 1 || (major == 1 && minor >= 6))
                    return;
            } catch (NumberFormatException e)
            {
                // If we can't extract the version then let the version go.
                ExceptionHandler.logAndIgnoreException(e);
                // An unparseable version is accepted rather than blocking the check.
                return;
            }
            // At this point the version check failed, so we throw an exception
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00010", new String[] {
                    "1.6", versionString });
        }
    }

    private void checkUcmVersion(UcmResponse response) throws ImagingException
    {
        String version = response.getLocalDataValue("ProductVersion");
        if (version != null)
        {
            // Any version not starting with "10." is treated as 11g; a missing version leaves the
            // type unchanged.
            if (version.startsWith("10."))
            {
                this.type = RepositoryDetail.TYPE.UCM10G;
            } else
            {
                this.type = RepositoryDetail.TYPE.UCM11G;
            }
        }
    }

    private void checkProfileTrigger(UcmResponse response) throws ImagingException
    {
        boolean profileEnabled = response.getLocalDataValueAsBoolean("profile.enabled",
                false);
        // A missing flag counts as disabled and fails the check.
        if (!profileEnabled)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00791",
                    new String[0]);
    }

}
