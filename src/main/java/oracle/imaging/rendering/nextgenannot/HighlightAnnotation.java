package oracle.imaging.rendering.nextgenannot;

/**
 * A highlight annotation in the newer format.
 */
public class HighlightAnnotation extends PageAnnotation {
}
