/*
 * Checks that the expired-ticket purge only takes effect on the agent that AgentUtils loads, not
 * on a newly constructed TicketAgentImpl. It also checks that the purge removes only tickets past
 * their expiration.
 */
package oracle.imaging.urlticket.ticketagent;

import static oracle.imaging.urlticket.TicketServiceTest.ticket;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import oracle.imaging.TicketService;
import oracle.imaging.application.Definitions;
import oracle.imaging.common.AgentUtils;

import org.junit.jupiter.api.Test;

public class TicketAgentTest
{
  /** The purge that the host runs on its timer, through the agent bound where the code looks it up. */
  @Test
  public void purgesExpiredTicketsWhileInitialized() throws Exception
  {
    TicketService tickets = Definitions.admin().getTicketService();
    // Expires in 1 s; the next two expire in an hour and never.
    String expiring = tickets.createTicket(ticket(false, new Date(System.currentTimeMillis() + 1000), "documentId", "2.1"));
    String lasting = tickets.createTicket(ticket(false, new Date(System.currentTimeMillis() + 3600000), "documentId", "2.2"));
    String forever = tickets.createTicket(ticket(false, null, "documentId", "2.3"));
    // Waits past the first ticket's expiration.
    Thread.sleep(1500);

    new TicketAgentImpl().purgeExpiredTickets();
    // Reading an expired ticket still returns it; only a purge removes it.
    assertNotNull(tickets.getTicket(expiring));
    ((TicketAgentImpl)AgentUtils.loadTicketAgent()).purgeExpiredTickets();
    assertNull(tickets.getTicket(expiring));
    assertNotNull(tickets.getTicket(lasting));
    assertNotNull(tickets.getTicket(forever));
  }
}
