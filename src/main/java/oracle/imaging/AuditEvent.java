/*
 * Records one audited action as a JPA entity that is also mapped to XML: the subject id, event
 * type, acting user name, creation time, up to three free-text parameters and an ordered list of
 * key and value properties. Event ids come from a table-backed sequence, properties go to a
 * collection table keyed by the event id, and AuditEvent.Find returns a subject's events oldest
 * first. Each constructor chains to the no-argument one, so every new event is stamped with the
 * current time.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.ConstraintMode;
import javax.persistence.ForeignKey;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQuery;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of an audit history: what happened to a subject (definition, document or system
 * setting), who did it and when.
 */
@Entity(name = "AuditEvent")
@Table(name = "AUDIT_EVENT")
@NamedQuery(name = "AuditEvent.Find",
            query = "SELECT a FROM AuditEvent a WHERE a.subjectId = :subjectId ORDER BY a.date, a.eventId")
@TableGenerator(name = "SEQ_AUDITEVENT", table = "IPM_SEQUENCE", pkColumnName = "SEQ_NAME",
                valueColumnName = "SEQ_COUNT", pkColumnValue = "SEQ_AUDITEVENT", allocationSize = 1)
@XmlType(name = "auditEvent")
@XmlAccessorType(XmlAccessType.FIELD)
public class AuditEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored by constant name in EVENT_TYPE, which holds up to 40 characters.
     */
    @XmlType(name = "auditEventType")
    public enum Type {
        DEFINITION_CREATE,
        DEFINITION_MODIFY,
        DEFINITION_DELETE,
        MBEAN_MODIFIED,
        ANNOTATION_MODIFIED,
        DOCUMENT_CREATE,
        DOCUMENT_VERSION,
        DOCUMENT_RETRIEVE,
        DOCUMENT_MODIFY_METADATA,
        DOCUMENT_DELETE,
        DOCUMENT_COPY,
        DOCUMENT_MOVE,
        DOCUMENT_MIGRATE,
        WORKFLOW_INJECT
    }

    /**
     * Keys of Property, stored by constant name in at most 20 characters.
     */
    @XmlType(name = "auditEventPropertyKey")
    public enum PropertyKey {
        ID,
        NAME
    }

    /**
     * Taken from the SEQ_AUDITEVENT row of IPM_SEQUENCE with allocationSize 1, so each new event
     * reads and advances the counter by one; AuditEvent.Find uses it to order events that share a
     * date.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "SEQ_AUDITEVENT")
    @Column(name = "EVENT_ID")
    @XmlTransient
    private long eventId;

    /**
     * The id matched by :subjectId in AuditEvent.Find.
     */
    @Column(name = "SUBJECT_ID")
    private long subjectId;

    @Enumerated(EnumType.STRING)
    @Column(name = "EVENT_TYPE", length = 40)
    private Type type;

    /**
     * Null when the event was built without a user, as for system events.
     */
    @Column(name = "USER_NAME", length = 255)
    private String userName;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVENT_DATE")
    private Date date;

    /**
     * Holds the document id for document events and the first parameter for system events.
     */
    @Column(name = "PARAM1", length = 1000)
    private String param1;

    @Column(name = "PARAM2", length = 1000)
    private String param2;

    @Column(name = "PARAM3", length = 1000)
    private String param3;

    /**
     * Rows of AUDIT_EVENT_PROPERTY joined by EVENT_ID, in PROPERTY_ORDER; starts empty so the
     * constructors can add to it.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "AUDIT_EVENT_PROPERTY", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = @JoinColumn(name = "EVENT_ID"))
    @OrderColumn(name = "PROPERTY_ORDER")
    private List<Property> properties = new ArrayList<Property>();

    /**
     * The event date is the moment of construction unless setDate changes it.
     */
    public AuditEvent() {
        this.date = new Date();
    }

    /**
     * An event done by a user, with optional properties.
     */
    public AuditEvent(long subjectId, Type type, SecurityMember user, List<Property> properties) {
        this();
        this.subjectId = subjectId;
        this.type = type;
        this.userName = user == null ? null : user.getName();
        // The given properties are copied into this event's own list, so later changes to the
        // caller's list do not reach the event; a null list leaves it empty.
        if (properties != null) {
            this.properties.addAll(properties);
        }
    }

    /**
     * An event done by a user on a document.
     */
    public AuditEvent(long subjectId, Type type, SecurityMember user, String documentId, List<Property> properties) {
        this(subjectId, type, user, properties);
        // The document id goes to param1; param2 and param3 stay null.
        this.param1 = documentId;
    }

    /**
     * A system event described by up to three parameters.
     */
    public AuditEvent(long subjectId, Type type, String param1, String param2, String param3) {
        // A system event has no user name and no properties.
        this();
        this.subjectId = subjectId;
        this.type = type;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    /**
     * Unlike the constructors, keeps the given list itself rather than a copy.
     */
    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    /**
     * A named value of an event, e.g. the id and name of the document.
     */
    @Embeddable
    @XmlType(name = "auditEventProperty")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Property implements Serializable {
        private static final long serialVersionUID = 1L;

        @Enumerated(EnumType.STRING)
        @Column(name = "PROPERTY_KEY", length = 20)
        private PropertyKey key;

        @Column(name = "PROPERTY_VALUE", length = 1000)
        private String value;

        public Property() {
        }

        public Property(PropertyKey key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
