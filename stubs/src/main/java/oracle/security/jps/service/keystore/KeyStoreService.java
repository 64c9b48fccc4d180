// Stand-in for the key store service: key stores kept as files in the data folder.
package oracle.security.jps.service.keystore;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import oracle.security.jps.JpsException;

/**
 * The key store KEYSTORE of stripe STRIPE is the file STRIPE/KEYSTORE.keystore (JKS or PKCS12)
 * under the key store folder.
 */
public class KeyStoreService implements KeyStoreBeanService
{
    private final Supplier<Path> folder;

    /**
     * @param folder gives the key store folder
     */
    public KeyStoreService(Supplier<Path> folder)
    {
        this.folder = folder;
    }

    public Map<String, String> getProperties()
    {
        return Collections.singletonMap("location", folder.get().toString());
    }

    public String[] listAliases(String stripeName, String keystoreName, char[] password, String entryType)
        throws JpsException
    {
        KeyStore store = load(stripeName, keystoreName, password);
        try
        {
            List<String> aliases = new ArrayList<String>();
            for (String alias : Collections.list(store.aliases()))
            {
                if ("TrustedCertificate".equals(entryType) ? store.isCertificateEntry(alias) : store.isKeyEntry(alias))
                    aliases.add(alias);
            }
            return aliases.toArray(new String[0]);
        }
        catch (Exception e)
        {
            throw new JpsException("Cannot list key store " + keystoreName + ": " + e, e);
        }
    }

    public byte[] exportKeyStore(String stripeName, String keystoreName, char[] password, List<String> aliases,
                                 List<char[]> keyPasswords, String type) throws JpsException
    {
        KeyStore store = load(stripeName, keystoreName, password);
        try
        {
            KeyStore export = KeyStore.getInstance(type);
            export.load(null, null);
            for (int i = 0; i < aliases.size(); i++)
            {
                String alias = aliases.get(i);
                if (store.isKeyEntry(alias))
                    export.setKeyEntry(alias, store.getKey(alias, keyPasswords.get(i)), keyPasswords.get(i),
                                       store.getCertificateChain(alias));
                else if (store.isCertificateEntry(alias))
                    export.setCertificateEntry(alias, store.getCertificate(alias));
                else
                    throw new JpsException("No entry " + alias + " in key store " + keystoreName);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            export.store(bytes, password);
            return bytes.toByteArray();
        }
        catch (JpsException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new JpsException("Cannot export key store " + keystoreName + ": " + e, e);
        }
    }

    private KeyStore load(String stripeName, String keystoreName, char[] password) throws JpsException
    {
        Path file = folder.get().resolve(stripeName).resolve(keystoreName + ".keystore");
        try
        {
            return KeyStore.getInstance(file.toFile(), password);
        }
        catch (Exception e)
        {
            throw new JpsException("Cannot open key store " + file + ": " + e, e);
        }
    }
}
