package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.ConstraintMode;
import javax.persistence.ForeignKey;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQuery;
import javax.persistence.OrderColumn;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An input: where the input agent picks up documents to file (the source properties) and how
 * the sections of an input line map to the fields of an application (the mappings).
 */
@Entity(name = "Input")
@DiscriminatorValue("INPUT")
@NamedQuery(name = "Input.findInputsByAppId",
            query = "SELECT i FROM Input i WHERE i.mappings.application.id = :appId AND i.version = (SELECT MAX(i2.version) FROM Input i2 WHERE i2.id = i.id)")
@XmlRootElement(name = "input")
@XmlType(name = "input")
@XmlAccessorType(XmlAccessType.FIELD)
public class Input extends Definition {
    private static final long serialVersionUID = 1L;

    public enum SectionFlag {
        NAME,
        DESCRIPTION,
        PROPERTIES,
        MAPPINGS,
        SOURCE_PROPERTIES,
        PERMISSIONS,
        SECURITY,
        HISTORY
    }

    public enum Ability {
        VIEW,
        MANAGE
    }

    /**
     * The states of an input that can be changed without modifying the definition.
     */
    @XmlType(name = "inputStateFlag")
    public enum StateFlag {
        ONLINE,
        PRIORITY
    }

    @Embedded
    private Properties properties;

    /**
     * Input.findInputsByAppId goes through mappings.application.id, so renaming these fields
     * breaks the query. The query keeps only the highest version of each input id, so older
     * versions of a matching input are never returned.
     */
    @Embedded
    private Mappings mappings;

    @Embedded
    private SourceProperties sourceProperties;

    // The lists of the embedded mappings and source properties are stored at this level; they
    // are copied in before storing and back after loading.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "INPUT_FIELD_MAP", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "INPUT_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "INPUT_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @OrderColumn(name = "MAP_ORDER")
    @XmlTransient
    private List<FieldMap> fieldMaps;

    /**
     * Both collections join on the input id and version, so each version has rows of its own. They
     * load eagerly so they are present when copyListsAfterLoad reads them. Keys longer than 255 or
     * values longer than 2000 characters do not fit the columns. Being a map, it keeps one value
     * per key and no order.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "INPUT_SOURCE_PROPERTY", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "INPUT_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "INPUT_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @MapKeyColumn(name = "PROPERTY_KEY", length = 255)
    @Column(name = "PROPERTY_VALUE", length = 2000)
    @XmlTransient
    private Map<String, String> sourcePropertyValues;

    /**
     * JPA and JAXB both create instances through a no-argument constructor.
     */
    public Input() {
    }

    public Input(String name) {
        super(name);
    }

    public Input(long id) {
        super(id);
    }

    @Override
    public SystemSecurity.SystemArea getDefinitionSecurityArea() {
        return SystemSecurity.SystemArea.INPUTS;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Mappings getMappings() {
        return mappings;
    }

    public void setMappings(Mappings mappings) {
        this.mappings = mappings;
    }

    public SourceProperties getSourceProperties() {
        return sourceProperties;
    }

    public void setSourceProperties(SourceProperties sourceProperties) {
        this.sourceProperties = sourceProperties;
    }

    /**
     * Runs only before an input is first stored. There is no PreUpdate hook in this class, so
     * later edits to primaryMappings or the source property map are not copied by it.
     */
    @PrePersist
    void copyListsForStore() {
        // Fresh collections each time, so the stored rows reflect the sections alone. List order
        // becomes MAP_ORDER, and a null section or list stores no rows. The FieldMap objects are
        // shared with the mappings, not copied.
        fieldMaps = new ArrayList<FieldMap>();
        if (mappings != null && mappings.primaryMappings != null) {
            fieldMaps.addAll(mappings.primaryMappings);
        }
        sourcePropertyValues = new HashMap<String, String>();
        if (sourceProperties != null && sourceProperties.properties != null) {
            sourcePropertyValues.putAll(sourceProperties.properties);
        }
    }

    @PostLoad
    void copyListsAfterLoad() {
        // A section whose own columns are all empty is read back as null; its list still
        // tells that it was there.
        if (mappings == null && !fieldMaps.isEmpty()) {
            mappings = new Mappings();
        }
        if (sourceProperties == null && !sourcePropertyValues.isEmpty()) {
            sourceProperties = new SourceProperties();
        }
        // A section with empty columns and an empty list stays null, so it reads back as absent.
        // The copies below keep later edits to the loaded sections away from the persistent
        // collections until copyListsForStore runs again.
        if (mappings != null) {
            mappings.primaryMappings = new ArrayList<FieldMap>(fieldMaps);
        }
        if (sourceProperties != null) {
            sourceProperties.properties = new HashMap<String, String>(sourcePropertyValues);
        }
    }

    /**
     * Selects sections of an input.
     */
    public static class SectionSet extends BaseSectionSet<SectionFlag> {
        private static final long serialVersionUID = 1L;

        /**
         * Private, so sets are made only through of, all and allExcept.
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

        public static SectionSet allExcept(SectionFlag... flags) {
            return new SectionSet(setExcept(SectionFlag.class, flags));
        }
    }

    /**
     * General settings of an input: whether the agent processes it and with which priority.
     */
    @Embeddable
    @XmlType(name = "inputProperties")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Properties implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Kept in a one-digit number column. Being primitives, a fresh Properties is offline with
         * priority 0.
         */
        @Column(name = "INPUT_ONLINE", columnDefinition = "NUMBER(1)")
        private boolean online;

        @Column(name = "INPUT_PRIORITY")
        private int priority;

        public Properties() {
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }

    /**
     * The target application of an input and how input sections map to its fields. The file
     * input section names the section that holds the document file.
     */
    @Embeddable
    @XmlType(name = "inputMappings")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Mappings implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Renamed to INPUT_APP_ID and INPUT_APP_NAME so the application's id and name get columns
         * of their own in the input's table.
         */
        @Embedded
        @AttributeOverrides({
            @AttributeOverride(name = "id", column = @Column(name = "INPUT_APP_ID")),
            @AttributeOverride(name = "name", column = @Column(name = "INPUT_APP_NAME")) })
        private NameId application;

        @Column(name = "FILE_INPUT_SECTION", length = 255)
        private String fileInputSection;

        /**
         * Not stored by JPA itself; copyListsForStore and copyListsAfterLoad carry it through
         * fieldMaps. Unlike fieldMaps it is not XmlTransient, so XML carries the mappings here.
         */
        @Transient
        private List<FieldMap> primaryMappings = new ArrayList<FieldMap>();

        public Mappings() {
        }

        public NameId getApplication() {
            return application;
        }

        public void setApplication(NameId application) {
            this.application = application;
        }

        public String getFileInputSection() {
            return fileInputSection;
        }

        /**
         * Returns the list itself, so adding to it changes the mappings. A stored input picks that
         * up only through copyListsForStore.
         */
        public List<FieldMap> getPrimaryMappings() {
            return primaryMappings;
        }

        /**
         * True when no application field is mapped.
         */
        public boolean isEmpty() {
            return primaryMappings == null || primaryMappings.isEmpty();
        }

        /**
         * The mapping of an application field, or null when the field is not mapped.
         */
        public FieldMap getMappingIfExists(Application.FieldDefinition field) {
            // field must not be null. Matching uses NameId.equals on the field's NameId; when a
            // field is mapped twice, the first map in list order wins.
            if (primaryMappings != null) {
                NameId fieldId = field.toNameId();
                for (FieldMap map : primaryMappings) {
                    // equals is called on fieldId, so a map without an application field is
                    // skipped instead of throwing.
                    if (fieldId.equals(map.getApplicationField())) {
                        return map;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Maps one input section to an application field; with useDefault the field gets its
     * default value when the section is empty. The date format is the pattern of date values.
     */
    @Embeddable
    @XmlType(name = "fieldMap")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FieldMap implements Serializable {
        private static final long serialVersionUID = 1L;

        @Column(name = "INPUT_SECTION", length = 255)
        private String inputSection;

        @Embedded
        @AttributeOverrides({
            // Renamed to FIELD_ID and FIELD_NAME in the INPUT_FIELD_MAP rows.
            @AttributeOverride(name = "id", column = @Column(name = "FIELD_ID")),
            @AttributeOverride(name = "name", column = @Column(name = "FIELD_NAME")) })
        private NameId applicationField;

        @Column(name = "USE_DEFAULT", columnDefinition = "NUMBER(1)")
        private boolean useDefault;

        /**
         * At most 100 characters of pattern fit the column.
         */
        @Column(name = "DATE_FORMAT", length = 100)
        private String dateFormat;

        public FieldMap() {
        }

        public String getInputSection() {
            return inputSection;
        }

        public NameId getApplicationField() {
            return applicationField;
        }

        public void setApplicationField(NameId applicationField) {
            this.applicationField = applicationField;
        }

        public boolean getUseDefault() {
            return useDefault;
        }

        public String getDateFormat() {
            return dateFormat;
        }

        @Override
        public String toString() {
            // A null section or field prints as "null", e.g. "null -> null" for an empty map.
            return inputSection + " -> " + applicationField;
        }
    }

    /**
     * Where the input comes from: the input source (e.g. "CSV Input Source"), the data source
     * (a file mask), a sample file, and settings of the source such as "Delimiter" and
     * "InputFileEncoding".
     */
    @Embeddable
    @XmlType(name = "sourceProperties")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SourceProperties implements Serializable {
        private static final long serialVersionUID = 1L;

        @Column(name = "INPUT_SOURCE", length = 255)
        private String inputSource;

        @Column(name = "DATA_SOURCE", length = 1000)
        private String dataSource;

        @Column(name = "DATA_SAMPLE", length = 1000)
        private String dataSample;

        /**
         * Not stored by JPA itself; it travels through sourcePropertyValues, and
         * copyListsAfterLoad replaces it with a new HashMap on load.
         */
        @Transient
        private HashMap<String, String> properties = new HashMap<String, String>();

        public SourceProperties() {
        }

        public String getInputSource() {
            return inputSource;
        }

        public String getDataSource() {
            return dataSource;
        }

        public String getDataSample() {
            return dataSample;
        }

        /**
         * Returns null both when the key is absent and when the map is null, and also for a stored
         * null value; these cases are not told apart.
         */
        public String getProperty(String key) {
            return properties == null ? null : properties.get(key);
        }
    }

    /**
     * A change of one state of an input: a Boolean for ONLINE, an Integer for PRIORITY.
     */
    @XmlType(name = "stateUpdate")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateUpdate implements Serializable {
        private static final long serialVersionUID = 1L;

        private StateFlag field;
        /**
         * Typed Object: nothing in this class checks that the value fits the flag.
         */
        private Object value;

        public StateUpdate() {
        }

        public StateUpdate(StateFlag field, Object value) {
            this.field = field;
            this.value = value;
        }

        public StateFlag getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }
    }
}
