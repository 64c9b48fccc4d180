package oracle.imaging.viewer.cache;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.ImagingException;
import oracle.imaging.common.StringHelper;
import oracle.imaging.config.IpmSystemConfig;

/**
 * The viewer cache application's timer bean: run from time to time, it removes from the viewer
 * cache path the document versions cached longer ago than the viewer cache days (none while the
 * days are 0).
 */
public class CacheManagerTimerBean implements CacheManagerTimer {

    private static final Logger logger = Logger.getLogger("oracle.imaging.service");

    public void purgeExpiredEntries() {
        try {
            IpmSystemConfig config = new IpmSystemConfig();
            String cachePath = config.getViewerCachePath();
            int days = config.getViewerCacheDays();
            // A blank path, or one that is not a listable directory, leaves documents null and
            // ends the run.
            File[] documents = StringHelper.isNullOrEmpty(cachePath, true) ? null : new File(cachePath).listFiles();
            if (null == documents || 0 == days) {
                return;
            }
            // Long arithmetic: 30 days gives 2,592,000,000 ms, which would overflow an int.
            long oldest = System.currentTimeMillis() - days * 86400000L;
            for (File document : documents) {
                File[] versions = document.listFiles();
                // listFiles gives null for a plain file, which is then treated as having no
                // versions.
                for (File version : (null == versions) ? new File[0] : versions) {
                    if (version.lastModified() < oldest) {
                        delete(version);
                    }
                }
                document.delete(); // only when no version is left
            }
        } catch (ImagingException e) {
            logger.log(Level.WARNING, "The viewer cache could not be purged", e);
        }
    }

    /**
     * Children go first because File.delete removes a directory only when it is empty; failures
     * are not checked.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : (null == children) ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }
}
