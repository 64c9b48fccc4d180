// Stand-in for the i18n kit's "unsupported item" exception.
package oracle.i18n.util;

/**
 * Raised when a locale or style is not supported.
 */
public class UnsupportedItemException extends Exception
{
  public UnsupportedItemException(String message)
  {
    super(message);
  }
}
