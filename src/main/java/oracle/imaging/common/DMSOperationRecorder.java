package oracle.imaging.common;

import java.util.HashMap;
import java.util.Map;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.common.logging.TimingLogPoint;

/**
 * Times operations as DMS phase events, one noun per operation with the table name as its
 * type; the timing runs on the operation's log point.
 */
public class DMSOperationRecorder {
    private static final String PARENT = "/imaging-server";
    private static final Map<String, PhaseEvent> events = new HashMap<String, PhaseEvent>();

    private DMSOperationRecorder() {
    }

    /** Starts timing a top-level operation (noun "/imaging-server/&lt;operation&gt;"). */
    public static void startPhaseEvent(TimingLogPoint logPoint, String tableName, String operationName) {
        startPhaseEvent(logPoint, tableName, operationName, true);
    }

    /**
     * @param topLevel true for a top-level operation; false puts the operation's noun under a
     *        noun named after the table ("/imaging-server/&lt;table&gt;/&lt;operation&gt;")
     */
    public static void startPhaseEvent(TimingLogPoint logPoint, String tableName, String operationName,
                                       boolean topLevel) {
        // Nothing is timed when there is no log point.
        if (logPoint == null)
            return;
        // Table "Docs/Main" with operation "search" becomes "/imaging-server/Docs_Main/search".
        // For top-level operations the table name serves only as the noun type.
        String parent = topLevel ? PARENT : PARENT + "/" + tableName.replace('/', '_');
        String key = parent + "/" + operationName;
        PhaseEvent event;
        // The map is a HashMap, so every access holds its lock. Each path gets one event, created
        // once.
        synchronized (events) {
            event = events.get(key);
            if (event == null) {
                event = new DMSContainer(parent, operationName, tableName).createPhaseEvent("Operations", "Time spent in " + operationName);
                events.put(key, event);
            }
        }
        logPoint.setPhaseEvent(event);
        logPoint.startPhaseEvent();
    }

    public static void stopPhaseEvent(TimingLogPoint logPoint) {
        if (logPoint != null)
            logPoint.stopPhaseEvent();
    }
}
