package oracle.imaging.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.ConstraintMode;
import javax.persistence.ForeignKey;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * What a repository needs to remember about one Imaging application, as name/value pairs (for
 * example REPOSITORY_ID, the connection of the repository, REPOSITORY_APP_ID, or
 * FIELD_12_REPOSITORY_NAME, the repository column of field 12). Stored with the application
 * definition and keyed by its id.
 */
@Entity
@Table(name = "APP_CONTEXT")
public class ApplicationContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One name/value pair of an application context. */
    @Entity(name = "AppDetail")
    @IdClass(Detail.Key.class)
    @Table(name = "APP_DETAIL")
    @NamedQueries( {
      // Matches on the value alone, so it can return pairs from any application.
      @NamedQuery(name = "AppDetail.FindAppDetails",
                  query = "SELECT d FROM AppDetail d WHERE d.detailValue = :detailValue") })
    public static class Detail implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Primary key of a Detail. */
        public static class Key implements Serializable {
            private static final long serialVersionUID = 1L;
            private long appId;
            private String detailKey;

            /**
             * The no-argument constructor is needed by JPA to build the id class.
             */
            public Key() {
            }

            public Key(long appId, String detailKey) {
                this.appId = appId;
                this.detailKey = detailKey;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof Key))
                    return false;
                Key k = (Key)o;
                // Compares detailKey null-safely; it must agree with hashCode, which maps a null
                // key to 0.
                return appId == k.appId && (detailKey == null ? k.detailKey == null : detailKey.equals(k.detailKey));
            }

            @Override
            public int hashCode() {
                // Example: appId 5 with a null key gives 5 * 31 + 0 = 155.
                return Long.valueOf(appId).hashCode() * 31 + (detailKey == null ? 0 : detailKey.hashCode());
            }
        }

        @Id
        @Column(name = "APP_ID")
        private long appId;

        @Id
        @Column(name = "DETAIL_KEY", length = 255)
        private String detailKey;

        @Column(name = "DETAIL_VALUE", length = 4000)
        private String detailValue;

        // APP_ID is mapped twice; this join is read-only, so the row's APP_ID is always written
        // from the appId field. NO_CONSTRAINT means no foreign key is declared for the column.
        @ManyToOne
        @JoinColumn(name = "APP_ID", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
        private ApplicationContext context;

        public Detail() {
        }

        // Takes the context's appId now; a later setAppId on the context updates it.
        Detail(ApplicationContext context, String detailKey, String detailValue) {
            this.context = context;
            this.appId = context.appId;
            this.detailKey = detailKey;
            this.detailValue = detailValue;
        }

        public long getAppId() {
            return appId;
        }

        public String getDetailKey() {
            return detailKey;
        }

        public String getDetailValue() {
            return detailValue;
        }

        void setAppId(long appId) {
            this.appId = appId;
        }

        void setDetailValue(String detailValue) {
            this.detailValue = detailValue;
        }
    }

    @Id
    @Column(name = "APP_ID")
    private long appId;

    /**
     * Cascade ALL with orphanRemoval means a pair removed from the map is deleted on the next
     * merge. The map is keyed by each detail's own detailKey, and all pairs load with the context.
     */
    @OneToMany(mappedBy = "context", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @MapKey(name = "detailKey")
    private Map<String, Detail> details = new HashMap<String, Detail>();

    public ApplicationContext() {
    }

    /** @return the id of the application definition this context belongs to */
    public long getAppId() {
        return appId;
    }

    /**
     * Each detail's appId is the column actually written, so it must follow the context's id.
     * Otherwise the pairs would be stored under the old id.
     */
    public void setAppId(long appId) {
        this.appId = appId;
        for (Detail detail : details.values()) {
            detail.setAppId(appId);
        }
    }

    public String get(String key) {
        Detail detail = details.get(key);
        return detail == null ? null : detail.getDetailValue();
    }

    /** Sets the value of a key and returns the value it had. */
    public String put(String key, String value) {
        Detail detail = details.get(key);
        if (detail == null) {
            details.put(key, new Detail(this, key, value));
            return null;
        }
        String previous = detail.getDetailValue();
        detail.setDetailValue(value);
        return previous;
    }

    /** Removes a key and returns the value it had. */
    public String remove(String key) {
        // With orphanRemoval the row is deleted on the next merge, not right away.
        Detail detail = details.remove(key);
        return detail == null ? null : detail.getDetailValue();
    }

    public boolean isEmpty() {
        return details.isEmpty();
    }

    /** @return a copy of the keys, so the context may be changed while they are walked */
    public Set<String> keySet() {
        // For a key that is absent, get and remove return null. A key stored with a null value
        // also returns null.
        return new HashSet<String>(details.keySet());
    }

    /** @return a copy of the values */
    public Collection<String> values() {
        Collection<String> values = new ArrayList<String>();
        for (Detail detail : details.values()) {
            values.add(detail.getDetailValue());
        }
        return values;
    }

    /**
     * Stores the current pairs of this context within the entity manager's transaction: changed
     * values are updated, new keys inserted and removed keys deleted.
     */
    public void merge(EntityManager em) {
        // JPA merge returns a managed copy, which is ignored here. This object stays detached, so
        // later changes need another merge.
        em.merge(this);
    }

    @Override
    public String toString() {
        return "ApplicationContext " + appId + " " + details.keySet();
    }
}
