// Stand-in for the imaging toolkit's operation registry: bookkeeping of descriptors and factories by mode and name.
package javax.media.jai;

import java.util.HashMap;
import java.util.Map;

public class OperationRegistry {

    private final Map<String, RegistryElementDescriptor> descriptors = new HashMap<String, RegistryElementDescriptor>();
    private final Map<String, Object> factories = new HashMap<String, Object>();

    /**
     * The mode name is ignored in this stub, unlike JAI, which looks descriptors up separately for
     * each registry mode.
     */
    public synchronized RegistryElementDescriptor getDescriptor(String modeName, String descriptorName) {
        return descriptors.get(descriptorName.toLowerCase());
    }

    public synchronized void registerDescriptor(RegistryElementDescriptor descriptor) {
        String name = descriptor.getName().toLowerCase();
        if (descriptors.containsKey(name)) {
            throw new IllegalArgumentException("Descriptor already registered: " + name);
        }
        descriptors.put(name, descriptor);
    }

    public synchronized void registerFactory(String modeName, String descriptorName, String productName, Object factory) {
        if (!descriptors.containsKey(descriptorName.toLowerCase())) {
            throw new IllegalArgumentException("No descriptor registered: " + descriptorName);
        }
        factories.put(modeName.toLowerCase() + "/" + descriptorName.toLowerCase() + "/" + productName, factory);
    }
}
