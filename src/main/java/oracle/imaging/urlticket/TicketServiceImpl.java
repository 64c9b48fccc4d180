/*
 * Creates, reads and deletes URL tickets, each a set of name/value parameters saved through a
 * SystemManager under a random UUID string id. Every public operation is wrapped by
 * enterServiceOperation and exitServiceOperation, with the exit in a finally so the timing point
 * closes even when a check throws. createTicket checks the expiry settings and every parameter
 * before saving. getTicket and deleteTicket first require the id to parse as a UUID. Reading a
 * single-use ticket deletes it through deleteTicket, and deleteExpiredTickets hands the whole
 * cleanup to SystemManager.
 */
package oracle.imaging.urlticket;

import java.util.Date;
import java.util.UUID;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.Ticket;
import oracle.imaging.TicketParameter;
import oracle.imaging.TicketService;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

/**
 * Implementation of the TicketService interface
 * 
 */
public class TicketServiceImpl extends BaseServiceImpl implements TicketService {
    /**
     * One SystemManager per service instance, used by all four operations for storage.
     */
    private SystemManager sysMgr = new SystemManager();

    /**
     * Creates new TicketServiceImpl instance
     */
    public TicketServiceImpl() {
        super();
    }

    /**
     * {@link BaseServiceImpl#BaseServiceImpl(WebServiceContext)}
     * 
     * @param context
     */
    public TicketServiceImpl(WebServiceContext context) {
        super(context);
    }

    /**
     * Creates a TicketServiceImpl bound to the given session data.
     * 
     * @param sessionContext
     * 
     * @see oracle.imaging.BaseServiceImpl#BaseServiceImpl(oracle.imaging.session.SessionData)
     */
    public TicketServiceImpl(SessionData sessionContext) {
        super(sessionContext);
    }

    /**
     * {@inheritDoc}
     */
    public String createTicket(Ticket ticket) throws ImagingException {
        // Closed in the finally below, so every exit path, including each validation throw, ends
        // this timing point.
        TimingLogPoint logPoint = enterServiceOperation("createTicket");

        try {
            /* Validate ticket */
            if (ticket == null) {
                throw new ImagingException(SessionContext.getUserLocale(),
                                           "TCM-14000", new String[0]);
            } else if (ticket.getTicketExpires() && !ticket.getSingleUse()) {
                Date expirationDate = ticket.getExpiration();

                if (expirationDate == null)
                    throw new ImagingException(SessionContext.getUserLocale(),
                                               "TCM-14001", new String[0]);
                else if (expirationDate.before(new Date()))
                    throw new ImagingException(SessionContext.getUserLocale(),
                                               "TCM-14008", new String[0]);
            } else if (ticket.getSingleUse()) {
                // Set the ticket expires property if it is single use, making 
                // sure there is an expiration date supplied
                if (ticket.getExpiration() == null) {
                    logger.fine("Setting ticket expiration to current date and time");
                    ticket.setExpiration(new Date());
                }
                // Single-use tickets are always marked as expiring, and this branch never compares
                // their expiration with the clock, so a single-use ticket sent with no date is
                // saved expiring at the moment of creation.
                ticket.setTicketExpires(true);
            }

            // At least one parameter is required; a null list and an empty list both give
            // TCM-14002.
            if (ticket.getParameters() == null || ticket.getParameters().size() == 0) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-14002", new String[0]);
            }

            // Create the unique ID for the ticket
            ticket.setId(UUID.randomUUID().toString());

            // Validate each ticket parameter
            for (TicketParameter param : ticket.getParameters()) {
                String paramName = param.getParameterName();
                // Blankness is tested after trimming, but the 200-character limit counts the
                // untrimmed name. A null name is reported with an empty string as its argument.
                if (paramName == null || paramName.trim().length() == 0) {
                    throw new ImagingException(SessionContext.getUserLocale(),
                                               "TCM-14003",
                                               new String[] { paramName != null ? paramName : "" });
                } else if (paramName.length() > 200) {
                    throw new ImagingException(SessionContext.getUserLocale(),
                                               "TCM-14009",
                                               new String[] { paramName });
                }
                
                String paramVal = param.getParameterValue();
                // Values follow the same rules as names. The over-length error carries the value
                // itself as its message argument.
                if (paramVal == null || paramVal.trim().length() == 0) {
                    throw new ImagingException(SessionContext.getUserLocale(),
                                               "TCM-14004",
                                               new String[] { param.getParameterName() });
                } else if (paramVal.length() > 200) {
                    throw new ImagingException(SessionContext.getUserLocale(),
                                               "TCM-14010",
                                               new String[] { paramVal });
                }
                
                /* Set back reference to ticket in parameter */
                param.setSourceTicket(ticket);
            }
			
			logger.finest("Saving ticket to database");
			
			// Nothing is stored until every parameter has passed; the first invalid one throws
			// before this call.
			sysMgr.saveTicket(ticket);
			
			// The caller gets the generated UUID string, which is the key getTicket and
			// deleteTicket expect.
			return ticket.getId();
		} finally {

			exitServiceOperation(logPoint);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteTicket(String ticketId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("deleteTicket");

		try {
			/* Validate ticket id */

			if (ticketId == null || ticketId.trim().length() == 0) {
				throw new ImagingException(SessionContext.getUserLocale(),
						"TCM-14005", new String[0]);
			}

			try {

				// The parsed UUID is discarded. The call only rejects ids that are not UUID text,
				// and that failure is wrapped under the same TCM-14005 code as a blank id.
				UUID.fromString(ticketId);
			} catch (Exception e) {

				throw new ImagingException(SessionContext.getUserLocale(), e,
						"TCM-14005", new String[0]);
			}

			logger.finest("Loading ticket from database");

			Ticket delTicket = sysMgr.getTicket(ticketId);

			// Unlike getTicket, an unknown id here is an error (TCM-14006) and not a null result.
			if (delTicket == null)

				throw new ImagingException(SessionContext.getUserLocale(),
						"TCM-14006",
						new String[] { ticketId });

			logger.finest("Removing ticket from system");

			sysMgr.deleteTicket(delTicket);

		} finally {

			exitServiceOperation(logPoint);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Ticket getTicket(String ticketId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("getTicket");
		
		try {
			/* Validate ticket id */
			if (ticketId == null || ticketId.trim().length() == 0) {
				throw new ImagingException(SessionContext.getUserLocale(),
						"TCM-14005", new String[0]);
			} 
			
			try {
			    
				UUID.fromString(ticketId);
			} catch (Exception e) {

				throw new ImagingException(SessionContext.getUserLocale(), e,
						"TCM-14005", new String[0]);
			}
			
			logger.finest("Loading ticket from database");

			// A null result is passed straight back to the caller.
			Ticket requestedTicket = sysMgr.getTicket(ticketId);
			
			if (requestedTicket != null && requestedTicket.getSingleUse()) {
			    // remove the ticket if it is single use
                logger.fine("Requested ticket is single use, deleting from system");
			    
			    // The ticket is deleted before it is returned, through the public deleteTicket,
			    // which repeats the id checks and opens a nested timing point. The loaded object
			    // is still returned, so the first reader gets the ticket and later reads get null.
			    deleteTicket(requestedTicket.getId()); 
			}
			
			return requestedTicket;
		} finally {

			exitServiceOperation(logPoint);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteExpiredTickets() throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("deleteExpiredTickets");

		try {

			logger.finest("Removing expired tickets from database");

			// Choosing which tickets have expired is left entirely to SystemManager.
			sysMgr.deleteExpiredTickets();

		} finally {

			exitServiceOperation(logPoint);
		}
	}

}
