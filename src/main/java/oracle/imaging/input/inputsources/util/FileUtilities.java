package oracle.imaging.input.inputsources.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.InputAgentException;
import oracle.imaging.input.inputsources.csvinputsource.PathSet;
import oracle.imaging.session.SessionContext;

/**
 * A set of helper methods for manipulating files within the InputAgent process.  Methods within
 * this class should only operate on the file system, should be logically independent, and should have
 * no state.
 */
public class FileUtilities {

    private static Logger logger = Logger.getLogger("oracle.imaging.service");

    /**
     * Look at the last-modified date on the file, and compare it to the supplied expiration.
     * @param fileToTest the target file to check
     * @param maxAgeDays the expiration limit
     * @return true if the file is older than the value of maxAgeDays
     */
    public static boolean isFileExpired(File fileToTest, long maxAgeDays) {
        // Days to milliseconds; 1 day gives 86,400,000. Very large day counts overflow long.
        long expireMSec = maxAgeDays * 24L * 60L * 60L * 1000L;
        return isFileExpiredMilliseconds(fileToTest, expireMSec);
    }

    public static boolean isFileExpiredMilliseconds(File fileToTest, long maxAgeMilliseconds) {
        long ageInMSec = getFileAgeMilliseconds(fileToTest);

        if (ageInMSec > maxAgeMilliseconds) {
            return true;
        }
        return false;
    }

    public static long getFileAgeMilliseconds(File fileToTest) {
        Date now = new Date();
        // lastModified() is 0 for a missing file, so a missing file has an age of the whole epoch
        // and counts as expired.
        long ageInMSec = now.getTime() - fileToTest.lastModified();
        return ageInMSec;
    }

    public static void deleteDirectory(File directory) {
        // listFiles() returns null when the path is not a readable directory, which makes the loop
        // throw; only plain files are removed, so a directory with subfolders stays.
        File[] holdFiles = directory.listFiles();
        for (File holdFile : holdFiles) {
            holdFile.delete();
        }
        directory.delete();
    }


    /**
     * Moves the file at sourceFileName into destinationFolder, using only the name part
     * of destinationFile as the new file name.  A ".lock" file next to the source guards
     * the move.
     * @param sourceFileName
     * @param destinationFolder
     * @param destinationFile
     * @return full path to the finished file.
     * @throws InputAgentException
     */
    public static String moveInputFile(String sourceFileName, String destinationFolder, String destinationFile) throws InputAgentException {
        // The sibling ".lock" file serialises concurrent moves of one source: a second mover gets
        // TCM-71006 instead of racing the rename.
        File lockFile = new File(sourceFileName + ".lock");
        RandomAccessFile fileAccess = null;
        try {
            fileAccess = new RandomAccessFile(lockFile, "rw");
            FileLock lock = fileAccess.getChannel().tryLock();
            if (lock == null) {
                throw new InputAgentException(SessionContext.getUserLocale(),
                                              "TCM-71006",
                                              new String[] { sourceFileName });
            }
            File currFile = new File(sourceFileName);
            File destFile = new File(destinationFile);
            File destFolder = new File(destinationFolder);

            // Only the name part of destinationFile is used, so a full path or a retry suffix
            // passed in still ends up directly in destinationFolder.
            File targetFile = new File(destinationFolder, destFile.getName());

            if (!destFolder.exists() && !destFolder.mkdirs()) {
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04024",
                                              new String[] { sourceFileName, destinationFolder });
            }

            // An existing target is refused rather than overwritten; the caller answers this by
            // retrying under a new name.
            if (targetFile.exists() || !currFile.renameTo(targetFile)) {
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04024",
                                              new String[] { sourceFileName, destinationFolder });

            }

            return targetFile.getAbsolutePath();

        } catch (FileNotFoundException e) {
            // Very unlikely to happen, but it's worth at least logging this for now.
            final String message = "Failed to move file " + sourceFileName;
            logger.log(Level.FINE, message, e);
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-04024",
                                          e,
                                          new String[] { sourceFileName, destinationFolder });
        } catch (IOException e) {
            final String message = "Failed to move file " + sourceFileName;
            logger.log(Level.FINE, message, e);
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-04024",
                                          e,
                                          new String[] { sourceFileName, destinationFolder });
        } finally {
            if (fileAccess != null) {
                try {
                    fileAccess.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Failed to close the handle on the lock file", e);
                }
            }

            // The lock file is deleted after the handle is closed, since an open handle can stop
            // deletion on some platforms.
            if (lockFile.exists() && !lockFile.delete()) {
                logger.fine("Could not delete lock file, setting to clean up on exit");
                lockFile.deleteOnExit();
            }
        }
    }

    public static String moveFileAndRenameOnConflict(String fileName, String destinationFolder, int numTries) throws InputAgentException {
        return moveFileAndRenameOnConflict(fileName, destinationFolder, fileName, numTries);
    }

    public static String moveFileAndRenameOnConflict(String fileName, String destinationFolder, 
            String destinationFileName, int numTries) throws InputAgentException {
        int counter = 0;

        String fileStageName = destinationFileName;
        String absolutePath = null;
        boolean moved = false;
        Exception lastError = null;
        while (counter < numTries && !moved) {
            try {
                absolutePath = moveInputFile(fileName, destinationFolder, fileStageName);
                moved = true;
            } catch (InputAgentException e) {
                lastError = e;
                // Compared by reference, so this only matches when the code string is the same
                // literal instance as the one thrown by moveInputFile.
                if (e.getExceptionCode() != "TCM-71006") {
                    logger.log(Level.INFO, "Error attempting to move file", e);
                    counter++;
                    // Each retry appends a millisecond timestamp, e.g.
                    // "a.csv.InpSrvExt.1700000000000", to dodge a name conflict; a lock conflict
                    // stops retrying at once.
                    fileStageName = destinationFileName + ".InpSrvExt." + System.currentTimeMillis();
                } else {
                    break;
                }
            }
        }

        // When numTries is zero or less the loop never runs and lastError is null in the thrown
        // exception.
        if (!moved) {
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04024",
                                          lastError,
                                          new String[] { fileName, destinationFolder });
        }

        if (counter > 0 && moved) {
            logger.fine("The move of " + fileName + " was successful, but it had to be renamed to " + fileStageName);
        }

        return absolutePath;
    }

    /**
     * Attempts to extract path information from @fileName, finds PathSet instances with
     * matching inputPaths.  If nothing matches then the method tests the File objects
     * in each PathSet's InputPathFile to see if the file name exists in any of them.
     * @param paths
     * @param fileName
     * @return
     */
    public static PathSet findFileSetForPath(List<PathSet> paths, String fileName) {

        PathSet foundSet = null;
        if (fileName.contains(File.separator)) {
            // Filename contains a path, so try to match it to a PathSet object
            String filePath = fileName.substring(0, fileName.lastIndexOf(File.separator));
            for (PathSet inputDir : paths) {
                if (inputDir.getInputPath().equalsIgnoreCase(filePath)) {
                    foundSet = inputDir;
                    break;
                }
            }
        }
        if (foundSet == null) {

            String name;
            if (fileName.contains(File.separator)) {
                // Keeps the leading separator, which File(parent, child) tolerates when joining.
                name = fileName.substring(fileName.lastIndexOf(File.separator), fileName.length());
            } else {
                name = fileName;
            }
            for (PathSet inputDir : paths) {
                File targetFile = new File(inputDir.getInputPathFile(), name);
                if (targetFile.exists()) {
                    foundSet = inputDir;
                    break;
                }
            }
        }

        return foundSet;
    }

    /**
     * Simple helper method to return the full path name for the
     * first file location in inputDirs that has a filename that
     * matches fileName.  Returns null if no matches found.
     *     
     *      NOT TENANT-AWARE
     *     
     * @param inputDirs
     * @param fileName
     * @return
     */
    public static String getPathForFile(List<PathSet> inputDirs, String fileName) {

        PathSet inputDir = findFileSetForPath(inputDirs, fileName);

        if (inputDir == null) {
            return null;
        }

        String nameOnly;
        if (fileName.contains(File.separator)) {
            // nameOnly keeps its leading separator, so the joined path holds a doubled separator,
            // which File treats as one.
            nameOnly = fileName.substring(fileName.lastIndexOf(File.separator), fileName.length());
        } else {
            nameOnly = fileName;
        }

        String fullPath = inputDir.getInputPath() + File.separator + nameOnly;
        return fullPath;
    }

    /**
     * Convenience method for getting a time/date string for the current time
     *
     * @param includeMilliseconds true if the milliseconds should be included in the formatted time string
     * @return the formatted time string
     */
    public static String getFileDateTimeString(boolean includeMilliseconds) {
        return getFileDateTimeString(new Date(), includeMilliseconds);
    }

    /**
     * Convenience method for getting a formatted date/time string based on a source date/time.
     *
     * @param dateValue  the date/time to be formatted into a string
     * @param includeMilliseconds true if the milliseconds should be included in the formatted time string
     * @return formatted date/time string
     */
    public static String getFileDateTimeString(Date dateValue, boolean includeMilliseconds) {
        StringBuffer appendTo = new StringBuffer();
        FieldPosition datePos = new FieldPosition(0);

        String format;
        if (includeMilliseconds) {
            format = "yyyy-MM-dd.HH_mm_ss_SSS";
        } else {
            format = "yyyy-MM-dd.HH_mm_ss";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(format);

        // A new formatter per call because SimpleDateFormat is not thread-safe; the default locale
        // applies here.
        return formatter.format(dateValue, appendTo, datePos).toString();
    }

    public static String getFileExtension(String fileName) {
        return getFileNameParts(fileName, false, false, true);
    }

    public static String getFileNameParts(String filePath, 
                                   boolean getDirectory, 
                                   boolean getName, 
                                   boolean getExtension) {

        StringBuilder directory = new StringBuilder();
        StringBuilder name = new StringBuilder();
        StringBuilder ext = new StringBuilder();

        StringBuilder requestedName = new StringBuilder();

        splitFilePath(filePath, directory, name, ext);
        if (getDirectory)
            requestedName.append(directory);
        if (getName)
            requestedName.append(name);
        if (getExtension) {
            // The dot is only added between name and extension; an extension request alone gives
            // no dot, e.g. "a.csv" gives "csv".
            if (getName) {
                requestedName.append(".");
            }
            requestedName.append(ext);
        }
        return requestedName.toString();
    }

    public static void splitFilePath(String filePath, StringBuilder directory,
                              StringBuilder fileName,
                              StringBuilder extension) {
        // The last dot is searched in the whole path, and a dot that lies before the last
        // separator belongs to a directory name, so it is not taken as the extension.
        int extPos = filePath.lastIndexOf(".");
        int pathPos = filePath.lastIndexOf(File.separator);
        if (extPos < pathPos) {
            extPos = -1;
        }
        if (directory != null && pathPos > -1) {
            directory.append(filePath.substring(0, pathPos + 1));
        }
        if (fileName != null) {
            if (pathPos > -1) {
                if (extPos > -1) {
                    fileName.append(filePath.substring(pathPos + 1, extPos));
                } else {
                    fileName.append(filePath.substring(pathPos + 1));
                }
            } else {
                if (extPos > -1) {
                    fileName.append(filePath.substring(0, extPos));
                } else {
                    fileName.append(filePath);
                }
            }
        }
        if (extension != null) {
            if (extPos > -1) {
                extension.append(filePath.substring(extPos + 1));
            }
        }
    }

    public static String generateErrorFileFormat(String sourceFilePath, String errorCategory, Date fileTimestamp) {

        StringBuilder dir = new StringBuilder();
        StringBuilder name = new StringBuilder();
        StringBuilder ext = new StringBuilder();


        StringBuilder errorFileName = new StringBuilder();

        splitFilePath(sourceFilePath, dir, name, ext);

        errorFileName.append(dir);
        errorFileName.append(name);
        if (errorCategory != null) {
            errorFileName.append("-");
            errorFileName.append(errorCategory);
        }
        // Example: "/in/a.csv" with category "BAD" gives "/in/a-BAD.2024-01-31.10_15_00.csv"; a
        // file with no extension ends in a trailing dot.
        errorFileName.append(".");
        errorFileName.append(getFileDateTimeString(fileTimestamp, false));
        errorFileName.append(".");
        errorFileName.append(ext);

        return errorFileName.toString();
    }


    /**
     * This method is basically a wrapper for the code that takes a fileName, creates a RandomAccessFile
     * on it and then calls tryLock on the channel belonging to the RandomAccessFile handle.  If the
     * tryLock result is null or if an IO exception occurs then an Exception is thrown, otherwise the
     * method exits, implying that all is well.  The method ensures that all file input Objects are
     * closed regardless of the results.
     * @param testFile
     * @throws InputAgentException
     */
    public static void ensureFileAccess(String testFile) throws InputAgentException {

        RandomAccessFile fileAccess = null;
        FileLock lock = null;
        try {
            // Opening in "rw" mode creates the file if it is absent, so a missing path in a
            // writable directory passes rather than raising TCM-00015.
            fileAccess = new RandomAccessFile(testFile, "rw");
            lock = fileAccess.getChannel().tryLock();
            if (lock == null) {
                throw new InputAgentException(SessionContext.getUserLocale(),
                                              "TCM-71006",
                                              new String[] { testFile });
            }
        } catch (FileNotFoundException e) {
            // The file cannot be found
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-00015",
                                          new String[] { testFile });
        } catch (IOException e) {
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-71006",
                                          new String[] { testFile });
        } finally {
            // The probe lock is always released, so passing this check does not keep the file
            // locked for the move that follows.
            if (lock != null) {
                try {
                    lock.release();
                } catch (Exception e1) {
                    logger.log(Level.FINE, "Error attempting to clean up test lock on file " + testFile, e1);
                }
            }
            if (fileAccess != null) {
                try {
                    fileAccess.close();
                } catch (Exception e1) {
                    logger.log(Level.FINE, "Error attempting to close file stream on test file " +
                               testFile, e1);
                }
            }

        }
    }
}
