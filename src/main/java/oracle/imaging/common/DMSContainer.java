package oracle.imaging.common;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;

/**
 * A named node of imaging metrics (a DMS noun) under one of the imaging trees
 * ("/imaging-server", "/imaging-activity", "/imaging-agents"), holding its sensors.
 */
public class DMSContainer {
    /** noun type of the content server requests timed by UcmRequest */
    public static final String TABLENAME_IMAGING_UCMREQUEST = "IPM UCM Request";

    private final Noun noun;

    /**
     * @param parentPath path of the parent noun, e.g. "/imaging-server"
     * @param name name of this noun under the parent
     * @param type noun type, which groups nouns of the same kind into one metric table
     */
    public DMSContainer(String parentPath, String name, String type) {
        // Slashes in the name become underscores so the name adds no extra path level. "a/b" under
        // "/imaging-server" becomes "/imaging-server/a_b".
        noun = Noun.create(parentPath + "/" + name.replace('/', '_'), type);
    }

    /** @return a sensor timing a phase, e.g. one operation */
    public PhaseEvent createPhaseEvent(String name, String description) {
        return PhaseEvent.create(noun, name, description);
    }

    /** @return a sensor counting occurrences */
    public Event createEvent(String name, String description) {
        return Event.create(noun, name, description);
    }
}
