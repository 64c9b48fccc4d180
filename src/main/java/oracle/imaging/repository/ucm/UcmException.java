/*
 * Pairs a numeric status code with a server-side trace string, besides the message. Both
 * printStackTrace overrides print only this exception's toString line and that stored trace, never
 * the local Java stack frames.
 */
package oracle.imaging.repository.ucm;

import java.io.PrintStream;
import java.io.PrintWriter;

/* *************************************************************************

  UcmException allows any non-zero errors to be returned from the methods
  it is used in.

*************************************************************************** */


public class UcmException
extends Exception
{
  
  /* *************************************************************************

    Constructor

  *************************************************************************** */
  public UcmException(int statusCode, String statusMessage, String errorStackTrace)
  {
    super(statusMessage);

    code = statusCode;
    stackTrace = errorStackTrace;
  }


  /* *************************************************************************

    printStackTrace: prints this exception followed by the server-side trace

  ************************************************************************** */

  @Override
  public void printStackTrace(PrintStream s) {
    // Locking the stream keeps the two println calls together when other threads write to the same
    // stream.
    synchronized (s) {
      s.println(this);
      // With a null trace, only the exception line is printed.
      if(stackTrace != null)
        s.println(stackTrace);
    }
  }

  /**
   * Throwable has separate PrintStream and PrintWriter overloads, so both are overridden to behave
   * the same.
   */
  @Override
  public void printStackTrace(PrintWriter s) {
    synchronized (s) {
      s.println(this);
      if(stackTrace != null)
        s.println(stackTrace);
    }
  }
    

  /* *************************************************************************

    Error Code

  ************************************************************************** */

  int code;
  /**
   * Package-private, so code in this package can read it directly.
   */
  String stackTrace;
  
}
