package oracle.imaging.rendering.nextgenannot;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the classes of the newer annotation format.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * When a context is built from this package, JAXB finds the format's classes through this
     * registry.
     */
    public Document createDocument() {
        return new Document();
    }
}
