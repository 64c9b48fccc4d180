package oracle.imaging.rendering.nextgenannot;

/**
 * A redact annotation in the newer format.
 */
public class RedactAnnotation extends PageAnnotation {
}
