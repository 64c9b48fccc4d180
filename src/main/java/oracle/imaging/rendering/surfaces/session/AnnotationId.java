/*
 * Builds a dash-joined annotation id text from a system, document id and type fixed at
 * construction, plus a unique part that callers may redraw at any time.
 */
package oracle.imaging.rendering.surfaces.session;

import java.util.UUID;

/**
 * Builds annotation ids of the form system-documentId-type-uniquePart.
 */
public class AnnotationId {

    private final String system;
    private final String documentId;
    private final String type;
    /**
     * Stays empty until randomizeUniqueId is called, so toString then ends in a dash, for example
     * "s-d-t-".
     */
    private String uniquePart = "";

    public AnnotationId(String system, String documentId, String type) {
        this.system = system;
        this.documentId = documentId;
        this.type = type;
    }

    /** Draws a new random unique part. */
    public void randomizeUniqueId() {
        // A random UUID string has 36 characters with four dashes, so stripping them leaves 32 hex
        // digits.
        uniquePart = UUID.randomUUID().toString().replace("-", "");
    }

    public String toString() {
        return system + "-" + documentId + "-" + type + "-" + uniquePart;
    }
}
