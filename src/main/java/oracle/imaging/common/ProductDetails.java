package oracle.imaging.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Manifest;

/**
 * Version of the imaging server, read from the build's metadata: the Implementation-Version of
 * this package (jar manifest) or else the pom's version that the build writes into
 * oracle/imaging/common/version.properties, and the Built-From attribute of a manifest if present.
 */
public class ProductDetails {
    private static ProductDetails instance;

    private final String version;
    private final String builtFrom;

    private ProductDetails() {
        // getPackage may be null under some class loaders; the version then comes from
        // version.properties.
        String v = ProductDetails.class.getPackage() == null ? null
            : ProductDetails.class.getPackage().getImplementationVersion();
        String built = null;
        try {
            ClassLoader cl = ProductDetails.class.getClassLoader();
            if (v == null) {
                InputStream in = cl.getResourceAsStream("oracle/imaging/common/version.properties");
                if (in != null) {
                    try {
                        Properties p = new Properties();
                        p.load(in);
                        v = p.getProperty("version");
                    } finally {
                        in.close();
                    }
                }
            }
            // The first manifest on the class path that has Built-From wins; later ones are not
            // read.
            Enumeration<URL> urls = cl.getResources("META-INF/MANIFEST.MF");
            while (built == null && urls.hasMoreElements()) {
                InputStream in = urls.nextElement().openStream();
                try {
                    built = new Manifest(in).getMainAttributes().getValue("Built-From");
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // What was read so far is kept: the version may stay "unknown" and the build unset. A
            // failure reading version.properties also skips the manifest scan.
            ExceptionHandler.logAndIgnoreException(e);
        }
        version = v == null ? "unknown" : v;
        builtFrom = built;
    }

    /**
     * Built once and kept; synchronized so that concurrent first calls build only one.
     */
    public static synchronized ProductDetails getInstance() {
        if (instance == null)
            instance = new ProductDetails();
        return instance;
    }

    /** @return the version number, e.g. "1.0" */
    public String getIpmVersion() {
        return version;
    }

    /** @return the version number followed by the build it was made from, when known */
    public String getFullIpmVersion() {
        return builtFrom == null ? version : version + " (" + builtFrom + ")";
    }
}
