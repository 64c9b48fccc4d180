package oracle.imaging.rendering.options;

/**
 * Output settings understood by the transform engine.
 */
public class RenderOptions {

    /** Compression of TIFF output. */
    public enum CompressionType {
        LZW
    }

    /** Output file formats, each with its MIME type. */
    public enum Format {
        /**
         * Each MIME type belongs to one format only, so at most one matches in setFormat.
         */
        TIFF("image/tiff"), JPEG("image/jpeg"), GIF("image/gif"), PNG("image/png");

        private final String mimeType;

        Format(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    /**
     * Stays TIFF until setFormat succeeds; a failed call keeps the previous format.
     */
    private Format format = Format.TIFF;

    /**
     * Sets the output format from its MIME type, e.g. "image/jpeg".
     *
     * @return the format set
     * @throws IllegalArgumentException for a MIME type with no output format
     */
    public Format setFormat(String mimeType) {
        for (Format f : Format.values()) {
            // Case is ignored, so "IMAGE/PNG" selects PNG. A null MIME type matches nothing and
            // ends in IllegalArgumentException.
            if (f.mimeType.equalsIgnoreCase(mimeType)) {
                format = f;
                return f;
            }
        }
        throw new IllegalArgumentException("No output format for MIME type " + mimeType);
    }
}
