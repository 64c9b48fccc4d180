package oracle.imaging.common;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the server's temporary files in one folder of its own ("ipm" under java.io.tmpdir),
 * so that those left over by an earlier run can be found by prefix and removed.
 */
public class TempFileManager {
    private TempFileManager() {
    }

    /** @return the temporary folder of the server, created if missing */
    private static File getTempDirectory() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "ipm");
        // The result is not checked; if the folder cannot be made, createTempFile throws
        // IOException.
        dir.mkdirs();
        return dir;
    }

    /** Creates a new empty file in the server's temporary folder. */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return createTempFile(prefix, suffix, getTempDirectory());
    }

    /**
     * Creates a new empty file in the given folder, named from the prefix (padded to the 3
     * characters File.createTempFile needs), a unique part and the suffix.
     */
    public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
        if (prefix == null)
            prefix = "";
        // e.g. "a" becomes "a__", and null becomes "___".
        while (prefix.length() < 3)
            prefix = prefix + "_";
        directory.mkdirs();
        return File.createTempFile(prefix, suffix, directory);
    }

    /** Deletes the files in the server's temporary folder whose names start with the prefix. */
    public static void cleanupTempFiles(Logger logger, String prefix) {
        // Null when the folder cannot be listed; nothing is deleted then.
        File[] files = getTempDirectory().listFiles();
        if (files == null)
            return;
        for (File file : files) {
            // Only files directly in the folder match; subfolders stay. A failed delete is logged,
            // not thrown.
            if (file.isFile() && file.getName().startsWith(prefix)) {
                if (file.delete())
                    logger.log(Level.FINE, "Deleted temporary file {0}", file.getPath());
                else
                    logger.log(Level.FINE, "Could not delete temporary file {0}", file.getPath());
            }
        }
    }
}
