// Stand-in for the content server client library (RIDC): settings of a socket client, with its TLS key store.
package oracle.stellent.ridc.protocol.intradoc;

import oracle.stellent.ridc.IdcClientConfig;

/**
 * For idcs:// connections: the key store (file and password) that holds both the client key,
 * under the given alias and alias password, and the certificates the server is trusted by.
 */
public class IntradocClientConfig extends IdcClientConfig {

    private String keystoreFile;
    private String keystorePassword;
    private String keystoreAlias;
    private String keystoreAliasPassword;

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeystoreAliasPassword() {
        return keystoreAliasPassword;
    }

    public void setKeystoreAliasPassword(String keystoreAliasPassword) {
        this.keystoreAliasPassword = keystoreAliasPassword;
    }
}
