/*
 * Maps one batch to a row of table BATCHES. A new batch starts OPEN, with its start time taken
 * when the object is built and a document count of 0. Its id is drawn from a counter row in
 * IPM_SEQUENCE when the batch is stored. The originating input is stored as an id column plus a
 * separate name column, and the getter joins the two again. The named query finds the open batches
 * of an input by comparing that id column.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.AttributeConverter;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Converter;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A batch of documents created in one application from one input; it is open
 * while documents are added and closed when committed.
 */
@Entity
@Table(name = "BATCHES")
@NamedQueries({ @NamedQuery(name = "Batch.FindOpenAgainstInput",
		query = "SELECT b FROM Batch b WHERE b.originatingInput = :inputId AND b.currentState = oracle.imaging.Batch.BatchState.OPEN") })
public class Batch implements Serializable {
	private static final long serialVersionUID = 1L;

	// Stored by name through CURRENT_STATE, and the named query tests for OPEN by constant.
	public enum BatchState {
		OPEN, CLOSED
	}

	// Taken from row SEQ_BATCHID of IPM_SEQUENCE; with allocationSize 1, each new batch advances
	// that counter by exactly one.
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "SEQ_BATCHID")
	@TableGenerator(name = "SEQ_BATCHID", table = "IPM_SEQUENCE", pkColumnName = "SEQ_NAME",
			valueColumnName = "SEQ_COUNT", pkColumnValue = "SEQ_BATCHID", allocationSize = 1)
	@Column(name = "BATCH_ID")
	private long batchId;

	// Both parts of the target application reference get their own columns in the batch row.
	@Embedded
	@AttributeOverrides({ @AttributeOverride(name = "name", column = @Column(name = "TARGETAPP_NAME")),
			@AttributeOverride(name = "id", column = @Column(name = "TARGETAPP_ID")) })
	private NameId targetApp;

	// Stored by id alone, so that finding the batches of an input matches on the id whatever name
	// the caller's reference carries; the name is kept beside it.
	@Basic
	@Convert(converter = InputIdConverter.class)
	@Column(name = "INPUT_ID")
	private NameId originatingInput;

	// The only stored copy of the input name, because the converter keeps the id alone.
	@Column(name = "INPUT_NAME")
	private String originatingInputName;

	// Stored as the text "OPEN" or "CLOSED", so reordering the enum leaves stored rows readable.
	@Enumerated(EnumType.STRING)
	@Column(name = "CURRENT_STATE")
	private BatchState currentState = BatchState.OPEN;

	// A batch built in code takes the time of construction; a loaded batch gets the stored value
	// instead.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME")
	private Date startTime = new Date();

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME")
	private Date endTime;

	// An Integer, so the setter can leave it null; it starts at 0.
	@Column(name = "SUCCESSFUL_DOC_COUNT")
	private Integer successfulDocCount = 0;

	/** A new open batch, started now. */
	public Batch() {
	}

	public Batch(long batchId) {
		this.batchId = batchId;
	}

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public NameId getTargetApp() {
		return targetApp;
	}

	public void setTargetApp(NameId targetApp) {
		this.targetApp = targetApp;
	}

	public NameId getOriginatingInput() {
		// Joins the stored id with the separate name column. For example, after setting id 7 named
		// "Scan", a loaded batch returns a new reference with id 7 and name "Scan". Each call
		// gives a fresh object, so changing it does not change the batch.
		return (originatingInput == null) ? null : new NameId(originatingInput.getId(), originatingInputName);
	}

	public void setOriginatingInput(NameId originatingInput) {
		this.originatingInput = originatingInput;
		// Set together with the reference so that the two columns stay in step; null clears both.
		this.originatingInputName = (originatingInput == null) ? null : originatingInput.getName();
	}

	/** Stores an input reference as its id. */
	@Converter
	public static class InputIdConverter implements AttributeConverter<NameId, Long> {
		public Long convertToDatabaseColumn(NameId nameId) {
			// A null reference is stored as a null column; otherwise only the id is written.
			return (nameId == null) ? null : Long.valueOf(nameId.getId());
		}

		public NameId convertToEntityAttribute(Long id) {
			return (id == null) ? null : new NameId(id.longValue());
		}
	}

	public BatchState getCurrentState() {
		return currentState;
	}

	public void setCurrentState(BatchState currentState) {
		this.currentState = currentState;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	// Has no default, so it stays null until set.
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/** Documents added to the batch so far; each added document takes the next sequence number. */
	public Integer getSuccessfulDocCount() {
		return successfulDocCount;
	}

	public void setSuccessfulDocCount(Integer successfulDocCount) {
		this.successfulDocCount = successfulDocCount;
	}
}
