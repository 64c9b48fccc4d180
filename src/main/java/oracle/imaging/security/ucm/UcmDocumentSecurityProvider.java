/*
 * A lazily created singleton that reads document security from the content repository. For an
 * application or a definition id, it resolves the ApplicationContext through a DefinitionManager
 * for Application. It then obtains the matching RepositoryManager and asks that repository for the
 * security data.
 */
package oracle.imaging.security.ucm;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;

public class UcmDocumentSecurityProvider
{
    protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);
    /**
     * Held per instance, so the single shared instance also shares this manager.
     */
    private DefinitionManager definitionManager = new DefinitionManager<Application>(Application.class);
    
    // lazily created singleton.
    // lock on the class since it is a singleton
    private static UcmDocumentSecurityProvider _instance;
    
    /**
     * Get the instance of the UCM security provider
     */
    public static UcmDocumentSecurityProvider getInstance()
    {
        // Locking on the class makes creation and the null check atomic, so concurrent first calls
        // still get a single instance.
        synchronized (UcmDocumentSecurityProvider.class)
        {
            if (_instance == null)
                _instance = new UcmDocumentSecurityProvider();
            return _instance;
        }
    }
    
    /**
     * Private so the singleton can be obtained only through getInstance().
     */
    private UcmDocumentSecurityProvider()
    {
    }
    
    /**
     * Load the document security from the repository and set it on the application
     * 
     * @param application
     */
    public void getDocumentSecurity(Application application) throws ImagingException
    {
        ApplicationContext contextData = definitionManager.getApplicationContextData(application);

        RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
        // The repository's result is stored on the passed application rather than returned, so the
        // caller reads it back from that object.
        application.setDocumentSecurity(repository.getDocumentSecurity(contextData));
    }
    
    public Document.Permissions getDocumentPermissions(long definitionId) throws ImagingException
    {
        // The numeric id is wrapped in a NameId so the same context lookup as getDocumentSecurity
        // can be used without an Application object.
        ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(definitionId));
        RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
        return repository.getDocumentPermissions(contextData);
    }


}
