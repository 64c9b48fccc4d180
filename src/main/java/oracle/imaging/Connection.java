/*
 * Holds a connection definition: an embedded type plus a map of named detail settings. The details
 * live in a transient Details object. Just before the connection is stored, a callback copies them
 * into detailValues, which is mapped to table CONNECTION_DETAIL and keyed by the connection's id
 * and version. After loading, a second callback rebuilds the Details object from that map.
 * SectionSet names which parts of a connection a caller wants.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.ConstraintMode;
import javax.persistence.ForeignKey;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A connection to a repository or to a workflow server. Its details are named settings such as
 * "repository.type", "repository.machine" or "bpel.csf.key".
 */
@Entity(name = "Connection")
@DiscriminatorValue("CONNECTION")
@XmlRootElement(name = "connection")
@XmlType(name = "connection")
@XmlAccessorType(XmlAccessType.FIELD)
public class Connection extends Definition {
    private static final long serialVersionUID = 1L;

    @XmlType(name = "connectionType")
    public enum ConnectionType {
        REPOSITORY,
        /**
         * Both WORKFLOW and BPEL stay in the enum, so stored or parsed values of either name
         * remain valid.
         */
        WORKFLOW,
        /** Former name of WORKFLOW, still found in older definitions. */
        BPEL
    }

    public enum SectionFlag {
        NAME,
        DESCRIPTION,
        PROPERTIES,
        DETAILS,
        PERMISSIONS,
        SECURITY,
        HISTORY
    }

    /**
     * The filter that ConnectionService.listConnections takes.
     */
    public enum Ability {
        VIEW,
        MANAGE,
        REPOSITORY,
        WORKFLOW
    }

    /**
     * Its type goes into column CONNECTION_TYPE of the definition row itself.
     */
    @Embedded
    private Properties properties;

    /**
     * Not mapped: it reaches the database only through detailValues, by way of the callbacks
     * below.
     */
    @Transient
    private Details details;

    // The details are stored at this level; they are copied in before storing and back after
    // loading.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CONNECTION_DETAIL", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "CONNECTION_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "CONNECTION_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @MapKeyColumn(name = "DETAIL_KEY", length = 255)
    @Column(name = "DETAIL_VALUE", length = 2000)
    @XmlTransient
    private Map<String, String> detailValues;

    public Connection() {
    }

    public Connection(String name) {
        super(name);
    }

    public Connection(long id) {
        super(id);
    }

    @Override
    public SystemSecurity.SystemArea getDefinitionSecurityArea() {
        return SystemSecurity.SystemArea.CONNECTIONS;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * The details, bound to the id of this connection.
     */
    public Details getDetails() {
        // Rebinds the id on every call, so Details taken from another connection report this
        // connection's id. Before the connection is stored, that id is 0.
        if (details != null) {
            details.connectionId = getId();
        }
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    /**
     * The value of a detail, the key compared without regard to case; null when the detail is
     * not set.
     */
    public String findDetailValue(String key) {
        if (details == null) {
            return null;
        }
        // An exact match is tried first; the scan below runs only when it returns null. For
        // example, a key stored as "Repository.Type" and asked for as "repository.type" misses
        // here and is found by the scan. If several keys differ only in case, the HashMap's
        // iteration order decides which one wins.
        String value = details.get(key);
        if (value == null) {
            for (Map.Entry<String, String> entry : details.details.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    return entry.getValue();
                }
            }
        }
        return value;
    }

    @PrePersist
    void copyDetailsForStore() {
        // A fresh map on every store, so details removed since the last store do not carry over;
        // with null details, no detail rows are written.
        detailValues = new HashMap<String, String>();
        if (details != null) {
            detailValues.putAll(details.details);
        }
    }

    @PostLoad
    void copyDetailsAfterLoad() {
        // Always builds a Details object, so a loaded connection has non-null details even with no
        // rows; its connectionId stays 0 until getDetails is called.
        details = new Details();
        if (detailValues != null) {
            details.details.putAll(detailValues);
        }
    }

    /**
     * Selects sections of a connection.
     */
    public static class SectionSet extends BaseSectionSet<SectionFlag> {
        private static final long serialVersionUID = 1L;

        /**
         * Private, so sets are made only through the three factories below.
         */
        private SectionSet(EnumSet<SectionFlag> sections) {
            super(sections);
        }

        public static SectionSet of(SectionFlag... flags) {
            return new SectionSet(setOf(SectionFlag.class, flags));
        }

        public static SectionSet all() {
            return new SectionSet(EnumSet.allOf(SectionFlag.class));
        }

        /**
         * For example, allExcept(HISTORY) selects the six other sections.
         */
        public static SectionSet allExcept(SectionFlag... flags) {
            return new SectionSet(setExcept(SectionFlag.class, flags));
        }
    }

    /**
     * General settings of a connection: its type.
     */
    @Embeddable
    @XmlType(name = "connectionProperties")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Properties implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Stored as the enum name, which has to fit in 20 characters.
         */
        @Enumerated(EnumType.STRING)
        @Column(name = "CONNECTION_TYPE", length = 20)
        private ConnectionType connectionType;

        public Properties() {
        }

        public Properties(ConnectionType connectionType) {
            this.connectionType = connectionType;
        }

        public ConnectionType getType() {
            return connectionType;
        }

        public void setType(ConnectionType connectionType) {
            this.connectionType = connectionType;
        }
    }

    /**
     * The named settings of a connection. Works like a map of strings; the key set is a live
     * view.
     */
    @XmlType(name = "connectionDetails")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Details implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Keys are case-sensitive here; only findDetailValue compares them without regard to case.
         */
        private HashMap<String, String> details = new HashMap<String, String>();

        /**
         * Left out of XML and not stored; it is filled only by Connection.getDetails.
         */
        @XmlTransient
        private long connectionId;

        public Details() {
        }

        public String get(String key) {
            return details.get(key);
        }

        public String put(String key, String value) {
            return details.put(key, value);
        }

        public String remove(String key) {
            return details.remove(key);
        }

        public boolean containsKey(String key) {
            return details.containsKey(key);
        }

        /**
         * Removing a key from the returned set also removes that detail.
         */
        public Set<String> keySet() {
            return details.keySet();
        }

        public int size() {
            return details.size();
        }

        /**
         * The id of the connection the details belong to; 0 for a connection not yet stored.
         */
        public long getConnectionId() {
            return connectionId;
        }

        /**
         * An independent copy, bound to the same connection.
         */
        public Details getDetailsCopy() {
            Details copy = new Details();
            // The map is copied, so changing the copy leaves this object unchanged; the strings
            // themselves are shared.
            copy.details.putAll(details);
            copy.connectionId = connectionId;
            return copy;
        }
    }
}
