/*
 * JPA entity for a URL ticket, kept in TICKETS. Its id is assigned by the caller and keys a list
 * of TicketParameter rows. Persist, merge and remove cascade from the ticket to its parameters,
 * but the link is written from each parameter's side. The named query finds the tickets that
 * expiry cleanup removes.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A URL ticket: a stored set of named parameters that a URL refers to by the
 * ticket id. A ticket may expire at a given time and may be single use.
 */
@Entity
@Table(name = "TICKETS")
@NamedQueries({ @NamedQuery(name = "Ticket.selectExpired",
		query = "SELECT t FROM Ticket t WHERE t.ticketExpires = TRUE AND t.expiration < CURRENT_TIMESTAMP") })
public class Ticket implements Serializable {
	private static final long serialVersionUID = 1L;

	// No generator is declared, so the id must be set before persisting and may hold up to 40
	// characters.
	@Id
	@Column(name = "TICKET_ID", length = 40)
	private String id;

	// selectExpired requires this flag: when it is false the ticket is never picked, whatever its
	// expiration.
	@Column(name = "TICKET_EXPIRES")
	private boolean ticketExpires;

	@Column(name = "SINGLE_USE")
	private boolean singleUse;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "EXPIRATION")
	private Date expiration;

	// Only TicketParameter.sourceTicket fills TICKET_ID, so each added parameter also needs
	// setSourceTicket with this ticket. EAGER loads the list together with the ticket.
	@OneToMany(mappedBy = "sourceTicket", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private List<TicketParameter> parameters = new ArrayList<TicketParameter>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getTicketExpires() {
		return ticketExpires;
	}

	public void setTicketExpires(boolean ticketExpires) {
		this.ticketExpires = ticketExpires;
	}

	public boolean getSingleUse() {
		return singleUse;
	}

	public void setSingleUse(boolean singleUse) {
		this.singleUse = singleUse;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public List<TicketParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<TicketParameter> parameters) {
		this.parameters = parameters;
	}
}
