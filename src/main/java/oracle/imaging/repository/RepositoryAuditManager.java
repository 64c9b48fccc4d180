package oracle.imaging.repository;

import java.util.List;

import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;

/**
 * An abstract class representing an Audit service whose purpose is to log auditable events in a specific non-ECM repository.
 */
public abstract class RepositoryAuditManager {

    private Connection.Details connectionDetails;

    /**
     * The no-argument constructor is private, so every subclass must supply connection details
     * through the public constructor.
     */
    private RepositoryAuditManager() { }

    /**
     * This constructor takes the connection details that will be used to connect to repository.
     *
     * @param connectionDetails The connection details
     */
    public RepositoryAuditManager(Connection.Details connectionDetails) {
        this();
        // Stored as given; a null argument is kept and later returned by getConnectionDetails.
        this.connectionDetails = connectionDetails;
    }

    /**
     * This method returns the connection details used to connect to repository.
     *
     * @return Connection.Details The connection details
     */
    public Connection.Details getConnectionDetails() {
        return connectionDetails;
    }

    /**
     * This method is used to log the given auditable event to the non-ECM repository.
     *
     * @param auditEvent The audit event to be logged
     * @throws ImagingException if an error occurs
     */
    public abstract void logAuditableEvent(AuditEvent auditEvent) throws ImagingException;

    /**
     * This method is used to retrieve a set of audit events from a non-ECM repository using the provided search criteria.
     *
     * @param  searchOptions The audit search options
     * @return List<AuditEvent> The list of audit events returned from the search
     * @throws ImagingException if an error occurs
     */
    public abstract List<AuditEvent> retrieveAuditHistory(AuditSearchOptions searchOptions) throws ImagingException;

}
