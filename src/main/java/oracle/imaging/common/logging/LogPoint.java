package oracle.imaging.common.logging;

/**
 * A point in the code where a method was entered: the class and method names and the entry
 * time, so that the matching exit can be logged against it.
 */
public class LogPoint {
    private final String className;
    private final String methodName;
    /**
     * Taken when the point is created, from the monotonic clock, so the elapsed time does not
     * follow changes to the wall clock.
     */
    private final long startTime = System.nanoTime();

    public LogPoint() {
        this(null, null);
    }

    public LogPoint(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    /** @return milliseconds since this point was created */
    public long getElapsedMillis() {
        // Integer division drops the remainder: 1,999,999 ns gives 1 ms.
        return (System.nanoTime() - startTime) / 1000000L;
    }
}
