/*
 * Holds one set of Java2D rendering hints, turning on shape antialiasing, text antialiasing and
 * bilinear image interpolation; ImagingGraphics adds them to its graphics before clearing and
 * drawing the page.
 */
package oracle.imaging.rendering.annotation;

import java.awt.RenderingHints;

/**
 * Settings shared by the drawing of one rendering request.
 */
public class RenderSession {

    private final RenderingHints renderingHints;

    public RenderSession() {
        renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public RenderingHints getRenderingHints() {
        return renderingHints;
    }
}
