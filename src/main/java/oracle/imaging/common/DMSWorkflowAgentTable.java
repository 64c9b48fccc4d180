package oracle.imaging.common;

import java.util.HashMap;
import java.util.Map;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.common.logging.TimingLogPoint;

/**
 * Times the steps of the workflow agent (WSDL and WSIL reading, web service calls, workflow
 * sessions, injections per application) as DMS phase events under "/imaging-agents".
 */
public class DMSWorkflowAgentTable {
    private static final String PARENT = "/imaging-agents";
    private static final String TYPE = "IPM Workflow Agent";

    public enum Counter {
        WSIL_PARSER("WSIL Parser"),
        WSDL_READER("WSDL Reader"),
        WEB_SERVICE_INVOKE("Web Service Invoke"),
        INIT_APPL_SESSION("Initialize Application Session"),
        TERMINATE_APPL_SESSION("Terminate Application Session");

        private final String displayName;

        Counter(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private static final Map<String, PhaseEvent> events = new HashMap<String, PhaseEvent>();

    private DMSWorkflowAgentTable() {
    }

    private static TimingLogPoint start(String nounName) {
        PhaseEvent event;
        synchronized (events) {
            // One event per noun name, created on first use under the lock and shared afterwards.
            event = events.get(nounName);
            if (event == null) {
                event = new DMSContainer(PARENT, nounName, TYPE).createPhaseEvent("Operations", "Time spent in " + nounName);
                events.put(nounName, event);
            }
        }
        // Each call returns a new log point that times one step. Callers pass it to stop.
        TimingLogPoint logPoint = new TimingLogPoint(DMSWorkflowAgentTable.class.getName(), nounName);
        logPoint.setPhaseEvent(event);
        logPoint.startPhaseEvent();
        return logPoint;
    }

    /** Starts timing one agent step; stop it with {@link #stop(TimingLogPoint)}. */
    public static TimingLogPoint start(Counter counter) {
        return start(counter.getDisplayName());
    }

    /** Starts timing the injection of a document of the named application into workflow. */
    public static TimingLogPoint startInjection(String applicationName) {
        // One noun per application, for example "Injection Invoices". Slashes in the name become
        // underscores in the noun path.
        return start("Injection " + applicationName);
    }

    public static void stop(TimingLogPoint logPoint) {
        // Accepts null, so callers can stop a step whose start never happened.
        if (logPoint != null)
            logPoint.stopPhaseEvent();
    }
}
