// Stand-in for the security platform's context: hands out the file-backed security services.
package oracle.security.jps;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.idstore.IdentityStoreService;
import oracle.security.jps.service.keystore.KeyStoreService;
import oracle.security.jps.service.policystore.PolicyStore;

/**
 * The services keep their state in the data folder (system property ipm.data.dir):
 * the users file (system property ipm.users.file, default users.properties), the policy store
 * policy-store.txt, the credential store credentials.properties and the key stores under
 * keystores/. The policy store is offered only when ipm.policystore.provider is OPSS.
 */
public class JpsContext
{
    private static final IdentityStoreService identityStore = new IdentityStoreService(JpsContext::usersFile);
    private static final PolicyStore policyStore = new PolicyStore(() -> dataFile("policy-store.txt"));
    private static final CredentialStore credentialStore = new CredentialStore(() -> dataFile("credentials.properties"));
    private static final KeyStoreService keyStore = new KeyStoreService(() -> dataFile("keystores"));

    JpsContext()
    {
    }

    /**
     * @return the service of the given type, or null if none is configured
     */
    public <T> T getServiceInstance(Class<T> type)
    {
        Object service = null;
        if (type == IdentityStoreService.class)
            service = identityStore;
        else if (type == PolicyStore.class && "OPSS".equalsIgnoreCase(System.getProperty("ipm.policystore.provider")))
            service = policyStore;
        else if (type == CredentialStore.class)
            service = credentialStore;
        else if (type == KeyStoreService.class)
            service = keyStore;
        return type.cast(service);
    }

    private static Path dataFile(String name)
    {
        String dir = System.getProperty("ipm.data.dir");
        if (dir == null)
            throw new IllegalStateException("System property ipm.data.dir is not set");
        return Paths.get(dir, name);
    }

    private static Path usersFile()
    {
        String file = System.getProperty("ipm.users.file");
        return file != null ? Paths.get(file) : dataFile("users.properties");
    }
}
