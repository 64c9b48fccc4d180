package oracle.imaging;

/**
 * Creates, reads and removes URL tickets.
 */
public interface TicketService {
	/** Stores the ticket and returns its new id. */
	String createTicket(Ticket ticket) throws ImagingException;

	/** Returns the ticket, or null; a single-use ticket is removed when read. */
	Ticket getTicket(String ticketId) throws ImagingException;

	/**
	 * Removes the ticket of the given id.
	 */
	void deleteTicket(String ticketId) throws ImagingException;

	/** Removes every expiring ticket whose expiration has passed. */
	void deleteExpiredTickets() throws ImagingException;
}
