package oracle.imaging.input.inputsources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>InputJob</code> class holds all of the information necessary to run a single filing job.
 */
public class InputJob implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Stays 0 until setBatchID is called.
   */
  private long batchID;
  private String jobInputSource;
  private String jobDataSource;
  private long   inputId;
  private String assignedTenant;
  /**
   * Source-specific extra values. Both constructors create the map, so it is never null.
   */
  private Map<String, Object> customInfo;

  public InputJob() {
    this.customInfo = new HashMap<String, Object>();
  }

  /**
   * The batch id is not set here; it stays 0 until setBatchID.
   */
  public InputJob(String inputSource, String dataSource, long sourceInputId, String tenant) {
    this.customInfo = new HashMap<String, Object>();
    this.jobInputSource = inputSource;
    this.jobDataSource = dataSource;
    this.inputId = sourceInputId;
    this.assignedTenant = tenant;
  }
  /**
   * Set the unique id for this filing batch.
   */
  public void setBatchID(long newbatchID) {
    this.batchID = newbatchID;
  }

  /**
   * Get the unique ID for this filing batch.
   */
  public long getBatchID() {
    return batchID;
  }

  /**
   * Set the id of the single data source this filing batch represents.
   */
  public void setJobDataSource(String newjobDataSource) {
    this.jobDataSource = newjobDataSource;
  }

  /**
   * Get the id of the single data source this filing batch represents.
   */
  public String getJobDataSource() {
    return jobDataSource;
  }

  /**
   * Set the name of the input source being used.
   */
  public void setJobInputSource(String newjobInputSource) {
    this.jobInputSource = newjobInputSource;
  }

  /**
   * Get the name of the input source being used.
   */
  public String getJobInputSource() {
    return jobInputSource;
  }

  /**
   * Set the id of the input definition being used.
   */
  public void setInputId(long newinputId) {
    this.inputId = newinputId;
  }

  /**
   * Get the id of the input definition being used.
   */
  public long getInputId() {
    return inputId;
  }

  /**
   * Returns null both for an unknown key and for a key stored with a null value.
   */
  public Object getCustomValue(String key) {
    return customInfo.get(key);
  }

  /**
   * A repeated key replaces the earlier value.
   */
  public void setCustomValue(String key, Object value) {
    customInfo.put(key, value);
  }

  public void setAssignedTenant(String assignedTenant) {
    this.assignedTenant = assignedTenant;
  }

  public String getAssignedTenant() {
    return assignedTenant;
  }

}
