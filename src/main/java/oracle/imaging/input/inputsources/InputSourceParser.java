package oracle.imaging.input.inputsources;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;

/**
 * The <code>InputSourceParser</code> interface defines the methods that all InputSourceParser implementations must satisfy.
 * <p>
 * Used to parse data from jobs taken from an InputSource.
 * <p>
 */
public interface InputSourceParser extends
                                   Iterable<ParsedInput> {

  /**
   * Enumeration of possible indicators for the result of a filing run.
   */  
  public enum FilingResult {
    /**
     * Every document filed.
     */
    COMPLETE_SUCCESS,
    /**
     * Some documents filed and some failed.
     */
    PARTIAL_SUCCESS,
    /**
     * No usable index data was found for the job.
     */
    NO_VALID_INDEXES,
    FAILED
  }
  
  /**
   * Perform any necessary setup and validation at the beginning of a filing job.
   * <p>
   * This will be called after the associated InputSource has executed its initJob(), and before any operations begin. 
   * @param job The job to start filing.
   * @throws InputAgentException
   */
  public void startFiling(Input input, Application app, InputJob job) throws InputAgentException;
  
  /**
   * Abort filing by this <code>InputSourceParser</code>. Cleanup and rollback in the underlying storage must too be performed.
   * @param abortException The Exception which caused the abort
   * 
   * @throws InputAgentException
   */
  public void abortFiling(Exception abortException) throws InputAgentException;
  
  /**
   * Complete and cleanup processing of a filing job.  This must tie-up all file references and ensure processed files are moved to their folder or names appropriately for uniqueness.
   * <p>
   * This will be called immediately following any calls to <code>processInvalidDocument()</code> and <code>updateInvalidStore()</code>, regardless of whether any of those routines were called.
   *   
   * @param result The FilingResult this instance encountered
   * 
   * @throws InputAgentException
   */
  public void finishFiling(FilingResult result) throws InputAgentException;
  
  /**
   * Get a stream containing the current document input data specified by a previous call to <code>ParsedInput.next()</code>.
   * 
   * @param input the ParsedInput document that the returned data is to be associated with.
   * 
   * @return a stream which will be used to read the binary data for the analogous document.
   * @throws InputAgentException
   */
  public InputStream getDocumentInputStream(ParsedInput input) throws InputAgentException;
  
  /** 
   * Get a range of sections from the data source for the given input definition.
   * 
   * @param input the input definition
   * @param allFields whether all fields are to be included
   * @param startIndex the index of the first section to return
   * @param count the number of sections to return
   * @return the requested sections
   */
  public List<String> getDataSourceInputSections(Input input, boolean allFields, int startIndex, int count)
                                                                                                          throws InputAgentException;
  
  /**
   * Execute processing for a document failure during filing for this job.
   * <p>
   * This is the appropriate location for any cleanup specifically for a document that was not filed successfully.
   * This may be called multiple times for a single job.
   * 
   * @param input The data that could not be filed. 
   * @param documentFailedException The Exception which caused the failure
   * 
   * @throws InputAgentException
   */
  public void processInvalidDocument(ParsedInput input, Exception documentFailedException) throws InputAgentException;
  
  /**
   * Execute processing for document filing errors not particularly attributable to a single document or ParsedIndex object.
   * The exact nature of the error is unknown, but the entire job has been unable to be run.
   * 
   * @param errorIndex The last set of indexes retrieved for the job.
   * @param errorDesc A description of the type of error
   * 
   * @throws InputAgentException
   */
  public void updateInvalidStore(ParsedInput errorIndex, String errorDesc) throws InputAgentException;
  
  /**
   * Process the ParsedInput and designate it for removal from the store
   * <p> 
   * This is an appropriate place to avoid filing this document, discard it based upon any condition, or otherwise remove it from future consideration.  The <code>processInvalidDocument()</code> method should not be used for this purpose.
   * 
   * @param input the ParsedInput being processed
   */
  public void stageForDelete(ParsedInput input) throws InputAgentException;
  
  /**
   * Get the readable name of source for the data block/job being filed.
   * @return The name of the source data block.
   */
  public String getDataSourceName() throws InputAgentException;
  
  /**
   * Get the barebones time indicator for when the data block/job represents.
   * @return The last revision date for the source data block.
   */
  public Date getDataSourceTime() throws InputAgentException;
  
  /**
   * Close and clear any used resources consumed by the InputSourceParser.
   */
  public void close() throws InputAgentException;
}
