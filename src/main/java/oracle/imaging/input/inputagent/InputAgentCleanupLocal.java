/*
 * Local contract exposing only initialize and shutdown lifecycle calls.
 */
package oracle.imaging.input.inputagent;

import oracle.imaging.ImagingException;

public interface InputAgentCleanupLocal {

  public void initialize() throws ImagingException;

  public void shutdown();

}
