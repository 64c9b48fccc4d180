// Stand-in for the metrics service's noun (a named folder of sensors in the metrics tree).
package oracle.dms.instrument;

import java.util.ArrayList;
import java.util.List;

import oracle.dms.spy.TreeNode;

/**
 * A noun groups sensors and other nouns; nouns are addressed by a slash path such as
 * "/imaging-server/Render Document".
 */
public class Noun extends TreeNode
{
  private static final Noun ROOT = new Noun(null, "", null);

  private final String type;

  private Noun(Noun parent, String name, String type)
  {
    super(parent, name);
    this.type = type;
  }

  /**
   * Returns the noun at the path, or null if none was created.
   */
  public static synchronized Noun get(String path)
  {
    TreeNode node = ROOT;
    for (String part : path.split("/"))
    {
      if (part.isEmpty())
        continue;
      node = ((Noun)node).getChild(part);
      if (!(node instanceof Noun))
        return null;
    }
    return (Noun)node;
  }

  /**
   * Returns the noun at the path, creating it and any missing parent nouns.
   *
   * @param type the type given to a noun that is created
   */
  public static synchronized Noun create(String path, String type)
  {
    Noun noun = ROOT;
    for (String part : path.split("/"))
    {
      if (part.isEmpty())
        continue;
      TreeNode child = noun.getChild(part);
      if (child != null && !(child instanceof Noun))
        throw new IllegalArgumentException(path + ": " + part + " is a sensor");
      noun = child != null ? (Noun)child : new Noun(noun, part, type);
    }
    return noun;
  }

  public String getType()
  {
    return type;
  }

  /** The sensors attached directly to this noun. */
  public Sensor[] getSensors()
  {
    List<Sensor> sensors = new ArrayList<Sensor>();
    for (TreeNode node : getDescendants(false))
      if (node instanceof Sensor)
        sensors.add((Sensor)node);
    return sensors.toArray(new Sensor[sensors.size()]);
  }

  /** The sensor of that name on this noun, or null. */
  Sensor getSensor(String name)
  {
    TreeNode node = getChild(name);
    return node instanceof Sensor ? (Sensor)node : null;
  }
}
