/*
 * Remote EJB contract of the input agent: listing jobs available for an input, naming the
 * available input sources, running a work check that returns an int, and counting queued jobs for
 * an input.
 */
package oracle.imaging.input.inputagent;

import java.util.List;

import javax.ejb.Remote;

import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.input.inputsources.DataBlock;

@Remote
public interface InputAgent {
  public List<DataBlock> listAvailableJobs(Input input) throws ImagingException;

  public List<String> listAvailableInputSources() throws ImagingException;

  public int checkForWork();

  public int countJobsInQueueForInput(NameId input) throws ImagingException;
}
