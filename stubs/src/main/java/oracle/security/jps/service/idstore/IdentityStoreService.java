// Stand-in for the security platform's identity-store service.
package oracle.security.jps.service.idstore;

import java.nio.file.Path;
import java.util.function.Supplier;

import oracle.security.idm.IdentityStore;
import oracle.security.jps.JpsException;

public class IdentityStoreService
{
    private final IdentityStore store;

    /**
     * @param usersFile gives the path of the users file each time the store is used
     */
    public IdentityStoreService(Supplier<Path> usersFile)
    {
        store = new IdentityStore(usersFile);
    }

    public IdentityStore getIdmStore() throws JpsException
    {
        return store;
    }

    /**
     * Makes the store read the users file again.
     */
    public void refresh()
    {
        store.refresh();
    }
}
