/*
 * Creates and ends an application session through two classes looked up by name at run time, so
 * this code loads and runs even when those libraries are absent. initializeSession acts only in
 * multi-tenant Fusion Apps mode. It takes the Subject of the current access-control context or,
 * failing that, logs the given user in through JPS user assertion. It hands that Subject to the
 * util class's static initializeSession by reflection, then writes the tenant ID into the returned
 * session object. terminateSession calls the util's static terminateSession under the same mode
 * checks. The looked-up classes and a libraries-found flag are static and shared by all instances.
 */
package oracle.imaging.bpel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.logging.Level;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import oracle.imaging.ImagingException;
import oracle.imaging.common.DMSWorkflowAgentTable;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.JpsException;
import oracle.security.jps.callback.IdentityCallback;
import oracle.security.jps.internal.api.jaas.module.JpsLoginModuleFactory;
import oracle.security.jps.internal.api.jaas.module.JpsLoginModuleType;

public class BpelApplSession {
  /**
   * Both class names are resolved only through Class.forName, so neither class is needed to
   * compile or load this one.
   */
  private static final String APPL_SESSION_CLASS_NAME = 
    "oracle.apps.fnd.applcore.common.ApplSession";
  private static final String APPL_SESSION_UTIL_CLASS_NAME = 
    "oracle.apps.fnd.applcore.common.ApplSessionUtil";

  /**
   * Both caches stay null until a lookup succeeds; a failed lookup leaves them null, so the next
   * call tries Class.forName again.
   */
  private static Class applSessionUtilClass = null;
  private static Class applSessionClass = null;
  /**
   * Starts true and is set false by either getter when its class is not found; nothing here sets
   * it back to true. Once false, initializeSession throws and terminateSession does nothing.
   */
  private static boolean applSessionLibrariesFound = true; 

  private static IpmLogger logger = IpmLogger.getServiceLogger();


  /**
   * Returns the cached util class, or loads and caches it; on ClassNotFoundException it logs,
   * clears the shared flag and returns null. Being static synchronized, concurrent first callers
   * cannot interleave their writes to the static fields.
   */
  private static synchronized Class getApplSessionUtilClass(){
    
    Class returnedClass = null;
    // The cached path returns before the entering/exiting timing log, so only real lookups are
    // logged.
    if (applSessionUtilClass != null){
      return applSessionUtilClass;
    }

    TimingLogPoint lp = 
      logger.entering(BpelApplSession.class, "getApplSessionUtilClass");

    try {
      applSessionUtilClass  = Class.forName(APPL_SESSION_UTIL_CLASS_NAME);
      logger.finest(lp, "Class " + APPL_SESSION_UTIL_CLASS_NAME + " was found." );
      // returnedClass is set only after a successful load, so it stays null on every failure path.
      returnedClass = applSessionUtilClass;      
    } catch (ClassNotFoundException e) {
      ExceptionHandler.logAndIgnoreException(lp, e);
      applSessionLibrariesFound = false;
      applSessionUtilClass = null;
    } finally {
      logger.exiting(lp);
    }
    return returnedClass;
  }

  /**
   * Same pattern for the session class. A failure here also clears the flag shared with the util
   * lookup, so a missing session class disables both public methods as well.
   */
  private static synchronized Class getApplSessionClass(){
    
    Class returnedClass = null;
    if (applSessionClass != null){
      return applSessionClass;
    }

    TimingLogPoint lp = 
      logger.entering(BpelApplSession.class, "getApplSessionClass");

    try {
      applSessionClass  = Class.forName(APPL_SESSION_CLASS_NAME);
      logger.finest(lp, "Class " + APPL_SESSION_CLASS_NAME + " was found." );
      returnedClass = applSessionClass;      
    } catch (ClassNotFoundException e) {
      ExceptionHandler.logAndIgnoreException(lp, e);
      applSessionLibrariesFound = false;
      applSessionClass = null;
    } finally {
      logger.exiting(lp);
    }
    return returnedClass;
  }    
  
  /**
   * Initializes an ApplSession instance from the Subject of the 
   * current thread of execution. If no Subject is found, a 
   * Subject is asserted from the user name passed in. If still no
   * Subject is found, an Exception is thrown. Once a Subject has been found 
   * or created, it is passed into the method 
   * ApplSessionUtil.initializeSession(Subject,null).  If a valid ApplSession 
   * is created, the session is populated with the Tenant ID.
   * 
   * @param userName the userName that will be asserted if no Subject can 
   *                 be asserted from the current thread of execution
   * @param tenantId the user's tenant ID that will be used to populate the 
   *                 newly created ApplSession Instance
   *                  
   * @throws ImagingException if the ApplSession libraries are missing, no 
   *                          Subject can be obtained, or the ApplSession 
   *                          cannot be created or populated
   * 
   */
  public void initializeSession(String userName, Long tenantId) 
  throws ImagingException
  {
    // The timing counter starts before the mode check and is stopped in the outer finally, so each
    // start is paired with a stop even when the mode check fails or an exception is thrown.
    TimingLogPoint logPoint = DMSWorkflowAgentTable.start(DMSWorkflowAgentTable.Counter.INIT_APPL_SESSION);
    
    try {
      // Outside multi-tenant Fusion Apps mode the method does nothing and returns normally.
      if ( ServerInfo.isFusionAppsMode() && ServerInfo.isMultiTenant() ){
        
        TimingLogPoint lp = 
          logger.entering(BpelApplSession.class, "initializeSession");

        try{
          // The flag is read before the lookup. On a first call with the libraries missing, the
          // flag is still true, the lookup returns null and clears it, and c == null makes the
          // method return quietly; only a second call reaches this throw.
          if (!applSessionLibrariesFound){
            logger.fine(lp,"No ApplSession libraries were found.");
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-09042", new String[]{});          
          }

          // look up the ApplSessionUtil class
          Class  c = getApplSessionUtilClass();
          try {

            if (c != null){
              
              // Get the Subject for ApplSessionUtil.initializeSession()
              Subject subject = getSubject();
              // The Subject already bound to the thread's access-control context takes priority;
              // asserting the user by name is only the fallback.
              if (subject == null) {
                // getSubject(String) logs and swallows any login failure and returns null, so a
                // failed assertion ends up in the null check below.
                subject = getSubject(userName);
              }
              if (subject == null) {
                logger.fine(lp,"No Subject found.");
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-09040", new String[]{});
              }      
  
              // Use reflection to call ApplSessionUtil.initializeSession
              Method method = c.getMethod("initializeSession",
                                          new Class[] { Subject.class
                                                      , Connection.class
                                                      });
              
              if ( logger.isLoggable(Level.FINE) ){
                StringBuilder sb = new StringBuilder();
                sb.append("Creating ApplSession from Subject");
                logger.fine(lp,sb.toString());
              }
              
              // A null target is passed because the method is called as static; the Connection
              // argument is passed as null. The returned object is the new session instance.
              Object applSession = method.invoke(null, subject, null); 
              
              if ( applSession == null ){
                logger.fine(lp, "Unable to create an ApplSession." );
                throw new ImagingException(SessionContext.getUserLocale(), 
                                           "TCM-09041", new String[]{});
              }else{               
                
                // If the session class cannot be found, this returns null and the tenant is not
                // assigned. The session created above is kept and the method returns without
                // error.
                c = getApplSessionClass();
                if (c != null){
                
                  // Assign Tenant Id to the ApplSession
                  method = c.getMethod("setNamespaceAttribute",new Class[] {
                                                                              String.class
                                                                            , String.class
                                                                            , String.class
                                                                            }
                                      );
                  
                  if ( logger.isLoggable(Level.FINE) ){
                    StringBuilder sb = new StringBuilder();
                    sb.append("Assigning tenant ").append(tenantId).append(" to ApplSession");
                    logger.fine(lp,sb.toString());
                  }
                  
                  // tenantId is turned into text with String.valueOf, so a null Long is passed as
                  // the string "null".
                  method.invoke(applSession, "FND$SECURITY", "ENTERPRISE_ID", String.valueOf(tenantId)); 
                }
              }
            }
          }catch(InvocationTargetException ite){
            // Every reflection, JPS and login failure is logged and rethrown under the same key
            // TCM-09030 with its cause. InvocationTargetException wraps whatever the invoked
            // method itself threw.
            ExceptionHandler.logAndIgnoreException(ite);
            throw new ImagingException(SessionContext.getUserLocale(), ite, "TCM-09030", new String[]{});
          }catch (IllegalAccessException iae) {
            ExceptionHandler.logAndIgnoreException(iae);
            throw new ImagingException(SessionContext.getUserLocale(), iae, "TCM-09030", new String[]{});
          }catch (IllegalArgumentException iae) {
            ExceptionHandler.logAndIgnoreException(iae);
            throw new ImagingException(SessionContext.getUserLocale(), iae, "TCM-09030", new String[]{});
          }catch (SecurityException se) {
            ExceptionHandler.logAndIgnoreException(se);
            throw new ImagingException(SessionContext.getUserLocale(), se, "TCM-09030", new String[]{});
          }catch (NoSuchMethodException nsme) {
            ExceptionHandler.logAndIgnoreException(nsme);
            throw new ImagingException(SessionContext.getUserLocale(), nsme, "TCM-09030", new String[]{});
          }catch (JpsException jpse) {
            ExceptionHandler.logAndIgnoreException(jpse);
            throw new ImagingException(SessionContext.getUserLocale(), jpse, "TCM-09030", new String[]{});
          }catch (LoginException le) {
            ExceptionHandler.logAndIgnoreException(le);
            throw new ImagingException(SessionContext.getUserLocale(), le, "TCM-09030", new String[]{});
          }
        } finally {
          logger.exiting(lp);
        }
      }
    }finally {
      // Runs for every exit path, including the early return outside Fusion Apps mode.
      DMSWorkflowAgentTable.stop(logPoint);
    }
  }
  
 /**
   * Terminates the ApplSession created by initializeSession by invoking
   * ApplSessionUtil.terminateSession. Only acts in a multi-tenant 
   * Fusion Apps environment where the ApplSession libraries are present;
   * any reflection failure is logged and ignored.
   */
  public void terminateSession() 
  {
    TimingLogPoint logPoint = DMSWorkflowAgentTable.start(DMSWorkflowAgentTable.Counter.TERMINATE_APPL_SESSION);
    try {
      // Unlike initializeSession, a false flag here makes the method silently do nothing instead
      // of throwing.
      if ( ServerInfo.isFusionAppsMode() && ServerInfo.isMultiTenant() && 
           applSessionLibrariesFound ){
        
        TimingLogPoint lp = logger.entering(BpelApplSession.class, "terminateSession");
        Class  c  = getApplSessionUtilClass();
        try {
          if (c != null) {
            // A null parameter-type array selects the no-argument terminateSession, which is then
            // invoked as static with a null target.
            Method method = c.getMethod("terminateSession",
                                        (Class[])null);
            method.invoke(null);
          }
        }
        catch (InvocationTargetException ite) {
          // All failures are logged and swallowed, so terminating a session never throws to the
          // caller.
          ExceptionHandler.logAndIgnoreException(ite);
        }catch (IllegalAccessException iae) {
          ExceptionHandler.logAndIgnoreException(iae);
        }catch (IllegalArgumentException iae) {
          ExceptionHandler.logAndIgnoreException(iae);
        }catch (SecurityException se) {
          ExceptionHandler.logAndIgnoreException(se);
        }catch (NoSuchMethodException nsme) {
          ExceptionHandler.logAndIgnoreException(nsme);
        }      
        finally {
          logger.exiting(lp);
        }
      }
    }finally {
      DMSWorkflowAgentTable.stop(logPoint);
    }
  }    

  
  private Subject getSubject() {
    // Subject.getSubject returns null when no Subject is bound to the current access-control
    // context.
    Subject subject = Subject.getSubject(AccessController.getContext());
    return subject;
  }

  
  /**
   * Although it declares JpsException and LoginException, it catches every Exception from the
   * assertion, logs it, and returns null instead.
   */
  private Subject getSubject(String userName) throws JpsException,
                                                     LoginException {
    // The user name is embedded in the timing log point's method label.
    TimingLogPoint lp = logger.entering(BpelApplSession.class, "getSubject(" + userName + ")");
    try{
      logger.finer("Attempting to create a Subject by asserting user " + userName);
      Subject sub = assertUser(userName);
      return sub;
    }catch(Exception e){
      ExceptionHandler.logAndIgnoreException(lp, e);
    }finally{
      logger.exiting(lp);
    }
    return null;
  }


  /**
   * The login runs inside doPrivileged, so permission checks made during it stop at this class's
   * protection domain and do not depend on callers further up the stack. Any checked exception
   * from run() reaches the caller wrapped in PrivilegedActionException.
   */
  private static Subject assertUser(final String user) throws PrivilegedActionException {
    return AccessController.doPrivileged(new PrivilegedExceptionAction<Subject>() {
        
        @Override
        public Subject run() throws Exception {
          JpsLoginModuleFactory factory =
            JpsLoginModuleFactory.getLoginModuleFactory();
          CallbackHandler cbh = new AssertionCallbackHandler(user);
          // The USER_ASSERTION login module is given only a callback handler that supplies an
          // identity, so no password is involved. The second argument is passed as null.
          LoginContext ctx =
            factory.getLoginContext(JpsLoginModuleType.USER_ASSERTION, null,
                                    cbh);
          // login() must succeed before getSubject() returns the authenticated Subject; a login
          // failure throws out of run() instead.
          ctx.login();
          return ctx.getSubject();
        }
      });
  }

  /**
   * Answers each IdentityCallback with the stored name. Callbacks of any other type are skipped
   * rather than rejected with UnsupportedCallbackException.
   */
  private static class AssertionCallbackHandler implements CallbackHandler {
    private String mName = null;
    public AssertionCallbackHandler(String name) {
      mName = name;
    }
      
   @Override
    public void handle(Callback[] callbacks) throws IOException,
                                                    UnsupportedCallbackException {
      for (Callback callback : callbacks) {
        if (callback instanceof IdentityCallback) {
          IdentityCallback idcb = (IdentityCallback)callback;
          idcb.setIdentity(mName);
        }
      }
    }
  }
}
