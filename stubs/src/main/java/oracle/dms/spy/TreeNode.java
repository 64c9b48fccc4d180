// Stand-in for the metrics service's tree node (base of nouns and sensors).
package oracle.dms.spy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named node of the in-memory metrics tree.
 */
public abstract class TreeNode
{
  private final String name;
  private final TreeNode parent;
  private final List<TreeNode> children = new CopyOnWriteArrayList<TreeNode>();

  protected TreeNode(TreeNode parent, String name)
  {
    this.parent = parent;
    this.name = name;
    if (parent != null)
      parent.children.add(this);
  }

  public String getName()
  {
    return name;
  }

  public TreeNode getParent()
  {
    return parent;
  }

  /**
   * @param recursive true for all descendants (depth first), false for the direct children only
   */
  public TreeNode[] getDescendants(boolean recursive)
  {
    List<TreeNode> result = new ArrayList<TreeNode>();
    for (TreeNode child : children)
    {
      result.add(child);
      if (recursive)
        for (TreeNode node : child.getDescendants(true))
          result.add(node);
    }
    return result.toArray(new TreeNode[result.size()]);
  }

  /** The child of the given name, or null. */
  protected TreeNode getChild(String childName)
  {
    for (TreeNode child : children)
      if (child.name.equals(childName))
        return child;
    return null;
  }
}
