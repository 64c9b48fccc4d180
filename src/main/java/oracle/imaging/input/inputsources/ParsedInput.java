package oracle.imaging.input.inputsources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.imaging.InputAgentException;
import oracle.imaging.common.FileEx;

/**
 * The parsed input is a data structure for the parsed values of an input file.
 * This data structure is used in the Input Source service to pass values from
 * input file over to callers
 * 
 * 
 */
public class ParsedInput {
    public final static String LOCALE_SETTING = "PARSING_LOCALE";
    public static final String SUPPORTING_CONTENT_KEY_SETTING="SUP_CONTENT_KEY";
    public static final String ORACLE_PARSED_INPUT_DOCUMENT_BATCH_ID = "ORACLE_PARSED_INPUT_DOCUMENT_BATCH_ID";

    public enum DocumentCommand {    	
        BLANK_ENTRY, NEW_DOCUMENT, PARSING_LOCALE, ADD_SUPPORTING_CONTENT, ANNOTATE_DOCUMENT, WF_INJECT_DOC
    }

    private String document;
    private FileEx inputDir;
    private String docLanguage;
    private String docCharset;
    private String documentId;

    /**
     * Stays BLANK_ENTRY until setCommand is called, so getCommand never returns null unless null
     * is set explicitly.
     */
    private DocumentCommand command = DocumentCommand.BLANK_ENTRY;
    /**
     * LinkedHashMap keeps index values in insertion order, so callers iterate them in the order
     * they were put.
     */
    private Map<String, String> indexValues = new LinkedHashMap<String, String>();

    /**
     * Parsed Input from file name that was called
     * 
     * @param inputDirPath
     *            input directory the file validated with. This is a default
     *            directory if no absolute path is provided
     * @param document
     *            Document File Name
     */
    public ParsedInput(String inputDirPath, String document) {
        // Delegates so both constructors resolve the input directory and normalize separators in
        // one place.
        setDocument(inputDirPath, document);
    }

    /**
     * Parsed Input from file name that was called and a map of index values
     * 
     * @param inputDirPath
     *            input directory the file validated with. This is a default
     *            directory if no absolute path is provided
     * @param document
     *            Document File Name
     * @param indexValues
     *            Map of index value objects
     */
    public ParsedInput(String inputDirPath, String document, Map<String, String> indexValues) {
        this(inputDirPath, document);
        // A null map keeps the empty default map, so putIndexValue can still be called afterwards.
        if (indexValues != null) {
            // The caller's map is stored as is, so later putIndexValue calls change that same map.
            this.indexValues = indexValues;
        }
    }

    /**
     * Default Constructor
     * 
     */
    public ParsedInput() {
    }

    /**
     * This method returns the document value provided in the parsed input
     * 
     * @return
     */
    public String getDocument() {
        return document;
    }

    /**
     * This method returns the absolute path of the document when a relative
     * document exists in the input directory, otherwise the document value as
     * provided
     * 
     * @return
     */
    public String getDocumentAbsolutePath() {
        // A relative name is resolved against the input directory only when the file actually
        // exists there; otherwise the value is returned unchanged.
        if (FileEx.isRelativePath(document)) {
            FileEx imageFile = new FileEx(inputDir, document);
            if (imageFile.exists()) {
                return imageFile.getAbsolutePath();
            }
        }
        return document;
    }

    /**
     * This method returns the document file name with any path information
     * removed
     * 
     * 
     */
    public String getDocumentFileName() {
        // Only the platform separator is checked, so a name using the other separator is returned
        // whole.
        if (document.contains(File.separator)) {
            File docPath = new File(document);
            return docPath.getName();
        }
        return document;
    }

    /**
     * This method returns the document data stream as a file input stream
     * 
     * @return
     * @throws InputAgentException
     * @throws FileNotFoundException
     */
    public FileInputStream getImageStream() throws InputAgentException, FileNotFoundException {
        FileEx imageFile;
        // A relative document is first looked up under the input directory, then relative to the
        // working directory if it is not found there.
        if (FileEx.isRelativePath(document)) {
            // Relative path then it is assumed to be based from the input
            // source directory
            imageFile = new FileEx(inputDir, document);
            if (!imageFile.exists()) {
                // Possibly the data source has changed externally
                imageFile = new FileEx(document);
            }
        } else {
            imageFile = new FileEx(document);
        }
        // Throws FileNotFoundException when neither location holds the file.
        return new FileInputStream(imageFile);
    }

    /**
     * Get the map of index names and values
     * 
     * @return
     */
    public Map<String, String> getIndexValues() {
        return indexValues;
    }

    /**
     * Add an index value to the map of index values of this parsed input
     * 
     * @param key
     *            index name
     * @param value
     *            values to add with specified index name
     */
    public void putIndexValue(String key, String value) {
        indexValues.put(key, value);
    }

    /**
     * This method allows for different encoding of the path strings. They
     * need to be reformated to a normalized format
     * 
     * Sets the document from either a directory and image file or just an image
     * file with the appropriate path separator.
     * 
     * 
     * @param inputDirPath
     *            input directory the file validated with. This is a default
     *            directory if no absolute path is provided
     * @param docPath
     *            Directory and path to file path to file
     * 
     */
    public void setDocument(String inputDirPath, String docPath) {
        // Without an input directory, relative documents resolve against the working directory.
        if (inputDirPath != null) {
            inputDir = new FileEx(inputDirPath);
        } else {
            inputDir = new FileEx(".");
        }

        // Only values that contain a directory part have their separators rewritten; a bare file
        // name is stored as given.
        if (FileEx.isDirectoryAndFile(docPath)) {
            document = FileEx.switchPathToValidSeparator(docPath);
        } else {
            document = docPath;
        }
    }

    /**
     * The indexValues are set with a map of index names and values
     * 
     * @param indexValues
     *            Map of indexValues
     */
    public void setIndexValues(Map<String, String> indexValues) {
        // Accepts null, after which putIndexValue would fail with a NullPointerException.
        this.indexValues = indexValues;
    }

    /**
     * Set the language of the document
     * 
     * @param docLanguage
     */
    public void setDocLanguage(String docLanguage) {
        this.docLanguage = docLanguage;
    }

    /**
     * Retrieve the language of the document
     * 
     * @return
     */
    public String getDocLanguage() {
        return docLanguage;
    }

    /**
     * Set the charset for re-encoding of document
     * 
     * @param docCharset
     */
    public void setDocCharset(String docCharset) {
        this.docCharset = docCharset;
    }

    /**
     * Retrieve the charset string if set
     * 
     * @return
     */
    public String getDocCharset() {
        return docCharset;
    }

    /*
     * This method sets a command indicating to the SourceParser what is being
     * requested
     */
    public void setCommand(DocumentCommand command) {
        this.command = command;
    }

    /*
     * This method retrieves the command set, if no command is set then
     * BLANK_ENTRY is returned
     */
    public DocumentCommand getCommand() {
        return command;
    }

    /**
     * Set an alphanumeric identifier for the input document
     * @param documentId
     */
    public void setDocumentId(String documentId) {
        this.documentId=documentId;
    }

    /**
     * Retrieves the document id
     * @return
     */
    public String getDocumentId() {
        return documentId;
    }
}
