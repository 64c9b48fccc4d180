/*
 * JPA entity for one row of the FILINGSTATE table, recording for a filing run the application and
 * input used, the input source name, batch id, data source, document number and good document
 * count. Named queries list all rows, list rows for a data source (optionally narrowed to an input
 * id), or bulk-delete the rows for a data source and input id pair. The two embedded NameId values
 * have their name and id columns renamed so both fit in the same row.
 */
package oracle.imaging.input.inputagent;

import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import oracle.imaging.NameId;

/**
 * Entity representation of the FILINGSTATE table
 */

@Entity
@NamedQueries( { @NamedQuery(name = "FilingStateEJB.findAll", query = "select o from FilingStateEJB o"),
  @NamedQuery(name = "FilingStateEJB.findByDataSource", query = "select o from FilingStateEJB o WHERE o.jobDataSource = :sourceName"),
  @NamedQuery(name = "FilingStateEJB.findByDataSourceAndInputId", query = "select o from FilingStateEJB o WHERE o.jobDataSource = :sourceName AND o.inputId.id = :inputId"),
  @NamedQuery(name = "FilingStateEJB.deleteAllBySourceAndInputId", query = "DELETE FROM FilingStateEJB s WHERE s.jobDataSource = :sourceName AND s.inputId.id = :inputId") })
@Table(name = "FILINGSTATE")
public class FilingStateEJB implements Serializable {
  // Version id for Java serialization of the entity.
  private static final long serialVersionUID = 1L;

  // The key comes from the generator named SEQ_FILINGSTATE, which is declared as a table generator
  // over IPM_SEQUENCE with an allocation size of 1, so each insert draws a single value.
  @Id
  @GeneratedValue(generator = "SEQ_FILINGSTATE", strategy = GenerationType.SEQUENCE)
  @TableGenerator(name = "SEQ_FILINGSTATE", table = "IPM_SEQUENCE", allocationSize = 1)

  private Integer id;

  // Application reference, stored in the APP_NAME and APP_ID columns.
  @Embedded
  @AttributeOverrides( { @AttributeOverride(name = "name", column = @Column(name = "APP_NAME")),
    @AttributeOverride(name = "id", column = @Column(name = "APP_ID")) })
  private NameId appId;

  // Input reference, stored in INPUT_NAME and INPUT_ID. The named queries filter on inputId.id,
  // which maps to INPUT_ID.
  @Embedded
  @AttributeOverrides( { @AttributeOverride(name = "name", column = @Column(name = "INPUT_NAME")),
    @AttributeOverride(name = "id", column = @Column(name = "INPUT_ID")) })
  private NameId inputId;

  @Column
  private String inputSourceName;

  @Column
  private long batchID;

  // Matched against the :sourceName parameter in the named queries.
  @Column
  private String jobDataSource;

  @Column
  private long documentNumber;

  @Column
  private long goodDocCount;

  /**
   * Get the FILINGSTATE primary key
   */
  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  /**
   * Set the application this filing run used
   *
   * @param appId
   */
  public void setAppId(NameId appId) {
    this.appId = appId;
  }

  public NameId getAppId() {
    return appId;
  }

  /**
   * Set the input definition this filing run used
   *
   * @param inputId
   */
  public void setInputId(NameId inputId) {
    this.inputId = inputId;
  }

  public NameId getInputId() {
    return inputId;
  }

  /**
   * Set the batch id this filing record represents
   *
   * @param batchID
   */
  public void setBatchID(long batchID) {
    this.batchID = batchID;
  }

  public long getBatchID() {
    return batchID;
  }

  /**
   * Set the Data Source this filing record represents
   *
   * @param jobDataSource
   */
  public void setJobDataSource(String jobDataSource) {
    this.jobDataSource = jobDataSource;
  }

  public String getJobDataSource() {
    return jobDataSource;
  }

  public void setDocumentNumber(long documentNumber) {
    this.documentNumber = documentNumber;
  }

  public long getDocumentNumber() {
    return documentNumber;
  }

  public String getInputSourceName() {
    return inputSourceName;
  }

  public void setInputSourceName(String sourceName) {
    this.inputSourceName = sourceName;
  }

  public void setGoodDocCount(long goodDocCount) {
    this.goodDocCount = goodDocCount;
  }

  public long getGoodDocCount() {
    return goodDocCount;
  }

}
