package oracle.imaging.urlticket.ticketagent;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.ImagingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.factory.AgentUserToken;

/**
 * The ticket agent: while it is initialized, each purge removes the expired tickets through the
 * ticket service, in a session of the agent user. The host runs purgeExpiredTickets on its timer.
 */
public class TicketAgentImpl implements TicketAgent {
    private static final Logger logger = Logger.getLogger("oracle.imaging.agent");

    /**
     * Volatile, so a purge on the host's timer thread sees an initialize or shutdown made on
     * another thread.
     */
    private volatile boolean active;

    public void initialize() throws ImagingException {
        active = true;
        logger.fine("Ticket agent initialized");
    }

    public void shutdown() {
        active = false;
        logger.fine("Ticket agent shut down");
    }

    /**
     * Deletes the expired tickets; does nothing while the agent is not initialized.
     */
    public void purgeExpiredTickets() throws ImagingException {
        if (!active) {
            return;
        }
        ServicesFactory servicesFactory = ServicesFactory.login(new AgentUserToken(), Locale.getDefault());
        try {
            servicesFactory.getTicketService().deleteExpiredTickets();
        } finally {
            // A failed logout is only logged, so it neither hides an exception from
            // deleteExpiredTickets nor fails a purge that worked.
            try {
                servicesFactory.logout();
            } catch (ImagingException e) {
                logger.log(Level.WARNING, "Ticket agent logout failed", e);
            }
        }
    }
}
