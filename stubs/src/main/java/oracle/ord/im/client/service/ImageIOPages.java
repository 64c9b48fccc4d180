// Helper of the imaging-library and transform-engine stand-ins: reads and writes image pages through javax.imageio.
package oracle.ord.im.client.service;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

public class ImageIOPages {

    private static final String STANDARD = "javax_imageio_1.0";

    /** One decoded page with its resolution (dots per inch, 0 if unknown) and compression name. */
    public static class Page {
        public BufferedImage image;
        public float dpi;
        public String compression;

        public Page(BufferedImage image, float dpi, String compression) {
            this.image = image;
            this.dpi = dpi;
            this.compression = compression;
        }
    }

    /** Format of the source, as the subtype of its MIME type: tiff, jpeg, png, gif or bmp. */
    public final String format;

    /** Number of pages in the source, whether decoded or not. */
    public final int pageCount;

    public final List<Page> pages = new ArrayList<Page>();

    private ImageIOPages(String format, int pageCount) {
        this.format = format;
        this.pageCount = pageCount;
    }

    /**
     * Decodes the first maxPages pages (all when maxPages is 0 or less).
     *
     * @throws IOException when no javax.imageio reader knows the content
     */
    public static ImageIOPages read(byte[] data, int maxPages) throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
        if (!readers.hasNext()) {
            iis.close();
            throw new IOException("Unsupported image format: no image reader recognizes the content");
        }
        ImageReader reader = readers.next();
        try {
            reader.setInput(iis);
            String mime = reader.getOriginatingProvider().getMIMETypes()[0];
            ImageIOPages result = new ImageIOPages(mime.substring(mime.indexOf('/') + 1).toLowerCase(),
                                                   reader.getNumImages(true));
            int count = (maxPages > 0) ? Math.min(maxPages, result.pageCount) : result.pageCount;
            for (int i = 0; i < count; i++) {
                IIOMetadata metadata = reader.getImageMetadata(i);
                result.pages.add(new Page(reader.read(i), dpiOf(metadata), compressionOf(metadata)));
            }
            return result;
        } finally {
            reader.dispose();
            iis.close();
        }
    }

    private static Node standardChild(IIOMetadata metadata, String parent, String child) {
        if (null == metadata || !metadata.isStandardMetadataFormatSupported()) {
            return null;
        }
        for (Node p = metadata.getAsTree(STANDARD).getFirstChild(); null != p; p = p.getNextSibling()) {
            if (parent.equals(p.getNodeName())) {
                for (Node c = p.getFirstChild(); null != c; c = c.getNextSibling()) {
                    if (child.equals(c.getNodeName())) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    private static float dpiOf(IIOMetadata metadata) {
        Node size = standardChild(metadata, "Dimension", "HorizontalPixelSize");
        if (null == size) {
            return 0f;
        }
        float mmPerPixel = Float.parseFloat(((IIOMetadataNode)size).getAttribute("value"));
        return (mmPerPixel > 0f) ? Math.round(254f / mmPerPixel) / 10f : 0f;
    }

    /** The compression name as the image library gives it, e.g. CCITT_G4_2D for Group 4 fax. */
    private static String compressionOf(IIOMetadata metadata) {
        Node name = standardChild(metadata, "Compression", "CompressionTypeName");
        if (null == name) {
            return "NONE";
        }
        String value = ((IIOMetadataNode)name).getAttribute("value");
        if ("CCITT T.6".equals(value)) {
            return "CCITT_G4_2D";
        }
        if ("CCITT T.4".equals(value)) {
            return "CCITT_G3_2D";
        }
        return value.toUpperCase().replace(' ', '_');
    }

    /**
     * Encodes pages in a format (tiff, jpeg, png, gif, bmp). Only TIFF holds more than one page
     * and the resolution; other formats get the first page. TIFF pages use LZW when asked, else CCITT T.6 for
     * bilevel pages and LZW for the others. The output stream is left open.
     */
    public static void write(OutputStream out, String format, String compression, Float jpegQuality,
                             List<Page> pages) throws IOException {
        if (pages.isEmpty()) {
            throw new IOException("No page to write");
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext()) {
            throw new IOException("Unsupported output format: " + format);
        }
        ImageWriter writer = writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            boolean tiff = "tiff".equals(format);
            int count = tiff ? pages.size() : 1;
            if (count > 1) {
                writer.prepareWriteSequence(null);
            }
            for (int i = 0; i < count; i++) {
                BufferedImage image = pages.get(i).image;
                ImageWriteParam param = writer.getDefaultWriteParam();
                if (tiff) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    boolean bilevel = image.getColorModel().getPixelSize() == 1;
                    param.setCompressionType(("LZW".equalsIgnoreCase(compression) || !bilevel) ? "LZW" : "CCITT T.6");
                } else if ("jpeg".equals(format) || "bmp".equals(format)) {
                    image = opaque(image);
                    if (null != jpegQuality && "jpeg".equals(format)) {
                        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        param.setCompressionQuality(jpegQuality);
                    }
                }
                IIOImage page = new IIOImage(image, null, tiff ? resolution(writer, image, param, pages.get(i).dpi) : null);
                if (count > 1) {
                    writer.writeToSequence(page, param);
                } else {
                    writer.write(null, page, param);
                }
            }
            if (count > 1) {
                writer.endWriteSequence();
            }
        } finally {
            writer.dispose();
            ios.close();
        }
    }

    /** Default TIFF metadata carrying the resolution. */
    private static IIOMetadata resolution(ImageWriter writer, BufferedImage image, ImageWriteParam param, float dpi) {
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
        if (dpi > 0f && null != metadata && metadata.isStandardMetadataFormatSupported() && !metadata.isReadOnly()) {
            IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
            for (String name : new String[] {"HorizontalPixelSize", "VerticalPixelSize"}) {
                IIOMetadataNode size = new IIOMetadataNode(name);
                size.setAttribute("value", Float.toString(25.4f / dpi));
                dimension.appendChild(size);
            }
            IIOMetadataNode root = new IIOMetadataNode(STANDARD);
            root.appendChild(dimension);
            try {
                metadata.mergeTree(STANDARD, root);
            } catch (javax.imageio.metadata.IIOInvalidTreeException e) {
                // the page is written without its resolution
            }
        }
        return metadata;
    }

    /** Same pixels without alpha or palette: gray for single-band or bilevel images, else RGB. */
    private static BufferedImage opaque(BufferedImage image) {
        ColorModel cm = image.getColorModel();
        if (!cm.hasAlpha() && !(cm instanceof IndexColorModel)
            && (image.getType() != BufferedImage.TYPE_CUSTOM)) {
            return image;
        }
        return convert(image, image.getWidth(), image.getHeight());
    }

    /** Draws the image into a new gray or RGB image of the given size (bilinear when resized). */
    public static BufferedImage convert(BufferedImage image, int width, int height) {
        ColorModel cm = image.getColorModel();
        boolean gray = cm.getNumColorComponents() == 1 || cm.getPixelSize() == 1;
        BufferedImage result = new BufferedImage(width, height,
                                                 gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return result;
    }
}
