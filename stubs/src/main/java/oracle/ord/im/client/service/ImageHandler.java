// Stand-in for the imaging library's image handler: decode, page edits, cut/scale/rotate and encode on javax.imageio.
package oracle.ord.im.client.service;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.sun.media.jai.codec.SeekableStream;

import oracle.ord.media.img.ImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Commands are comma-separated "verb=value" pairs, verbs in any case: fileFormat=TIFF|JFIF|PNGF|GIFF|BMPF,
 * compressionFormat=LZW, compressionQuality=0..100, AddPages=end|index, DeletePages=list i j a-b,
 * MovePages=from:to ..., page=index, cut=x y w h, scale="factor", rotate=90|180|270. Page numbers
 * count from 0. Page edits run first (add, delete, move, page), then cut, scale and rotate on
 * each remaining page.
 */
public class ImageHandler {

    private final byte[] data;
    private final ImageIOPages header;

    ImageHandler(SeekableStream source) throws ImageHandlerException {
        try {
            source.seek(0);
            data = source.readAllBytes();
            source.seek(0);
            header = ImageIOPages.read(data, 1);
        } catch (IOException e) {
            throw new ImageHandlerException(new ImgException(ImgException.UNSUPPORTED_FORMAT, e.getMessage(), e));
        }
    }

    public int getHeight() {
        return header.pages.get(0).image.getHeight();
    }

    public int getWidth() {
        return header.pages.get(0).image.getWidth();
    }

    public String getMimeType() {
        return "image/" + header.format;
    }

    public String getCompressionFormat() {
        return header.pages.get(0).compression;
    }

    public String getContentFormat() {
        ColorModel cm = header.pages.get(0).image.getColorModel();
        return cm.getPixelSize() == 1 ? "MONOCHROME" : cm.getPixelSize() + "BIT" + (cm.getNumColorComponents() == 1 ? "GRAYSCALE" : "RGB");
    }

    public void processCopy(SeekableOutputStream out, String command) throws ImageHandlerException {
        processCopy(out, command, null);
    }

    public void processCopy(SeekableOutputStream out, String command, InputStream[] extraPages) throws ImageHandlerException {
        try {
            Map<String, String> cmd = parse(command);
            ImageIOPages source = ImageIOPages.read(data, 0);
            List<ImageIOPages.Page> pages = new ArrayList<ImageIOPages.Page>(source.pages);

            String add = cmd.get("addpages");
            if (null != add && null != extraPages) {
                int at = "end".equalsIgnoreCase(add) ? pages.size() : Integer.parseInt(add);
                for (InputStream extra : extraPages) {
                    List<ImageIOPages.Page> added = ImageIOPages.read(extra.readAllBytes(), 0).pages;
                    pages.addAll(at, added);
                    at += added.size();
                }
            }
            String delete = cmd.get("deletepages");
            if (null != delete) {
                TreeSet<Integer> doomed = new TreeSet<Integer>();
                for (String token : delete.replaceFirst("(?i)^\\s*list", "").trim().split("\\s+")) {
                    String[] range = token.split("-");
                    for (int p = Integer.parseInt(range[0]); p <= Integer.parseInt(range[range.length - 1]); p++) {
                        checkPage(p, pages.size());
                        doomed.add(p);
                    }
                }
                for (int p : doomed.descendingSet()) {
                    pages.remove(p);
                }
            }
            String move = cmd.get("movepages");
            if (null != move && !move.trim().isEmpty()) {
                for (String token : move.trim().split("\\s+")) {
                    String[] fromTo = token.split(":");
                    int from = Integer.parseInt(fromTo[0]);
                    int to = Integer.parseInt(fromTo[1]);
                    checkPage(from, pages.size());
                    checkPage(to, pages.size());
                    pages.add(to, pages.remove(from));
                }
            }
            String page = cmd.get("page");
            if (null != page) {
                int p = Integer.parseInt(page);
                checkPage(p, pages.size());
                pages = new ArrayList<ImageIOPages.Page>(pages.subList(p, p + 1));
            }
            List<ImageIOPages.Page> result = new ArrayList<ImageIOPages.Page>();
            for (ImageIOPages.Page p : pages) {
                result.add(transform(p, cmd));
            }
            ImageIOPages.write(out, outputFormat(cmd.get("fileformat"), source.format), cmd.get("compressionformat"),
                               quality(cmd), result);
        } catch (IOException | RuntimeException e) {
            throw new ImageHandlerException(new ImgException(ImgException.PROCESSING_ERROR, e.getMessage(), e));
        }
    }

    /**
     * Hands the selected pages to the processor and writes the result in the source format. Each
     * image handed over carries the properties codec_name, compression and
     * x_pixels_per_unit in dots per inch (0 when unknown).
     */
    public void customProcess(SeekableOutputStream out, CustomProcessor processor, String processorArgs,
                              String command) throws ImageHandlerException {
        try {
            Map<String, String> cmd = parse(command);
            ImageIOPages source = ImageIOPages.read(data, 0);
            List<ImageIOPages.Page> result = new ArrayList<ImageIOPages.Page>();
            for (int i = 0; i < source.pages.size(); i++) {
                ImageIOPages.Page page = source.pages.get(i);
                if (processor.processAllPages() || contains(processor.pagesToProcess(), i)) {
                    Hashtable<String, Object> properties = new Hashtable<String, Object>();
                    properties.put("codec_name", source.format);
                    properties.put("compression", page.compression);
                    properties.put("x_pixels_per_unit", Float.valueOf(page.dpi));
                    BufferedImage image = page.image;
                    image = new BufferedImage(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), properties);
                    result.add(new ImageIOPages.Page(toBuffered(processor.process(image, i)), page.dpi, page.compression));
                } else if (processor.handleAllPages() || contains(processor.pagesToHandle(), i)) {
                    result.add(page);
                }
            }
            ImageIOPages.write(out, source.format, cmd.get("compressionformat"), quality(cmd), result);
        } catch (IOException | RuntimeException e) {
            throw new ImageHandlerException(new ImgException(ImgException.PROCESSING_ERROR, e.getMessage(), e));
        }
    }

    /**
     * Verbs this class does not read, such as maxScale, fixedScale, flip or mirror from the
     * library's command language, stay in the map and are then ignored. A command that uses them
     * runs here without that step, where the library would apply it.
     */
    private static Map<String, String> parse(String command) {
        Map<String, String> cmd = new HashMap<String, String>();
        for (String part : command.split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                cmd.put(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).replace("\"", "").trim());
            }
        }
        return cmd;
    }

    private static void checkPage(int page, int count) {
        if (page < 0 || page >= count) {
            throw new IllegalArgumentException("Page " + page + " is out of range (0.." + (count - 1) + ")");
        }
    }

    private static boolean contains(int[] pages, int page) {
        if (null != pages) {
            for (int p : pages) {
                if (p == page) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String outputFormat(String fileFormat, String sourceFormat) {
        if (null == fileFormat) {
            return sourceFormat;
        }
        switch (fileFormat.toUpperCase()) {
        case "TIFF": return "tiff";
        case "JFIF": return "jpeg";
        case "PNGF": return "png";
        case "GIFF": return "gif";
        case "BMPF": return "bmp";
        default: throw new IllegalArgumentException("Unsupported fileFormat: " + fileFormat);
        }
    }

    private static Float quality(Map<String, String> cmd) {
        String quality = cmd.get("compressionquality");
        return (null == quality) ? null : Float.valueOf(Math.max(0, Math.min(100, Integer.parseInt(quality))) / 100f);
    }

    /** Applies cut (full-size pixels), then scale, then a clockwise rotation. */
    private static ImageIOPages.Page transform(ImageIOPages.Page page, Map<String, String> cmd) {
        BufferedImage image = page.image;
        float dpi = page.dpi;
        String cut = cmd.get("cut");
        if (null != cut) {
            String[] v = cut.trim().split("\\s+");
            int x = Math.max(0, Integer.parseInt(v[0]));
            int y = Math.max(0, Integer.parseInt(v[1]));
            int w = Math.min(Integer.parseInt(v[2]), image.getWidth() - x);
            int h = Math.min(Integer.parseInt(v[3]), image.getHeight() - y);
            if (w <= 0 || h <= 0) {
                throw new IllegalArgumentException("cut lies outside the image: " + cut);
            }
            WritableRaster raster = image.getRaster().createCompatibleWritableRaster(w, h);
            raster.setRect(-x, -y, image.getRaster());
            image = new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), null);
        }
        String scale = cmd.get("scale");
        if (null != scale) {
            float factor = Float.parseFloat(scale);
            if (factor <= 0f) {
                throw new IllegalArgumentException("Invalid scale: " + scale);
            }
            image = ImageIOPages.convert(image, Math.max(1, Math.round(image.getWidth() * factor)),
                                         Math.max(1, Math.round(image.getHeight() * factor)));
            dpi = dpi * factor;
        }
        String rotate = cmd.get("rotate");
        if (null != rotate) {
            int quadrants = Math.floorMod(Integer.parseInt(rotate) / 90, 4);
            if (0 != quadrants) {
                int w = image.getWidth();
                int h = image.getHeight();
                int nw = (quadrants == 2) ? w : h;
                int nh = (quadrants == 2) ? h : w;
                ColorModel cm = image.getColorModel();
                BufferedImage rotated = new BufferedImage(cm, cm.createCompatibleWritableRaster(nw, nh), cm.isAlphaPremultiplied(), null);
                Graphics2D g = rotated.createGraphics();
                AffineTransform at = AffineTransform.getTranslateInstance(quadrants == 3 ? 0 : nw, quadrants == 1 ? 0 : nh);
                at.quadrantRotate(quadrants);
                g.drawImage(image, at, null);
                g.dispose();
                image = rotated;
            }
        }
        return new ImageIOPages.Page(image, dpi, page.compression);
    }

    private static BufferedImage toBuffered(RenderedImage image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage)image;
        }
        ColorModel cm = image.getColorModel();
        WritableRaster raster = image.copyData(null).createWritableTranslatedChild(0, 0);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }
}
