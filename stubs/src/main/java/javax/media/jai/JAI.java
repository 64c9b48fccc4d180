// Stand-in for the imaging toolkit's entry class: holds the default operation registry.
package javax.media.jai;

public final class JAI {

    private static final JAI defaultInstance = new JAI();

    private final OperationRegistry registry = new OperationRegistry();

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return defaultInstance;
    }

    public OperationRegistry getOperationRegistry() {
        // The registry starts empty in this stub, unlike JAI, which holds the standard operations.
        return registry;
    }
}
