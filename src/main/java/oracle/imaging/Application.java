/*
 * Models an application as a versioned Definition that is stored through JPA and mapped to XML
 * through JAXB. Its general properties and its workflow and lifecycle settings are embedded in the
 * definition row. Its field definitions, storage stages and payload items go to three collection
 * tables keyed by the definition id and version. Before the first store, copyListsForStore copies
 * the lists held inside the embedded objects out to entity-level mirror lists and turns each pick
 * list into text; after each load, copyListsAfterLoad reverses both steps. Document security and
 * the caller's document permissions are transient and are carried in and out separately.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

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
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OrderColumn;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An application: the definition of a class of documents, their fields, where they are stored,
 * who may work with them and the workflow they are submitted to.
 */
@Entity(name = "Application")
@DiscriminatorValue("APPLICATION")
@NamedQueries({
    // Finds a field definition by application id and field id; since every stored version of the
    // application matches, ORDER BY a.version DESC puts the newest version's field first.
    @NamedQuery(name = "AppFieldDefinition.FindFieldType",
                query = "SELECT f FROM Application a JOIN a.fieldDefinitions f WHERE a.id = :appId AND f.id = :id ORDER BY a.version DESC")
})
@XmlRootElement(name = "application")
@XmlType(name = "application")
@XmlAccessorType(XmlAccessType.FIELD)
public class Application extends Definition {
    private static final long serialVersionUID = 1L;

    // Names the sections that a SectionSet selects; ApplicationService takes a SectionSet when it
    // gets or modifies applications.
    public enum SectionFlag {
        NAME,
        DESCRIPTION,
        PROPERTIES,
        FIELDDEFINITIONS,
        SECURITY,
        PERMISSIONS,
        DOCUMENTSECURITY,
        DOCUMENTPERMISSIONS,
        LIFECYCLEPOLICY,
        WORKFLOWCONFIG,
        HISTORY
    }

    // The ability passed to ApplicationService.listApplications.
    public enum Ability {
        VIEW,
        MANAGE
    }

    // Embedded, so its columns live in the definition row itself.
    @Embedded
    private Properties properties;

    // Stored in APP_FIELD_DEFINITION, one row per field tied to this application's id and version,
    // with FIELD_ORDER keeping the list order; no database foreign key is declared, and the list
    // is read together with the application.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "APP_FIELD_DEFINITION", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "APP_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "APP_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @OrderColumn(name = "FIELD_ORDER")
    private List<FieldDefinition> fieldDefinitions;

    // Only its own columns live in the definition row; its stage list is stored through
    // storageStages.
    @Embedded
    private LifecyclePolicy lifecyclePolicy;

    // Only its own columns live in the definition row; its payload mapping is stored through
    // payloadItems.
    @Embedded
    private WorkflowConfig workflowConfig;

    // The lists of the embedded lifecycle policy and workflow configuration are stored at this
    // level; they are copied in before storing and back after loading.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "APP_STORAGE_STAGE", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "APP_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "APP_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @OrderColumn(name = "STAGE_ORDER")
    @XmlTransient
    private List<StorageStage> storageStages;

    // Mirror of the workflow configuration's payload mapping in APP_PAYLOAD_ITEM, kept in
    // ITEM_ORDER; it is left out of XML because the mapping already appears inside workflowConfig.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "APP_PAYLOAD_ITEM", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "APP_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "APP_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @OrderColumn(name = "ITEM_ORDER")
    @XmlTransient
    private List<WorkflowConfig.PayloadItem> payloadItems;

    // Not part of the application row: each item is its own DocumentSecurity entity in
    // DOCUMENT_SECURITY, so this list is filled and stored separately.
    @Transient
    private List<DocumentSecurity> documentSecurity;

    // Transient, so it is never written to the application row.
    @Transient
    private Document.Permissions documentPermissions;

    // No-argument constructor that JPA and JAXB use to create instances.
    public Application() {
    }

    public Application(String name) {
        super(name);
    }

    @Override
    public SystemSecurity.SystemArea getDefinitionSecurityArea() {
        return SystemSecurity.SystemArea.APPLICATIONS;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public List<FieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public void setFieldDefinitions(List<FieldDefinition> fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
    }

    public LifecyclePolicy getLifecyclePolicy() {
        return lifecyclePolicy;
    }

    public void setLifecyclePolicy(LifecyclePolicy lifecyclePolicy) {
        this.lifecyclePolicy = lifecyclePolicy;
    }

    public WorkflowConfig getWorkflowConfig() {
        return workflowConfig;
    }

    public void setWorkflowConfig(WorkflowConfig workflowConfig) {
        this.workflowConfig = workflowConfig;
    }

    /**
     * The document security items, or null when not loaded. Like the definition security, each
     * item is bound to the id and version of this application.
     */
    public List<DocumentSecurity> getDocumentSecurity() {
        // The binding is redone on every call, so items the caller adds after loading still carry
        // the current id and version that DocumentSecurityKey needs; the items in the list are
        // changed in place.
        if (documentSecurity != null) {
            for (DocumentSecurity item : documentSecurity) {
                item.id = getId();
                item.version = version;
            }
        }
        return documentSecurity;
    }

    public void setDocumentSecurity(List<DocumentSecurity> documentSecurity) {
        this.documentSecurity = documentSecurity;
    }

    /**
     * The current user's permissions on the documents of the application, or null when not
     * loaded.
     */
    public Document.Permissions getDocumentPermissions() {
        return documentPermissions;
    }

    public void setDocumentPermissions(Document.Permissions documentPermissions) {
        this.documentPermissions = documentPermissions;
    }

    /**
     * Drops what ties the application to its stored row (the row binding of its security items),
     * so that it can be written out as a stand-alone document.
     */
    public void removeParentReferences() {
        // Reads the documentSecurity field directly rather than through its getter, which would
        // first bind the items again.
        unbind(getSecurity());
        unbind(documentSecurity);
    }

    // Sets id and version to 0 on definition and document security items; any other kind of
    // BaseSecurity is left as it is, and a null collection does nothing.
    private static void unbind(Collection<? extends BaseSecurity> items) {
        if (items != null) {
            for (BaseSecurity item : items) {
                if (item instanceof Definition.Security) {
                    ((Definition.Security) item).id = 0;
                    ((Definition.Security) item).version = 0;
                } else if (item instanceof DocumentSecurity) {
                    ((DocumentSecurity) item).id = 0;
                    ((DocumentSecurity) item).version = 0;
                }
            }
        }
    }

    // Runs before the application is first persisted. The mirror lists are rebuilt from scratch
    // each time, so a stage or payload item removed from the embedded list is not stored; a
    // missing lifecycle policy or workflow configuration gives an empty mirror and so no rows.
    @PrePersist
    void copyListsForStore() {
        storageStages = new ArrayList<StorageStage>();
        if (lifecyclePolicy != null && lifecyclePolicy.storagePolicy != null) {
            storageStages.addAll(lifecyclePolicy.storagePolicy);
        }
        payloadItems = new ArrayList<WorkflowConfig.PayloadItem>();
        if (workflowConfig != null && workflowConfig.payloadMapping != null) {
            payloadItems.addAll(workflowConfig.payloadMapping);
        }
        if (fieldDefinitions != null) {
            for (FieldDefinition field : fieldDefinitions) {
                field.storePickList();
            }
        }
    }

    // Example: an application stored with two storage stages and no supporting content volume
    // reads back lifecyclePolicy as null; storageStages holds two entries, so a new
    // LifecyclePolicy is made and given a copy of both. The embedded lists are new copies, so
    // later changes to them do not reach the mirror lists until the next store. The isEmpty checks
    // expect the provider to give empty lists, not null, for sections without rows.
    @PostLoad
    void copyListsAfterLoad() {
        // A section whose own columns are all empty is read back as null; its list still
        // tells that it was there.
        if (lifecyclePolicy == null && !storageStages.isEmpty()) {
            lifecyclePolicy = new LifecyclePolicy();
        }
        if (lifecyclePolicy != null) {
            lifecyclePolicy.storagePolicy = new ArrayList<StorageStage>(storageStages);
        }
        if (workflowConfig == null && !payloadItems.isEmpty()) {
            workflowConfig = new WorkflowConfig();
        }
        if (workflowConfig != null) {
            workflowConfig.payloadMapping = new ArrayList<WorkflowConfig.PayloadItem>(payloadItems);
        }
        // Pick lists are parsed last; each value needs the field's type, which is read with the
        // field row.
        if (fieldDefinitions != null) {
            for (FieldDefinition field : fieldDefinitions) {
                field.loadPickList();
            }
        }
    }

    /**
     * Selects sections of an application.
     */
    public static class SectionSet extends BaseSectionSet<SectionFlag> {
        private static final long serialVersionUID = 1L;

        /**
         * Private, so section sets are only made through the factory methods below.
         */
        private SectionSet(EnumSet<SectionFlag> sections) {
            super(sections);
        }

        /**
         * Selects the listed sections; the flags are turned into an EnumSet by
         * BaseSectionSet.setOf.
         */
        public static SectionSet of(SectionFlag... flags) {
            return new SectionSet(setOf(SectionFlag.class, flags));
        }

        /**
         * Selects every SectionFlag, HISTORY included.
         */
        public static SectionSet all() {
            return new SectionSet(EnumSet.allOf(SectionFlag.class));
        }

        /**
         * Built by BaseSectionSet.setExcept from the listed flags.
         */
        public static SectionSet allExcept(SectionFlag... flags) {
            return new SectionSet(setExcept(SectionFlag.class, flags));
        }
    }

    /**
     * General settings of an application. nextFieldId is the id the next new field receives.
     */
    @Embeddable
    @XmlType(name = "applicationProperties")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Properties implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The REPOSITORY_ prefix keeps this NameId's columns apart from the workflow connection's,
         * which is embedded in the same row with WF_CONNECTION_ columns.
         */
        @Embedded
        @AttributeOverrides({
            @AttributeOverride(name = "id", column = @Column(name = "REPOSITORY_ID")),
            @AttributeOverride(name = "name", column = @Column(name = "REPOSITORY_NAME")) })
        private NameId repository;

        /**
         * Booleans map to NUMBER(1) columns.
         */
        @Column(name = "FULL_TEXT_SEARCH", columnDefinition = "NUMBER(1)")
        private boolean fullTextSearch;

        @Column(name = "FAST_CHECKIN", columnDefinition = "NUMBER(1)")
        private boolean fastCheckIn;

        /**
         * Package-private with no accessor here; a new application starts at 1.
         */
        @Column(name = "NEXT_FIELD_ID")
        long nextFieldId = 1;

        public Properties() {
        }

        public NameId getRepository() {
            return repository;
        }

        public void setRepository(NameId repository) {
            this.repository = repository;
        }

        public boolean isFullTextSearch() {
            return fullTextSearch;
        }

        public void setFullTextSearch(boolean fullTextSearch) {
            this.fullTextSearch = fullTextSearch;
        }

        public boolean isFastCheckIn() {
            return fastCheckIn;
        }

        public void setFastCheckIn(boolean fastCheckIn) {
            this.fastCheckIn = fastCheckIn;
        }
    }

    /**
     * A field of the documents of an application. The default value and the pick list values
     * are kept in their text form (dates in ISO 8601) and read in the Java form of the field
     * type.
     */
    @Embeddable
    @XmlType(name = "fieldDefinition")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FieldDefinition extends BaseId {
        private static final long serialVersionUID = 1L;

        /**
         * The field's id within the application, compared with :id by the FindFieldType query.
         */
        @Column(name = "FIELD_ID")
        private long id;

        @Column(name = "FIELD_NAME", length = 50)
        private String name;

        /**
         * Stored as the enum constant's name, at most 10 characters.
         */
        @Enumerated(EnumType.STRING)
        @Column(name = "FIELD_TYPE", length = 10)
        private FieldType type;

        @Column(name = "FIELD_LENGTH")
        private int length;

        @Column(name = "FIELD_SCALE")
        private int scale;

        @Column(name = "REQUIRED", columnDefinition = "NUMBER(1)")
        private boolean required;

        @Column(name = "INDEXED", columnDefinition = "NUMBER(1)")
        private boolean indexed;

        /**
         * Raw text as entered; getDefaultValue converts it on each call.
         */
        @Column(name = "DEFAULT_VALUE", length = 1000)
        private String defaultValue;

        /**
         * Not a column; storePickList and loadPickList translate it to and from pickListValues.
         */
        @Transient
        private PickList pickList;

        /**
         * Large text column holding the escaped pick list; left out of XML, where pickList is
         * written instead.
         */
        @Lob
        @Column(name = "PICKLIST")
        @XmlTransient
        private String pickListValues;

        public FieldDefinition() {
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public FieldType getType() {
            return type;
        }

        public int getLength() {
            return length;
        }

        public int getScale() {
            return scale;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isIndexed() {
            return indexed;
        }

        /**
         * The default value in the Java form of the field type (String, Long, BigDecimal, Date;
         * a Timestamp for DATETIME), or null when there is none; text that is not of the field
         * type is returned as it is, for the validators to report.
         */
        public Object getDefaultValue() {
            Object value;
            try {
                // TypedValue.convert parses the text for the field type; when it rejects the text
                // with IllegalArgumentException the raw string comes back, so callers may get a
                // String for any field type.
                value = TypedValue.convert(type, defaultValue);
            } catch (IllegalArgumentException e) {
                return defaultValue;
            }
            // A DATETIME value is rewrapped as a java.sql.Timestamp holding the same millisecond
            // instant; other types keep the value convert returned.
            if (type == FieldType.DATETIME && value instanceof java.util.Date) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            return value;
        }

        public PickList getPickList() {
            return pickList;
        }

        /**
         * Pick list values are stored one per line; a backslash escapes line breaks and itself.
         */
        void storePickList() {
            // A null pick list stores null, while an empty one stores an empty string, which
            // loadPickList reads back as an empty PickList.
            if (pickList == null) {
                pickListValues = null;
                return;
            }
            StringBuilder text = new StringBuilder();
            // Items that are null or have no string value are dropped. The backslash is escaped
            // first, so the backslashes added for line breaks are not doubled: the value a\b,
            // newline, x is stored as a\\b\nx followed by a real newline.
            for (TypedValue item : pickList) {
                if (item != null && item.getStringValue() != null) {
                    text.append(item.getStringValue().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"))
                        .append('\n');
                }
            }
            // Every item, the last one too, ends with a newline, which is what loadPickList splits
            // on.
            pickListValues = text.toString();
        }

        /**
         * Reverses storePickList: a backslash takes the next character, with n and r meaning a
         * line break and a carriage return and anything else kept as itself, and a bare newline
         * ends an item. Tracing a\\b\nx plus a newline gives the single item a\b, newline, x. A
         * backslash at the very end is kept literally, and text after the last newline is not
         * added.
         */
        void loadPickList() {
            if (pickListValues == null) {
                pickList = null;
                return;
            }
            pickList = new PickList();
            StringBuilder item = new StringBuilder();
            for (int i = 0; i < pickListValues.length(); i++) {
                char c = pickListValues.charAt(i);
                if (c == '\\' && i + 1 < pickListValues.length()) {
                    char next = pickListValues.charAt(++i);
                    item.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
                } else if (c == '\n') {
                    // Each item is typed with this field's type, so type must already be set when
                    // this runs.
                    pickList.add(new TypedValue(type, item.toString()));
                    item.setLength(0);
                } else {
                    item.append(c);
                }
            }
        }
    }

    /**
     * Security item of the documents of an application, stored per application version.
     */
    @Entity(name = "Application$DocumentSecurity")
    @Table(name = "DOCUMENT_SECURITY")
    @IdClass(DocumentSecurity.DocumentSecurityKey.class)
    @NamedQueries({
        // Find reads the items of one application version; Delete removes the items of every
        // version of the definition id.
        @NamedQuery(name = "DocumentSecurity.Find",
                    query = "SELECT s FROM Application$DocumentSecurity s WHERE s.id = :definitionId AND s.version = :definitionVersion"),
        @NamedQuery(name = "DocumentSecurity.Delete",
                    query = "DELETE FROM Application$DocumentSecurity s WHERE s.id = :definitionId")
    })
    @XmlType(name = "documentSecurity")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DocumentSecurity extends BaseSecurity implements Comparable<DocumentSecurity> {
        private static final long serialVersionUID = 1L;

        // With version, binds the item to one application row; left out of XML, set by
        // Application.getDocumentSecurity and cleared by removeParentReferences.
        @Id
        @Column(name = "DEFINITION_ID")
        @XmlTransient
        long id;

        @Id
        @Column(name = "DEFINITION_VERSION")
        @XmlTransient
        long version;

        // Embedded, so the permission flags are columns of the DOCUMENT_SECURITY row.
        @Embedded
        private Document.Permissions permissions;

        public DocumentSecurity() {
        }

        public DocumentSecurity(SecurityMember member, Document.Permissions permissions) {
            super(member);
            this.permissions = permissions;
        }

        // Shorthand that builds the permission set from the fullPermissions flag through
        // Document.Permissions.
        public DocumentSecurity(SecurityMember member, boolean fullPermissions) {
            this(member, new Document.Permissions(fullPermissions));
        }

        @Override
        public Document.Permissions getPermissions() {
            return permissions;
        }

        public void setPermissions(Document.Permissions permissions) {
            this.permissions = permissions;
        }

        // Orders items by security member, as BaseSecurity.compareMember defines.
        public int compareTo(DocumentSecurity other) {
            return compareMember(other);
        }

        /**
         * Primary key of a document security item.
         */
        public static class DocumentSecurityKey implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * JPA matches these fields by name and type with the entity's key attributes: id and
             * version declared above, name and type from its superclass.
             */
            long id;
            long version;
            String name;
            SecurityMember.Type type;

            public DocumentSecurityKey() {
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof DocumentSecurityKey)) {
                    return false;
                }
                DocumentSecurityKey key = (DocumentSecurityKey) obj;
                // The member type is an enum, so == compares it; name may be null on both sides.
                return key.id == id && key.version == version && key.type == type
                    && (name == null ? key.name == null : name.equals(key.name));
            }

            @Override
            public int hashCode() {
                // type is not hashed, which still agrees with equals. The long sum is cast to int
                // before the second multiply; for id 2, version 3 and a null name the hash is
                // (2*31+3)*31 = 2015.
                return (int) (id * 31 + version) * 31 + (name == null ? 0 : name.hashCode());
            }
        }
    }

    /**
     * Where the documents of an application are stored: the storage stages (the first one
     * receives new documents) and the volume for supporting content.
     */
    @Embeddable
    @XmlType(name = "lifecyclePolicy")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LifecyclePolicy implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Not a column; Application.storageStages persists it, and Application sets this field
         * directly when loading, since there is no setter.
         */
        @Transient
        private List<StorageStage> storagePolicy;

        /**
         * The only column of the policy in the definition row.
         */
        @Column(name = "SUPPORTING_CONTENT_VOLUME", length = 255)
        private String supportingContentVolume;

        public LifecyclePolicy() {
        }

        public List<StorageStage> getStoragePolicy() {
            return storagePolicy;
        }

        public String getSupportingContentVolume() {
            return supportingContentVolume;
        }

        public void setSupportingContentVolume(String supportingContentVolume) {
            this.supportingContentVolume = supportingContentVolume;
        }
    }

    /**
     * One stage of a storage policy: the volume documents are stored on.
     */
    @Embeddable
    @XmlType(name = "storageStage")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StorageStage implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * One row of APP_STORAGE_STAGE per stage, in STAGE_ORDER.
         */
        @Column(name = "VOLUME", length = 255)
        private String volume;

        public StorageStage() {
        }

        public String getVolume() {
            return volume;
        }

        public void setVolume(String volume) {
            this.volume = volume;
        }
    }

    /**
     * The workflow a new document is submitted to: the composite, service and operation on a
     * workflow connection, and how the payload is filled from the document.
     */
    @Embeddable
    @XmlType(name = "workflowConfig")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class WorkflowConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        @Column(name = "WF_ENABLED", columnDefinition = "NUMBER(1)")
        private boolean enabled;

        /**
         * WF_CONNECTION_ columns keep this NameId apart from the repository NameId in the same
         * row.
         */
        @Embedded
        @AttributeOverrides({
            @AttributeOverride(name = "id", column = @Column(name = "WF_CONNECTION_ID")),
            @AttributeOverride(name = "name", column = @Column(name = "WF_CONNECTION_NAME")) })
        private NameId connection;

        @Column(name = "WF_COMPOSITE_DN", length = 500)
        private String compositeDn;

        @Column(name = "WF_SERVICE", length = 255)
        private String service;

        @Column(name = "WF_OPERATION", length = 255)
        private String operation;

        /**
         * Starts empty so a newly built configuration has a list to fill; after a load it is
         * replaced with a copy of Application.payloadItems.
         */
        @Transient
        private List<PayloadItem> payloadMapping = new ArrayList<PayloadItem>();

        public WorkflowConfig() {
        }

        public boolean isEnabled() {
            return enabled;
        }

        public NameId getConnection() {
            return connection;
        }

        public String getCompositeDn() {
            return compositeDn;
        }

        public String getService() {
            return service;
        }

        public String getOperation() {
            return operation;
        }

        public List<PayloadItem> getPayloadMapping() {
            return payloadMapping;
        }

        /**
         * One payload element (key) and the function that fills it from the document, with the
         * function's value (a field name, a template, a literal ...).
         */
        @Embeddable
        @XmlType(name = "payloadItem")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class PayloadItem implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * Columns of APP_PAYLOAD_ITEM, one row per item in ITEM_ORDER.
             */
            @Column(name = "PAYLOAD_KEY", length = 500)
            private String key;

            /**
             * Stored as the enum constant's name, at most 40 characters.
             */
            @Enumerated(EnumType.STRING)
            @Column(name = "MAPPING_FUNCTION", length = 40)
            private WorkflowFunction mappingFunction;

            @Column(name = "PAYLOAD_VALUE", length = 1000)
            private String value;

            @Column(name = "XML_TYPE", length = 100)
            private String xmlType;

            public PayloadItem() {
            }

            public String getKey() {
                return key;
            }

            public WorkflowFunction getMappingFunction() {
                return mappingFunction;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public String getXmlType() {
                return xmlType;
            }
        }
    }
}
