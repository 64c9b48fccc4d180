package oracle.imaging.input.inputsources.csvinputsource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.InputAgentException;
import oracle.imaging.input.inputsources.util.FileUtilities;
import oracle.imaging.session.SessionContext;

/**
 * Small class containing the input, processed, error, staging and holding
 * paths for an input directory
 */
public class PathSet implements Serializable {
    private static final long serialVersionUID = 0L;
    private String inputPath;
    private String stagePath;
    private String processedPath;
    private String errorPath;
    private String holdingPath;

    private static transient Logger logger = Logger.getLogger("oracle.imaging.service");
    private transient RandomAccessFile inputDirGate = null;
    /**
     * Static and keyed by input path, so every PathSet for the same directory in this JVM sees the
     * same lock; a lock taken through one instance counts as held by another.
     */
    private static transient Map<String, FileLock> inputDirLocks = new HashMap<String, FileLock>();
    private int lockCode;
    
    private String pathTenant;

    /**
     * Public constructor, sets up the working paths below the input directory
     * 
     * @param inputDir
     * @throws InputAgentException
     */
    public PathSet(String inputDir) throws InputAgentException {
        initPaths(inputDir);
    }
    
    /**
     * Public constructor that also records the tenant of the paths
     * @param inputDir
     * @param tenant
     * @throws InputAgentException
     */
    public PathSet(String inputDir, String tenant) throws InputAgentException {
        initPaths(inputDir);
        this.pathTenant = tenant;
    }

    /**
     * Strips one trailing separator so the derived paths do not hold a doubled separator and
     * equals() compares on a normalised input path.
     */
    private void initPaths(String inputDir) throws InputAgentException {
        if (inputDir.endsWith(File.separator)) {
            inputPath = inputDir.substring(0, inputDir.length() - File.separator.length());
        } else {
            inputPath = inputDir;
        }
        // Each working directory is created here if absent, so constructing a PathSet touches the
        // file system and fails with TCM-71004 when a directory cannot be made.
        stagePath = formPath("Stage");
        processedPath = formPath("Processed");
        errorPath = formPath("Errors");
        holdingPath = formPath("Holding");        
    }

    private String formPath(String subpathName, String... subDirs) throws InputAgentException {
        String subPath = inputPath + File.separator + subpathName;

        for (String subpart : subDirs) {
            subPath += File.separator + subpart;
        }

        File subDir = new File(subPath);
        // mkdirs() also returns false when another process created the directory first; the pause
        // and second exists() check let that race end in success instead of an error.
        if (!subDir.exists() && !subDir.mkdirs()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (!subDir.exists()) {
                throw new InputAgentException(SessionContext.getUserLocale(),
                                              "TCM-71004",
                                              new String[] { subPath });
            }
        }

        return subPath;
    }

    /**
     * Generates the path to the 'holding' directory for a batch of files to be
     * bulk loaded
     * 
     * @return           holding path
     * @throws InputAgentException 
     */
    public String makeHoldingPath(String inputDefinitionName, String inputFileName, String batchId) throws InputAgentException {
        String fn = FileUtilities.getFileNameParts(inputFileName, false, true, true);
        // Always empty, so the holding name is definition, file name and batch id joined by
        // dashes, e.g. "Def-scan.csv-" followed by the batch id.
        String codeString = "";
        
        // The same definition, file name and batch id always give the same directory, so repeated
        // calls reuse one holding folder.
        String subPath = getHoldingPath() + File.separator + inputDefinitionName + "-" + fn + "-" + 
                            codeString + batchId;

        File subDir = new File(subPath);
        // Same create, pause and recheck as formPath, for the same race with another creator.
        if (!subDir.exists() && !subDir.mkdirs()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (!subDir.exists()) {
                throw new InputAgentException(SessionContext.getUserLocale(),
                                              "TCM-71004",
                                              new String[] { subPath });
            }
        }

        return subPath;
    }

    public String getHoldingPath() {
        return holdingPath;
    }

    public String getInputPath() {
        return inputPath;
    }

    public File getInputPathFile() {
        return new File(inputPath);
    }

    public String getStagePath() {
        return stagePath;
    }

    /**
     * Do not use unless absolutely required, higher preference for
     * method {@code getProcessedPath()} which provides date sequestered
     * processed file folders.
     */
    public String getRawProcessedPath() {
        return processedPath;
    }

    /**
     * Returns the processed path with a yyyy-MM-dd subfolder for the current date,
     * so processed files are sequestered by date.
     */
    public String getProcessedPath() {

        // Built per call because SimpleDateFormat is not thread-safe; Locale.US keeps the digits
        // of the folder name fixed whatever the default locale.
        SimpleDateFormat dateFrmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The date is taken at call time, so files moved on either side of midnight land in
        // different folders.
        String path = processedPath + File.separator + dateFrmt.format(new Date());
        
        return path;
    }

    public String getErrorPath() {
        return errorPath;
    }

    /**
     * Two PathSets are equal when their input paths match ignoring case; hashCode is not
     * overridden, so hashed collections do not follow this rule.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;

        if (other instanceof PathSet) {
            PathSet compareTo = (PathSet)other;
            if (inputPath.equalsIgnoreCase(compareTo.getInputPath())) {
                return true;
            }
            return false;
        } else {
            return super.equals(other);
        }
    }


    /**
     * Simple method that checks that the String path argument equals the File 
     * version of this object's input path.
     * @param path
     * @return
     */
    public boolean equals(String path) {
        File testPath = new File(path);
        if (this.getInputPathFile().equals(testPath)) {
            return true;
        }
        return false;
    }

    public String stageFile(String filePath) throws InputAgentException {
        // Fails with TCM-71006 while another process holds a lock on the file, so files still
        // being written are not staged.
        FileUtilities.ensureFileAccess(filePath);
        return FileUtilities.moveFileAndRenameOnConflict(filePath, stagePath, 3);
    }

    public String moveFileToErrorDir(String filePath, Date fileTimestamp, String errorCategory) throws InputAgentException {
        String destName = FileUtilities.generateErrorFileFormat(filePath, errorCategory, fileTimestamp);
        // destName keeps the source directory, but moveInputFile uses only its name part inside
        // the error folder.
        return FileUtilities.moveFileAndRenameOnConflict(filePath, getErrorPath(), destName, 3);          
    }

    public String moveFileToProcessedDir(String filePath) throws InputAgentException {
        return FileUtilities.moveFileAndRenameOnConflict(filePath, getProcessedPath(), 3);
    }

    /**
     * 
     * @return true if a lock was successfully attained. false is returned otherwise or in case the InputAgent
     * already has this directory locked.
     */
    public boolean lockInputDir() {
        boolean haveLock = false;
        try {
            // The lock file sits inside the input directory, so directory scans will see
            // "InputAgent.lock" among the inputs.
            File inputDirLockFile = new File(this.inputPath + File.separator + "InputAgent.lock");
            this.inputDirGate = new RandomAccessFile(inputDirLockFile, "rw");
            // tryLock returns null when another process holds the lock; within this JVM a second
            // attempt throws OverlappingFileLockException, caught below, so a held lock yields
            // false.
            FileLock inputDirLock = this.inputDirGate.getChannel().tryLock();
            if (inputDirLock != null) {
                setInputDirLock(inputDirLock);

                // Validate the lock.  It is conceivable that something external
                // has cut in and taken the True Lock.  :)
                this.lockCode = System.identityHashCode(this);
                this.inputDirGate.writeInt(this.lockCode);

                this.inputDirGate.seek(0);
                int verifyCode = this.inputDirGate.readInt();
                if (verifyCode == this.lockCode) {
                    haveLock = true;
                    logger.finer("Successfully locked input directory " + inputPath);
                } else {
                    releaseLock();
                }
            }

        } catch (Exception e) {
            haveLock = false;
            logger.log(Level.FINE, "Failed to aquire input directory lock on " + inputPath, e);
        }

        // Any failure path clears the shared map entry when this instance's gate took the lock, and
        // closes the gate so no stale lock or open handle is left behind for this directory.
        if (!haveLock) {
            try {
                FileLock inputDirLock = getInputDirLock();
                if (inputDirLock != null && this.inputDirGate != null
                        && inputDirLock.channel() == this.inputDirGate.getChannel()) {
                    if (inputDirLock.isValid()) {
                        inputDirLock.release();
                    }
                    setInputDirLock(null);
                }
            } catch (IOException e) {
                logger.log(Level.FINE, "Error attempting to clean up open directory lock on " + inputPath, e);
            }
            try {
                if (this.inputDirGate != null) {
                    this.inputDirGate.close();
                    this.inputDirGate = null;
                }
            } catch (IOException e) {
                logger.log(Level.FINE, "Error attempting to clean up failed directory lock on " + inputPath, e);
            }
        }

        return haveLock;
    }

    public void releaseLock() {
        FileLock inputDirLock = getInputDirLock();
        logger.finer("Release Lock for directory " + inputPath);

        // Does nothing when this instance never opened the gate, even if another instance for the
        // same path holds the lock.
        if (this.inputDirGate == null || inputDirLock == null || !haveLock()) {
            return;
        }

        try {
            inputDirLock.release();
            setInputDirLock(null);
            this.inputDirGate.close();
            this.inputDirGate = null;
        } catch (IOException e) {
            logger.log(Level.FINE, "Error encountered while attempting to release lock on input directory " + inputPath, e);
        }
    }

    /**
     * Reads the shared map, so this reports true for any PathSet with the same input path, not
     * only the one that locked it.
     */
    public boolean haveLock() {
        FileLock inputDirLock = getInputDirLock();
        boolean result = false;
        if (inputDirLock != null && inputDirLock.isValid()) {
            result = true;
        }
        logger.log(Level.FINE, "Have lock for input directory :  " + inputPath + " -- " + result);
        return result;
    }

    private FileLock getInputDirLock() {
        return inputDirLocks.get(this.getInputPath());
    }

    private void setInputDirLock(FileLock lock) {
        inputDirLocks.put(this.getInputPath(), lock);
    }
   
    public void setPathTenant(String pathTenant) {
        this.pathTenant = pathTenant;
    }

    public String getPathTenant() {
        return pathTenant;
    }
}
