// Stand-in for the security platform's kinds of sign-in.
package oracle.security.jps.internal.api.jaas.module;

/**
 * USER_ASSERTION signs a user in by name alone (an IdentityCallback names the user);
 * USER_AUTHENTICATION by name and password (NameCallback and PasswordCallback).
 */
public enum JpsLoginModuleType
{
    USER_ASSERTION,
    USER_AUTHENTICATION
}
