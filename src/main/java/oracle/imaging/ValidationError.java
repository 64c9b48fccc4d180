package oracle.imaging;

import java.io.Serializable;
import java.util.Locale;

import oracle.imaging.validation.Validator;

/**
 * One validation failure: a VM code, the message read for it in the caller's
 * locale, and optionally the code of the inner failure that caused it.
 */
public class ValidationError implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String subCode;
	private String message;

	public ValidationError() {
	}

	public ValidationError(String code, Locale locale, String... args) {
		this.code = code;
		// The message is resolved once, here, in the given locale or the JVM default when null.
		// The cast passes each string as its own format argument.
		this.message = Validator.getErrorMessage(code, (locale != null) ? locale : Locale.getDefault(), (Object[]) args);
	}

	public String getCode() {
		return code;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
