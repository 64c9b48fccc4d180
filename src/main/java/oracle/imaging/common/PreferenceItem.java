/*
 * Maps one row of PREFERENCE_ITEM, keyed by the pair of CONTEXT and USER_GUID through the nested
 * Key class, and holds the setting text. The named queries serve the move from GUID owners to user
 * names: one finds the rows still keyed by a GUID, one rewrites a row's owner from the GUID to the
 * name, and one deletes a row by context and owner.
 */
package oracle.imaging.common;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A stored preference value. The key is the preference name (context) and whose it is: the
 * system ("SYSTEM_PREFERENCE"), a user ("USER_PREFERENCE:" + user name), or, in rows written
 * before user names were used, a user's GUID.
 */
@Entity
@IdClass(PreferenceItem.Key.class)
@Table(name = "PREFERENCE_ITEM")
@NamedQueries( {
  // A row counts as GUID-owned when its owner is neither the system marker nor begins with
  // "USER_PREFERENCE:", so rows keyed by user name or owned by the system are left out.
  @NamedQuery(name = "PreferenceItem.FindUserGuidPreferences",
              query = "SELECT p FROM PreferenceItem p WHERE p.userGuid <> 'SYSTEM_PREFERENCE' AND p.userGuid NOT LIKE 'USER_PREFERENCE:%'"),
  @NamedQuery(name = "PreferenceItem.DeletePreference",
              query = "DELETE FROM PreferenceItem p WHERE p.context = :context AND p.userGuid = :guid"),
  @NamedQuery(name = "PreferenceItem.UpdatePreference",
              query = "UPDATE PreferenceItem p SET p.userGuid = :name WHERE p.context = :context AND p.userGuid = :guid") })
public class PreferenceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Primary key of a PreferenceItem. */
    public static class Key implements Serializable {
        private static final long serialVersionUID = 1L;
        private String context;
        private String userGuid;

        public Key() {
        }

        public Key(String context, String userGuid) {
            this.context = context;
            this.userGuid = userGuid;
        }

        public String getContext() {
            return context;
        }

        /** @return the very String given to the constructor */
        public String getUserGuid() {
            return userGuid;
        }

        /**
         * Compares both parts with case-sensitive String.equals, with null matching only null;
         * hashCode below uses the same parts, so keys behave consistently in hash collections and
         * in the persistence context.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key))
                return false;
            Key k = (Key)o;
            return (context == null ? k.context == null : context.equals(k.context)) &&
                (userGuid == null ? k.userGuid == null : userGuid.equals(k.userGuid));
        }

        @Override
        public int hashCode() {
            return (context == null ? 0 : context.hashCode()) * 31 + (userGuid == null ? 0 : userGuid.hashCode());
        }

        @Override
        public String toString() {
            // Gives the owner, then a slash, then the context, e.g. "SYSTEM_PREFERENCE/" followed
            // by the preference name.
            return userGuid + "/" + context;
        }
    }

    @Id
    @Column(name = "CONTEXT")
    private String context;

    @Id
    @Column(name = "USER_GUID")
    private String userGuid;

    // The length of 4000 sets the column size for schema generation; the setting text must still
    // fit the actual column.
    @Column(name = "SETTING", length = 4000)
    private String setting;

    public PreferenceItem() {
    }

    // Copies both key parts into the @Id fields; a null key throws NullPointerException.
    public PreferenceItem(Key key, String setting) {
        this.context = key.getContext();
        this.userGuid = key.getUserGuid();
        this.setting = setting;
    }

    public String getContext() {
        return context;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public String getSetting() {
        return setting;
    }
}
