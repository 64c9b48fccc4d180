package oracle.imaging.security.opss;

/**
 * Exception carrying a validation code and its message arguments.
 */
public class PolicyManagerEnsureException extends Exception
{

  String validationCode;
  String[] msgArgs;

  /**
   * Constructor for PolicyManagerEnsureException.
   */
  public PolicyManagerEnsureException(String validationCode, String ... msgArgs) {
    // No message is passed to Exception, so getMessage() returns null; the details are carried
    // only by the code and its arguments.
    super();
    this.validationCode = validationCode;
    // Varargs with no arguments gives an empty array, not null; the array is stored as given,
    // without a copy.
    this.msgArgs  = msgArgs;
  }

  public String getValidationCode() {
    return validationCode;
  }

  public String[] getMsgArgs() {
    return msgArgs;
  }
}
