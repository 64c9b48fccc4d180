package oracle.imaging.common.logging;

import oracle.dms.instrument.PhaseEvent;

/**
 * A LogPoint that may also time a DMS phase event: set the event, start it, and stop it again
 * when the timed work is done.
 */
public class TimingLogPoint extends LogPoint {
    /**
     * When no phase event is set, starting and stopping do nothing.
     */
    private PhaseEvent phaseEvent;
    private long phaseToken;
    private boolean started;

    public TimingLogPoint() {
        super();
    }

    public TimingLogPoint(String className, String methodName) {
        super(className, methodName);
    }

    public void setPhaseEvent(PhaseEvent phaseEvent) {
        this.phaseEvent = phaseEvent;
    }

    /** Starts the phase event set on this point; does nothing without one. */
    public void startPhaseEvent() {
        if (phaseEvent != null) {
            // Stop needs the token that start returned, so it is kept for the matching stop.
            phaseToken = phaseEvent.start();
            started = true;
        }
    }

    /** Stops the phase event started on this point; a second stop does nothing. */
    public void stopPhaseEvent() {
        if (phaseEvent != null && started) {
            // The flag is cleared before stopping, so a second call does nothing even when the
            // first stop throws.
            started = false;
            phaseEvent.stop(phaseToken);
        }
    }
}
