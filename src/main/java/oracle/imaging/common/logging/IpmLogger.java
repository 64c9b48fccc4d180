/*
 * Wraps a named java.util.logging Logger and always logs through logp, so records carry the class
 * and method given here rather than ones the framework would infer. Plain messages name the source
 * class fixed at construction and no method, while LogPoint variants name the LogPoint's class and
 * method. The enter methods return a TimingLogPoint that the caller hands to the matching exit
 * method, whose record adds the milliseconds that LogPoint reports.
 */
package oracle.imaging.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imaging logger over java.util.logging. Besides plain messages it logs method entry and exit
 * through LogPoints, with the time spent between them; API calls are logged at FINE, other
 * methods and dependency calls at FINER.
 */
public class IpmLogger {
    public static final String SERVICE_LOGGER = "oracle.imaging.service";
    public static final String REPOSITORY_LOGGER = "oracle.imaging.repository";
    public static final String SECURITY_LOGGER = "oracle.imaging.security";

    private final Logger logger;
    /** class name used as the source of messages logged without a LogPoint */
    private final String sourceClass;

    /**
     * The source class is the logger name when source is null, the class itself when a Class is
     * passed, and otherwise the source's runtime class, so passing an instance of a subclass names
     * the subclass.
     */
    protected IpmLogger(String name, Object source) {
        logger = Logger.getLogger(name);
        if (source == null)
            sourceClass = name;
        else
            sourceClass = (source instanceof Class ? (Class<?>)source : source.getClass()).getName();
    }

    /**
     * Each factory call makes a new IpmLogger, but Logger.getLogger returns the one shared Logger
     * per name, so levels and handlers apply per name, not per instance.
     */
    public static IpmLogger getLogger(String name) {
        return new IpmLogger(name, null);
    }

    public static IpmLogger getServiceLogger() {
        return new IpmLogger(SERVICE_LOGGER, null);
    }

    /** @param source the object (or class) that logs */
    public static IpmLogger getServiceLogger(Object source) {
        return new IpmLogger(SERVICE_LOGGER, source);
    }

    public static IpmLogger getRepositoryLogger() {
        return new IpmLogger(REPOSITORY_LOGGER, null);
    }

    public static IpmLogger getRepositoryLogger(Object source) {
        return new IpmLogger(REPOSITORY_LOGGER, source);
    }

    public static IpmLogger getSecurityLogger(Object source) {
        return new IpmLogger(SECURITY_LOGGER, source);
    }

    public Logger getJavaLogger() {
        return logger;
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    // -- plain messages ------------------------------------------------------------------------

    public void log(Level level, String msg) {
        logger.logp(level, sourceClass, null, msg);
    }

    public void log(Level level, String msg, Object param) {
        // param fills {0} in msg when the record is formatted.
        logger.logp(level, sourceClass, null, msg, param);
    }

    public void log(Level level, String msg, Object[] params) {
        logger.logp(level, sourceClass, null, msg, params);
    }

    public void log(Level level, String msg, Throwable thrown) {
        logger.logp(level, sourceClass, null, msg, thrown);
    }

    public void severe(String msg) {
        log(Level.SEVERE, msg);
    }

    public void warning(String msg) {
        log(Level.WARNING, msg);
    }

    public void info(String msg) {
        log(Level.INFO, msg);
    }

    public void fine(String msg) {
        log(Level.FINE, msg);
    }

    public void finer(String msg) {
        log(Level.FINER, msg);
    }

    public void finest(String msg) {
        log(Level.FINEST, msg);
    }

    // -- messages within a method entered through a LogPoint -----------------------------------

    private void log(LogPoint lp, Level level, String msg) {
        // Without a LogPoint the message falls back to the source class and no method, like the
        // plain methods.
        if (lp == null)
            log(level, msg);
        else
            logger.logp(level, lp.getClassName(), lp.getMethodName(), msg);
    }

    public void severe(LogPoint lp, String msg) {
        log(lp, Level.SEVERE, msg);
    }

    public void warning(LogPoint lp, String msg) {
        log(lp, Level.WARNING, msg);
    }

    public void info(LogPoint lp, String msg) {
        log(lp, Level.INFO, msg);
    }

    public void fine(LogPoint lp, String msg) {
        log(lp, Level.FINE, msg);
    }

    public void finer(LogPoint lp, String msg) {
        log(lp, Level.FINER, msg);
    }

    public void finest(LogPoint lp, String msg) {
        log(lp, Level.FINEST, msg);
    }

    /** Logs an exception caught within the method of the LogPoint, with its stack trace. */
    public void logException(LogPoint lp, Throwable thrown) {
        if (lp == null)
            logger.logp(Level.WARNING, sourceClass, null, String.valueOf(thrown), thrown);
        else
            logger.logp(Level.WARNING, lp.getClassName(), lp.getMethodName(), String.valueOf(thrown), thrown);
    }

    /**
     * Logger.throwing records at FINER under the class and method passed in, not this logger's
     * source class.
     */
    public void throwing(String sourceClass, String sourceMethod, Throwable thrown) {
        logger.throwing(sourceClass, sourceMethod, thrown);
    }

    // -- entry and exit ------------------------------------------------------------------------

    private TimingLogPoint enter(Level level, String prefix, Class<?> cls, String methodName, boolean withParam,
                                 Object param) {
        // A null class names the logger's source class. The LogPoint is made before the level
        // check and returned even when nothing is logged, so callers can always pass it to the
        // exit call.
        TimingLogPoint lp = new TimingLogPoint(cls == null ? sourceClass : cls.getName(), methodName);
        if (!logger.isLoggable(level))
            return lp;
        if (withParam)
            logger.logp(level, lp.getClassName(), methodName, prefix + " {0}", param);
        else
            logger.logp(level, lp.getClassName(), methodName, prefix);
        return lp;
    }

    private void exit(Level level, String prefix, LogPoint lp, boolean withResult, Object result) {
        // A null LogPoint or a disabled level logs nothing, and the elapsed time is read only when
        // the record will be written.
        if (lp == null || !logger.isLoggable(level))
            return;
        // With prefix "RETURN API" and 12 elapsed ms this gives "RETURN API (12 ms)", followed by
        // " {0}" for the result when one is given.
        String msg = prefix + " (" + lp.getElapsedMillis() + " ms)";
        if (withResult)
            logger.logp(level, lp.getClassName(), lp.getMethodName(), msg + " {0}", result);
        else
            logger.logp(level, lp.getClassName(), lp.getMethodName(), msg);
    }

    /** Logs the entry of a public API operation. */
    public TimingLogPoint enteringAPI(Class<?> cls, String methodName) {
        return enter(Level.FINE, "ENTRY API", cls, methodName, false, null);
    }

    /** @param param the argument of the operation, logged with the entry */
    public TimingLogPoint enteringAPI(Class<?> cls, String methodName, Object param) {
        return enter(Level.FINE, "ENTRY API", cls, methodName, true, param);
    }

    public void exitingAPI(TimingLogPoint lp) {
        exit(Level.FINE, "RETURN API", lp, false, null);
    }

    public void exitingAPI(TimingLogPoint lp, Object result) {
        exit(Level.FINE, "RETURN API", lp, true, result);
    }

    public TimingLogPoint entering(Class<?> cls, String methodName) {
        return enter(Level.FINER, "ENTRY", cls, methodName, false, null);
    }

    /** @param param the argument of the method, logged with the entry */
    public TimingLogPoint entering(Class<?> cls, String methodName, Object param) {
        return enter(Level.FINER, "ENTRY", cls, methodName, true, param);
    }

    /**
     * Takes the method name before the class, the reverse of entering, and logs the same FINER
     * entry without a parameter.
     */
    public TimingLogPoint logEnteringMethod(String methodName, Class<?> cls) {
        return enter(Level.FINER, "ENTRY", cls, methodName, false, null);
    }

    public void exiting(LogPoint lp) {
        exit(Level.FINER, "RETURN", lp, false, null);
    }

    public void exiting(LogPoint lp, Object result) {
        exit(Level.FINER, "RETURN", lp, true, result);
    }

    /** Logs the start of a call out to a dependency (repository, engine, cache ...). */
    public TimingLogPoint logEnteringDependency(String dependencyName, Class<?> cls) {
        // The dependency name serves both as the method name of the records and as part of the
        // message, e.g. "CALL cache"; pair the result with logExitingDependency.
        return enter(Level.FINER, "CALL " + dependencyName, cls, dependencyName, false, null);
    }

    public void logExitingDependency(TimingLogPoint lp) {
        // Logs RETURNED with the elapsed time at FINER, under the class and dependency name held
        // in the LogPoint.
        exit(Level.FINER, "RETURNED", lp, false, null);
    }
}
