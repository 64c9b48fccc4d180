/*
 * Locates SecurityProfile implementations by class name and caches one instance per class in
 * profileMap. getFirstAvailable walks options in order and returns the first profile whose class
 * loads, instantiates and reports isAvailable() true. getProfile(String) applies the same test, so
 * it gives null for a class that is missing, cannot be created or is unavailable.
 * IpmSecurityManager calls into the factory while holding its own class lock.
 */
package oracle.imaging.security;

import java.util.HashMap;
import java.util.logging.Level;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;

public class SecurityProfileFactory
{
    public static final String INTERNAL_PROFILE = "oracle.imaging.security.internal.InternalSecurityProfile";
    public static final String OPSS_PROFILE = "oracle.imaging.security.opss.OpssSecurityProfile";
    public static final String OPSS_XML_PROFILE = "oracle.imaging.security.opss.OpssXMLSecurityProfile";
    public static final String OPSS_FA_PROFILE = "oracle.imaging.security.opss.OpssFASecurityProfile";


    /**
     * Array order is the priority order for getFirstAvailable: the FA profile is tried first and
     * the XML profile last.
     */
    String[] options = new String[] {
            OPSS_FA_PROFILE,
            INTERNAL_PROFILE,
            OPSS_PROFILE,
            OPSS_XML_PROFILE
        };

    private final IpmLogger logger = IpmLogger.getSecurityLogger(this);
    /**
     * Keyed by Class. A class whose instantiation fails is never stored, so each later lookup
     * retries newInstance.
     */
    private HashMap<Class, SecurityProfile> profileMap = new HashMap<Class, SecurityProfile>();

    SecurityProfileFactory()
    {
    }

    SecurityProfile getFirstAvailable()
    {
        LogPoint logPoint = logger.entering(getClass(), "getFirstAvailable");

        SecurityProfile selectedProfile = null;

        for (int x = 0; x < options.length; x++)
        {
            String profileClass = options[x];

            boolean available = isAvailable(profileClass);

            if (available)
            {
                // Cleared before each attempt so that a failed try leaves nothing selected.
                selectedProfile = null;

                try
                {
                    selectedProfile = getProfile(profileClass);
                    logger.info(logPoint, "Security profile available: " + selectedProfile.getDisplayName());
                    // Stops at the first success; later options are never checked.
                    break;
                }
                catch (Exception e)
                {
                    logger.severe(logPoint, "Security profile could not be instantiated: " + profileClass);
                    logger.logException(logPoint, e);
                }
            }
            else
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.fine(logPoint, "Security profile not available: " + profileClass);
                }
            }
        }

        // Null means every option failed; IpmSecurityManager.setSecurityProfile then throws on it.
        if (selectedProfile == null)
        {
            logger.warning(logPoint, "No valid security profiles found.");
        }

        logger.exiting(logPoint);

        return selectedProfile;
    }

    boolean isAvailable(String profileClassName)
    {
        Class<SecurityProfile> klass = getProfileClass(profileClassName);
            
        // Short-circuits, so a class that fails to load counts as unavailable without any
        // instantiation.
        return ((klass != null) && isAvailable(klass));
    }

    boolean isAvailable(Class<SecurityProfile> profileClass)
    {
        LogPoint logPoint = logger.entering(getClass(), "isAvailable(Class,Object)");

        // Testing availability creates and caches the instance, so getProfile later returns the
        // very object whose isAvailable was checked.
        SecurityProfile instance = getProfile(profileClass);

        boolean available = (instance != null && instance.isAvailable());

        logger.exiting(logPoint);

        return available;
    }
    
    private Class<SecurityProfile> getProfileClass(final String profileClassName)
    {
        LogPoint logPoint = logger.entering(getClass(), "getProfileInstance");

        Class<SecurityProfile> klass = null;

        try
        {
            // Uses this class's own loader and initialises the class, running its static
            // initialisers.
            klass = (Class<SecurityProfile>)Class.forName(profileClassName, true, getClass().getClassLoader());
        }
        catch(ClassNotFoundException e)
        {
             // klass stays null, which isAvailable and getProfile treat as not available.
             logger.warning("Security profile class not found: "+profileClassName);
             ExceptionHandler.logAndIgnoreException(e);
                // Ignore this exception and we are going to return null;
        }
        catch(ClassCastException e)
        {
            // This is not a Security Profile so log and ignore.
            logger.warning("Class is not a SecurityProviderProfile: "+profileClassName);
            ExceptionHandler.logAndIgnoreException(e);
        }
        finally
        {

            logger.exiting(logPoint);
        }
        return klass;
    }
    
    SecurityProfile getProfile(String profileClassName)
    {
        
        Class<SecurityProfile> profileClass = getProfileClass(profileClassName);
        SecurityProfile profile = null;
        
        // Returns null unless the class loads and its instance reports available. Both checks
        // reuse the cached instance.
        if(profileClass != null && isAvailable(profileClass))
        { 
            profile = getProfile(profileClass);
        }
        
        return profile;
    }

    SecurityProfile getProfile(Class<SecurityProfile> profileClass)
    {
        LogPoint logPoint = logger.entering(getClass(), "getProfile");

        // A cache hit returns the stored instance without constructing a new one.
        SecurityProfile instance = profileMap.get(profileClass);

        if (instance == null)
        {
            try
            {
                // Needs an accessible no-argument constructor. Any Throwable, including errors
                // from static initialisation, is logged and leaves instance null, so nothing is
                // cached.
                instance = profileClass.newInstance();
                profileMap.put(profileClass, instance);
            }
            catch (Throwable t)
            {
                logger.warning(logPoint, "Security profile " + profileClass + " could not be instantiated: " + t.getMessage());
            }
            finally
            {
                logger.exiting(logPoint);
            }
        }

        logger.exiting(logPoint);

        return instance;
    }
}
