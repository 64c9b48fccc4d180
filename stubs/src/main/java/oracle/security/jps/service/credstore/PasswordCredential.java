// Stand-in for the credential store's name-and-password credential.
package oracle.security.jps.service.credstore;

public class PasswordCredential implements Credential
{
    private final String name;
    private final char[] password;

    public PasswordCredential(String name, char[] password)
    {
        this.name = name;
        this.password = password.clone();
    }

    public String getName()
    {
        return name;
    }

    public char[] getPassword()
    {
        return password.clone();
    }
}
