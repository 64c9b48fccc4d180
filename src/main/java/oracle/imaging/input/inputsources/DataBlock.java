/*
 * Mutable holder that ties a named block of data to the Input it matches, a tenant string and a
 * PathSet location.
 */
package oracle.imaging.input.inputsources;

import oracle.imaging.Input;
import oracle.imaging.input.inputsources.csvinputsource.PathSet;

/**
 * This class is the descriptive unit of data to be processed by filing
 */
public class DataBlock {
  private String dataBlockName;
  private Input input;
  private String tenant;
  /**
   * Typed as PathSet from the CSV input source package, so it describes a CSV directory location.
   */
  private PathSet csvInputDir;

  /**
   * Leaves every field null so the block can be filled through its setters.
   */
  public DataBlock() {

  }

  /**
   * Stores each argument as given, without validation.
   */
  public DataBlock(String blockName, Input matchingInput, String dataTenant,
                   PathSet inputDir) {
    this.dataBlockName = blockName;
    this.input = matchingInput;
    this.tenant = dataTenant;
    this.csvInputDir = inputDir;
  }

  public void setDataBlockName(String dataBlockName) {
    this.dataBlockName = dataBlockName;
  }

  public String getDataBlockName() {
    return dataBlockName;
  }

  public void setInput(Input input) {
    this.input = input;
  }

  public Input getInput() {
    return input;
  }

  public void setTenant(String tenant) {
    this.tenant = tenant;
  }

  public String getTenant() {
    return tenant;
  }

  public void setCsvInputDir(PathSet csvInputDir) {
    this.csvInputDir = csvInputDir;
  }

  public PathSet getCsvInputDir() {
    return csvInputDir;
  }
}
