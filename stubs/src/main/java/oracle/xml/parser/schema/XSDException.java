// Stand-in for the XML parser's schema reading error.
package oracle.xml.parser.schema;

/**
 * Thrown when a schema can't be read or names a declaration it doesn't have.
 */
public class XSDException extends Exception
{
  public XSDException(String message)
  {
    super(message);
  }

  public XSDException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
