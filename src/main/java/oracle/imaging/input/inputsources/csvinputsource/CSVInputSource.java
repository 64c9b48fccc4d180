/*
 * Connects comma-delimited input files to the input agent, and manages the directories those files
 * pass through. Each configured input directory is wrapped in a PathSet, and this instance must
 * hold the set's lock before it lists, stages or cleans anything there. Files flow from
 * listAvailableDataBlocks, which finds ready files, to initJob, which stages one and records its
 * PathSet on the job. From there cancelJob moves the file to the error directory, or resetJob
 * moves it back for another try. loadConfiguration rebuilds the PathSet list and the sample
 * directory; the constructor calls it, and hasValidConnection calls it again when the configured
 * directories change.
 */
package oracle.imaging.input.inputsources.csvinputsource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;

import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.CharsetStreamReader;
import oracle.imaging.common.WildcardFilenameFilter;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.input.inputsources.DataBlock;
import oracle.imaging.input.inputsources.InputJob;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceParser;
import oracle.imaging.input.inputsources.util.FileUtilities;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator;

/**
 * This class is the CSV specific implementation of interface
 * oracle.imaging.input.inputsources.InputSource, which returns the CSV
 * InputSource name.
 * This class also provides the implementations of methods defined in interface
 * oracle.imaging.input.inputsources.InputSource
 * 
 */
public class CSVInputSource implements InputSource {
    /**
     * Used as this source's name; listAvailableDataBlocks matches it against an Input's configured
     * source, and each job records it.
     */
    public static final String SOURCE_COMMON_NAME = "CSV Input Source";
    public static final String DELIMITER_CONFIG_KEY = "Delimiter";
    public static final String INPUT_FILE_ENCODING = "InputFileEncoding";
    public static final String INPUT_PATH_KEY = "InputPath";

    /**
     * Logs to the shared imaging service logger, so these messages appear with the rest of the
     * service output.
     */
    private Logger logger = Logger.getLogger("oracle.imaging.service");
    /**
     * Holds one PathSet per distinct configured input directory. loadConfiguration rebuilds it and
     * cleanUpPaths empties it, and createParser passes this same list to each parser.
     */
    private List<PathSet> paths = new ArrayList<PathSet>();
    private IpmSystemConfig config = new IpmSystemConfig();
    /**
     * Set by loadConfiguration and created on disk if it is missing; all sample listing, reading
     * and saving is resolved against it.
     */
    private File samplePath;

    /**
     * Reads the configuration at once, so the path list and sample directory exist before any
     * other method runs; a blank path or an unusable sample directory makes construction fail.
     */
    public CSVInputSource() throws ImagingException {
        loadConfiguration();
    }

    /**
     * This overriden method of the interface InputSource returns the name of the
     * InputSource implemented through it.
     */
    public String getInputSourceCommonName() {
        return SOURCE_COMMON_NAME;
    }

    /**
     * This method is the implementaion of the overriden method of interface
     * InputSource.
     */
    public void initStore() {
        // Remove 0 byte files from the error directories
        for (PathSet errorPath : paths) {
            // Only zero-length regular files are deleted; subdirectories and non-empty files in
            // each error directory are left in place.
            File errorDir = new File(errorPath.getErrorPath());
            File[] errorFiles = errorDir.listFiles();
            for (File errorFile : errorFiles) {
                if (errorFile.isFile() && errorFile.length() == 0) {
                    errorFile.delete();
                }
            }
        }
    }

    /**
     * Looks up the key in the ServerStrings bundle for the session user's locale and fills the
     * single placeholder with param, then logs the text at INFO.
     */
    private void logInfoString(String stringKey, Object param) {
        Locale currentLocale = SessionContext.getUserLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("oracle.imaging.resources.ServerStrings", currentLocale);
        MessageFormat mf = new MessageFormat((String) bundle.getObject(stringKey), currentLocale);
        logger.log(Level.INFO, mf.format(new Object[] { param }));
    }

    @Override
    public void cleanupProcessedDirectories(int expireDays) {
        for (PathSet set : paths) {
            // A set whose lock this instance does not hold is skipped, so it never deletes folders
            // in a directory it has not claimed.
            if (!set.haveLock()) {
                logger.log(Level.FINE, "Do not have lock for directory " + set.getRawProcessedPath()
                        + " moving on to next directory");
                continue;
            }
            File processedDir = new File(set.getRawProcessedPath());
            if (processedDir.exists()) {
                File processedFolders[] = processedDir.listFiles();
                for (File processedFolder : processedFolders) {
                    if (processedFolder.isDirectory()) {
                        logger.log(Level.FINEST, "Test Processed folder for expire: "
                                + processedFolder.getAbsolutePath());
                        try {
                            // Each processed subfolder is expected to be named for a day in
                            // yyyy-MM-dd form. The time 23:59:59 999 is appended so that age is
                            // measured from the last millisecond of that day.
                            SimpleDateFormat dateFrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.US);
                            Date date = dateFrmt.parse(processedFolder.getName() + " 23:59:59 999");
                            long ageInMilliseconds = System.currentTimeMillis() - date.getTime();
                            // The 24L makes the product long, so large expireDays values do not
                            // overflow int. For example, with expireDays 7 the limit is 604800000
                            // ms, and a folder named for a day becomes deletable seven days after
                            // that day ends.
                            if (ageInMilliseconds > expireDays * 24L * 60 * 60 * 1000) {
                                logInfoString("DELETING_EXPIRED_HOLD_FOLDER", processedFolder);
                                FileUtilities.deleteDirectory(processedFolder);
                            } else {
                                logger.log(Level.FINEST,
                                        "Processed folder is NOT expired: " + processedFolder.getAbsolutePath());
                            }
                        } catch (ParseException e) {
                            // A subfolder whose name does not parse as a date is logged and kept,
                            // never deleted.
                            logger.log(Level.SEVERE, "Could not parse the date for Processed sub item : "
                                    + processedFolder.getAbsolutePath());
                        }

                    } else {
                        logger.log(Level.FINEST, "Processed sub item is not a folder: "
                                + processedFolder.getAbsolutePath());
                    }
                }
            } else {
                logger.log(Level.FINEST, "Processed directory does not exist: " + set.getRawProcessedPath());
            }
        }
    }

    @Override
    public void cleanupHoldingDirectories(int expireDays) {
        for (PathSet set : paths) {
            // Holding folders are cleaned only under a held lock, the same rule used for processed
            // folders.
            if (!set.haveLock()) {
                logger.log(Level.FINE, "Do not have lock for directory " + set.getHoldingPath()
                        + " moving on to next directory");
                continue;
            }
            File holdDir = new File(set.getHoldingPath());
            if (holdDir.exists()) {
                File holdFolders[] = holdDir.listFiles();
                for (File holdFolder : holdFolders) {
                    if (holdFolder.isDirectory()) {
                        logger.log(Level.FINEST, "Test Hold folder for expire: " + holdFolder.getAbsolutePath());
                        // Here the expiry test is left to FileUtilities rather than to a date in
                        // the folder name, which differs from the processed-folder cleanup above.
                        if (FileUtilities.isFileExpired(holdFolder, expireDays)) {
                            logInfoString("DELETING_EXPIRED_HOLD_FOLDER", holdFolder);
                            FileUtilities.deleteDirectory(holdFolder);
                        } else {
                            logger.log(Level.FINEST, "Hold folder is NOT expired: " + holdFolder.getAbsolutePath());
                        }

                    } else {
                        logger.log(Level.FINEST, "Holding sub item is not a folder: " + holdFolder.getAbsolutePath());
                    }
                }
            } else {
                logger.log(Level.FINEST, "Holding directory does not exist: " + set.getHoldingPath());
            }
        }
    }

    /**
     * This method is the implementaion of the overriden method of interface
     * InputSource.
     */
    public List<DataBlock> listAvailableDataBlocks(Input checkInput) throws InputAgentException {
        List<DataBlock> fileList = new ArrayList<DataBlock>();
        // An Input configured for another source gets an empty list, so callers can offer every
        // Input to every source.
        if ( !checkInput.getSourceProperties().getInputSource().equals(SOURCE_COMMON_NAME))
            return fileList;
        for (PathSet checkPath : paths) {
            // The lock is taken here if not already held. A directory locked elsewhere is passed
            // over for this round and retried on the next call.
            if ( !checkPath.haveLock() && !checkPath.lockInputDir()) {
                continue;
            }
            logger.finer("Processing Input Directory  " + checkPath.getInputPath());
            File inputDir = new File(checkPath.getInputPath());
            // The Input's data source is a file mask; validateInput rejects masks that contain a
            // path separator, so matching stays inside this input directory.
            WildcardFilenameFilter fileFilter = new WildcardFilenameFilter(checkInput.getSourceProperties()
                    .getDataSource());
            File[] fileSet = inputDir.listFiles(fileFilter);
            for (File inputFile : fileSet) {
                // Directories, unreadable files and zero-byte files are never offered as data
                // blocks.
                if ( !inputFile.isFile() || !inputFile.canRead() || inputFile.length() == 0) {
                    logger.fine("getInputSources is skipping file " + inputFile.getAbsolutePath()
                            + " because it is not a file, cannot be read or is 0 byte.");
                    continue;
                }

                // Skip files younger than the configured input file age
                try {
                    long inputFileTime = inputFile.lastModified();
                    long currentTime = System.currentTimeMillis();
                    long currentFileAge = currentTime - inputFileTime;
                    // The configured age is in seconds. For example, 30 seconds gives 30000 ms, so
                    // a file last modified 10 seconds ago is skipped this round. A value of zero
                    // or less turns the age check off.
                    long InputAgentInputFileAgeMilliSeconds = config.getInputAgentInputFileAgeSeconds() * 1000;
                    if (InputAgentInputFileAgeMilliSeconds > 0
                            && currentFileAge < InputAgentInputFileAgeMilliSeconds) {
                        logger.fine("getInputSources is skipping file "
                                + inputFile.getAbsolutePath()
                                + " because its age is not greater than the configured value in milliseconds for InputAgentInputFileAgeSeconds = "
                                + InputAgentInputFileAgeMilliSeconds);
                        continue;
                    }
                } catch (ImagingException e) {
                }
                // The owning PathSet goes into the data block so initJob can stage the file in the
                // same directory set it was found in.
                fileList.add(new DataBlock(inputFile.getAbsolutePath(), checkInput, checkPath.getPathTenant(), checkPath));
            }
        }

        return fileList;
    }

    /**
     * This method is the implementaion of the overriden method of interface
     * InputSource.
     */
    public void validateInput(Input definition) throws ValidationException {
        // File masks are not supposed to have aboslute path names therefore,
        // do not allow.
        String fileMask = definition.getSourceProperties().getDataSource();
        // Rejects any mask containing the platform separator, for example a mask naming a
        // subdirectory or an absolute path, with VM-08002.
        if (fileMask != null && fileMask.contains(File.separator)) {
            ValidationError validationError = Validator.newValidationError("VM-08002", SessionContext.getUserLocale(),
                    fileMask);
            throw new ValidationException(validationError);
        }
        String delimiter = definition.getSourceProperties().getProperty(DELIMITER_CONFIG_KEY);
        // A delimiter property is required; a missing or empty value fails with VM-08025.
        if (delimiter == null || delimiter.length() == 0) {
            ValidationError validationError = Validator.newValidationError("VM-08025", SessionContext.getUserLocale());
            throw new ValidationException(validationError);
        }
    }

    /**
     * This method clean unwanted resources of CSV input source.
     */
    public void close() {
        // Releases every directory lock and forgets the paths; after this, listAvailableDataBlocks
        // finds nothing until the configuration is loaded again.
        cleanUpPaths();
    }

    /**
     * This method stages the data block file and creates the input job for it.
     */
    public InputJob initJob(DataBlock dataBlock) throws InputAgentException {
        // Get the input path from the data block and stage the csv file
        PathSet inputDir = dataBlock.getCsvInputDir();
        // The PathSet stages the file and returns its new path, which becomes the job's data
        // source, and every later job action works on that staged copy.
        String stagedFile = inputDir.stageFile(dataBlock.getDataBlockName());
        InputJob job = new InputJob(SOURCE_COMMON_NAME, stagedFile, dataBlock.getInput().getId(), dataBlock.getTenant());
        // Stores the PathSet on the job under INPUT_PATH_KEY; cancelJob and resetJob read it back
        // from there to find the directories.
        job.setCustomValue(INPUT_PATH_KEY, inputDir);
        return job;
    }

    /**
     * This method moves the job's data source to the error directory.
     */
    public void cancelJob(InputJob job) throws InputAgentException {
        PathSet inputDir = (PathSet) job.getCustomValue(INPUT_PATH_KEY);
        // The staged file goes to the set's error directory with the current time and the reason
        // Cancelled.
        inputDir.moveFileToErrorDir(job.getJobDataSource(), new java.util.Date(), "Cancelled");
    }

    /**
     * This method moves the staged file of the job back to its input directory.
     */
    public void resetJob(InputJob job, InputSourceParser parser) throws InputAgentException {
        // The CSV parser is closed first, before its staged file is renamed below.
        if (parser instanceof CSVParser) {
            CSVParser csvReader = (CSVParser) parser;
            csvReader.close();
        }
        PathSet inputDir = (PathSet) job.getCustomValue(INPUT_PATH_KEY);
        File stagedFile = new File(job.getJobDataSource());
        String destFileName = inputDir.getInputPath() + File.separator + stagedFile.getName();
        // Strip the extension added during staging, if present
        int addedExtIndex = stagedFile.getName().indexOf(".InpSrvExt.");
        if (addedExtIndex > -1) {
            destFileName = inputDir.getInputPath() + File.separator
                    + stagedFile.getName().substring(0, addedExtIndex);
        }

        File origFile = new File(destFileName);
        // If a file with the original name already exists, the staged name in the input directory
        // is tried. If that also exists, the method returns and the staged file stays where it is.
        if (origFile.exists()) {
            origFile = new File(inputDir.getInputPath() + File.separator + stagedFile.getName());
            if (origFile.exists()) {
                return;
            }
        }
        stagedFile.renameTo(origFile);
    }

    /**
     * This method creates the parser for the CSV input source.
     */
    public InputSourceParser createParser() throws InputAgentException {
        // Each parser shares this instance's PathSet list.
        return new CSVParser(paths);
    }

    /**
     * This method returns list of sample files available for CSV input source.
     */
    public List<String> listSampleDataBlocks() throws InputAgentException {
        List<String> fileList = new ArrayList<String>();
        // Only the names of regular files are returned, so subdirectories of the sample directory
        // are left out.
        File[] fileSet = samplePath.listFiles();
        for (File inputFile : fileSet) {
            if (inputFile.isFile()) {
                fileList.add(inputFile.getName());
            }
        }

        return fileList;
    }

    /**
     * This method fetches samples for csv input source based on user specified
     * samplesource, startPostion, sampleRange.
     */
    public List<String> getInputSample(Input parsingParams, String sampleSource, long startPosition, long sampleRange)
            throws InputAgentException {
        String filePath;
        // A source containing a separator is used as a path; a bare name is looked up in the
        // sample directory.
        if (sampleSource.contains(File.separator)) {
            filePath = sampleSource;
        } else {
            filePath = samplePath.getAbsolutePath() + File.separator + sampleSource;
        }
        // Rejects a negative start, a range below 1, or a range not greater than the start. For
        // example, start 0 with range 5 passes, while start 5 with range 5 fails with TCM-04054.
        if ( !(startPosition >= 0 && sampleRange >= 1 && sampleRange > startPosition)) {
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04054", new String[] {
                    String.valueOf(startPosition), String.valueOf(sampleRange) });

        }
        // Make sure the sample file is in the sample directory
        File sampleTester = new File(filePath);
        try {
            // Comparing canonical paths resolves ./, ../ and links, so the file must sit directly
            // in the sample directory itself. A name such as ../other.csv, or a file in a
            // subfolder, is refused with TCM-04041.
            String testPath = sampleTester.getParentFile().getCanonicalPath();
            String sampleCanPath = samplePath.getCanonicalPath();
            if ( !testPath.equals(sampleCanPath)) {
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04041",
                        new String[] { sampleSource });
            }
        } catch (IOException e) {
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04041", e,
                    new String[] { sampleSource });
        }

        if ( !sampleTester.exists()) {
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-00015", new String[] { sampleSource });
        }
        String sampleFileName = sampleTester.getAbsolutePath();
        // The capacity is only sized for the requested range; the list holds fewer lines if the
        // file ends early.
        ArrayList<String> fileData = new ArrayList<String>((int) sampleRange);
        FileInputStream sampleFile = null;
        CharsetStreamReader reader = null;
        BufferedReader fileReader = null;
        try {
            sampleFile = new FileInputStream(sampleFileName);
            // If the file is 0 bytes long then throw a message letting the user
            // know

            if (sampleFile.getChannel().size() == 0) {
                String filePathForErrorMessage = "";
                // The error names the file relative to the sample directory rather than by its
                // full path.
                filePathForErrorMessage = sampleFileName.replace(samplePath.getAbsolutePath() + File.separator, "");
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-71012",
                        new String[] { filePathForErrorMessage });
            }
            // The source's InputFileEncoding property picks the charset used to decode the sample.
            reader = new CharsetStreamReader(sampleFile, parsingParams.getSourceProperties().getProperty(
                    INPUT_FILE_ENCODING));
            fileReader = new BufferedReader(reader);
            int lineNum;
            // Skip to first file position
            for (lineNum = 1; lineNum < startPosition; lineNum++) {
                fileReader.readLine();
            }
            // Reads at most sampleRange lines and stops early at end of file, so a short file
            // returns fewer lines without error.
            for (lineNum = 0; lineNum < sampleRange; lineNum++) {
                String line = fileReader.readLine();
                if (line == null) {
                    break;
                }
                fileData.add(line);
            }
            return fileData;
        } catch (FileNotFoundException e) {
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-00015", e,
                    new String[] { sampleFileName });
        } catch (SecurityException e) {
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-00016", e,
                    new String[] { sampleFileName });
        } catch (IOException e) {
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-03018", e,
                    new String[] { sampleFileName });
        } finally {
            // The stream and the readers are closed in separate blocks, so a failure closing one
            // does not stop the others from being closed.
            try {
                if (sampleFile != null) {
                    sampleFile.close();
                }
            } catch (Exception e) {
                // ignore close failures
            }
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // ignore close failures
            }
        }
    }

    /*
     * This method reloads the configuration when the configured input
     * directories have changed. It returns false if the configuration cannot
     * be read.
     */
    public boolean hasValidConnection() {
        try {
            String checkPaths[] = config.getInputDirectories();
            boolean needsReload = false;
            // A reload is needed when the count of configured directories differs, or when any
            // configured directory is not matched in the current list.
            if (checkPaths.length == paths.size()) {
                boolean found = false;
                for (String path : checkPaths) {
                    found = false;
                    for (PathSet inputPath : paths) {
                        if (inputPath.equals(path)) {
                            found = true;
                        }
                    }
                    if ( !found) {
                        needsReload = true;
                        break;
                    }
                }
            } else {
                needsReload = true;
            }
            if (needsReload) {
                // Reloading releases the current locks and rebuilds the path list, so directories
                // must be locked again on the next listing.
                loadConfiguration();
            }
        } catch (ImagingException e) {
            logger.log(Level.SEVERE, "Failure getting input directory setting", e);
            // Returns false only when the configuration cannot be read; the current paths are left
            // as they were.
            return false;
        }
        return true;
    }

    private void loadConfiguration() throws ImagingException, InputAgentException {
        // Existing locks are released and the list emptied first, so directories dropped from the
        // configuration are not still held after a reload.
        cleanUpPaths();
        // Get items from configuration data
        for (String inputPath : config.getInputDirectories()) {
            if (inputPath == null || inputPath.trim().length() == 0) {
                // A null or blank configured directory stops the whole load with TCM-04020, and
                // the directories already added stay in the list.
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04020");
            }
            // Make sure there are no duplicate paths in the list collection
            boolean duplicatePath = false;
            PathSet inputDir = new PathSet(inputPath);
            for (PathSet set : paths) {
                // Uses PathSet equality so a directory listed twice in the configuration gets only
                // one set and one lock.
                duplicatePath = set.equals(inputDir);
                if (duplicatePath) {
                    break;
                }
            }
            if ( !duplicatePath) {
                paths.add(new PathSet(inputPath));
            }
        }

        String sampleValue = config.getSampleDirectory();
        // The sample directory is checked after the input paths are built, so a missing sample
        // setting fails the load after the paths are already in place.
        if (sampleValue == null || sampleValue.trim().length() == 0) {
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04039");
        }

        samplePath = new File(sampleValue);
        if ( !samplePath.exists()) {
            // A missing sample directory is created along with any missing parents; if creation
            // fails, the load ends with TCM-04040.
            if ( !samplePath.mkdirs()) {
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04040", new String[] { sampleValue });
            }
        }

    }

    private void cleanUpPaths() {
        for (PathSet set : paths) {
            // Each lock is released before the list is cleared, so no lock is held for a set that
            // is no longer tracked.
            set.releaseLock();
        }
        paths.clear();
    }
    
    public void saveSampleDataBlock(DataHandler sampleData, String sampleName) throws InputAgentException {
        FileOutputStream outputStream = null;
        InputStream inStr = null;
        try {
            File sampleFile = new File(sampleName);
            // Only the last name part of sampleName is kept, so any directory part supplied by the
            // caller is dropped and the file is always written into the sample directory.
            String fileName = config.getSampleDirectory() + File.separator + sampleFile.getName();
            File targetFile = new File(fileName);
            // An existing sample is never overwritten; the name clash is reported as TCM-71007.
            if (targetFile.exists()) {
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-71007", new String[] { sampleFile
                        .getName() });
            }
            //check content type
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            String inputAgentSampleFileExtensions = new IpmSystemConfig().getInputAgentSampleFileExtensions();

            // The MIME type is guessed from the file name's extension and must appear in the
            // configured extensions setting. A name with no recognised extension, or with a type
            // not listed, is refused with TCM-71015.
            if(mimeType == null || !inputAgentSampleFileExtensions.contains(mimeType))
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-71015", new String[]{sampleFile.getName()});

            // File does not exist, write it
            outputStream = new FileOutputStream(targetFile);
            inStr = sampleData.getInputStream();
            // Copies the upload in 1024-byte chunks until read returns -1, writing only the bytes
            // each read filled.
            byte data[] = new byte[1024];
            int bufSize = inStr.read(data);
            while (bufSize != -1) {
                outputStream.write(data, 0, bufSize);
                bufSize = inStr.read(data);
            }
        } catch (ImagingException e) {
            throw new InputAgentException(e);
        } catch (Exception e) {
            String msg = e.getMessage();
            try {
        		if(msg != null) {
        			// The sample directory prefix is removed from the failure text, so the
        			// reported message names the file without the server path.
        			msg=msg.replace(config.getSampleDirectory() + File.separator, "");
            	}
            } catch (ImagingException ignored) {
            }
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-71008", new String[] { msg });
        } finally {
            // Both streams are closed in separate blocks whether the copy succeeded or failed, and
            // failures while closing are ignored.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                // ignore close failures
            }
            try {
                if (inStr != null) {
                    inStr.close();
                }
            } catch (Exception e) {
                // ignore close failures
            }
        }


    }


}
