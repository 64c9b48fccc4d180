// Stand-in for the imaging toolkit's registry descriptor: an operation known by name.
package javax.media.jai;

public interface RegistryElementDescriptor {

    String getName();
}
