/*
 * Supplies one profile's definition, document and system security providers, plus its names,
 * availability check and reset hook.
 */
package oracle.imaging.security;

public interface SecurityProfile
{
    String getProfileName();

    String getDisplayName();

    boolean isAvailable();

    String getType();

    void reset();

    DefinitionSecurityProvider getDefinitionSecurityProvider();

    DocumentSecurityProvider getDocumentSecurityProvider();

    SystemSecurityProvider getSystemSecurityProvider();



}
