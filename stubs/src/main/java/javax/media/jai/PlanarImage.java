// Stand-in for the imaging toolkit's image base class: a rendered image with its own properties.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class PlanarImage implements RenderedImage {

    private final RenderedImage source;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    protected PlanarImage(RenderedImage source) {
        this.source = source;
        String[] names = source.getPropertyNames();
        if (null != names) {
            for (String name : names) {
                Object value = source.getProperty(name);
                if (null != value && value != java.awt.Image.UndefinedProperty) {
                    properties.put(name.toLowerCase(), value);
                }
            }
        }
    }

    /**
     * A null image fails here with a NullPointerException from the constructor, where JAI's
     * wrapRenderedImage throws IllegalArgumentException.
     */
    public static PlanarImage wrapRenderedImage(RenderedImage image) {
        return (image instanceof PlanarImage) ? (PlanarImage)image : new RenderedImageAdapter(image);
    }

    public void setProperty(String name, Object value) {
        properties.put(name.toLowerCase(), value);
    }

    public Object getProperty(String name) {
        Object value = properties.get(name.toLowerCase());
        return (null == value) ? java.awt.Image.UndefinedProperty : value;
    }

    public String[] getPropertyNames() {
        return properties.keySet().toArray(new String[0]);
    }

    public BufferedImage getAsBufferedImage() {
        // A BufferedImage source is returned as it is, so writing to the result changes the
        // source; JAI's PlanarImage instead returns a new image holding a copy of the pixels.
        if (source instanceof BufferedImage) {
            return (BufferedImage)source;
        }
        ColorModel cm = source.getColorModel();
        WritableRaster raster = source.copyData(null).createWritableTranslatedChild(0, 0);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    public Vector<RenderedImage> getSources() { return source.getSources(); }
    public ColorModel getColorModel() { return source.getColorModel(); }
    public SampleModel getSampleModel() { return source.getSampleModel(); }
    public int getWidth() { return source.getWidth(); }
    public int getHeight() { return source.getHeight(); }
    public int getMinX() { return source.getMinX(); }
    public int getMinY() { return source.getMinY(); }
    public int getNumXTiles() { return source.getNumXTiles(); }
    public int getNumYTiles() { return source.getNumYTiles(); }
    public int getMinTileX() { return source.getMinTileX(); }
    public int getMinTileY() { return source.getMinTileY(); }
    public int getTileWidth() { return source.getTileWidth(); }
    public int getTileHeight() { return source.getTileHeight(); }
    public int getTileGridXOffset() { return source.getTileGridXOffset(); }
    public int getTileGridYOffset() { return source.getTileGridYOffset(); }
    public Raster getTile(int tileX, int tileY) { return source.getTile(tileX, tileY); }
    public Raster getData() { return source.getData(); }
    public Raster getData(Rectangle rect) { return source.getData(rect); }
    public WritableRaster copyData(WritableRaster raster) { return source.copyData(raster); }
}
