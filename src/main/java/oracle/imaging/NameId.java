package oracle.imaging;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Reference to an object by id, by name, or by both. An id of 0 means "not known"; the name
 * is then used to find the object.
 */
@Embeddable
@XmlType(name = "nameId")
@XmlAccessorType(XmlAccessType.FIELD)
public class NameId extends BaseId {
    private static final long serialVersionUID = 1L;

    // Kept as an object so that an absent reference is stored as NULL columns.
    @Column(name = "ID")
    private Long id;

    @Column(name = "NAME")
    private String name;

    public NameId() {
    }

    /**
     * An id of 0 is stored as a value, not NULL; getId cannot tell the two apart.
     */
    public NameId(long id) {
        this.id = id;
    }

    public NameId(String name) {
        this.name = name;
    }

    public NameId(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public NameId(NameId nameId) {
        // Always sets the id, so a source without an id gives a copy holding an explicit 0.
        this(nameId.getId(), nameId.getName());
    }

    public long getId() {
        // A missing id reads as 0, which means "not known".
        return id == null ? 0 : id.longValue();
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

    @Override
    public NameId toNameId() {
        return new NameId(this);
    }

    /**
     * Two references are equal when they denote the same object as far as they are filled in:
     * by id when both hold an id, otherwise by name (ignoring case) when both hold a name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NameId)) {
            return false;
        }
        NameId other = (NameId) obj;
        if (getId() > 0 && other.getId() > 0) {
            return getId() == other.getId();
        }
        if (name != null && other.name != null) {
            return name.equalsIgnoreCase(other.name);
        }
        // Reached only when at least one id is 0 and at least one name is null, so == on the names
        // holds only when both are null. Example: NameId(5) and NameId("x") are unequal.
        return getId() == other.getId() && name == other.name;
    }

    /**
     * Equality may rest on the id or on the name, so no field can feed the hash.
     */
    @Override
    public int hashCode() {
        // A constant hash keeps equal references in one bucket whether they matched by id or by
        // name.
        return NameId.class.hashCode();
    }

    @Override
    public String toString() {
        // Example: "Invoices(12)" with a name, "12" without one, "Invoices(0)" when only the name
        // is known.
        return name == null ? String.valueOf(getId()) : name + "(" + getId() + ")";
    }
}
