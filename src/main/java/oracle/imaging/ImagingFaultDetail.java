package oracle.imaging;

import java.io.Serializable;

/**
 * The code and message of one imaging error, as carried in the fault details
 * of an ImagingException that wraps it.
 */
public class ImagingFaultDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String errorMessage;

	/**
	 * Leaves both fields null; with no setters, only the other constructor fills them.
	 */
	public ImagingFaultDetail() {
	}

	public ImagingFaultDetail(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
