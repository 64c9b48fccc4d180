// Stand-in for the credential store's credential.
package oracle.security.jps.service.credstore;

public interface Credential
{
}
