// Stand-in for the metrics service's sensor (a metric attached to a noun).
package oracle.dms.instrument;

import oracle.dms.spy.TreeNode;

/**
 * A metric attached to a noun.
 */
public abstract class Sensor extends TreeNode
{
  private final String description;

  protected Sensor(Noun parent, String name, String description)
  {
    super(parent, name);
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  /** Sets the metric back to its initial values. */
  public abstract void reset();
}
