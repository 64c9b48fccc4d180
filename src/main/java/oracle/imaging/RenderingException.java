package oracle.imaging;

/**
 * Checked exception of the rendering engine (annotations, page transforms).
 * It is not an ImagingException; callers convert it where needed.
 */
public class RenderingException extends Exception {
	private static final long serialVersionUID = 1L;

	public RenderingException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause for callers that convert the exception.
	 */
	public RenderingException(String message, Throwable cause) {
		super(message, cause);
	}
}
