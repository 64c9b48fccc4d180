/*
 * JPA entity for one name and value of a Ticket, kept in TICKET_PARAMETERS and joined to its
 * ticket through TICKET_ID. It owns the ticket link, so its sourceTicket decides which ticket the
 * row belongs to.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.persistence.ConstraintMode;
import javax.persistence.ForeignKey;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * One name and value of a URL ticket.
 */
@Entity
@Table(name = "TICKET_PARAMETERS")
public class TicketParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from the SEQ_TICKETPARAMID row of IPM_SEQUENCE, one per insert because
	 * allocationSize is 1.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "SEQ_TICKETPARAMID")
	@TableGenerator(name = "SEQ_TICKETPARAMID", table = "IPM_SEQUENCE", pkColumnName = "SEQ_NAME",
			valueColumnName = "SEQ_COUNT", pkColumnValue = "SEQ_TICKETPARAMID", allocationSize = 1)
	@Column(name = "PARAMETER_ID")
	private long id;

	@Column(name = "PARAMETER_NAME", length = 200)
	private String parameterName;

	@Column(name = "PARAMETER_VALUE", length = 200)
	private String parameterValue;

	/**
	 * NO_CONSTRAINT means schema generation creates no foreign key on TICKET_ID.
	 */
	@ManyToOne
	@JoinColumn(name = "TICKET_ID", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private Ticket sourceTicket;

	/**
	 * JPA needs this constructor to build loaded rows.
	 */
	public TicketParameter() {
	}

	/**
	 * Leaves sourceTicket null; set it before persisting, or the row's TICKET_ID stays null.
	 */
	public TicketParameter(String parameterName, String parameterValue) {
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public Ticket getSourceTicket() {
		return sourceTicket;
	}

	/** The ticket this parameter belongs to. */
	public void setSourceTicket(Ticket sourceTicket) {
		this.sourceTicket = sourceTicket;
	}
}
