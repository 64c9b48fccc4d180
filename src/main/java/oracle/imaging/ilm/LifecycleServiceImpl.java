/*
 * Serves three lifecycle queries for a repository: its volumes, its default volume and its
 * retention policy names. Each operation opens a timing log point under its own name and gets the
 * repository's manager from the factory using the given NameId. It then hands the query to that
 * manager and closes the log point in a finally block, so timing ends even when the lookup or the
 * query throws ImagingException.
 */
package oracle.imaging.ilm;

import java.util.List;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.LifecycleService;
import oracle.imaging.NameId;
import oracle.imaging.Volume;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionData;

/**
 * Implementation of the LifecycleService web service.
 */
public class LifecycleServiceImpl extends BaseServiceImpl implements LifecycleService
{
    /**
     * Constructor for use with web services, where a WebServiceContext is available.
     * 
     * @param wsContext web services context
     */
    public LifecycleServiceImpl(WebServiceContext wsContext)
    {
        super(wsContext);
    }

    /**
     * Constructor for use without a web service context.
     * 
     * @param sessionData session data
     */
    public LifecycleServiceImpl(SessionData sessionData)
    {
        super(sessionData);
    }

    @Override
    public List<Volume> listVolumes(NameId repositoryNameId) throws ImagingException
    {
        TimingLogPoint logPoint = this.enterServiceOperation("listVolumes");
        try
        {
            // A manager is fetched on every call, and no state is kept in this object between
            // operations.
            RepositoryManager repositoryManager = RepositoryManagerFactory.getInstance(repositoryNameId);
            return repositoryManager.listVolumes();
        }
        finally
        {
            // Runs after the result is computed or an exception is raised, pairing with
            // enterServiceOperation above.
            exitServiceOperation(logPoint);
        }
    }

    @Override
    public Volume getDefaultVolume(NameId repositoryNameId) throws ImagingException
    {
        TimingLogPoint logPoint = this.enterServiceOperation("getDefaultVolume");
        try
        {
            RepositoryManager repositoryManager = RepositoryManagerFactory.getInstance(repositoryNameId);
            return repositoryManager.getDefaultVolume();
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

    @Override
    public List<String> listRetentionPolicies(NameId repositoryNameId) throws ImagingException
    {
        TimingLogPoint logPoint = this.enterServiceOperation("listRetentionPolicies");
        try
        {
            RepositoryManager repositoryManager = RepositoryManagerFactory.getInstance(repositoryNameId);
            // The list is returned as the manager gives it, with no filtering or copying here.
            return repositoryManager.listRetentionPolicies();
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }
}
