/*
 * Keeps one DMS event per activity counter, created on first use and cached in a map shared by all
 * threads. Each call to occurred fires that counter's event once.
 */
package oracle.imaging.common;

import java.util.EnumMap;
import java.util.Map;

import oracle.dms.instrument.Event;

/**
 * Counts imaging activity (logins, documents created, searches ...) as DMS events under
 * "/imaging-activity".
 */
public class DMSActvityCounters {
    public enum Counter {
        LOGIN("Logins"),
        LOGOUT("Logouts"),
        DOCUMENTS_CREATED("Documents Created"),
        DOCUMENTS_RETRIEVED("Documents Retrieved"),
        SEARCH_EXECUTIONS("Search Executions"),
        WORKFLOW_INSTANCES("Workflow Instances");

        private final String displayName;

        Counter(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * All threads share this map, guarded by synchronizing on the map itself, so each counter gets
     * at most one event.
     */
    private static final Map<Counter, Event> events = new EnumMap<Counter, Event>(Counter.class);

    private DMSActvityCounters() {
    }

    /** Counts one occurrence of the activity. */
    public static void occurred(Counter counter) {
        Event event;
        synchronized (events) {
            event = events.get(counter);
            if (event == null) {
                // This creates the noun "/imaging-activity/<display name>" of type "IPM Activity"
                // with an event named "Count".
                event = new DMSContainer("/imaging-activity", counter.getDisplayName(), "IPM Activity")
                        .createEvent("Count", counter.getDisplayName());
                events.put(counter, event);
            }
        }
        // The event fires outside the lock; only the lookup and creation are serialized.
        event.occurred();
    }
}
