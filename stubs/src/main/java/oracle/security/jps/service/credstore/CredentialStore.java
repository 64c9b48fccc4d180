// Stand-in for the credential store: name-and-password credentials read from a file in the data folder.
package oracle.security.jps.service.credstore;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * The credentials file is read in {@link Properties} syntax, one credential a line:
 * <pre>
 *   map/key=name:password
 * </pre>
 * The map runs up to the first '/' of the left side, the name up to the first ':' of the right
 * side. A missing file holds no credentials.
 */
public class CredentialStore
{
    private final Supplier<Path> file;
    private Properties credentials;

    /**
     * @param file gives the path of the credentials file
     */
    public CredentialStore(Supplier<Path> file)
    {
        this.file = file;
    }

    /**
     * Reads the credentials file again.
     */
    public synchronized void refresh() throws CredStoreException
    {
        Path path = file.get();
        Properties read = new Properties();
        if (Files.exists(path))
        {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
            {
                read.load(reader);
            }
            catch (IOException e)
            {
                throw new CredStoreException("Cannot read the credentials file " + path + ": " + e, e);
            }
        }
        credentials = read;
    }

    /**
     * @return the credential kept under the key in the map, or null if there is none
     */
    public synchronized Credential getCredential(String map, String key) throws CredStoreException
    {
        if (credentials == null)
            refresh();
        String value = credentials.getProperty(map + "/" + key);
        if (value == null)
            return null;
        int colon = value.indexOf(':');
        return new PasswordCredential(colon < 0 ? value : value.substring(0, colon),
                                      (colon < 0 ? "" : value.substring(colon + 1)).toCharArray());
    }
}
