package oracle.imaging.rendering;

import oracle.imaging.ImagingException;
import oracle.imaging.rendering.options.RenderOptions;
import oracle.imaging.session.SessionContext;

/**
 * What the transform engine writes: format, compression, JPEG quality, resolution, page limit
 * and time limit.
 */
public class OutputFormatSpec {

    /** Resolutions (dots per inch) the engine can render at. */
    private static final int[] SUPPORTED_DPI = {72, 96, 100, 120, 150, 200, 240, 300, 400, 600};

    private final RenderOptions.CompressionType compressionType;
    private final RenderOptions.Format format;
    private final Integer jpegQuality;
    private final int dpi;
    private final Integer maxPages;
    private final Long timeoutSeconds;

    /**
     * @param jpegQuality JPEG quality 0..100
     * @param dpi         output resolution
     * @param maxPages    most pages to write; 0 or null for all
     * @param timeoutSeconds longest time one transformation may take
     */
    public OutputFormatSpec(RenderOptions.CompressionType compressionType, RenderOptions.Format format,
                            Integer jpegQuality, int dpi, Integer maxPages, Long timeoutSeconds) {
        // Values are stored as given; dpi is not snapped to a supported resolution here.
        this.compressionType = compressionType;
        this.format = format;
        this.jpegQuality = jpegQuality;
        this.dpi = dpi;
        this.maxPages = maxPages;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Returns the supported resolution nearest to the one given (the lower one on a tie).
     *
     * @throws ImagingException TCM-07028 when the value is missing or not positive
     */
    public static Integer getClosestSupportedDPIValue(Integer dpi) throws ImagingException {
        // Null, zero and negative values are rejected before intValue is read.
        if (null == dpi || dpi.intValue() <= 0) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028",
                                       new String[] {"getClosestSupportedDPIValue", "dpi = " + dpi});
        }
        // SUPPORTED_DPI must stay ascending, because the tie rule depends on the first match being
        // the lower value.
        int closest = SUPPORTED_DPI[0];
        for (int supported : SUPPORTED_DPI) {
            // The strict comparison keeps the earlier, lower value on a tie. For example, 110 is
            // 10 away from both 100 and 120 and gives 100, 250 gives 240, and anything above 600
            // gives 600.
            if (Math.abs(supported - dpi.intValue()) < Math.abs(closest - dpi.intValue())) {
                closest = supported;
            }
        }
        return Integer.valueOf(closest);
    }

    public RenderOptions.CompressionType getCompressionType() {
        return compressionType;
    }

    public RenderOptions.Format getFormat() {
        return format;
    }

    public Integer getJpegQuality() {
        return jpegQuality;
    }

    public Integer getMaxPages() {
        return maxPages;
    }
}
