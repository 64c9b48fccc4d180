// Stand-in for the imaging toolkit's adapter that presents any rendered image as a planar image.
package javax.media.jai;

import java.awt.image.RenderedImage;

public class RenderedImageAdapter extends PlanarImage {

    public RenderedImageAdapter(RenderedImage image) {
        super(image);
    }
}
