// Stand-in for the web framework's scope (a map of named objects with a lifetime).
package oracle.adf.share;

import java.util.Map;

/**
 * Objects kept for the lifetime of a scope.
 */
public interface ADFScope extends Map<String, Object>
{
  void addScopeListener(ADFScopeListener listener);
}
