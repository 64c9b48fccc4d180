package oracle.imaging;

import java.io.Serializable;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of every model object identified by a numeric id and a name (definitions, field
 * definitions, name ids).
 */
@XmlTransient
public abstract class BaseId implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Orders by name, ignoring case; objects without a name come first.
     */
    public static final Comparator<BaseId> NAME_COMPARATOR = new Comparator<BaseId>() {
        public int compare(BaseId o1, BaseId o2) {
            String n1 = o1.getName();
            String n2 = o2.getName();
            // Names that are null sort first, and two null names are equal; for example, null
            // against "a" gives 0 - 1 = -1.
            if (n1 == null || n2 == null) {
                return (n1 == null ? 0 : 1) - (n2 == null ? 0 : 1);
            }
            // "Abc" and "abc" compare as equal.
            return String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
        }
    };

    /**
     * Orders by id.
     */
    public static final Comparator<BaseId> ID_COMPARATOR = new Comparator<BaseId>() {
        public int compare(BaseId o1, BaseId o2) {
            // Long.compare avoids the overflow that subtracting two longs could cause.
            return Long.compare(o1.getId(), o2.getId());
        }
    };

    public abstract long getId();

    public abstract String getName();

    /**
     * A detached reference to this object: its id and name.
     */
    public NameId toNameId() {
        return new NameId(getId(), getName());
    }
}
