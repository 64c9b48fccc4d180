package oracle.imaging.repository;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.fsr.StubRepositoryInitializer;
import oracle.imaging.repository.ucm.UcmRepositoryInitializer;
import oracle.imaging.session.SessionData;

/**
 * Checks whether the repository of a connection is set up for Imaging before the connection is
 * stored, and which kind of repository it is.
 */
public abstract class RepositoryInitializer
{
    protected static final IpmLogger logger = IpmLogger.getRepositoryLogger();

    /**
     * Details of the repository connection being checked.
     */
    protected Connection.Details connectionDetails;

    public RepositoryInitializer(Connection connection)
    {
        this.connectionDetails = connection.getDetails();
    }

    /**
     * Returns the initializer for the connection's "repository.type": the content server
     * initializer for UCM, otherwise the stub used when there is no content server.
     *
     * @param connection a repository connection
     * @param sessionData the current session
     */
    public static RepositoryInitializer getInstance(Connection connection, SessionData sessionData)
    {
        // equalsIgnoreCase returns false for null, so a missing repository.type selects the stub
        // initializer. Any value other than "ucm" also selects the stub.
        if ("ucm".equalsIgnoreCase(connection.findDetailValue("repository.type")))
        {
            return new UcmRepositoryInitializer(connection, sessionData);
        }
        return new StubRepositoryInitializer(connection, sessionData);
    }

    public abstract boolean isRepositoryConfigured() throws ImagingException;

    public abstract RepositoryDetail.TYPE getRepositoryType() throws ImagingException;

    /**
     * Pair every call with exitOperation, passing the point it returns.
     */
    protected TimingLogPoint enterOperation(String operationName)
    {
        // Logged against the concrete subclass, so the timing names the actual initializer.
        return logger.logEnteringDependency(operationName, getClass());
    }

    protected void exitOperation(TimingLogPoint logPoint, Object result)
    {
        // Logs the result together with the elapsed time.
        logger.exiting(logPoint, result);
    }
}
