/*
 * EJB contract, both local and remote, for an agent started by initialize and stopped by shutdown.
 */
package oracle.imaging.urlticket.ticketagent;

import javax.ejb.Local;
import javax.ejb.Remote;

import oracle.imaging.ImagingException;

/**
 * TicketAgent interface
 * 
 */
@Local
@Remote
public interface TicketAgent {
	public void initialize() throws ImagingException;
	
	public void shutdown();
}
