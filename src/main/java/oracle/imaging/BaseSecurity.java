package oracle.imaging;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One entry of a security list: a member (user, group or role) with its permissions. Name and
 * type of the member are part of the key of every stored entry.
 */
@MappedSuperclass
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseSecurity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Name and type together key an entry, so one member can appear once per type, and the same
     * name can appear under two types.
     */
    @Id
    @Column(name = "SECURITY_NAME", length = 255)
    private String name;

    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "SECURITY_TYPE", length = 10)
    private SecurityMember.Type type;

    /**
     * A no-argument constructor, which JPA needs to build loaded entries.
     */
    protected BaseSecurity() {
    }

    /**
     * The member must not be null; only its name and type are kept.
     */
    protected BaseSecurity(SecurityMember member) {
        this.name = member.getName();
        this.type = member.getType();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SecurityMember.Type getType() {
        return type;
    }

    public void setType(SecurityMember.Type type) {
        this.type = type;
    }

    public abstract BasePermissions getPermissions();

    /**
     * Natural order of security lists: by name, then by type.
     */
    protected int compareMember(BaseSecurity other) {
        // String.valueOf turns a null name into the text "null", so a null name sorts as that text
        // instead of throwing.
        int result = String.valueOf(name).compareTo(String.valueOf(other.name));
        if (result == 0 && type != other.type) {
            // A null type sorts before any type. Other types sort in the declaration order of the
            // enum.
            result = type == null ? -1 : (other.type == null ? 1 : type.compareTo(other.type));
        }
        return result;
    }
}
