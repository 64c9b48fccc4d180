package oracle.imaging.preference;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.PreferenceService;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

/**
 * The Webservice endpoint for the PreferenceService.
 */
public class PreferenceServiceImpl extends BaseServiceImpl implements PreferenceService {

  /**
   * Every preference call is delegated to this manager, which is created once per service
   * instance.
   */
  private SystemManager manager;

  /**
   * Used when the service is reached as a web service endpoint.
   */
  public PreferenceServiceImpl(WebServiceContext wsContext) {
    super(wsContext);
    manager = new SystemManager();
  }

  /**
   * Used for in-process calls that already have session data.
   */
  public PreferenceServiceImpl(SessionData sessionData) {
    super(sessionData);
    manager = new SystemManager();
  }

  /**
   * Store a system preference value.
   * 
   * @param name
   *          the string name associated with the preference.
   * @param value
   *          the value to store.
   */
  public void setSystemPreference(String name, String value) throws ImagingException {
    // Each operation is bracketed by enter/exitServiceOperation. The exit sits in finally, so the
    // timing point is closed even when the manager throws.
    TimingLogPoint logPoint = enterServiceOperation("setSystemPreference");
    try {
      manager.setSystemPreference(name, value);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Retrieve a system preference value.
   * 
   * @param name
   *          the name for which to retrieve the preference value.
   * 
   * @return returns the preference value or null if none exists.
   */
  public String getSystemPreference(String name) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("getSystemPreference");
    try {
      return manager.getSystemPreference(name);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Store a user preference.
   * 
   * @param name
   *          the user preference name.
   * @param value
   *          the preference value.
   */
  public void setUserPreference(String name, String value) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("setUserPreference");
    try {
      manager.setUserPreference(name, value);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Retrieve a user preference.
   * 
   * @param name
   *          the name of the preference value to retrieve.
   * 
   * @return returns the preference value or null if none exists.
   */
  public String getUserPreference(String name) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("getUserPreference");
    try {
      return manager.getUserPreference(name);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Set the system file imaging system sanctioned directories
   *
   */	
  @Override
  public void setInputDirectories(String[] directories) throws ImagingException {
    // The directory settings go straight to a new IpmSystemConfig on each call, without the
    // service operation bracketing used above.
    IpmSystemConfig config = new IpmSystemConfig();
    config.setInputDirectories(directories);
  }

  /**
   * Get the system file imaging system sanctioned directories
   * 
   * @return array of string imaging system sanctioned directories
   */
  @Override
  public String[] getInputDirectories() throws ImagingException {
    // A fresh config is built on every read.
    IpmSystemConfig config = new IpmSystemConfig();
    return config.getInputDirectories();
  }
  
}
