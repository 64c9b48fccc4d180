// Stand-in for the imaging library's low-level image error, carrying a numeric error code.
package oracle.ord.media.img;

public class ImgException extends Exception {

    /** The image content could not be decoded. */
    public static final int UNSUPPORTED_FORMAT = 1;

    /** A processing command could not be carried out. */
    public static final int PROCESSING_ERROR = 2;

    private final int errorCode;

    public ImgException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
