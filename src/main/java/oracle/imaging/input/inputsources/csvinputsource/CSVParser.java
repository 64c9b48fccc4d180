package oracle.imaging.input.inputsources.csvinputsource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;
import oracle.imaging.common.CharsetStreamReader;
import oracle.imaging.common.StringHelper;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.input.inputsources.InputJob;
import oracle.imaging.input.inputsources.InputSourceParser;
import oracle.imaging.input.inputsources.ParsedInput;
import oracle.imaging.input.inputsources.util.FileUtilities;
import oracle.imaging.session.SessionContext;

/**
 * The CSVParser class is responsible for reading a delimited input file and
 * parsing it for processing according to a given Input Profile Job.
 */
public class CSVParser implements InputSourceParser
{
    /**
     * Pattern used for parsing Column number from input mapping
     */
    private static Pattern columnNumberPattern = Pattern.compile("\\D*(\\d+)\\D*");

    /**
     * Command group signature for start of new parsing locale section <br>
     */
    private final static String LOCALE_COMMAND_SIGNATURE = "@Locale";
    
    /**
     * Command group signature for start of next command group
     */
    private final static String NEW_COMMAND_SIGNATURE = "@New";
    
    /**
     * Command group signature for start of next add supporting content group
     */
    private final static String ADD_SUPPORTING_CONTENT_SIGNATURE = "@Support";

    /**
     * Command group signature for start of next annotate document group
     */
    private final static String ANNOTATE_DOCUMENT_SIGNATURE = "@Annotation";
    
    /**
     * Signature of the workflow inject doc
     */
    private final static String WF_INJECT_DOC_SIGNATURE = "@WorkflowInjectDoc";

    /**
     * Error category used when a file encountered different kinds of errors
     */
    private final static String PARTIAL_SUCCESS = "Partial Success";

    /**
     * Newline character(s) depending upon what plat form iPM is running on
     */
    private final String newline = System.getProperty("line.separator");

    /**
	 * Name of the file this parser is working on
	 */
    private String dataSource = "";				// full path for dataSource
        
    /**
     * Input directory absolute path
     */
    private List<PathSet> inputPaths;

    /**
     * The path set containing both input path and destination paths for this
     * Input.
     */
    private PathSet workingPath;
    
    /**
     * The InputFile class representing the configuration of the input profile
     * for this parser instance.
     */
    private Input definition;

    /**
     * Object representing the input file.
     */
    private RandomAccessFile inputFileLocker;

    /**
     * The file lock on the file being processed
     */
    private FileLock inputFileLock;

    /**
     * Stream over the input file.
     */
    private FileInputStream inputStream;

    /**
     * Open buffered reader to the input stream for the input file.
     */
    private BufferedReader inputReader;

    /**
     * The logger for reporting errors and diagnostic info.
     */
    private Logger log = Logger.getLogger("oracle.imaging.service");

    /**
     * CSV file to record errors.
     */
    private OutputStreamWriter errorFile;

    /**
     * Full path of error file in case all input fields could not be logged. 
     */
    private File errorFilePath;
    
    /**
     * Number of errors encountered while processing the input file 
     */
    private int errorCount = 0; 
    
    /**
     * The resource bundle object for the current locale. 
     */
    private ResourceBundle bundle;
    
    /**
     * Store the encoding set and used when the input file was opened.
     */
    private String inputFileEncoding;

    /**
     * Stores a category to provide search filter on error files
     */
    private String errorFileCategory;

    /**
     * Timestamp used for captured error file
     */
    private Date fileTimestamp;
    
    /**
     * Holds -1 until startFiling() copies the job's batch ID.
     */
    private long batchId = -1;
    
    /**
     * Public constructor used to create parser instance for running jobs 
     * @param inputDirs List of input paths
     */
    public CSVParser(List<PathSet> inputDirs)
    {
        inputPaths = inputDirs;
        // The bundle uses the session user's locale, or English if looking up the locale throws.
        bundle = ResourceBundle.getBundle("oracle.imaging.resources.ServerStrings", getLocale());
    }
    
    
    /**
     * When garbage collection is called, we want to insure that all resources
     * held by the parser are released back to the system and marked for
     * collection. 
     * 
     * Java does not allow for derived object cleanup to change the object back
     * to garbage collection eligibility, so we must insure that any open 
     * resources are closed before the object is destroyed.
     * 
     * @throws InputAgentException 
     */
    @Override
    public void finalize() throws InputAgentException
    {
        // close() can run again safely because it clears each field it releases. Its
        // InputAgentException can still propagate from here.
        this.close();
    }


    /**
     * Constructor for JUnit testing purposes, we will create a parser and set
     * the test input file information into it.
     * @param testDef Input we are using to test
     * @param testReader Reader for test file
     * @param errFile Writer for test error file.
     */
    CSVParser(Input testDef, BufferedReader testReader, FileWriter errFile)
    {
        dataSource = "JUnit test";
        this.definition = testDef;
        this.inputReader = testReader;
        this.errorFile = errFile;
        bundle = ResourceBundle.getBundle("oracle.imaging.resources.ServerStrings", getLocale());
    }

    /**
     * Aborts the processing of the input file. If the input file still exists
     * it is moved to the error directory, and the stack trace of the cause is
     * written to a message file in the error directory.
     * 
     * @param cause the exception that caused the abort
     * @throws InputAgentException
     */

    @Override
    public void abortFiling(Exception cause) throws InputAgentException
    {
        File file = new File(dataSource);
        if (file.exists())
        {
            // With the count at zero, close() deletes the per-record error file. The whole input
            // file goes to the error directory instead.
            errorCount = 0; // Reset error count since we are passing off whole
            			   // file as an error
            moveInputFile(FilingResult.FAILED, cause);
        }

        // The message file uses the input file's name even if the input was not found and nothing
        // was moved.
        int counter = 0;
        String messageFilePath = workingPath.getErrorPath() + File.separator + file.getName()+ ".err";
        File messageFile = null;
        boolean fileExists = true;
        PrintWriter printer = null;
        try
        {
            messageFile = new File(messageFilePath);
            
            // If we have created this file name before, keep appending a datetime on to it
            // after the file name but before the extension.
            if (messageFile.exists())
            {
                // Bounded to 10 attempts. The candidate name uses the job's fileTimestamp, which
                // is set once in startFiling.
                while (fileExists && counter < 10)
                {
                    messageFilePath = workingPath.getErrorPath() + File.separator + 
                        file.getName() + "." + FileUtilities.getFileDateTimeString(fileTimestamp, true) + ".err";
                    messageFile = new File(messageFilePath);
                    fileExists = messageFile.exists();
                    counter++; // Don't want the possibility of an endless loop!
                }
            }
            
            // PrintWriter creates the file, or truncates it if it already exists.
            printer = new PrintWriter(messageFile);
            cause.printStackTrace(printer);
        }
        catch (Exception e)
        {
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-71003", e, new String[] { e.toString(), messageFilePath });
        }
        finally
        {
            try
            {
                if (printer != null)
                    printer.close();
            }
            catch(Exception e)
            {
                log.log(Level.FINE, "Failure while closing error message file", e);
            }
        }
    }

    /**
     * A chance for this parser to clean itself up and/or move (separate) the
     * source file based on the success or failure(s) of the entire job/batch
     * processing.
     * 
     * @param resultCode
     *                 Indicates status of the job processing this file
     * @throws InputAgentException
     */
    @Override
    public void finishFiling(InputSourceParser.FilingResult resultCode)
                                                         throws InputAgentException
    {
        // Requires a completed startFiling(). Without a data source and definition there is no
        // file to move.
        if (dataSource == null || dataSource.length() == 0 || definition == null)
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04029");
        else
            moveInputFile(resultCode, null);
    }

    /**
     * When the InputAgent is ready for more ParsedInput instances for processing it will call these
     * functions on this parser interface instance.
     * 
     * @return an Iterator of objects that implement ParsedInput interface.
     */
    @Override
    public Iterator<ParsedInput> iterator()
    {
        // Iterator cannot throw checked exceptions, so the TCM-04029 message is carried in a
        // RuntimeException.
        if (dataSource == null || dataSource.length() == 0 || definition == null)
        {
            ImagingException err = new ImagingException(SessionContext.getUserLocale(),
                                                      "TCM-04029", new String[] {});
            throw new RuntimeException(err.getMessage());
        }
        // Every call builds a new iterator over the same reader and reads one line ahead.
        // Iterators made from one parser therefore share a single read position.
        return new CSVIterator(definition, workingPath, inputReader);
    }
    
    /**
     * Cache the input job details.
     * Open the input file and prepare the error file for output of input
     * processing errors.
     * 
     * @param definition The input profile definition for this batch
     * @param application The parent application to this process
     * @param ds The input job being processed.
     * @throws InputAgentException
     */
    @Override
    public void startFiling(Input definition, Application application, InputJob ds) 
                                                  throws InputAgentException
    {
        try
        {
            // Clear the error category, it may have been set on a previous file.
            this.errorFileCategory = null;
            // One timestamp per job. Error file and message file names all use it.
            this.fileTimestamp = new Date();
            this.dataSource = ds.getJobDataSource();
            this.batchId = ds.getBatchID();
            this.workingPath = (PathSet)ds.getCustomValue("InputPath");
            // This fails with TCM-00015 before any other state is built if the data source does
            // not exist. dataSource must already be set here.
            this.getInputFile();
            this.definition = definition;          
            // errorCount and errorFileCategory are reset here because one parser instance can
            // process several files in turn.
            errorCount = 0; // in-case this parser is used for multiple imports

            /* 
              try to set the encoding of the errors file to be the same as the input file.  
              If the input file wasn't set then use the default encoding. If something goes
              wrong initializing the input file, this function will clean up the error file.
           */
           prepFile(definition.getSourceProperties().getProperty("InputFileEncoding"));
        }
        catch (InputAgentException e)
        {
           // close() releases whatever was opened before the failure, and it tolerates fields that
           // are still null.
           close();
           throw e;
        }
    }

    /**
     * Return a stream that the caller can use to handle document contents for
     * injection. The InputAgent that called this method will be closing the
     * stream after it is done using it.
     * 
     * @param document
     *                  the ParsedInput we are to get an InputStream to.
     * @return A non-null stream for processing the documents contents.
     */
    @Override
    public InputStream getDocumentInputStream(ParsedInput document)
                                 throws InputAgentException
    {
        InputStream docStream = null;
        try
        {
            // The document file is opened on each call rather than keeping
            // file handles around.
            docStream = new FileInputStream(document.getDocumentAbsolutePath());
            return docStream;
        }
        catch (FileNotFoundException e)
        {
            // When the document cannot be found, a record with fewer than two index values reports
            // TCM-71011, naming the configured delimiter. Other records report TCM-00015.
            if (document.getIndexValues().size() <2)
                throw new InputAgentException(SessionContext.getUserLocale(),
                        "TCM-71011", 
                        new String[] {definition.getSourceProperties().getProperty("Delimiter")});
            else
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-00015", e);
        }
    }

    /**
     * This function is passed an Input parser definition, and should return a
     * list of the column names found in the associated input between the given
     * start and end lines by using the Input definitions iterator.
     * 
     * @param definition
     *                  Input parser definition instance.
     * @param sampleSource
     *                  true to read the sample file instead of the data source.
     * @param startPosition
     *                  first line to inspect.
     * @param endPosition
     *                  line at which to stop inspecting.
     * @return a list of strings representing the values the parser would 
     * attempt to lookup for this definition.
     * @throws InputAgentException
     *                  if there is a problem all the way up the chain.
     */
    @Override
    public List<String> getDataSourceInputSections(Input definition, 
                                                   boolean sampleSource,
                                                   int startPosition, 
                                                   int endPosition)
                                        throws InputAgentException
    {
        if (definition == null)
            throw new InputAgentException(SessionContext.getUserLocale(), 
                                          "TCM-04016");

        // The checks run in order: definition, data source and sample, positions, mappings, and
        // finally the delimiter.
        if (definition.getSourceProperties() == null ||
            definition.getSourceProperties().getDataSource() == null ||
            definition.getSourceProperties().getDataSource().trim().length() == 0 ||
            StringHelper.isNullOrEmpty(definition.getSourceProperties().getDataSample(),true))
        {
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-04008");
        }
        else if (startPosition < 0 || endPosition < 0 || startPosition > endPosition)
        {
            throw new InputAgentException(SessionContext.getUserLocale(),
                    "TCM-04032");
        }
        else if (definition.getMappings() == null)
        {
            // No mappings for this type, can't do get sections.
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-70010");
        }
        else if (definition.getSourceProperties().getProperty("Delimiter") == null)
        {
            // If there is no delimiter then just one column
            ArrayList<String> colList = new ArrayList<String>(1);
            // Without a delimiter each line is a single column, so the file is not opened.
            colList.add("1");
            return colList;
        }
        else
        {
            // If input source wasn't set, use the input dataSample into dataSource.
            if (this.dataSource == null || !this.dataSource.equals("JUnit test"))
            {
                // The sample is looked up by file name in the configured sample directory. Any
                // directory in the stored sample path is ignored.
                if (sampleSource)
                {
                    try
                    {
                        IpmSystemConfig config = new IpmSystemConfig();
                        // Set datasource to input dataSample file in case the file has been moved from when it was initially 
                        // imported or renamed
                        File sampleFile = new File(definition.getSourceProperties().getDataSample());
                        this.dataSource = config.getSampleDirectory() + File.separator + sampleFile.getName();
                    }
                    catch (ImagingException e)
                    {
                        throw new InputAgentException(e);
                    }
                }
                else
                {
                    // This replaces dataSource and the open reader fields with the file being
                    // inspected.
                    this.dataSource = FileUtilities.getPathForFile(inputPaths, 
                                                                   definition.getSourceProperties().getDataSource());
                }

                // open the inputFile and prep it for parsing.
                // parameter false leaves the sample/input file unlocked
                // while displaying the sections
                openStream(definition.getSourceProperties().getProperty("InputFileEncoding"), false);
            }
            // For csv, only return the index values supplied from this specific 
            // input configuration. The rest of the values are being ignored during 
            // processing.
            int lineNum = 0;
            List<String> colSet = new ArrayList<String>();
            
            // We have a target input file to parse, and the user has set start and 
            // end lines for the input. Use our parser to determine only index values 
            // for those lines.
            CSVIterator itr= new CSVIterator(definition, workingPath, inputReader);
            
            // Parse specific lines from the file, for each line check it's index 
            // values. If they have more indexes than the currently held value, use 
            // that count instead. This handles the issue where some lines might have 
            // more columns/values than others.
            while (itr.hasNext() && lineNum < endPosition)
            {

               ParsedInput line = itr.next();
               if (lineNum < startPosition)
               {
                 lineNum++;
                 continue;
               }
               Map<String, String> valueSet= line.getIndexValues();
               
               // The key set of the widest line in the range is returned. On a tie, the earlier
               // line wins. Command lines contribute their own keys, such as "SUP_CONTENT_KEY".
               if (valueSet != null && valueSet.keySet().size() > colSet.size())
               {
                  // We have more index values for this line than we had for 
                  // previous lines.  Clear the existing values and fill them 
                  // in again.  For the columns missing from this line it 
                  // will show as blank. 
                  colSet.clear();
                  colSet.addAll(valueSet.keySet());
               }
               lineNum++;
            }
            
            return colSet;
        }
    }
    
    /**
     * When the processing for a parsedInput instance throws an exception the InputAgent will
     * call this method on the parser.
     * 
     * @param invalidDoc
     *            - the Parsed Document instance that caused the error
     * @param errorCause
     *            - the exception that caused the error, or null for a successful record.
     * @throws InputAgentException
     */
    @Override
    public void processInvalidDocument(ParsedInput invalidDoc, Exception errorCause)
              throws InputAgentException
    {
        try
        {
            // The count also goes up for a null cause, which is a success record from
            // updateInvalidStore. Any row written here keeps the error file in close() instead of
            // deleting it.
            errorCount++;
            updateErrorCategory(errorCause);
            String delimiter = definition.getSourceProperties().getProperty("Delimiter");
            StringBuilder line = new StringBuilder();
            Map<String, String> indexVals = invalidDoc.getIndexValues();
            int lastCol = 0;

            // Place command group in first cell
            switch (invalidDoc.getCommand())
            {
                case NEW_DOCUMENT:
                { 
                    line.append(NEW_COMMAND_SIGNATURE);
                    line.append(delimiter);
                    
                    // Determine which is the final index value we need to output. The final index value for this document 
                    // could be one configured for the profile, or it might be an index value that is off the end of the mapped
                    // index values if the input records are inconsistent between valid entries and inconsistent with the profiles
                    // mappings.
                    lastCol = determineInputsLastMappedColumn();
                    // This compares the number of values, not the highest column key. A record
                    // with values in columns 1, 2 and 9 extends lastCol to 3, not 9.
                    if (indexVals.size() > lastCol)
                    {
                        // The number of index values on this invalid record is greater than the last configured
                        // field, log the complete number of index values for this document.
                        lastCol = indexVals.size();
                    }
                   
                    // Fill remaining cols with index values if they were supplied with this record.
                    // starting with column 1 through by the determined last column, if index values were
                    // parsed for the record, place them in the correct column.
                    for (int column = 1; column <= lastCol; column++)
                    {
                        // Columns missing from the record are written as empty cells, so every
                        // column keeps its position. With ",", lastCol 3 and values {1:a, 3:c},
                        // the row starts "@New,a,,c,".
                        String colName = Integer.toString(column);
                        String inputVal;
                        if (indexVals.containsKey(colName))
                        {
                           inputVal = indexVals.get(colName);
                        }
                        else
                        {
                            inputVal = new String();
                        }
                        line.append(inputVal);
                        line.append(delimiter);
                    }
                    break;
                }
                
                case ADD_SUPPORTING_CONTENT:
                {
                    // Fill remaining cols with index values if they were supplied with this record.
                    // starting with column 1 through by the supporting content file column.
                    line.append(ADD_SUPPORTING_CONTENT_SIGNATURE);
                    line.append(delimiter); 
                    if (indexVals.containsKey("SUP_CONTENT_KEY"))
                    {
                        line.append(indexVals.get("SUP_CONTENT_KEY"));
                    }
                    line.append(delimiter);
                    
                    // Check to see if a file name was configured and log.
                    if (StringHelper.hasContent(invalidDoc.getDocument(), true))
                    {
                        line.append(invalidDoc.getDocument());
                    }
                    line.append(delimiter);
                    
                    // Check to see if a document id was provided and log.
                    if (StringHelper.hasContent(invalidDoc.getDocumentId()))
                    {
                        line.append(invalidDoc.getDocumentId());
                    }
                    line.append(delimiter);
                    break;
                }
                case ANNOTATE_DOCUMENT:
                {
                    // Fill remaining cols with the document file and document id
                    // if they were supplied with this record.
                    line.append(ANNOTATE_DOCUMENT_SIGNATURE);
                    line.append(delimiter); 
                    
                    // Check to see if a file name was configured and log.
                    if (StringHelper.hasContent(invalidDoc.getDocument(), true))
                    {
                        line.append(invalidDoc.getDocument());
                    }
                    line.append(delimiter);
                    
                    // Check to see if a document id was provided and log.
                    if (StringHelper.hasContent(invalidDoc.getDocumentId()))
                    {
                        line.append(invalidDoc.getDocumentId());
                    }
                    line.append(delimiter);
                    break;
                }
                case WF_INJECT_DOC:
                {
                    // Injecting a document into workflow, the document id
                    // identifies the document being injected.
                    line.append(WF_INJECT_DOC_SIGNATURE);
                    line.append(delimiter); 
                    
                    // Check to see if a document id was provided and log.
                    if (StringHelper.hasContent(invalidDoc.getDocumentId(), true))
                    {
                        line.append(invalidDoc.getDocumentId());
                    }
                    line.append(delimiter);
                    break;
                }
            }
            
            String errorReason;
            String formattedMsg = null;
            
            // A null cause marks a success record, and a cause without a message gets a fixed
            // text. Only the success case removes the trailing delimiter, so a success row ends at
            // its last value, e.g. "@New,a,,c".
            if (errorCause == null || errorCause.getMessage() == null)
            {
                if (errorCause instanceof NullPointerException)
                {
                    formattedMsg = "Null Pointer Exception";
                }
                else if (errorCause == null)
                {
                    // Pull last delimiter since no error caught and add new line.
                    // Format message to the iErrors screen as a success.
                    line.deleteCharAt(line.length() - 1);
                    formattedMsg = new String();
                }
                else
                {
                    formattedMsg = "No error message given";
                }
            }
            else
            {
                // Normalize any new line characters in the error message and 
                // terminate with the appropriate newline characters for the OS
                errorReason = errorCause.getMessage(); 
                // Line breaks in the message are replaced so that each record stays on one line of
                // the error file. "a\r\nb" becomes "a" followed by five spaces and then "b".
                formattedMsg = errorReason.replaceAll("\n","  ");
                formattedMsg = formattedMsg.replaceAll("\r","   ");
            }
            
            // Commands without a case above, such as a parsing locale, get a row holding only the
            // message.
            line.append(formattedMsg);
            line.append(newline);
            errorFile.write(line.toString());
        }
        catch (IOException e)
        {
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-71003",
                                          new String[] {e.getMessage(), errorFilePath.getAbsolutePath() });
        }
    }

    /**
     * The primary purpose of this method should be for the parser to write an entry to a
     * separate error log file that indicates that a given document previously caused an error
     * (exception thrown).  Failure to write such a file is not a fatal condition as it just helps to identify
     * failed documents (and their corresponding messages) so that they can be recovered after fixing
     * the error conditions.
     *
     * @param invalidDoc
     *            - the Parsed Document instance that caused the error
     * @param errorMessage
     *            - the String containing the error message for the exception.
     * @throws InputAgentException
     */
    @Override
    public void updateInvalidStore(ParsedInput invalidDoc, String errorMessage) throws InputAgentException
    {
        String delimiter = definition.getSourceProperties().getProperty("Delimiter");
        StringBuilder line = new StringBuilder();

        // Place command group in first cell
        switch (invalidDoc.getCommand())
        {
            case NEW_DOCUMENT:
                // A new-document record is written as a success row through
                // processInvalidDocument. errorMessage is not used for it.
                this.processInvalidDocument(invalidDoc, null);
                break;
                
            case PARSING_LOCALE:
            {
                Map<String, String> indexVals = invalidDoc.getIndexValues();
                
                line.append(LOCALE_COMMAND_SIGNATURE);
                line.append(delimiter); 
                
                // A locale row is "@Locale", the delimiter, the locale, and the message only when
                // one is given. A locale record without a locale value throws TCM-04052 and writes
                // nothing.
                if (indexVals.size() != 0 && indexVals.containsKey("PARSING_LOCALE"))
                {
                    // Determine if the locale column has been populated and log. 
                    line.append(indexVals.get("PARSING_LOCALE"));
                     
                    if (!StringHelper.isNullOrEmpty(errorMessage, true))
                    {
                        String formattedMsg = errorMessage.replaceAll("\n","  ");
                        formattedMsg = formattedMsg.replaceAll("\r","   ");
                        
                        line.append(delimiter);
                        line.append(formattedMsg);
                    }
                    line.append(newline);
                }
                else
                {
                    throw new InputAgentException(SessionContext.getUserLocale(), 
                                                  "TCM-04052",
                                                  new String[] {""});
                }
                break;
            }
        }
        
        try
        {
            // For commands other than the two handled above, the builder is still empty and
            // nothing is written.
            errorFile.write(line.toString());
        }
        catch (IOException e)
        {
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-71003",
                                          new String[] {e.getMessage(), errorFilePath.getAbsolutePath() });
        }
    }


    /**
     * Inspect the input mappings and determine the highest (right most) column used. 
     * @return last mapped column number
     */
    private int determineInputsLastMappedColumn()
    {
        int colNum = 0;
        // Starting at 0 means unmatched sections (-1) never count. The result is 0 when no mapping
        // names a column. For example, a file section "Column 5" with primary mappings "2" and "7"
        // gives 7.
        int maxCol = 0;
        
        // To be sure we are outputting complete fields ONLY check against the max mapped column
        // Determine the input file mapping column number
        Input.Mappings maps = definition.getMappings();
        
        // Check if a processing map is configured for the input file mapping that determines the 
        // new document records. If determine the numeric column number.
        colNum = determineColumnNumber(maps.getFileInputSection());
        if (colNum > maxCol)
        {
            maxCol = colNum;
        }
        
        // Gather a list of primary index mappings and determine if these got us 
        // above the primary file input mapping column we found above.
        List<Input.FieldMap> filemaps = maps.getPrimaryMappings();
        for (Input.FieldMap map: filemaps)
        {
            colNum = determineColumnNumber(map.getInputSection());
            if (colNum > maxCol)
            {
                maxCol = colNum;
            }
        }
        return maxCol;
    }

    /**
     * Exract the column number configured for the specified input mapping section name.
     * @param inputSection - user configured input section identifier
     * @return the internal column number related to the configuration value
     */
    private int determineColumnNumber(String inputSection)
    {
        int colNum = -1;
        if (inputSection != null)
        {
            // matches() requires the whole section name to contain exactly one run of digits.
            // "Column 5" and "Field12" give 5 and 12. "1-2", a name with no digits, or null give
            // -1.
            Matcher m = columnNumberPattern.matcher(inputSection);
            if (m.matches())
            {
                // A digit run beyond int range makes parseInt throw NumberFormatException.
                colNum = Integer.parseInt(m.group(1));
            }
        }
        return colNum;
    }
    
    /**
     * Get the Name of the file that is currently being processed by this
     * parser.
     * 
     * @return The name of the file this parser is currently processing
     */
    @Override
    public String  getDataSourceName() throws InputAgentException
    {             
        File inputFile = getInputFile();
        return  inputFile.getName();
    }
    
    @Override
    /**
     * Return the file system timestamp for the input source associated with this instance (job).
     * @return the file system timestamp of the associated input
     */
    public Date getDataSourceTime() throws InputAgentException
    {
        File inputFile = getInputFile();
        // File.lastModified() returns 0 when the time cannot be read, which gives the epoch.
        return new Date(inputFile.lastModified());
    }
    
    /**
     * Get the pointer to the input file. Throws InputAgentException if we 
     * can't find the actual file asked for.
     * 
     *
     * @return file object if found
     * @throws InputAgentException 
     */
    private File getInputFile() throws InputAgentException
    {
        File csvFile = new File(this.dataSource);
        if (!csvFile.exists())
        {
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-00015",
                                          new String[] {this.dataSource});
        }

        return csvFile;
    }

    /**
     * Create the CSV error file and open the input file.  The error file will
     * have the same name as the input file with the same encoding as the input, unless no 
     * input encoding could be determined, then UTF-8 will be used.
     * 
     * @param encoding String command of what type of encoding to use for the input
     */
    private void prepFile(String encoding) throws InputAgentException
    {
        FileOutputStream fos = null;
        try
        {
            final boolean appendToOpenedFile = false;
            
            // The error file takes the input file name in the error directory.
            String baseErrorFilePath = 
                workingPath.getErrorPath() + 
                    File.separator + 
                    FileUtilities.getFileNameParts(dataSource, false, true, true);
            
            errorFilePath = new File(baseErrorFilePath);
            // The error file is created, or truncated, before the input is opened. Its writer is
            // only wrapped once openStream has reported the input's encoding.
            fos = new FileOutputStream(errorFilePath, appendToOpenedFile);
                
            // Open and lock the input file. The error file uses the encoding the input
            // file was opened with, or UTF-8 if none was determined.
            inputFileEncoding = openStream(encoding, true);

            // The error file is written in the same encoding the input was read with, so rows
            // copied from the input keep their characters. UTF-8 is used when no encoding was
            // reported.
            if (inputFileEncoding == null)
            {
                errorFile = new OutputStreamWriter(fos, "UTF-8");
            }
            else
            {
                errorFile = new OutputStreamWriter(fos, inputFileEncoding);
            }               
        }
        catch (Throwable e)
        {
            // if we got an error setting things up, then we need to cleanup before 
            // we throw the exception.
            try
            {
                // Only the error-file side is released here. openStream already released the input
                // file on its own failure.
                if (errorFile != null)
                   errorFile.close();
            }
            catch (IOException ioErr)
            {
                log.log(Level.WARNING, "Failed to release input file lock", ioErr);
            }
            
            try
            {
                if (fos != null)
                   fos.close();
            }
            catch (IOException ioErr)
            {
                log.log(Level.WARNING, "Failed to release input file lock", ioErr);
            }
            
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-00016",
                                          e,
                                          new String[] {errorFilePath.getPath()});
        }
    }
  
    /**
     * Open the existing data source for reading in data, it will set:
     * <ul>
     * <li>inputFileLocker</li>
     * <li>inputFileLock</li>
     * <li>inputStream</li>
     * <li>inputReader </li>
     * </ul>
     * @param inputDefEncoding encoding configured for the input
     * @param lockFile Should we lock the file that is opened 
     * @return the encoding used to read the file
     */
    private String openStream(String inputDefEncoding, boolean lockFile)
                      throws InputAgentException
    {
        CharsetStreamReader reader = null;
        try
        {
            inputFileLocker = null;

            // FileChannel.tryLock() takes an exclusive lock, which needs a writable channel, so a
            // locked open must use "rw".
            if (lockFile)
            {
                // Open read/write so that a lock can be taken on the file.
                inputFileLocker = new RandomAccessFile(this.dataSource, "rw");

                // The call to lock the file if already open by some other
                // process will return null as it will not block.
                // A null result means that we cannot lock the file now and this
                // batch cannot be run.
                inputFileLock = inputFileLocker.getChannel().tryLock();
                // tryLock() does not block. It returns null when another program holds the lock.
                // If the lock is held within this JVM, it throws OverlappingFileLockException
                // instead, and the catch below turns that into TCM-00016.
                if (inputFileLock == null)
                {
                    throw new InputAgentException(SessionContext.getUserLocale(),
                                                  "TCM-71006", new String[] { this.dataSource });
                }
            }
            else
            {
                // The unlocked open is read-only, for viewing sample sections while a job may hold
                // the lock.
                inputFileLocker = new RandomAccessFile(this.dataSource, "r");
                inputFileLock = null;
            }                  
            
            // If the file is zero byte, don't process it
            if (inputFileLocker.length() == 0)
                throw new InputAgentException(SessionContext.getUserLocale(),
                        "TCM-71012", new String [] {this.dataSource});
            
            // The stream shares the RandomAccessFile's file descriptor. Closing inputFileLocker
            // therefore also ends this stream.
            inputStream = new FileInputStream(inputFileLocker.getFD());
            
            reader = new CharsetStreamReader(inputStream, inputDefEncoding);
            String readEncoding = reader.getEncoding();
                        
            inputReader = new BufferedReader(reader);

            return readEncoding;
        }
        catch (Throwable e)
        {     
            // Every failure, including the TCM-71006 and TCM-71012 thrown above, reaches callers
            // as TCM-00016 with the original as its cause.
            log.log(Level.FINE, "Error opening CSV File for parsing", e);
          
            // clean up
            try
            {
                log.finest("Releasing file locks from failed open");
                
                // The lock is released before its channel's file is closed.
                if (inputFileLock != null && inputFileLock.isValid())
                {
                   log.finest ("cleaning up inputFileLock");
                   inputFileLock.release();
                   inputFileLock = null;
                }
                
                if (inputFileLocker != null) 
                {                   
                   log.finest ("Cleaning up inputFileLocker");
                   inputFileLocker.close();
                }

                if (inputStream != null)
                {
                   log.finest ("Cleaning up inputStream");
                   inputStream.close();
                }
            }
            catch (IOException ioErr)
            {
                log.log(Level.WARNING, "Failed to release input file lock", ioErr);
            }
            
            throw new InputAgentException(SessionContext.getUserLocale(),
                                          "TCM-00016",
                                          e,
                                          new String[] {this.dataSource});
        }
    }
    
    /**
     * Clean up our open file locks, close the open file and reader, and
     * finish the error file.
     * 
     * @throws InputAgentException
     */
    @Override
    public void close() throws InputAgentException
    {
        log.fine("Closing CSVParser");
    
        boolean exceptionOccurred = false;
        IOException exception = null;
        
        try
        {
	        // Each resource is released in its own try, so one failure does not leave the others
	        // open. Only the last IOException is rethrown, after all steps have run.
	        if (inputFileLock != null && inputFileLock.isValid())
	        {
	           log.finest ("cleaning up inputFileLock");
	           inputFileLock.release();
	           inputFileLock = null;
	        }
	        else
	            log.finest ("No inputFileLock to clean up");
        }
        catch (IOException e)
        {
            // Log this error, but continue to cleanup as next step
            log.log(Level.FINE, "Error during CSVParser cleanup", e);
            exceptionOccurred = true;
            exception = e;
        }
        
        try
        {
            if (inputFileLocker != null) 
            {
	           log.finest ("Cleaning up inputFileLocker");
	           inputFileLocker.close();
	           inputFileLocker = null;
            }
	        else
	            log.finest ("No inputFileLocker to clean up");
        }
        catch (IOException e)
        {
            // Log this error, but continue to cleanup as next step
            log.log(Level.FINE, "Error during CSVParser cleanup", e);
            exceptionOccurred = true;
            exception = e;
        }             
        
        try
        {
        	if (errorFile != null)
	        {
        	    log.finest ("Cleaning up errorFile");
	            // The writer must be closed before the file is deleted or renamed.
	            errorFile.close();
	            if (errorCount == 0)
	            {
	                // No errors, delete empty error file.
	                errorFilePath.delete();
	            }
	            else
	            {
	                // We have errors and the error file is full of data, 
	            	// rename the file to include the error category and timestamp
	                File errorCatFile = new File(FileUtilities.generateErrorFileFormat(errorFilePath.getCanonicalPath(),
                                                                                   this.errorFileCategory, fileTimestamp));
	                // The new name carries the category and the job timestamp, so error files can
	                // be filtered by category.
	                errorFilePath.renameTo(errorCatFile);
	            }
	        	// The fields are cleared so that a second close(), for example from finalize(),
	        	// does nothing to a file that was already renamed or deleted.
	        	errorFilePath = null;
	            errorFile = null;
	        }
	        else
	            log.finest ("No errorFile to clean up");
        }
        catch (IOException e)
        {
            // Log this error, but continue to cleanup as next step
            log.log(Level.FINE, "Error during CSVParser cleanup", e);
            exceptionOccurred = true;
            exception = e;
        }             
        
        // The stream and reader sit on the descriptor closed with inputFileLocker above, so they
        // are only dropped here.
        inputStream = null;
        
        inputReader = null;
        
        if (exceptionOccurred)
          throw new InputAgentException(SessionContext.getUserLocale(),
                                        "TCM-04030", exception);

        log.finest ("Completed CSVParser cleanup");
    }
    
    /**
     * Closes the parser and moves the input file to the processed or error
     * directory depending upon success or failure. This method is called from
     * finishFiling and abortFiling and passed the previously known status
     * of the processing.
     * 
     * @param resultType
     *            - a FilingResult enumerated value
     * @param error
     *            - the exception that caused a failure, or null
     * @throws InputAgentException
     */
    private void moveInputFile(FilingResult resultType, Exception error)
                     throws InputAgentException
    {
        // The error category is set before close() because close() puts it into the renamed error
        // file's name. A null error keeps the category gathered from earlier records.
        if (resultType == FilingResult.FAILED)
        {
            if (error != null)
               this.errorFileCategory = getErrorCategory(error);
            
            // close() releases the lock and closes the input file before it is moved. It also
            // finishes the error file, which it deletes or renames.
            close();           
            workingPath.moveFileToErrorDir(dataSource, this.fileTimestamp, this.errorFileCategory);
        }
        else
        {
            if (resultType == FilingResult.NO_VALID_INDEXES)
            {
                // A file with no valid entries still goes to the processed directory. Only its
                // error file name shows the category.
                this.errorFileCategory = "No Valid Entries";
            }
            
            close();
            workingPath.moveFileToProcessedDir(dataSource);
        }
    }
    
    /**
     * Get the user preferred locale
     * */
    private Locale getLocale()
    {
        Locale locale = null;
        try
        {
            locale = SessionContext.getUserLocale();
        }
        catch (Exception e)
        {
            // Any failure to read the session locale falls back to English and is not reported to
            // the caller.
            log.log(Level.FINEST, "Error determining locale.", e);
            locale = Locale.ENGLISH;
        }
     return locale;
    }
  
    /**
     * Determine the category of the specific exception that has caused the file processing error. The category
     * will appear in the error file name, and is to be used as a filter when navigating to find errors to review.
     * 
     * @param error Exception that caused the failure for this input file
     * @return the error category for this type of exception
     */
    private String getErrorCategory(Exception error)
    {
        // The order of tests matters. Error codes are checked before the InputAgentException type,
        // and FileNotFoundException is tested before its superclass IOException. An exception that
        // matches none of the tests stays "Error".
        String category = "Error";
        
        // InputAgentException is only reached inside this branch, so it is categorised here only
        // when it is also an ImagingException.
        if (error instanceof ImagingException)
        {
            String errorCode = ((ImagingException)error).getExceptionCode();
            if (errorCode.equalsIgnoreCase("TCM-00777"))
            {
                category = "Database Error";
            }
            else if (errorCode.equalsIgnoreCase("TCM-00787"))
            {
                category = "Repository Error";
            }
            else if (error instanceof InputAgentException)
            {
                category = "Parsing Error";
            }
            else
            {
               // Categorize all other errors as API errors.
               category = "API Error";
            }
        }
        else if (error instanceof java.io.FileNotFoundException)
        {
            category = "Missing Image Error";
        }
        else if (error instanceof java.io.IOException)
        {
            category = "IO Error";
        }
        
        return category;
    }
    
    /**
     * Updates the category on the errors file for the job depending on the success rate of the 
     * processing job. If all documents in the job/input file encountered the same error condition then
     * that specific category to be marked on error file. If the job/input file encountered different
     * kinds of errors then the neutral category of "Partial Success" will be used.
     * 
     * @param errorType Exception that caused the failure for this input or null for a successful doc record
     */
    private void updateErrorCategory(Exception errorType)
    {
        // Get current category for the job 
        if (errorType != null && (errorFileCategory == null || !errorFileCategory.equals(PARTIAL_SUCCESS)))
        {
            // We have had an error on processing this document record and we have not hit the max exception category yet, i.e. 
            // job success rate, determine the error type.
            String errorCat = getErrorCategory(errorType);
            // The first error's category is kept. A second, different category pins the file to
            // "Partial Success", and the outer test then skips further lookups. Null causes, which
            // are success records, never change the category.
            if (errorFileCategory == null)
            {
                // This is the first error seen for this file processing. Set the sate of the error category accordingly.
                errorFileCategory = errorCat;
            }
            else if (!errorCat.equals(errorFileCategory))
            {
                // We have encountered different types of errors for this file, pin the category to partial success.
                errorFileCategory = PARTIAL_SUCCESS;
            } 
        }
    }

    @Override
    public void stageForDelete(ParsedInput parsedObject) throws InputAgentException
    {
        String inputFileName = dataSource;
        String inputName = this.definition.getName();
        // The batch id is read from the record's index values under this fixed key. It, together
        // with the profile name and the input file, forms the holding directory.
        String btchId = parsedObject.getIndexValues().get("ORACLE_PARSED_INPUT_DOCUMENT_BATCH_ID");
        String holdDir = this.workingPath.makeHoldingPath(inputName, inputFileName, btchId);
        FileUtilities.moveFileAndRenameOnConflict(parsedObject.getDocumentAbsolutePath(), 
                                                  holdDir, 3);
    }

    /**
     * Inner, private class that allows us to simulate an array of ParsedInput
     * instances so that the caller need only invoke the hasNext method to see
     * if there are more documents to parse or invoking the next method to get
     * the next ParsedInput. This code will handle constructing actual
     * ParsedInput objects and handle reading from the file until there is
     * nothing more to read.
     */
    private class CSVIterator implements Iterator<ParsedInput>
    {
        private BufferedReader csvReader;
        private String delimiter;
        private ParsedInput next;
        private String docColumn;
        private String inputDirPath;
        
        public CSVIterator(Input definition, PathSet inputDir, BufferedReader reader)
        {
            delimiter = definition.getSourceProperties().getProperty("Delimiter");
            docColumn = definition.getMappings().getFileInputSection();
            csvReader = reader;
            if (inputDir != null)
               inputDirPath = inputDir.getInputPath();
            else
               inputDirPath = null;

            try
            {
                // Reads one line ahead so hasNext() only tests the buffered element. Checked I/O
                // failures become IllegalStateException because callers of iterator() expect no
                // checked exceptions.
                read();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        
        @Override
        public boolean hasNext()
        {
            // True while a line has been read and not yet returned. It becomes false only at end
            // of input or when there is no reader.
            return next != null;
        }

        @Override
        public ParsedInput next()
        {
            if (next == null)
            {
                throw new NoSuchElementException();
            }
            // This local shadows the field. It holds the element to return while the field is
            // refilled by the read-ahead.
            ParsedInput next;
            try
            {
                next = this.next;
            }
            finally
            {
                try
                {
                    // The read-ahead runs after the buffered element has been taken. A read
                    // failure here surfaces as IllegalStateException from this call.
                    read();
                }
                catch (IOException e)
                {
                    throw new IllegalStateException(e);
                }
            }
            return next;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        
        /**
         *  Reads the next line from the input.
         *  
         * @throws IOException
         */
        private void read() throws IOException
        {
            // A parser with no open reader yields an empty iteration, not a failure.
            if (csvReader == null)
            {
                next = null;
                return;
            }
            String line = csvReader.readLine();
            if (line == null)
            {
                next = null;
                return;
            }

            // The ParsedInput is created before the line is split. A blank line therefore still
            // yields an element, with no command and no index values, and iteration does not stop
            // at blank lines.
            next = new ParsedInput();
            
            // Use delimiter value to parse line into expected index values
            if (delimiter != null && delimiter.length() > 0)
            {   
                List<String> values = separateLineSegments(line);
                if (values.size() == 0)
                   return;

                // The first field selects the command and is matched case-insensitively, so
                // "@support" and "@SUPPORT" both count. Any other first field makes the line a new
                // document.
                String value = values.get(0);
                if (value.equalsIgnoreCase(LOCALE_COMMAND_SIGNATURE))
                {
                     next.setCommand(ParsedInput.DocumentCommand.PARSING_LOCALE);
                     if (values.size() > 1)
                     {
                         // Locale lines keep only the second field. Anything after it is ignored.
                         next.putIndexValue("PARSING_LOCALE", values.get(1));
                     }
                }
                else if (value.equalsIgnoreCase(ADD_SUPPORTING_CONTENT_SIGNATURE))
                {
                    next.setCommand(ParsedInput.DocumentCommand.ADD_SUPPORTING_CONTENT);
                    
                    // Check to see if we have the Key value
                    if (values.size() >= 2)
                    {
                        // Supporting content lines are positional: key, then document file, then
                        // document id. Missing trailing fields leave those values unset and raise
                        // no error.
                        next.putIndexValue("SUP_CONTENT_KEY", values.get(1));
                    }
                    
                    // Check to see if we have the document value
                    if (values.size() >= 3)
                    {
                        next.setDocument(inputDirPath, values.get(2));
                    }

                    // Check to see if we have the document ID
                    if (values.size() >= 4)
                    {
                        next.setDocumentId(values.get(3));
                    }
                } 
                else if (value.equalsIgnoreCase(ANNOTATE_DOCUMENT_SIGNATURE))
                {
                    next.setCommand(ParsedInput.DocumentCommand.ANNOTATE_DOCUMENT);
                      
                    // Check to see if we have the document value
                    if (values.size() >= 2)
                    {
                        // Annotation lines have no key, so the document file is the second field
                        // and the document id is the third.
                        next.setDocument(inputDirPath, values.get(1));
                    }

                     // Check to see if we have the document ID
                    if (values.size() >= 3)
                    {
                       next.setDocumentId(values.get(2));
                    }
                }
                else if (value.equalsIgnoreCase(WF_INJECT_DOC_SIGNATURE))
                {
                    next.setCommand(ParsedInput.DocumentCommand.WF_INJECT_DOC);
                    
                    // Check to see if we have the document ID
                    if (values.size() >= 2)
                    {
                       next.setDocumentId(values.get(1));
                    }
                }
                else 
                {
                    // Default command...
                    next.setCommand(ParsedInput.DocumentCommand.NEW_DOCUMENT);
                    if (value.equalsIgnoreCase(NEW_COMMAND_SIGNATURE))
                    {
                        // The "@New" marker is dropped so that column "1" is the first field after
                        // it. A plain data line and an "@New" line with the same values get the
                        // same column keys.
                        values.remove(0);
                    }

                    applyIndexValues(values);
                }
            }
            else 
            {
                // With no delimiter the whole line is one value in column "1". It is the document
                // file only if the file input section is exactly "1".
                String inputField = "1";
                if (inputField.equals(docColumn))
                {
                    next.setDocument(inputDirPath, line);
                }
            
                next.putIndexValue(inputField, line);
            }
        }
        
        /**
         * Parse the passed input line into individual instances using the delimiter defined on the input.
         * @param line to parse
         * @return a list of strings which correspond to each delimited segment on the input
         */
        private List<String> separateLineSegments(String line)
        {
            List<String> values = new ArrayList<String>();
            // The tokenizer returns delimiters as tokens, and each token is a single character of
            // the delimiter string. The loop relies on this to find empty fields: a delimiter
            // token where a value was expected is an empty field. For example, with "," the line
            // "a,,b" gives [a, "", b] and ",a" gives ["", a]. A trailing delimiter adds no field,
            // so "a,b," gives [a, b].
            StringTokenizer token = new StringTokenizer(line, delimiter, 
                    true);
            
            String tokenValue;
            while(token.hasMoreTokens())
            {
                // A value token is followed by its delimiter. That delimiter is consumed here so
                // it is not read as an empty field on the next pass.
                tokenValue = token.nextToken();

                // If the token returned is a delimiter then we have 
                // found a null value for this index, so set as blank
                if (tokenValue.equals(delimiter))
                {
                   tokenValue = new String();
                }
                // Skip the extra delimiter that was returned by the tokenizer
                else if (token.hasMoreTokens())
                {
                    token.nextToken();
                }
                
                // Every field is trimmed, so " a , b " gives [a, b] and the stored index values
                // never carry surrounding whitespace.
                values.add(tokenValue.trim());
            }
            return values;
        }
     
        /**
         * Apply the parsed index values to the correct column name(s)
         * @param values of parsed line
         */
        private void applyIndexValues(List<String> values)
        {
            // Column keys are 1-based decimal strings ("1", "2", ...). processInvalidDocument and
            // getDataSourceInputSections look values up by these same keys.
            int colNum = 1;
            for (String tokenValue : values)
            {
                String inputField = Integer.toString(colNum);
                // The document file column matches only when the mapping's file input section is
                // exactly the bare column number, e.g. "3". A value like "Column 3" matches no
                // column here.
                if (inputField.equals(docColumn))
                {
                    next.setDocument(inputDirPath, tokenValue);
                }
            
                next.putIndexValue(inputField, tokenValue);
                colNum++;
            }
        }
    }
}
