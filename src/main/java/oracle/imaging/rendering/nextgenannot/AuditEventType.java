package oracle.imaging.rendering.nextgenannot;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Kinds of change recorded on an annotation.
 */
@XmlEnum
public enum AuditEventType {
    /**
     * In XML the values are the constant names, e.g. "CREATED".
     */
    CREATED, MODIFIED
}
