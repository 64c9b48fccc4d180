package oracle.imaging.security.opss;

/**
 * The store-type check in OpssSecurityProfile compares the runtime class with this one, so this
 * profile only accepts an XML policy store inside a JEE container.
 */
public class OpssXMLSecurityProfile 
    extends OpssSecurityProfile
{
    public OpssXMLSecurityProfile() {
        super();
    }

    /**
     * Indicates whether this profile is available at runtime.
     */
    @Override
    public boolean isAvailable() {
        // No behavior of its own; availability comes from the parent's store lookup.
        return super.isAvailable();
    }
}
