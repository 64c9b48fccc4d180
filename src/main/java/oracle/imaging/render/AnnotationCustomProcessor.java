package oracle.imaging.render;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedImageAdapter;

import oracle.imaging.rendering.annotation.RenderSession;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.Rotation;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.ord.im.client.service.CustomProcessor;

/**
 * Custom processor that can be used to burn user annotations into a rendered image.
 */
public class AnnotationCustomProcessor implements CustomProcessor {
    protected Logger logger = Logger.getLogger("oracle.imaging.service");
    /**
     * Keys are zero-based page indexes, shifted from the one-based page numbers on the
     * annotations.
     */
    private Map<Integer, List<Annotation>> annots; // Annotations sorted by page
    private int sourcePageCount;
    /* For rendering */
    private RenderSession session;

    /**
     * Custom processor which applies user annotations using Graphics2D.
     *
     * @param pageCount
     * @param annotSet
     */
    public AnnotationCustomProcessor(int pageCount, List<Annotation> annotSet) {
        // One render session is created per processor and shared by every page it burns.
        session = new RenderSession();
        // Annotations are grouped once here, so each process call only looks up its own page.
        annots = sortAnnotationsByPage(annotSet);
        sourcePageCount = pageCount;
    }

    /**
     * Apply annotations using Graphics2D.
     *
     * @param renderedImage Source image for current user document
     * @param pageNum Source page for annotation
     * @return
     */
    public RenderedImage process(RenderedImage renderedImage, int pageNum) {
        logger.log(Level.FINEST, "Enter AnnotationCustomProcessor.process");

        // Convert source image to a BufferedImage
        RenderedImageAdapter ria = new RenderedImageAdapter(renderedImage);
        BufferedImage buffImg = ria.getAsBufferedImage();

        // Metadata names to copy onto the burned image
        String[] propertyNames = renderedImage.getPropertyNames();

        // Get resolution scale if set
        Float xDpi = (Float)renderedImage.getProperty("x_pixels_per_unit");
        logger.log(Level.FINEST, "x_pixels_per_unit DPI value: " + (null == xDpi ? "[null]" : xDpi.toString()));
        // A missing resolution, or one below 10, is treated as 96 DPI.
        if (null == xDpi || 10.0f > xDpi.floatValue()) {
            // Default to 96 DPI
            xDpi = 96.0f;
        }

        // This gives the scale factor relative to 96 DPI. For example, 300 DPI gives 3.125, 200
        // DPI gives about 2.083, and a defaulted value gives 1.0.
        Float densityScaleAdjustment = xDpi / 96.0f;

        // Burn annotations into bufferedImage; keep gray/color output unless the source is a G4 TIFF
        boolean colorImage = true; // Preserve greyscale
        // Only a TIFF using CCITT_G4_2D compression is burned onto an 8-bit gray surface. Every
        // other source, including other TIFF compressions, gets an RGB surface.
        String codecName = (String)renderedImage.getProperty("codec_name");
        String compression = (String)renderedImage.getProperty("compression");
        if (codecName.equalsIgnoreCase("tiff")) {
            // CCITT_G4_2D is Fax G4
            if (compression.equalsIgnoreCase("CCITT_G4_2D"))
                colorImage = false; // Preserve b/w
        }          

        PlanarImage burnedImage =
            PlanarImage.wrapRenderedImage(burnAnnots(buffImg, pageNum, densityScaleAdjustment, colorImage));

        // The source metadata is copied onto the burned image. The compression entry is left out
        // because the burned surface is RGB or 8-bit gray, so the source compression no longer
        // describes it.
        for (String pName : propertyNames) {
            Object srcProperty = renderedImage.getProperty(pName);

            // Skip null values and ignore compression metadata
            if ((null != srcProperty) && (!pName.equalsIgnoreCase("compression"))) {
                burnedImage.setProperty(pName, srcProperty);
            }
        }
        logger.log(Level.FINEST, "Exit AnnotationCustomProcessor.process");

        return burnedImage;
    }

    /**
     * Apply the given annotations to the destination buffer.
     *
     * @param image Target rendered image
     * @param pageNum Source page number for current target page
     * @param densityScaleAdjustment Density size adjustment
     * @param colorImage Grey scale vs bilevel color image
     * @return
     */
    private RenderedImage burnAnnots(BufferedImage image, int pageNum, Float densityScaleAdjustment,
                                     boolean colorImage) {
        // The RenderSurface is expected to paint on a 'Container' like object.
        Container backBuffer = new Container();
        // The back buffer matches the unrotated source size.
        backBuffer.setSize(image.getWidth(), image.getHeight());

        // Collect the annotations assigned to page and find the page rotation.
        List<Annotation> pageAnnotations = annots.get(pageNum);
        // Only the first Rotation annotation on the page counts. With none present, the page is
        // drawn unrotated.
        int pageRotation = 0;
        for (Annotation a : pageAnnotations) {
            if (a instanceof Rotation) {
                pageRotation = ((Rotation)a).getRotation(); // Get rotation
                break;
            }
        }

        // Image width and height dependent on rotation and color.
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();

        BufferedImage surface = null;
        int imageType = colorImage ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY;

        // A 90 or 270 degree rotation swaps the surface dimensions. For example, a 1700x2200 page
        // becomes a 2200x1700 surface.
        if ((0 == pageRotation) || (180 == pageRotation)) {
            surface = new BufferedImage(imageWidth, imageHeight, imageType);
        } else {
            // Invert width and height
            surface = new BufferedImage(imageHeight, imageWidth, imageType);
        }

        // The density adjustment is passed to the graphics, so annotation drawing is scaled by
        // xDpi/96.
        ImagingGraphics graphic = new ImagingGraphics(surface, densityScaleAdjustment);

        // Pass the source surface/image
        if (!graphic.getHasImage()) {
            graphic.setImage(session, image, backBuffer);
        }

        // Apply rotation if set by annotations
        if (0 != pageRotation) {
            // The rotation and zeroed offsets must be set before drawImage, so the image is placed
            // from the surface origin.
            graphic.setCurrentRotation(pageRotation);
            graphic.setScrollOffsetX(0);
            graphic.setScrollOffsetY(0); // These offsets need to be zeroed out before drawImage.
        }

        // Draw the image
        graphic.drawImage();

        // Now burn the annotations
        graphic.drawAnnotaions(pageAnnotations);

        // The returned surface is the new image. The source BufferedImage is read but not
        // returned.
        graphic.drawComplete();

        return surface;
    }

    /**
     * Returns the zero-based page indexes that have at least one annotation. The order follows
     * HashMap iteration, which is unspecified.
     */
    public int[] pagesToProcess() {
        int[] pages = new int[annots.size()];
        int pageIndex = 0;

        for (Integer pageNum : annots.keySet()) {
            pages[pageIndex] = pageNum;
            pageIndex++;
        }

        return pages;
    }

    public int[] pagesToHandle() {
        return new int[0];
    }

    public boolean processAllPages() {
        return false;
    }

    public boolean handleAllPages() {
        return true;
    }

    /**
     * Create Map storing list of annotations per page
     *
     * @param annotations the list of all annotations for the image
     *
     * @return the created Map
     */

    private Map<Integer, List<Annotation>> sortAnnotationsByPage(List<Annotation> annotations) {
        HashMap<Integer, List<Annotation>> annotPageSet = new HashMap<Integer, List<Annotation>>();
        for (Annotation currAnnot : annotations) {
            // For example, an annotation assigned to page 1 is stored under key 0, and page 3
            // under key 2.
            int pageNum = currAnnot.getAssignedPageNumber() - 1; // JAI counts from zero

            if (annotPageSet.containsKey(pageNum)) {
                List<Annotation> pageSet = annotPageSet.get(pageNum);
                pageSet.add(currAnnot);
            } else {
                // Create a new collection for this annotation
                List<Annotation> pageSet = new ArrayList<Annotation>(1);
                pageSet.add(currAnnot);

                annotPageSet.put(pageNum, pageSet);
            }
        }

        return annotPageSet;
    }
}
