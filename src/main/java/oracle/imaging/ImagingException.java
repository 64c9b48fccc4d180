package oracle.imaging;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The checked exception of every Imaging operation. It carries an error code
 * (TCM-nnnnn) and the arguments of its message; the message text is read from
 * the bundle oracle.imaging.resources.ImagingMessages in the locale given.
 */
public class ImagingException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Bundle holding the texts of the TCM codes. */
	public static final String MESSAGE_BUNDLE = "oracle.imaging.resources.ImagingMessages";

	/** Code used when a foreign exception is wrapped without a code of its own. */
	public static final String UNEXPECTED_ERROR = "TCM-00999";

	private final Locale locale;
	private final String exceptionCode;
	private final String[] parameters;
	private final List<ImagingFaultDetail> faultDetails = new ArrayList<ImagingFaultDetail>();

	public ImagingException(Locale locale, String exceptionCode, String... parameters) {
		this(locale, null, exceptionCode, parameters);
	}

	/**
	 * Wraps a cause. An ImagingException cause lends its code and arguments, so
	 * callers testing the code still see it; any other cause gets TCM-00999.
	 */
	public ImagingException(Locale locale, Throwable cause) {
		// A null cause is no ImagingException, so it gets TCM-00999 and no arguments. The borrowed
		// parameters array is the cause's own array, not a copy.
		this(locale, cause,
				cause instanceof ImagingException ? ((ImagingException) cause).getExceptionCode() : UNEXPECTED_ERROR,
				cause instanceof ImagingException ? ((ImagingException) cause).parameters : new String[0]);
	}

	public ImagingException(Locale locale, Throwable cause, String exceptionCode, String... parameters) {
		super(cause);
		// The default locale is fixed here, at construction, not when the message is read.
		this.locale = (locale != null) ? locale : Locale.getDefault();
		this.exceptionCode = exceptionCode;
		// A null array passed as the varargs becomes empty, so formatting never gets null.
		this.parameters = (parameters != null) ? parameters : new String[0];
		// The details of wrapped imaging errors are kept, the innermost last.
		if (cause instanceof ImagingException) {
			// For A wrapping B wrapping C, A holds [B, C] and B holds [C].
			ImagingException inner = (ImagingException) cause;
			faultDetails.add(new ImagingFaultDetail(inner.getExceptionCode(), inner.getMessage()));
			faultDetails.addAll(inner.getFaultDetails());
		}
	}

	/** The error code, the very String the raiser passed. */
	public String getExceptionCode() {
		return exceptionCode;
	}

	public String[] getParameters() {
		// A copy, so callers cannot change the arguments the message is built from.
		return parameters.clone();
	}

	public Locale getLocale() {
		return locale;
	}

	/** One detail per imaging error wrapped inside this one, nearest first. */
	public List<ImagingFaultDetail> getFaultDetails() {
		// The list itself, not a copy; whatever is added to it shows in this exception.
		return faultDetails;
	}

	@Override
	public String getMessage() {
		// A wrapper that only borrowed its cause's code shows the cause's text.
		if (getCause() instanceof ImagingException
				&& exceptionCode != null && exceptionCode.equals(((ImagingException) getCause()).getExceptionCode()))
			return getCause().getMessage();
		// Any other code, even when the cause is an ImagingException, gets its own text in this
		// locale.
		return exceptionCode + ": " + formatMessage(locale, exceptionCode, parameters, getCause());
	}

	/**
	 * The text of a code in the given locale. When no arguments are given, the
	 * cause's text stands for {0}; placeholders left without an argument are empty.
	 */
	static String formatMessage(Locale locale, String code, String[] parameters, Throwable cause) {
		Object[] args = parameters;
		// An empty array counts as no arguments as well.
		if ((args == null || args.length == 0) && cause != null) {
			args = new Object[] { cause.toString() };
		}
		try {
			String pattern = ResourceBundle.getBundle(MESSAGE_BUNDLE, locale).getString(code);
			// Placeholders that the raiser gave no argument for stay empty.
			Object[] padded = Arrays.copyOf(args, Math.max(args.length, 10));
			for (int i = args.length; i < padded.length; i++)
				padded[i] = "";
			// Empty placeholders leave double spaces: "Error {0} {1} at {2}" with only "A" gives
			// "Error A  at ", which becomes "Error A at".
			return new MessageFormat(pattern, locale).format(padded).replaceAll(" {2,}", " ").trim();
		} catch (MissingResourceException | IllegalArgumentException | NullPointerException e) {
			StringBuilder text = new StringBuilder(String.valueOf(code));
			for (Object arg : args)
				text.append(' ').append(arg);
			return text.toString();
		}
	}
}
