package oracle.imaging.repository.ucm;

import java.net.SocketTimeoutException;
import java.util.Map;

import oracle.imaging.ImagingException;
import oracle.imaging.common.StringHelper;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * This is a list of errors returned by UCM IdcServer.
 * They may be doccument specific, repository specific, or generic to the service.
 */
public class UcmErrors
{
  
  public static final int SUCCESS = 0;
  //Generic
  public static final int FAILED = -1;
  //Communications
  public static final int COMM_ADDRESS_NOT_FOUND    = -2;    // gethostbyname failed
  public static final int COMM_FAILED_CONNECT       = -3;    // connect() failed
  public static final int COMM_FAILED_SEND          = -4;    // Unable to send data
  public static final int COMM_FAILED_RECEIVE       = -5;    // Unable to receive data
  public static final int COMM_TIMEOUT_RECEIVE      = -6;    // Timeout receiving data

  // Resource level errors
  public static final int RESOURCE_NOT_FOUND                  = -16;
  public static final int RESOURCE_EXISTS                     = -17;
  public static final int RESOURCE_CANNOT_ACCESS              = -18;
  public static final int RESOURCE_READ_ONLY                  = -19;
  public static final int RESOURCE_INSUFFICIENT_PRIVILEGE     = -20;
  public static final int RESOURCE_FAILED_LOGIN               = -21;
  public static final int RESOURCE_LOCKED                     = -22;
  public static final int RESOURCE_WRONG_VERSION              = -23;
  public static final int RESOURCE_WRONG_TYPE                 = -24;
  public static final int RESOURCE_UNAVAILABLE                = -25;
  public static final int RESOURCE_MISCONFIGURED              = -26;

  // IPM: process level errors
  public static final int   PROCESS_ERROR                   = -32;
  public static final int   PROCESS_UNNECESSARY             = -33;
  public static final int   PROCESS_LOGIC_ERROR             = -34;

  // IPM: other
  public static final int UNHANDLED_EXCEPTION               = -48;
  public static final int INSUFFICIENT_MEMORY               = -49;
  public static final int MISMATCHED_PARAMETERS             = -50;

  // IPM Specific: Activity level errors.
  public static final int   ACTIVITY_ABORTED                    = -64;
  public static final int   ACTIVITY_CANCELLED                  = -65;
  public static final int   ACTIVITY_SUSPENDED                  = -66;
  public static final int   ACTIVITY_WARNING_ABORT              = -67;

  // IPM: License errors
  public static final int LICENSE_INVALID                   = -80;
  public static final int LICENSE_EXPIRED                   = -81;
  public static final int LICENSE_ACTION_NOT_ALLOWED        = -82;


  
  //IDC Error include any character after this. E.g., StatusCode=-97;Message. Not -97. 
  //Message contains actual IPM error, i.e., IpmStatusCode in IDC response.
  static final int IPM_DOCUMENT_LOCKED = -901;
  static final int IPM_COULD_NOT_LOCK = -902;
  static final int IPM_COULD_NOT_UNLOCK = -903;
  static final int IPM_APP_CONTAINS_DOCUMENTS = -904;
  static final int IPM_CANT_DELETE_DOC = -905;
  static final int IPM_LEGISLATIVE_HOLD = -906; // StatusCode in IDC response
  static final int IPM_RECORDS_MANAGED_ACTION_PREVENTED = -907; // StatusCode in IDC response
  static final int IPM_APP_OPERATION_LOCKED = -910;
  
  static final int IPM_NOT_IMAGING_ADMIN = -991;
  static final int IPM_CANT_ALTER_IMAGING_ADMIN = -992;
  static final int IPM_NOT_IN_IMAGING_ADMIN_ROLE = -993;
  static final int IPM_HAS_IMAGING_ADMIN_ROLE = -994;

  static final int DOC_OPERATION_BLOCKED = -9999;
  
  // DO NOT CALL THIS METHOD TO CHANGE UI
  // In case we start swallowing errors,
  // or providing overly specific errors like license, this allows us to not show an error.
  public static boolean isNormalUserOperationalErrorCode(int errorCode)
  {
    // Codes run negative, so this range is -82 through -64, covering activity and license codes
    // together with the unnamed codes between them.
    return errorCode <=ACTIVITY_ABORTED && errorCode >= LICENSE_ACTION_NOT_ALLOWED;
  }
  
  /*
   * Translates a service exception into an appropriate ImagingException and it's corresponding error code.
   */
  static ImagingException convertRepositoryError(ServiceException ex)
  {
    return  new ImagingException(SessionContext.getUserLocale(),
                                               ex,
                                               "TCM-00787",
                                               new String[0]);
  }
  
  static ImagingException convertRepositoryError(ServiceException ex, Map<Integer, Conversion> translations)
  {
    int errorCode = getErrorCode(ex, translations);
    
    // Codes with no entry fall back to the generic TCM-00787 error that wraps the service
    // exception.
    if(translations.containsKey(errorCode))
    {
      Conversion errorTrans = translations.get(errorCode);
      if(errorTrans.getArgsFromLocalData)
      {
        // With local-data args, each entry in args is a binder key and is swapped for its value
        // from the response.
        String[] realArgs = new String[errorTrans.args.length];
        for(int i=0; i<errorTrans.args.length; i++)
        {
          realArgs[i] = ex.getBinder().getLocal(errorTrans.args[i]);
        }
        return  new ImagingException(SessionContext.getUserLocale(),
                                                   errorTrans.errorCode,
                                                   realArgs);
      }
      return   new ImagingException(SessionContext.getUserLocale(), errorTrans.errorCode, errorTrans.args);
    }
    else
    {
      return  new ImagingException(SessionContext.getUserLocale(),
            ex,
            "TCM-00787",
            new String[0]);
    }
  }
  
  private static int getErrorCode(ServiceException ex, Map<Integer, Conversion> translations)
  {
    // The two message checks are exclusive: when blocked-operation translation is present, the
    // records-management check never runs.
    if(translations.containsKey(DOC_OPERATION_BLOCKED))
    {
      String errorMessage = ex.getBinder().getLocal("StatusMessage"); // Specifics are key (ONLY FOR wkBlockedUMeta, not alias or name)
      // A null StatusMessage throws NullPointerException here; the same holds for the check below.
      if(errorMessage.contains("Umeta") || errorMessage.contains("Imeta"))
      {
        return DOC_OPERATION_BLOCKED;
      }
    }
    else if(translations.containsKey(IPM_RECORDS_MANAGED_ACTION_PREVENTED))
    {
      String errorMessage = ex.getBinder().getLocal("StatusMessage"); // Specifics are key these
      if(errorMessage.contains("csRmaCannotDeleteDocLimited") ||
          errorMessage.contains("csRmaCannotCheckoutLimited") ||
          errorMessage.contains("csRmaNotAllowedEdits"))
      {
        return IPM_RECORDS_MANAGED_ACTION_PREVENTED;
      }
    }
    
    // Regular case
    int errorCode = ex.getStatusCode();
    // A generic failure may carry a more specific code in IpmStatusCode; a non-numeric value
    // throws NumberFormatException.
    if(errorCode==FAILED)
    {
      // some errors (Canceled and App in locked state) are indicated by actual non-generic errors
      String ipmCodeStr = ex.getBinder().getLocal("IpmStatusCode");
      if(!StringHelper.isNullOrEmpty(ipmCodeStr, true))
        errorCode = Integer.parseInt(ipmCodeStr);
    }
    return errorCode;
  }
  
  static class Conversion
  {
    String errorCode;
    boolean getArgsFromLocalData;
    String[] args;

    Conversion(String aCode)
    {
      errorCode = aCode;
      getArgsFromLocalData = false;
      args = null;
    }
    Conversion(String aCode, String... theArgs)
    {
      errorCode = aCode;
      getArgsFromLocalData = false;
      args = theArgs;
    }
    Conversion(boolean useLocal, String aCode, String... theArgs)
    {
      errorCode = aCode;
      getArgsFromLocalData = useLocal;
      args = theArgs;
    }
  }  
  
  static boolean isTimeout(ImagingException ex)
  { 
    Throwable cause = ex.getCause();
    // Only a socket timeout wrapped in a ProtocolException counts; a bare timeout cause returns
    // false.
    return cause != null && cause instanceof ProtocolException
           && cause.getCause() != null
           && cause.getCause() instanceof SocketTimeoutException;
  }
}
