package oracle.imaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.imaging.validation.Validator;

/**
 * Thrown when a definition or value fails validation. It carries every error
 * found; its code is that of the first error.
 */
public class ValidationException extends ImagingException {
	private static final long serialVersionUID = 1L;

	private final List<ValidationError> validationErrors;

	public ValidationException(ValidationError validationError) {
		// Copied into an ArrayList because singletonList cannot grow and callers may add to the
		// list.
		this(new ArrayList<ValidationError>(java.util.Collections.singletonList(validationError)));
	}

	public ValidationException(List<ValidationError> validationErrors) {
		// An empty list gives a null code here. getExceptionCode reads the list again, so an error
		// added later becomes the code.
		super(Locale.getDefault(), validationErrors.isEmpty() ? null : validationErrors.get(0).getCode());
		this.validationErrors = validationErrors;
	}

	/** The errors, a live list that callers may add to. */
	public List<ValidationError> getValidationErrors() {
		return validationErrors;
	}

	@Override
	public String getExceptionCode() {
		return validationErrors.isEmpty() ? super.getExceptionCode() : validationErrors.get(0).getCode();
	}

	@Override
	public String getMessage() {
		List<String> messages = new ArrayList<String>();
		for (ValidationError error : validationErrors)
			messages.add(error.getMessage());
		return Validator.getErrorMessage(messages).trim();
	}
}
