/*
 * Describes a user, group or role by GUID, name, type and tenant name, and is serializable and
 * mapped to XML field by field. Equality, hashing and ordering use only name and type, so the GUID
 * and the tenant name never decide whether two members match or how they sort.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A user, group or application role known to the identity store. Members are equal when name
 * and type are equal; the natural order is by name, then type.
 */
@XmlType(name = "securityMember")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityMember implements Serializable, Comparable<SecurityMember> {
    private static final long serialVersionUID = 1L;

    @XmlType(name = "securityMemberType")
    public enum Type {
        USER,
        GROUP,
        ROLE
    }

    // Members found by name only carry an empty GUID.
    private String guid = "";
    private String name;
    private Type type;
    private String tenantName;

    public SecurityMember() {
    }

    public SecurityMember(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public SecurityMember(String guid, String name, Type type) {
        this(name, type);
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public int compareTo(SecurityMember other) {
        // String.valueOf turns a null name into the text "null" instead of throwing, so a null
        // name sorts as that word; for example, null against "admin" compares "null" with "admin"
        // and gives a positive result.
        int result = String.valueOf(name).compareTo(String.valueOf(other.name));
        if (result == 0 && type != other.type) {
            // Runs only for equal names with different types: a null type sorts first, and
            // otherwise enum declaration order applies, USER before GROUP before ROLE.
            result = type == null ? -1 : (other.type == null ? 1 : type.compareTo(other.type));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityMember)) {
            return false;
        }
        SecurityMember other = (SecurityMember) obj;
        // Ignores the GUID and the tenant name, so a member found by name only, with an empty
        // GUID, equals the same name and type carrying a full GUID.
        return type == other.type && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal members always hash alike.
        return (name == null ? 0 : name.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
