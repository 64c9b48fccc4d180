package oracle.imaging.rendering.surfaces.annotations;

import java.awt.Graphics2D;

import oracle.external.annots.RotationAnnot;
import oracle.imaging.rendering.surfaces.annotations.base.AnnotationBase;

/**
 * The rotation of a page; it turns the page rather than drawing on it.
 */
public class Rotation extends AnnotationBase {

    public Rotation(RotationAnnot annot) {
        super(annot);
    }

    /**
     * @return clockwise rotation in degrees
     */
    public int getRotation() {
        // The constructor only accepts a RotationAnnot, so this cast holds.
        return ((RotationAnnot)annot).getRotation();
    }

    /**
     * Draws nothing, since a rotation turns the page instead.
     */
    public void draw(Graphics2D graphics) {
    }
}
