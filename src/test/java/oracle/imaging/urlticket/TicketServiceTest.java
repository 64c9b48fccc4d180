/*
 * Creates, reads and deletes URL tickets through the admin's TicketService, and checks the error
 * code for each kind of invalid ticket. The ticket helper builds the request objects and is also
 * used by TicketAgentTest.
 */
package oracle.imaging.urlticket;

import static oracle.imaging.application.Definitions.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import oracle.imaging.Ticket;
import oracle.imaging.TicketParameter;
import oracle.imaging.TicketService;
import oracle.imaging.application.Definitions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TicketServiceTest
{
  /**
   * Set once in login and shared by both tests.
   */
  private static TicketService tickets;

  @BeforeAll
  public static void login() throws Exception
  {
    tickets = Definitions.admin().getTicketService();
  }

  /** A ticket of the given parameters (name, value, ...). */
  public static Ticket ticket(boolean singleUse, Date expiration, String... parameters)
  {
    Ticket ticket = new Ticket();
    ticket.setSingleUse(singleUse);
    // A null expiration means a ticket that never expires.
    ticket.setTicketExpires(expiration != null);
    ticket.setExpiration(expiration);
    // Parameters come as name, value pairs: ("documentId", "2.1001", "page", "3") gives two. An
    // odd count ends in an ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < parameters.length; i += 2)
      ticket.getParameters().add(new TicketParameter(parameters[i], parameters[i + 1]));
    return ticket;
  }

  /** A single-use ticket is read once; a lasting ticket until it is deleted. */
  @Test
  public void createsReadsAndDeletesTickets() throws Exception
  {
    String once = tickets.createTicket(ticket(true, null, "documentId", "2.1001", "page", "3"));
    Ticket read = tickets.getTicket(once);
    // Parameters come back in the order they were given.
    assertEquals("documentId=2.1001 page=3", read.getParameters().get(0).getParameterName() + "=" + read.getParameters().get(0).getParameterValue()
                 + " " + read.getParameters().get(1).getParameterName() + "=" + read.getParameters().get(1).getParameterValue());
    // A single-use ticket is gone after one read; getTicket then returns null rather than failing.
    assertNull(tickets.getTicket(once));

    // Expires one hour (3600000 ms) from now, so it stays readable through the test.
    String lasting = tickets.createTicket(ticket(false, new Date(System.currentTimeMillis() + 3600000), "searchId", "4"));
    assertEquals("4", tickets.getTicket(lasting).getParameters().get(0).getParameterValue());
    assertEquals("4", tickets.getTicket(lasting).getParameters().get(0).getParameterValue());
    tickets.deleteTicket(lasting);
    assertNull(tickets.getTicket(lasting));
    // Deleting a deleted ticket fails, even though reading it returned null.
    assertEquals("TCM-14006", code(() -> tickets.deleteTicket(lasting)));
  }

  @Test
  public void refusesTicketsThatAreNotValid()
  {
    assertEquals("TCM-14000", code(() -> tickets.createTicket(null)));
    Ticket noExpiration = ticket(false, null, "a", "b");
    // The flag says the ticket expires, while the expiration stays null.
    noExpiration.setTicketExpires(true);
    assertEquals("TCM-14001", code(() -> tickets.createTicket(noExpiration)));
    // An expiration one second in the past.
    assertEquals("TCM-14008", code(() -> tickets.createTicket(ticket(false, new Date(System.currentTimeMillis() - 1000), "a", "b"))));
    // No parameters at all.
    assertEquals("TCM-14002", code(() -> tickets.createTicket(ticket(true, null))));
    // A blank name; an empty value is refused with a code of its own on the next line.
    assertEquals("TCM-14003", code(() -> tickets.createTicket(ticket(true, null, " ", "b"))));
    assertEquals("TCM-14004", code(() -> tickets.createTicket(ticket(true, null, "a", ""))));
    // 201 characters are refused, for a name here and for a value on the next line.
    assertEquals("TCM-14009", code(() -> tickets.createTicket(ticket(true, null, "a".repeat(201), "b"))));
    assertEquals("TCM-14010", code(() -> tickets.createTicket(ticket(true, null, "a", "b".repeat(201)))));
    // An id that was never issued fails, unlike a deleted one, which reads as null.
    assertEquals("TCM-14005", code(() -> tickets.getTicket("not-a-ticket")));
  }
}
