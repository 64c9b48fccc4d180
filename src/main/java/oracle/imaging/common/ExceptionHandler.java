package oracle.imaging.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.common.logging.LogPoint;

/**
 * Logs exceptions that are handled where they are caught, to "oracle.imaging.service.exceptions".
 */
public class ExceptionHandler {
    /**
     * Shared by all callers; the level set for this logger name decides whether ignored
     * exceptions, logged at FINE, show.
     */
    private static final Logger logger = Logger.getLogger("oracle.imaging.service.exceptions");

    private ExceptionHandler() {
    }

    /** Logs, at WARNING with its stack trace, an exception the caller deals with by going on. */
    public static void logException(Throwable t) {
        // String.valueOf gives the class name and message, or "null" for a null throwable.
        logger.log(Level.WARNING, String.valueOf(t), t);
    }

    /** Logs, at FINE with its stack trace, an exception that is expected and has no effect. */
    public static void logAndIgnoreException(Throwable t) {
        logger.log(Level.FINE, "Ignored: " + t, t);
    }

    /** As {@link #logAndIgnoreException(Throwable)}, naming the method it was caught in. */
    public static void logAndIgnoreException(LogPoint logPoint, Throwable t) {
        if (logPoint == null)
            logAndIgnoreException(t);
        else
            logger.logp(Level.FINE, logPoint.getClassName(), logPoint.getMethodName(), "Ignored: " + t, t);
    }
}
