// Stand-in for the key store service's management operations.
package oracle.security.jps.service.keystore;

import java.util.List;

import oracle.security.jps.JpsException;

public interface KeyStoreBeanService
{
    /**
     * @param entryType "TrustedCertificate" for certificate entries, anything else for key entries
     */
    String[] listAliases(String stripeName, String keystoreName, char[] password, String entryType) throws JpsException;

    /**
     * @return a new key store of the given type holding the named entries, each key entry under
     *         its own password, the store under the key store's password
     */
    byte[] exportKeyStore(String stripeName, String keystoreName, char[] password, List<String> aliases,
                          List<char[]> keyPasswords, String type) throws JpsException;
}
