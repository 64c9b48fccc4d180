package oracle.imaging.rendering.surfaces.annotations.base;

import java.awt.Graphics2D;

/**
 * An annotation that can be drawn on a page surface.
 */
public interface Annotation {

    /**
     * @return the page the annotation is on, counted from 1
     */
    int getAssignedPageNumber();

    /**
     * Draws the annotation; the graphics coordinates are the annotation's page coordinates.
     */
    void draw(Graphics2D graphics);
}
