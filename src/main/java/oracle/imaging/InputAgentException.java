package oracle.imaging;

import java.util.Locale;

/**
 * Error raised by the input agent and its input sources. The constructors
 * take the code before the cause.
 */
public class InputAgentException extends ImagingException {
	private static final long serialVersionUID = 1L;

	public InputAgentException(Locale locale, String exceptionCode, String... parameters) {
		// The superclass takes the cause before the code, the reverse order of these constructors.
		super(locale, null, exceptionCode, parameters);
	}

	public InputAgentException(Locale locale, String exceptionCode, Throwable cause, String... parameters) {
		super(locale, cause, exceptionCode, parameters);
	}

	/** Carries an imaging error through the agent, keeping its code and arguments. */
	public InputAgentException(ImagingException e) {
		super(e.getLocale(), e);
	}

	/** A plain ImagingException with this code and arguments, worded in the given locale. */
	public ImagingException convertToImagingException(Locale locale) {
		// Keeps the cause, code and parameters; only the locale of the wording can differ.
		return new ImagingException(locale, getCause(), getExceptionCode(), getParameters());
	}
}
