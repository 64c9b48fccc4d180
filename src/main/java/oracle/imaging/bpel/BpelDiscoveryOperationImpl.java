/*
 * Base for discovery operations that gives subclasses a service logger and a locale. The locale is
 * read from SessionContext on the first getLocale call and then reused for that instance.
 */
package oracle.imaging.bpel;

import java.util.Locale;
import java.util.logging.Logger;

import oracle.imaging.session.SessionContext;

abstract class BpelDiscoveryOperationImpl {
  protected Logger logger = Logger.getLogger("oracle.imaging.service");
  private Locale locale;

  public BpelDiscoveryOperationImpl() {
  }
  
  public Locale getLocale(){
    if ( locale == null ){
      locale = SessionContext.getUserLocale();
    }
    return locale;
  }
}
