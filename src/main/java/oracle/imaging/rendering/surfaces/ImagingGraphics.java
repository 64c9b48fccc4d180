package oracle.imaging.rendering.surfaces;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;

import oracle.imaging.rendering.annotation.RenderSession;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;

/**
 * Draws a page image and its annotations onto a surface. Annotation coordinates are page
 * coordinates at 96 dots per inch; the density turns them into image pixels. A rotation turns
 * image and annotations together, clockwise.
 */
public class ImagingGraphics {

    private final BufferedImage surface;
    private final float density;
    private BufferedImage image;
    private RenderSession session;
    private int rotation;
    private int scrollOffsetX;
    private int scrollOffsetY;
    private Graphics2D graphics;

    /**
     * @param surface the image drawn on; for a rotation of 90 or 270 its sides are the page's swapped
     * @param density image pixels per annotation unit (null for 1)
     */
    public ImagingGraphics(BufferedImage surface, Float density) {
        this.surface = surface;
        // Example: with density 2, an annotation point (100, 50) lands on image pixel (200, 100).
        this.density = (null == density) ? 1f : density.floatValue();
    }

    public boolean getHasImage() {
        return null != image;
    }

    /**
     * @param viewer the component the page would be shown in; the surface is drawn instead
     */
    public void setImage(RenderSession session, BufferedImage image, Container viewer) {
        this.session = session;
        this.image = image;
    }

    public void setCurrentRotation(int degrees) {
        // floorMod keeps the angle within 0–359, so -90 becomes 270. Only 90, 180 and 270 turn the
        // image; other angles draw it unturned.
        rotation = Math.floorMod(degrees, 360);
    }

    public void setScrollOffsetX(int offset) {
        scrollOffsetX = offset;
    }

    public void setScrollOffsetY(int offset) {
        scrollOffsetY = offset;
    }

    /** Clears the surface to white and draws the page image. */
    public void drawImage() {
        // Kept open until drawComplete, so annotations drawn later share this offset and rotation.
        graphics = surface.createGraphics();
        if (null != session) {
            graphics.addRenderingHints(session.getRenderingHints());
        }
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, surface.getWidth(), surface.getHeight());
        // The offset comes before the rotation, so it is in surface pixels.
        graphics.translate(-scrollOffsetX, -scrollOffsetY);
        if (null != image) {
            int w = image.getWidth();
            int h = image.getHeight();
            double tx = 0;
            double ty = 0;
            // The shift brings the turned image back to positive coordinates. At 90 degrees a w×h
            // image covers x from -h to 0, so it moves right by h.
            if (90 == rotation) {
                tx = h;
            } else if (180 == rotation) {
                tx = w;
                ty = h;
            } else if (270 == rotation) {
                ty = w;
            }
            AffineTransform turn = AffineTransform.getTranslateInstance(tx, ty);
            turn.rotate(Math.toRadians(rotation));
            graphics.transform(turn);
            graphics.drawImage(image, 0, 0, null);
        }
    }

    /** Draws the annotations (sic: the name is the one callers use). */
    public void drawAnnotaions(List<Annotation> annotations) {
        // Drawing annotations before drawImage first clears the surface and draws the image.
        if (null == graphics) {
            drawImage();
        }
        // A copy, so the density scale does not pile up over several calls. Annotations still get
        // the image's offset and rotation.
        Graphics2D g = (Graphics2D)graphics.create();
        g.scale(density, density);
        for (Annotation annotation : annotations) {
            annotation.draw(g);
        }
        g.dispose();
    }

    public void drawComplete() {
        if (null != graphics) {
            // Afterwards the next draw starts fresh and clears the surface to white again.
            graphics.dispose();
            graphics = null;
        }
    }
}
