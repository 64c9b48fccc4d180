package oracle.imaging.rendering.nextgenannot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A change to an annotation: its kind, who made it and when (as text, e.g.
 * "Tue Mar 05 14:07:09 UTC 2019").
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AuditEvent {

    /**
     * Fields are filled only from XML attributes. With no setters, a missing attribute leaves
     * null.
     */
    @XmlAttribute
    protected AuditEventType type;

    @XmlAttribute
    protected String createdBy;

    /**
     * Kept as text and never parsed, so comparing two values compares text.
     */
    @XmlAttribute
    protected String createdOn;

    public AuditEventType getType() {
        return type;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedOn() {
        return createdOn;
    }
}
