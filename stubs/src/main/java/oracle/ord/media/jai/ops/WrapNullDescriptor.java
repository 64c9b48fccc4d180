// Stand-in for the imaging library's "wrapnull" operation descriptor for the imaging toolkit registry.
package oracle.ord.media.jai.ops;

import javax.media.jai.RegistryElementDescriptor;

public class WrapNullDescriptor implements RegistryElementDescriptor {

    public String getName() {
        return "wrapnull";
    }
}
