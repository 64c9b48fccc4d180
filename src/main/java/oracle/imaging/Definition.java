package oracle.imaging;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the versioned definitions (applications, connections, inputs, searches). Every
 * stored change is a new row of table DEFINITION under the same id with a higher version;
 * the id comes from sequence SEQ_NAMEID of table IPM_SEQUENCE.
 */
@Entity(name = "Definition")
@Table(name = "DEFINITION")
@IdClass(Definition.DefinitionKey.class)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DEFINITION_TYPE", length = 20)
@TableGenerator(name = "SEQ_NAMEID", table = "IPM_SEQUENCE", pkColumnName = "SEQ_NAME",
                valueColumnName = "SEQ_COUNT", pkColumnValue = "SEQ_NAMEID", allocationSize = 1)
@XmlType(name = "definition")
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Definition extends BaseId {
    private static final long serialVersionUID = 1L;

    /**
     * Ids come from row SEQ_NAMEID of IPM_SEQUENCE, one at a time. Later versions of a definition
     * keep the id they were first given.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "SEQ_NAMEID")
    @Column(name = "DEFINITION_ID")
    private long id;

    /**
     * Together with id, this forms the key, so each version is its own row. It is left out of XML.
     */
    @Id
    @Column(name = "DEFINITION_VERSION")
    @XmlTransient
    long version;

    @Column(name = "NAME", length = 200)
    private String name;

    @Column(name = "DESCRIPTION", length = 1000)
    private String description;

    // Security, permissions and history are kept outside the definition row; the services load
    // them when asked for.
    @Transient
    private List<Security> security;

    @Transient
    private Permissions permissions;

    @Transient
    private List<AuditEvent> history;

    protected Definition() {
    }

    protected Definition(String name) {
        this.name = name;
    }

    protected Definition(long id) {
        this.id = id;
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

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The security items of the definition, or null when not loaded. Each item is bound to the
     * id and version of this definition, so that storing the items stores them for this row.
     */
    public List<Security> getSecurity() {
        // Items are rebound to the current id and version on every call. Items set before the
        // definition had an id take it on the next read, so read them through this method before
        // storing them.
        if (security != null) {
            for (Security item : security) {
                item.id = id;
                item.version = version;
            }
        }
        return security;
    }

    public void setSecurity(List<Security> security) {
        this.security = security;
    }

    /**
     * The current user's permissions on the definition, or null when not loaded.
     */
    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public List<AuditEvent> getHistory() {
        return history;
    }

    public void setHistory(List<AuditEvent> history) {
        this.history = history;
    }

    /**
     * The type name of the definition ("Application", "Connection", "Input", "Search"): the
     * simple name of the class that directly extends Definition.
     */
    public String getDefinitionTypeName() {
        Class<?> typeClass = getClass();
        // Walks up to the class that directly extends Definition. For example, a subclass of
        // Connection reports "Connection". The loop ends because every instance extends
        // Definition.
        while (typeClass.getSuperclass() != Definition.class) {
            typeClass = typeClass.getSuperclass();
        }
        return typeClass.getSimpleName();
    }

    /**
     * The system security area that administers definitions of this type.
     */
    public abstract SystemSecurity.SystemArea getDefinitionSecurityArea();

    /**
     * The permissions a definition security item can grant.
     */
    public static List<BasePermissions.Permission> getAvailablePermissions() {
        // MANAGE is left out because it is derived, not granted. The list is fixed-size and new on
        // each call.
        return Arrays.asList(BasePermissions.Permission.VIEW, BasePermissions.Permission.MODIFY,
                             BasePermissions.Permission.DELETE, BasePermissions.Permission.GRANTACCESS);
    }

    @Override
    public String toString() {
        // Includes the version, since several rows share one id.
        return getDefinitionTypeName() + "[id=" + id + ", version=" + version + ", name=" + name + "]";
    }

    /**
     * Primary key of a definition row.
     */
    public static class DefinitionKey implements Serializable {
        private static final long serialVersionUID = 1L;

        long id;
        long version;

        public DefinitionKey() {
        }

        @Override
        public boolean equals(Object obj) {
            // Two keys are equal only when both id and version match.
            return obj instanceof DefinitionKey && ((DefinitionKey) obj).id == id && ((DefinitionKey) obj).version == version;
        }

        @Override
        public int hashCode() {
            // The cast keeps the low 32 bits. For example, id 2 with version 3 hashes to 65.
            return (int) (id * 31 + version);
        }
    }

    /**
     * Permissions on a definition. MANAGE is not stored by itself: it holds when any of modify,
     * delete or grant access does, and its column is filled when an item is stored so that
     * listings can filter on it.
     */
    @Embeddable
    @XmlType(name = "definitionPermissions")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Permissions extends BasePermissions {
        private static final long serialVersionUID = 1L;

        @Column(name = "PERM_VIEW", columnDefinition = "NUMBER(1)")
        private boolean view;

        @Column(name = "PERM_MODIFY", columnDefinition = "NUMBER(1)")
        private boolean modify;

        @Column(name = "PERM_DELETE", columnDefinition = "NUMBER(1)")
        private boolean delete;

        @Column(name = "PERM_GRANTACCESS", columnDefinition = "NUMBER(1)")
        private boolean grantAccess;

        /**
         * Left out of XML. The column is written only by Security.storeManage, so it holds only
         * what was derived when the item was stored.
         */
        @Column(name = "PERM_MANAGE", columnDefinition = "NUMBER(1)")
        @XmlTransient
        private boolean manage;

        public Permissions() {
        }

        public Permissions(boolean all) {
            setAll(all);
        }

        @Override
        public Set<Permission> getKeys() {
            // A copy, so removing MANAGE leaves the set from the base class untouched.
            Set<Permission> keys = EnumSet.copyOf(super.getKeys());
            keys.remove(Permission.MANAGE);
            return keys;
        }

        @Override
        public boolean getPermission(Permission permission) {
            if (permission == Permission.MANAGE) {
                // For example, modify alone gives MANAGE; view alone does not.
                return modify || delete || grantAccess;
            }
            return super.getPermission(permission);
        }

        public boolean getView() {
            return view;
        }

        public void setView(boolean view) {
            this.view = view;
        }

        public boolean getModify() {
            return modify;
        }

        public boolean getDelete() {
            return delete;
        }

        public boolean getGrantAccess() {
            return grantAccess;
        }
    }

    /**
     * Security item of a definition, stored per definition version.
     */
    @Entity(name = "Definition$Security")
    @Table(name = "DEFINITION_SECURITY")
    @IdClass(Security.SecurityKey.class)
    @NamedQueries({
        // Find reads the items of one version. Delete removes the items of every version of the
        // definition.
        @NamedQuery(name = "DefinitionSecurity.Find",
                    query = "SELECT s FROM Definition$Security s WHERE s.id = :definitionId AND s.version = :definitionVersion"),
        @NamedQuery(name = "DefinitionSecurity.Delete",
                    query = "DELETE FROM Definition$Security s WHERE s.id = :definitionId")
    })
    @XmlType(name = "definitionSecurity")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Security extends BaseSecurity implements Comparable<Security> {
        private static final long serialVersionUID = 1L;

        // Id and version are set by Definition.getSecurity and left out of XML.
        @Id
        @Column(name = "DEFINITION_ID")
        @XmlTransient
        long id;

        @Id
        @Column(name = "DEFINITION_VERSION")
        @XmlTransient
        long version;

        @Embedded
        private Permissions permissions;

        public Security() {
        }

        public Security(SecurityMember member, Permissions permissions) {
            super(member);
            this.permissions = permissions;
        }

        public Security(SecurityMember member, boolean fullPermissions) {
            this(member, new Permissions(fullPermissions));
        }

        @Override
        public Permissions getPermissions() {
            return permissions;
        }

        public void setPermissions(Permissions permissions) {
            this.permissions = permissions;
        }

        // Orders by member only, so items of different versions for the same member compare as 0.
        public int compareTo(Security other) {
            return compareMember(other);
        }

        @PrePersist
        void storeManage() {
            // Fills the MANAGE column from the derived value. Items with no permissions are
            // skipped.
            if (permissions != null) {
                permissions.manage = permissions.getPermission(BasePermissions.Permission.MANAGE);
            }
        }

        /**
         * Primary key of a definition security item.
         */
        public static class SecurityKey implements Serializable {
            private static final long serialVersionUID = 1L;

            long id;
            long version;
            String name;
            SecurityMember.Type type;

            public SecurityKey() {
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof SecurityKey)) {
                    return false;
                }
                SecurityKey key = (SecurityKey) obj;
                // Two keys are equal only when all four parts match; a null name equals only a
                // null name.
                return key.id == id && key.version == version && key.type == type
                    && (name == null ? key.name == null : name.equals(key.name));
            }

            @Override
            public int hashCode() {
                // The type is not hashed, so keys that differ only in type share a hash but stay
                // unequal.
                return (int) (id * 31 + version) * 31 + (name == null ? 0 : name.hashCode());
            }
        }
    }
}
