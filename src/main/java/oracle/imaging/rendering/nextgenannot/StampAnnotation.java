package oracle.imaging.rendering.nextgenannot;

/**
 * A stamp annotation in the newer format.
 */
public class StampAnnotation extends PageAnnotation {
}
