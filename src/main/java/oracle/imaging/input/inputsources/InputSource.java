package oracle.imaging.input.inputsources;

import java.util.List;

import javax.activation.DataHandler;

import oracle.imaging.Input;
import oracle.imaging.InputAgentException;
import oracle.imaging.ValidationException;

/**
 * The <code>InputSource</code> interface defines the methods that all InputSource implementations must satisfy.
 * <p>
 * The InputSource, working with one or more InputSourceParsers, allows jobs to be listed and processed for filing into WebCenter Imaging.
 * <p>
 */
public interface InputSource {
  /**
   * Prepare the InputSource for use and validate any settings required for the instance to run.
   */
  public void initStore();
  
  /**
   * Cleanly shutdown the InputSource when it is no longer required.
   */
  public void close();
  
  /**
   * Get the information for all data blocks available to be filed.
   * 
   * @param inputDef The current input definition for which data blocks will be listed.
   * @return A list of encapsulated DataBlocks available for filing.
   * @throws InputAgentException
   */
  public List<DataBlock> listAvailableDataBlocks(Input inputDef) throws InputAgentException;

  /**
   * Get the information for all sample data blocks available for the InputSource
   * 
   * @return A list of filenames of sample data files.
   */
  public List<String> listSampleDataBlocks() throws InputAgentException;

  /**
   * Get a sample of input data to run against the selection filter in an input source
   * 
   * @param inputDef The current input definition to filter the data
   * @param dataBlockName The name of the data block being browsed
   * @param offset The offset of records in the sample range
   * @param count The number of records to return
   * @return The sampled lines from the selected data block
   */
  public List<String> getInputSample(Input inputDef, String dataBlockName, long offset,
                                     long count) throws InputAgentException;
  
  /** 
   * Verify that the source connection is valid and the source is available for reading/writing.
   * <p>
   * This method is used to ensure that locks or system maintenance has not caused the system to be unavailable.  This may be a valid instance, but only verifies that the InputSource is currently
   * able to interact with the repository.
   * 
   * @return True if the instance has a valid connection to the source.
   */    
  public boolean hasValidConnection();
  
  /**
   * Instantiate an input source parser for the next job to run using the current instance of the input source.
   * 
   * @return The new InputSourceParser implementation, or <code>null</code> if no work is available.
   * @throws InputAgentException
   */
  public InputSourceParser createParser() throws InputAgentException;
    
  /**
   * Get the input source name as found in the imaging internal naming schema.
   * (Classname minus the prefix "InputSource")
   * 
   * @return The implementation name
   */
  public String getInputSourceCommonName();

  /**
   * Perform the setup and initialization work required by the InputSource to begin filing one of the available data blocks.
   * <p>
   * Upon success, the <code>InputJob</code> which is returned will be ready to use to begin filing.
   * 
   * @param block The datablock to use for this job, specified as one of those returned by <code>listAvailableDataBlocks()</code>
   * @return the <code>InputJob</code> this instance represents.
   * @throws InputAgentException
   */    
  public InputJob initJob(DataBlock block) throws InputAgentException;
  
  /**
   * Cleanup and restore the initial state of a given <code>InputSourceParser</code>'s job.
   * <p>
   * This method will be called at the start and end of each InputJob run, and must restore the InputJob specified to be re-run.
   * 
   * @param job The job about to be run or restarted.
   * @param parser The parser used to perform the particular job.
   */
  public void resetJob(InputJob job, InputSourceParser parser) throws InputAgentException;
  
  /**
   * Mark the given InputJob as cancelled.
   * <p>
   * This is used where an InputSource may have pending data that will subsequently be thrown in as additional datablocks to be filed.  In this case, a job should be marked as "Cancelled",
   * rather than just ignored.
   * 
   * @param job The InputJob to cancel
   */
  public void cancelJob(InputJob job) throws InputAgentException;
  
  /**
   * Validate an Input object to determine if it can be used by this InputSource.
   *  
   * @param input
   * @throws ValidationException
   */
  public void validateInput(Input input) throws ValidationException;


  /**
   * Write out an uploaded datablock to the input
   *
   * @param dh the data handler for the file object
   * @param fileName the name of the file to write.
   */
  void saveSampleDataBlock(DataHandler dh, String fileName) throws InputAgentException;

  /**
   * Remove holding directories older than a given number of days
   *
   * @param purgeDays - number of days a holding directory can remain in the holding area before being auto purged
   */
  void cleanupHoldingDirectories(int purgeDays);

  /**
   * Remove completed input processing directories older than a given number of days.
   *
   * @param purgeDays - number of days a processing directory can remain in the holding area before being auto purged
   */
  void cleanupProcessedDirectories(int purgeDays);

}
