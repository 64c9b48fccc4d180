/*
 * Describes the built-in security profile named "Internal" and hands out its definition, document
 * and system security providers. Each provider is created on the first call to its getter, and the
 * same instance is returned afterwards.
 */
package oracle.imaging.security.internal;

import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.DocumentSecurityProvider;
import oracle.imaging.security.SecurityProfile;
import oracle.imaging.security.SystemSecurityProvider;

public class InternalSecurityProfile implements SecurityProfile
{
    /**
     * Used as the profile name, the display name and the type alike.
     */
    private static final String PROFILE_NAME = "Internal";

    protected DefinitionSecurityProvider definitionSecurityProv;
    protected DocumentSecurityProvider documentSecurityProv;
    protected SystemSecurityProvider systemSecurityProv;

    public InternalSecurityProfile()
    {                
    }
    
    public String getProfileName()
    {
        return PROFILE_NAME;
    }

    public String getDisplayName()
    {
        return PROFILE_NAME;
    }
    
    /**
     * Reports the profile available unconditionally, with nothing to check.
     */
    public boolean isAvailable()
    {
        return true;
    }

    public String getType()
    {
        return PROFILE_NAME;
    }

    public void reset()
    {
        // no-op -- the internal security doesn't require a reset
    }
    
    public DefinitionSecurityProvider getDefinitionSecurityProvider()
    {
        // The fields are protected, so a provider already assigned by a subclass is returned as is
        // instead of a new internal one.
        if (definitionSecurityProv == null)
        {
            definitionSecurityProv = new InternalDefinitionSecurityProvider();
        }

        return definitionSecurityProv;
    }

    public DocumentSecurityProvider getDocumentSecurityProvider()
    {
        if (documentSecurityProv == null)
        {
            documentSecurityProv =  new InternalDocumentSecurityProvider();
        }

        return documentSecurityProv;
    }

    public SystemSecurityProvider getSystemSecurityProvider()
    {
        if (systemSecurityProv == null)
        {
            systemSecurityProv = new InternalSystemSecurityProvider();
        }

        return systemSecurityProv;
    }
}
