package oracle.imaging;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the permission sets (definition, document, system). A subclass declares one boolean
 * field per permission it holds, named after the permission's property name ("view",
 * "grantAccess", ...); the generic accessors below work on those fields.
 */
public abstract class BasePermissions implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Permission {
        VIEW("view"),
        MODIFY("modify"),
        DELETE("delete"),
        GRANTACCESS("grantAccess"),
        MANAGE("manage"),
        WRITE("write"),
        CREATE("create"),
        ADMINISTRATOR("administrator"),
        ANNOTATE_STANDARD("annotateStandard"),
        ANNOTATE_RESTRICTED("annotateRestricted"),
        ANNOTATE_HIDDEN("annotateHidden"),
        LOCK_ADMINISTRATOR("lockAdministrator");

        private final String propName;

        private Permission(String propName) {
            this.propName = propName;
        }

        /**
         * The property (and action) name of the permission.
         */
        public String getPropName() {
            return propName;
        }
    }

    /**
     * Per-class cache of permission fields. It is guarded by locking the map itself and is never
     * cleared.
     */
    private static final Map<Class<?>, Map<Permission, Field>> FIELDS = new HashMap<Class<?>, Map<Permission, Field>>();

    /**
     * The permission fields of the concrete class, found once per class.
     */
    private Map<Permission, Field> fields() {
        synchronized (FIELDS) {
            Map<Permission, Field> fields = FIELDS.get(getClass());
            if (fields == null) {
                fields = new EnumMap<Permission, Field>(Permission.class);
                // Walks from the concrete class up to, but not including, BasePermissions. Because
                // the first field found is kept, a subclass field hides a superclass field of the
                // same name.
                for (Class<?> c = getClass(); c != BasePermissions.class; c = c.getSuperclass()) {
                    for (Permission permission : Permission.values()) {
                        try {
                            Field field = c.getDeclaredField(permission.getPropName());
                            // Only primitive boolean fields count; a field with a permission's
                            // name but another type is not a permission.
                            if (field.getType() == boolean.class && !fields.containsKey(permission)) {
                                // Needed so private permission fields can be read and written by
                                // reflection.
                                field.setAccessible(true);
                                fields.put(permission, field);
                            }
                        } catch (NoSuchFieldException e) {
                            // not a permission of this class
                        }
                    }
                }
                FIELDS.put(getClass(), fields);
            }
            return fields;
        }
    }

    /**
     * The permissions this set holds.
     */
    public Set<Permission> getKeys() {
        // A copy is returned, so callers cannot change the cached map.
        Set<Permission> keys = EnumSet.noneOf(Permission.class);
        keys.addAll(fields().keySet());
        return keys;
    }

    /**
     * The value of a permission; false for a permission this set does not hold.
     */
    public boolean getPermission(Permission permission) {
        Field field = fields().get(permission);
        try {
            return field != null && field.getBoolean(this);
        } catch (IllegalAccessException e) {
            // The checked exception is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a permission.
     * @throws IllegalArgumentException if this set does not hold the permission
     */
    public void setPermission(Permission permission, boolean value) {
        Field field = fields().get(permission);
        if (field == null) {
            throw new IllegalArgumentException(permission.name());
        }
        try {
            field.setBoolean(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets every permission of this set.
     */
    public void setAll(boolean value) {
        // Iterates over a copy of the keys.
        for (Permission permission : getKeys()) {
            setPermission(permission, value);
        }
    }

    /**
     * Maps a property name to its permission.
     * @throws IllegalArgumentException for an unknown name
     */
    public Permission toEnum(String propName) {
        // Matching is exact and case-sensitive against the property names, for example
        // "grantAccess".
        for (Permission permission : Permission.values()) {
            if (permission.getPropName().equals(propName)) {
                return permission;
            }
        }
        throw new IllegalArgumentException(propName);
    }
}
