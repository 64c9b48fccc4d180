/*
 * Local EJB view that adds initialize and shutdown to the remote agent operations.
 */
package oracle.imaging.input.inputagent;

import javax.ejb.Local;

import oracle.imaging.ImagingException;

@Local
public interface InputAgentLocal extends InputAgent {

  public void initialize() throws ImagingException;

  public void shutdown();

}
