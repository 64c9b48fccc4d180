/*
 * Maps one security grant on a system area to a JPA row in SYSTEM_SECURITY and to XML. A row is
 * keyed by the area together with the name and type that SystemSecurityKey declares beside it. Its
 * two flags, create and administrator, live in the embedded Permissions columns. The named queries
 * delete, list in name order, or count the rows of a single area.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Security item of a system area: who may create definitions of the area and who administers
 * it.
 */
@Entity(name = "SystemSecurity")
@Table(name = "SYSTEM_SECURITY")
@IdClass(SystemSecurity.SystemSecurityKey.class)
@NamedQueries({
    // Each query binds a systemArea parameter against the enum field, which is stored as its
    // constant name rather than its position.
    @NamedQuery(name = "SystemSecurity.DeleteArea",
                query = "DELETE FROM SystemSecurity s WHERE s.systemArea = :systemArea"),
    @NamedQuery(name = "SystemSecurity.FindByArea",
                query = "SELECT s FROM SystemSecurity s WHERE s.systemArea = :systemArea ORDER BY s.name"),
    @NamedQuery(name = "SystemSecurity.GetCountByArea",
                query = "SELECT COUNT(s) FROM SystemSecurity s WHERE s.systemArea = :systemArea")
})
@XmlType(name = "systemSecurity")
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemSecurity extends BaseSecurity {
    private static final long serialVersionUID = 1L;

    // The constant names are what the SYSTEM_AREA column holds, because of EnumType.STRING below.
    // Renaming a constant therefore stops existing rows from matching it. The longest name, twelve
    // characters, fits the length of 20.
    public enum SystemArea {
        APPLICATIONS("Applications"),
        CONNECTIONS("Connections"),
        INPUTS("Inputs"),
        SEARCHES("Searches"),
        SOLUTIONS("Solutions"),
        INTEGRATIONS("Integrations");

        /**
         * This text is separate from the stored value, so changing it does not affect persisted
         * rows.
         */
        private final String friendlyName;

        private SystemArea(String friendlyName) {
            this.friendlyName = friendlyName;
        }

        /**
         * The display (and policy resource) name of the area.
         */
        public String getFriendlyName() {
            return friendlyName;
        }
    }

    // Excluded from XML, so a serialized item does not carry its area; callers pass the area
    // separately, as the SecurityService methods do.
    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "SYSTEM_AREA", length = 20)
    @XmlTransient
    SystemArea systemArea;

    // The flags are stored as columns of the same row. The field stays null after the no-argument
    // constructor.
    @Embedded
    private Permissions permissions;

    public SystemSecurity() {
    }

    public SystemSecurity(SecurityMember member, boolean fullPermissions) {
        super(member);
        // Passes fullPermissions to setAll of the new Permissions, so one flag sets both
        // permissions alike.
        this.permissions = new Permissions(fullPermissions);
    }

    @Override
    public Permissions getPermissions() {
        return permissions;
    }

    /**
     * The permissions a system security item can grant.
     */
    public static List<BasePermissions.Permission> getAvailablePermissions() {
        // Returns a new fixed-size list on each call, naming the two permissions that Permissions
        // stores as columns.
        return Arrays.asList(BasePermissions.Permission.CREATE, BasePermissions.Permission.ADMINISTRATOR);
    }

    /**
     * Permissions on a system area.
     */
    @Embeddable
    @XmlType(name = "systemPermissions")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Permissions extends BasePermissions {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the boolean in a one-digit numeric column; converting true and false to digits is
         * left to the JPA provider.
         */
        @Column(name = "PERM_CREATE", columnDefinition = "NUMBER(1)")
        private boolean create;

        @Column(name = "PERM_ADMINISTRATOR", columnDefinition = "NUMBER(1)")
        private boolean administrator;

        public Permissions() {
        }

        public Permissions(boolean all) {
            setAll(all);
        }

        public boolean getCreate() {
            return create;
        }

        public boolean getAdministrator() {
            return administrator;
        }
    }

    /**
     * Primary key of a system security item.
     */
    public static class SystemSecurityKey implements Serializable {
        private static final long serialVersionUID = 1L;

        SystemArea systemArea;
        String name;
        SecurityMember.Type type;

        public SystemSecurityKey() {
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SystemSecurityKey)) {
                return false;
            }
            SystemSecurityKey key = (SystemSecurityKey) obj;
            // Compares all three key parts, so the same name as a USER and as a GROUP in one area
            // are two different rows.
            return key.systemArea == systemArea && key.type == type
                && (name == null ? key.name == null : name.equals(key.name));
        }

        @Override
        public int hashCode() {
            // The hash leaves out type even though equals compares it. Equal keys still hash
            // alike, and two types sharing a name in one area simply land in the same bucket.
            return (systemArea == null ? 0 : systemArea.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
        }
    }
}
