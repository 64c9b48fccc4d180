package oracle.imaging.rendering.nextgenannot;

/**
 * A note annotation in the newer format.
 */
public class NoteAnnotation extends PageAnnotation {
}
