package oracle.imaging.common;

/**
 * Thrown when content that should be a TIFF file does not have a valid TIFF structure.
 */
public class BadTiffHeaderException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    public BadTiffHeaderException(String message) {
        super(message);
    }
}
