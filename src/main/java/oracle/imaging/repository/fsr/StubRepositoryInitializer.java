/*
 * Serves setups with no actual content repository: it reports the repository as not configured,
 * ignores initialization parameters and gives its type as NONE.
 */
package oracle.imaging.repository.fsr;

import java.util.Map;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.repository.RepositoryInitializer;
import oracle.imaging.session.SessionData;

/**
 * Stub Repository initializer class to be used in case of working with 
 * no actual ECM.
 */
public class StubRepositoryInitializer extends RepositoryInitializer {

    /**
     * The session data argument is accepted but not kept; only the connection reaches the
     * superclass.
     */
    public StubRepositoryInitializer(Connection connection, SessionData sessionData) {
        super(connection);
    }

    @Override
    public boolean isRepositoryConfigured() throws ImagingException {
        // Reports false whatever the connection holds.
        return false;
    }

    /**
     * The given parameters are neither stored nor checked.
     */
    public void initializeRepository(Map<String, String> connectionParams) throws ImagingException {
        //do nothing
    }

    @Override
    public RepositoryDetail.TYPE getRepositoryType() throws ImagingException {
        return RepositoryDetail.TYPE.NONE;
    }
}
