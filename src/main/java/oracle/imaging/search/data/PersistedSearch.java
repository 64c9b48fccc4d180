/*
 * Stores a saved search together with the list of repository items for the applications and fields
 * it uses. Callers read and fill the transient RepositoryApplicationMap, while JPA persists a
 * separate element-collection list. A pre-persist callback copies the map's items into that list,
 * and a post-load callback rebuilds the map from the loaded rows, so the two stay in step only
 * across store and load. RepositoryApplicationItem splits each NameId into separate id and name
 * columns and rebuilds it on read. getSearch projects the stored search back to a plain Search
 * limited to the requested sections.
 */
package oracle.imaging.search.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.ConstraintMode;
import javax.persistence.ForeignKey;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.NameId;
import oracle.imaging.Search;

/**
 * The stored form of a search: the search itself plus, for every application and field it
 * uses, how the repository knows them (table SEARCH_APP_ITEM, one set of rows per search
 * version).
 */
@Entity(name = "PersistedSearch")
@DiscriminatorValue("PERSISTED_SEARCH")
@XmlType(name = "persistedSearch")
@XmlAccessorType(XmlAccessType.FIELD)
public class PersistedSearch extends Search {
    private static final long serialVersionUID = 1L;

    /**
     * Not stored directly; its contents reach the database only through copyItemsForStore. It
     * starts empty, so a new search has a usable map before any items are added.
     */
    @Transient
    private RepositoryApplicationMap repositoryApplicationMap = new RepositoryApplicationMap();

    /**
     * The rows are keyed by the owning definition's id and version, and ITEM_ORDER keeps the list
     * order, which the map's first-seen lookups depend on. There is no database foreign key. Eager
     * fetching loads the rows with the entity, ready for copyItemsAfterLoad. XML output carries
     * the map instead of this list.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "SEARCH_APP_ITEM", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "SEARCH_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "SEARCH_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @OrderColumn(name = "ITEM_ORDER")
    @XmlTransient
    private List<RepositoryApplicationItem> repositoryApplicationItems;

    public PersistedSearch() {
    }

    /**
     * A stored form of the given search, sharing its sections; a search without parameters gets
     * an empty parameter list, as a stored search read back has.
     */
    public PersistedSearch(Search search) {
        copyFrom(search);
        // The null check runs after copyFrom, so a source search that already had parameters keeps
        // its list.
        if (getParameterDefinitions() == null) {
            setParameterDefinitions(new ArrayList<Search.ParameterDefinition>());
        }
    }

    public RepositoryApplicationMap getRepositoryApplicationMap() {
        return repositoryApplicationMap;
    }

    public void setRepositoryApplicationMap(RepositoryApplicationMap repositoryApplicationMap) {
        this.repositoryApplicationMap = repositoryApplicationMap;
    }

    /**
     * The titles of the result columns, in column order.
     */
    public List<String> getResultColumnTitles() {
        // Never returns null: a search without result columns gives an empty list.
        List<String> titles = new ArrayList<String>();
        if (getResultColumns() != null) {
            for (Search.ResultColumn column : getResultColumns()) {
                titles.add(column.getColumnTitle());
            }
        }
        return titles;
    }

    /**
     * A plain search holding the sections of the given set; the sections not in the set are
     * left empty.
     */
    public Search getSearch(Search.SectionSet sections) {
        Search search = new Search();
        // The id is copied whatever sections are asked for, so the projected search still
        // identifies its definition.
        search.setId(getId());
        if (sections.contains(Search.SectionFlag.NAME)) {
            search.setName(getName());
        }
        if (sections.contains(Search.SectionFlag.DESCRIPTION)) {
            search.setDescription(getDescription());
        }
        if (sections.contains(Search.SectionFlag.PROPERTIES)) {
            search.setProperties(getProperties());
        }
        if (sections.contains(Search.SectionFlag.PARAMETERS)) {
            search.setParameterDefinitions(getParameterDefinitions());
        }
        if (sections.contains(Search.SectionFlag.RESULT_COLUMNS)) {
            search.setResultColumns(getResultColumns());
        }
        if (sections.contains(Search.SectionFlag.EXPRESSIONS)) {
            search.setSearchExpressions(getSearchExpressions());
        }
        if (sections.contains(Search.SectionFlag.SECURITY)) {
            search.setSecurity(getSecurity());
        }
        if (sections.contains(Search.SectionFlag.PERMISSIONS)) {
            search.setPermissions(getPermissions());
        }
        if (sections.contains(Search.SectionFlag.HISTORY)) {
            search.setHistory(getHistory());
        }
        return search;
    }

    @PrePersist
    void copyItemsForStore() {
        // A fresh list is built on each persist, so the stored rows mirror the map as it is at
        // that moment. A null map stores no rows.
        repositoryApplicationItems = new ArrayList<RepositoryApplicationItem>();
        if (repositoryApplicationMap != null) {
            repositoryApplicationItems.addAll(repositoryApplicationMap.items);
        }
    }

    @PostLoad
    void copyItemsAfterLoad() {
        // Replaces any map set before loading, keeping the stored row order.
        repositoryApplicationMap = new RepositoryApplicationMap();
        repositoryApplicationMap.items.addAll(repositoryApplicationItems);
    }

    /**
     * The repository items of the applications and fields a search uses, looked up by
     * application and by field.
     */
    @XmlType(name = "repositoryApplicationMap")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RepositoryApplicationMap implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Kept in insertion order and not deduplicated; the lookup methods decide which duplicate
         * wins.
         */
        private List<RepositoryApplicationItem> items = new ArrayList<RepositoryApplicationItem>();

        public RepositoryApplicationMap() {
        }

        public void addRepositoryApplicationItem(RepositoryApplicationItem item) {
            // Null items are dropped, so the lookups never meet a null entry.
            if (item != null) {
                items.add(item);
            }
        }

        /**
         * One item per application, keyed by the application id (by its name for an item
         * without id).
         */
        public Map<String, RepositoryApplicationItem> getApplicationIdMap() {
            // The LinkedHashMap keeps first-seen order, and containsKey makes the first item win.
            // For example, items for application 12 with fields 5 and 7 give one entry "12" mapped
            // to the field-5 item. Items without an application are skipped.
            Map<String, RepositoryApplicationItem> map = new LinkedHashMap<String, RepositoryApplicationItem>();
            for (RepositoryApplicationItem item : items) {
                NameId application = item.getApplicationId();
                if (application != null) {
                    // An id of 0 counts as no id, so the item is keyed by its application name
                    // instead.
                    String key = application.getId() != 0 ? Long.toString(application.getId()) : application.getName();
                    if (!map.containsKey(key)) {
                        map.put(key, item);
                    }
                }
            }
            return map;
        }

        /**
         * The field items of an application, keyed by field id.
         */
        public HashMap<String, RepositoryApplicationItem> getFieldMap(long applicationId) {
            // Only items with a field id are included, so application-level items are left out. If
            // two items share a field id, the later one overwrites the earlier. compileSearchTree
            // looks items up with the same Long.toString key.
            HashMap<String, RepositoryApplicationItem> map = new HashMap<String, RepositoryApplicationItem>();
            for (RepositoryApplicationItem item : items) {
                if (item.applicationId != null && item.applicationId.longValue() == applicationId && item.fieldId != null) {
                    map.put(Long.toString(item.fieldId.longValue()), item);
                }
            }
            return map;
        }

        /**
         * The applications of the search, each once, in order of appearance.
         */
        public Collection<NameId> getApplicationsInSearch() {
            List<NameId> applications = new ArrayList<NameId>();
            // Going through getApplicationIdMap yields each application once, in the order it
            // first appears in items.
            for (RepositoryApplicationItem item : getApplicationIdMap().values()) {
                applications.add(item.getApplicationId());
            }
            return applications;
        }

        /**
         * The id and name of a field of an application found by name (ignoring case); null when
         * the search uses no such field.
         */
        public NameId getFieldNameId(long applicationId, String fieldName) {
            // Iteration follows HashMap order, so if several fields of the application match the
            // name, which one is returned is not fixed. Items without a field name never match.
            for (RepositoryApplicationItem item : getFieldMap(applicationId).values()) {
                if (item.fieldName != null && item.fieldName.equalsIgnoreCase(fieldName)) {
                    return item.getFieldId();
                }
            }
            return null;
        }
    }

    /**
     * How the repository knows an application (its source id) or a field of it (its field id),
     * and the repository column holding the document id.
     */
    @Embeddable
    @XmlType(name = "repositoryApplicationItem")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RepositoryApplicationItem implements Serializable {
        private static final long serialVersionUID = 1L;

        @Column(name = "APPLICATION_ID")
        private Long applicationId;

        @Column(name = "APPLICATION_NAME", length = 200)
        private String applicationName;

        @Column(name = "REPOSITORY_SOURCE_ID")
        private Long repositorySourceId;

        @Column(name = "REPOSITORY_SOURCE_NAME", length = 200)
        private String repositorySourceName;

        @Column(name = "REPOSITORY_FIELD_ID", length = 255)
        private String repositoryFieldId;

        @Column(name = "FIELD_ID")
        private Long fieldId;

        @Column(name = "FIELD_NAME", length = 50)
        private String fieldName;

        /**
         * Stored in a one-digit numeric column rather than a boolean column type.
         */
        @Column(name = "FIELD_DECIMAL", columnDefinition = "NUMBER(1)")
        private boolean fieldDecimal;

        @Column(name = "FIELD_SCALE")
        private int fieldScale;

        @Column(name = "REPOSITORY_DOCUMENT_ID", length = 255)
        private String repositoryDocumentId;

        public RepositoryApplicationItem() {
        }

        /**
         * Each NameId argument is split into its id and name columns. The repository document id
         * starts null and is set separately.
         */
        public RepositoryApplicationItem(NameId repositorySourceId, String repositoryFieldId, NameId applicationId,
                                         NameId fieldId, boolean fieldDecimal, int fieldScale) {
            setRepositorySourceId(repositorySourceId);
            this.repositoryFieldId = repositoryFieldId;
            setApplicationId(applicationId);
            setFieldId(fieldId);
            this.fieldDecimal = fieldDecimal;
            this.fieldScale = fieldScale;
        }

        /**
         * Rebuilds the NameId that the setters split up. If both columns are null the result is
         * null. Otherwise it carries the name and, when stored, the id; for example, id 42 with a
         * null name gives a NameId with no name and id 42.
         */
        private static NameId nameId(Long id, String name) {
            if (id == null && name == null) {
                return null;
            }
            NameId nameId = new NameId(name);
            if (id != null) {
                nameId.setId(id);
            }
            return nameId;
        }

        public NameId getApplicationId() {
            return nameId(applicationId, applicationName);
        }

        public void setApplicationId(NameId applicationId) {
            // A null NameId clears both columns. An id of 0 is stored as 0 rather than null, so
            // getApplicationIdMap later keys that item by its name.
            this.applicationId = applicationId == null ? null : Long.valueOf(applicationId.getId());
            this.applicationName = applicationId == null ? null : applicationId.getName();
        }

        public NameId getRepositorySourceId() {
            return nameId(repositorySourceId, repositorySourceName);
        }

        public void setRepositorySourceId(NameId repositorySourceId) {
            // Same split as setApplicationId: a null argument clears both the source id and the
            // source name columns.
            this.repositorySourceId = repositorySourceId == null ? null : Long.valueOf(repositorySourceId.getId());
            this.repositorySourceName = repositorySourceId == null ? null : repositorySourceId.getName();
        }

        public String getRepositoryFieldId() {
            return repositoryFieldId;
        }

        public void setRepositoryFieldId(String repositoryFieldId) {
            this.repositoryFieldId = repositoryFieldId;
        }

        public NameId getFieldId() {
            return nameId(fieldId, fieldName);
        }

        public void setFieldId(NameId fieldId) {
            // Same split as the other setters. A NameId with an id of 0 is stored as 0, which is
            // not null, so getFieldMap still includes the item under key "0".
            this.fieldId = fieldId == null ? null : Long.valueOf(fieldId.getId());
            this.fieldName = fieldId == null ? null : fieldId.getName();
        }

        public boolean getFieldDecimal() {
            return fieldDecimal;
        }

        public void setFieldDecimal(boolean fieldDecimal) {
            this.fieldDecimal = fieldDecimal;
        }

        public int getFieldScale() {
            return fieldScale;
        }

        public void setFieldScale(int fieldScale) {
            this.fieldScale = fieldScale;
        }

        public String getRepositoryDocumentId() {
            return repositoryDocumentId;
        }

        public void setRepositoryDocumentId(String repositoryDocumentId) {
            this.repositoryDocumentId = repositoryDocumentId;
        }
    }
}
