package oracle.imaging.rendering.nextgenannot;

/**
 * A line annotation in the newer format.
 */
public class LineAnnotation extends PageAnnotation {
}
