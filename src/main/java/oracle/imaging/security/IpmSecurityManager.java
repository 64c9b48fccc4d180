/*
 * Keeps one process-wide SecurityProfile in a static field and hands out the providers it
 * supplies. The profile is set once, either by initializeSecurityProfile with a class name or
 * lazily by getSecurityProfile, which takes the factory's first available profile. Both paths go
 * through setSecurityProfile under the class lock, and the first profile stored wins. Document
 * permissions do not use the profile: they are read from a per-session cache and filled from
 * UcmDocumentSecurityProvider on a miss. reset drops the profile and also resets PolicyManager and
 * IdentityManager.
 */
package oracle.imaging.security;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.security.ucm.UcmDocumentSecurityProvider;
import oracle.imaging.session.SessionContext;

public class IpmSecurityManager
{
    /**
     * Written only while null, by setSecurityProfile, and cleared only by reset.
     */
    protected static SecurityProfile securityProfile;
    /**
     * The factory caches one instance per profile class, so repeated lookups of the same class
     * name yield the same object.
     */
    protected static SecurityProfileFactory factory = new SecurityProfileFactory();
    protected static IpmLogger logger = IpmLogger.getSecurityLogger(IpmSecurityManager.class);

    /**
     * Used only to turn an application id into its Application definition for
     * getDocumentPermissions(long).
     */
    private static DefinitionManager definitionManager = new DefinitionManager<Application>(
            Application.class,
            DefinitionManager.Ability.SYSTEM_VIEW);

    public static boolean isInitialized()
    {
        synchronized (IpmSecurityManager.class)
        {
            return (securityProfile != null);
        }
    }

    /**
     * Any failure is logged and rethrown as TCM-06021 carrying the class name. This includes a
     * null profile from the factory, which setSecurityProfile rejects with a RuntimeException. If
     * a profile is already set, the call leaves it in place and does not throw.
     */
    public static void initializeSecurityProfile(String profileClassName) throws ImagingException
    {
        synchronized (IpmSecurityManager.class)
        {
            LogPoint logPoint = logger.entering(IpmSecurityManager.class, "initializeSecurityProfile");

            try
            {
                SecurityProfile profile = factory.getProfile(profileClassName);

                setSecurityProfile(profile);
            }
            catch (Exception e)
            {
                logger.severe(logPoint, "Could not instantiate SecurityProfile '" + profileClassName + "': " + e.getMessage());
                logger.logException(logPoint, e);
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06021", new String[] {profileClassName});
            }
            finally
            {
                logger.exiting(logPoint);
            }
        }
    }

    /**
     * Reads the field directly instead of going through getSecurityProfile, so it starts no lazy
     * selection and needs a profile to be set already.
     */
    public static boolean isOPSSMode()
    {
        return securityProfile.getProfileName().equals("OPSS");
    }

    /**
     * Returns null rather than triggering selection when no profile is set yet.
     */
    public static String getSecurityProfileDisplayName()
    {
        if (isInitialized())
        {
            return securityProfile.getDisplayName();
        }

        return null;
    }


    protected static SecurityProfile getSecurityProfile()
    {
        synchronized (IpmSecurityManager.class)
        {
            // On first use with no profile, the factory picks one. If none is usable,
            // setSecurityProfile throws TCM-06020, so every provider getter fails until a profile
            // is found.
            if (securityProfile == null)
            {
                setSecurityProfile(factory.getFirstAvailable());
            }

            return securityProfile;
        }
    }

    /**
     * Not synchronized itself; the callers in this class hold the class lock.
     */
    protected static void setSecurityProfile(SecurityProfile profile)
    {
        LogPoint logPoint = logger.entering(IpmSecurityManager.class, "setSecurityProfile");

        if (securityProfile == null)
        {
            if (profile == null)
            {
                logger.severe(logPoint, "SecurityProfile cannot be null");
                throw new RuntimeException("TCM-06020");
            }

            securityProfile = profile;
            logger.info(logPoint, "Security profile set: " + securityProfile.getDisplayName());
        }
        else
        {
            logger.severe("IpmSecurityManagerFactory already initialized.");
        }

        logger.exiting(logPoint);
    }

    public static DefinitionSecurityProvider getDefinitionSecurityProvider()
    {
        return getSecurityProfile().getDefinitionSecurityProvider();
    }


    /**
     * @deprecated  Please use target<code>getDocumentPermissions()</code> instead
     */
    @Deprecated
    public static DocumentSecurityProvider getDocumentSecurityProvider()
    {
        return getSecurityProfile().getDocumentSecurityProvider();
    }

    /**
     * Get the Document Security for the given Application definition
     *
     * @param application The application to query for Document Security
     * @throws ImagingException
     */
    public static void getDocumentSecurity(Application application) throws ImagingException
    {
        // Always delegates to the UcmDocumentSecurityProvider singleton, whatever profile is
        // selected.
        UcmDocumentSecurityProvider.getInstance().getDocumentSecurity(application);
    }



    public static Document.Permissions getDocumentPermissions(long appId) throws ImagingException
    {
        // The NameId is built from the id alone. If the lookup gives null, the overload below
        // returns Permissions(false).
        return getDocumentPermissions((Application)definitionManager.findDefinition(new NameId(appId)));
    }

    public static Document.Permissions getDocumentPermissions(Application application) throws ImagingException
    {
        Document.Permissions documentPermissions = null;
        if (application == null)
        {
            documentPermissions = new Document.Permissions(false);
        }
        else
        {
            // Agent sessions get Permissions(true) with no cache or provider lookup.
            if (SessionContext.getSessionData().isAgent())
            {
                documentPermissions = new Document.Permissions(true);
            }
            else
            {
                documentPermissions = SessionContext.getSessionData().getDocumentPermissionsFromCache(application);
                // On a miss, the provider result is stored per application in the session data, so
                // later calls in the same session are served from the cache.
                if(documentPermissions == null)
                {
                    documentPermissions = UcmDocumentSecurityProvider.getInstance().getDocumentPermissions(application.getId());
                    SessionContext.getSessionData().setApplicationDocumentPermissionsCache(application, documentPermissions);
                }
            }
        }
        return documentPermissions;
    }

    public static SystemSecurityProvider getSystemSecurityProvider()
    {
        return getSecurityProfile().getSystemSecurityProvider();
    }

    /**
     * Resets the profile before dropping it. Clearing the field lets a later getSecurityProfile
     * select a profile afresh.
     */
    protected void reset()
    {
        if (securityProfile != null)
        {
            securityProfile.reset();
            securityProfile = null;
        }

        PolicyManager.reset();
        IdentityManager.reset();
    }
}
