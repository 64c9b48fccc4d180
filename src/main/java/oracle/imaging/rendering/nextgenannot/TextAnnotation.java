package oracle.imaging.rendering.nextgenannot;

/**
 * A text annotation in the newer format.
 */
public class TextAnnotation extends PageAnnotation {
}
