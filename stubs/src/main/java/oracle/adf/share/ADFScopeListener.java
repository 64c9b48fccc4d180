// Stand-in for the web framework's scope listener.
package oracle.adf.share;

/**
 * Told when a scope it was added to ends.
 */
public interface ADFScopeListener
{
  void scopeInvalidated(String scopeName);
}
