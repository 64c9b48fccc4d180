// Stand-in for the security platform's sign-in against the identity store.
package oracle.security.jps.internal.api.jaas.module;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import oracle.security.idm.IdentityStore;
import oracle.security.idm.Role;
import oracle.security.idm.SearchResponse;
import oracle.security.idm.User;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.callback.IdentityCallback;
import oracle.security.jps.service.idstore.IdentityStoreService;

import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

/**
 * Gives login contexts that sign a user of the identity store in; the subject then holds a
 * {@link WLSUserImpl} (name and GUID) followed by one {@link WLSGroupImpl} per group of the user.
 */
public class JpsLoginModuleFactory
{
    private static final JpsLoginModuleFactory factory = new JpsLoginModuleFactory();

    private JpsLoginModuleFactory()
    {
    }

    public static JpsLoginModuleFactory getLoginModuleFactory()
    {
        return factory;
    }

    /**
     * @param subject the subject to fill, or null for a new one
     */
    public LoginContext getLoginContext(final JpsLoginModuleType type, Subject subject, CallbackHandler handler)
        throws LoginException
    {
        Configuration configuration = new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] {
                    new AppConfigurationEntry(UserLoginModule.class.getName(),
                                              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                              Collections.singletonMap("type", type.name())) };
            }
        };
        return new LoginContext(type.name(), subject, handler, configuration);
    }

    /**
     * Signs a user of the identity store in, by assertion or by password.
     */
    public static class UserLoginModule implements LoginModule
    {
        private Subject subject;
        private CallbackHandler handler;
        private boolean assertion;
        private List<Principal> principals = new ArrayList<Principal>();

        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState,
                               Map<String, ?> options)
        {
            this.subject = subject;
            this.handler = handler;
            this.assertion = JpsLoginModuleType.USER_ASSERTION.name().equals(options.get("type"));
        }

        public boolean login() throws LoginException
        {
            try
            {
                IdentityStore store = JpsContextFactory.getContextFactory().getContext()
                    .getServiceInstance(IdentityStoreService.class).getIdmStore();
                User user;
                if (assertion)
                {
                    IdentityCallback identity = new IdentityCallback();
                    handler.handle(new Callback[] { identity });
                    user = store.searchUser(identity.getIdentity());
                }
                else
                {
                    NameCallback name = new NameCallback("user: ");
                    PasswordCallback password = new PasswordCallback("password: ", false);
                    handler.handle(new Callback[] { name, password });
                    user = store.authenticateUser(name.getName(), password.getPassword());
                }
                List<Principal> found = new ArrayList<Principal>();
                found.add(new WLSUserImpl(user.getName(), user.getGUID()));
                SearchResponse roles = store.getRoleManager().getGrantedRoles(user.getPrincipal(), false);
                while (roles.hasNext())
                    found.add(new WLSGroupImpl(((Role) roles.next()).getName()));
                principals = found;
                return true;
            }
            catch (Exception e)
            {
                LoginException failure = new FailedLoginException(e.getMessage());
                failure.initCause(e);
                throw failure;
            }
        }

        public boolean commit()
        {
            subject.getPrincipals().addAll(principals);
            return true;
        }

        public boolean abort()
        {
            principals.clear();
            return true;
        }

        public boolean logout()
        {
            subject.getPrincipals().removeAll(principals);
            principals.clear();
            return true;
        }
    }
}
