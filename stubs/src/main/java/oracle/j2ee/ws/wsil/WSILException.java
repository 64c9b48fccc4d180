// Stand-in for the web services stack's WS-Inspection reading error.
package oracle.j2ee.ws.wsil;

/**
 * Thrown when a document is not a readable WS-Inspection document.
 */
public class WSILException extends Exception
{
  public WSILException(String message)
  {
    super(message);
  }

  public WSILException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
