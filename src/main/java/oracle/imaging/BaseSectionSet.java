package oracle.imaging;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Base of the nested SectionSet classes (application, connection, document, input, search): a set
 * of the sections of one object kind, named by that kind's SectionFlag enum.
 */
public abstract class BaseSectionSet<E extends Enum<E>> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EnumSet<E> sections;

    /**
     * The set is kept as passed, not copied; the factories of the subclasses build a new set for
     * each call, so no two section sets share one.
     */
    protected BaseSectionSet(EnumSet<E> sections) {
        this.sections = sections;
    }

    /** The given flags as a new set. */
    protected static <E extends Enum<E>> EnumSet<E> setOf(Class<E> type, E[] flags) {
        EnumSet<E> set = EnumSet.noneOf(type);
        Collections.addAll(set, flags);
        return set;
    }

    /** Every flag but the given ones as a new set. */
    protected static <E extends Enum<E>> EnumSet<E> setExcept(Class<E> type, E[] flags) {
        // For example, with NAME given, every flag but NAME is in the set; with no flags given,
        // every flag is.
        return EnumSet.complementOf(setOf(type, flags));
    }

    public boolean contains(E flag) {
        return sections.contains(flag);
    }

    public int size() {
        return sections.size();
    }

    public EnumSet<E> getEnumSet() {
        // A copy, so changes by the caller never reach this section set.
        return EnumSet.copyOf(sections);
    }

    @Override
    public String toString() {
        return sections.toString();
    }
}
