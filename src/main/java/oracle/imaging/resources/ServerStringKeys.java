/*
 * Defines the string keys that every ServerStrings bundle shares, so one constant finds the
 * matching message in each locale. Each constant's value equals its own name.
 */
package oracle.imaging.resources;

/**
 * Bundles implement this interface only to use these constants without qualification, and it
 * declares no methods.
 */
public interface ServerStringKeys
{
    public static final String LIFECYCLE_POLICY_DESCRIPTION = "LIFECYCLE_POLICY_DESCRIPTION";
    public static final String INPUT_COLUMN = "INPUT_COLUMN";
    public static final String DELETING_EXPIRED_HOLD_FOLDER = "DELETING_EXPIRED_HOLD_FOLDER";
    public static final String APPLICATION_CREATED = "APPLICATION_CREATED";
    public static final String APPLICATION_MODIFIED = "APPLICATION_MODIFIED";
    public static final String INPUT_CREATED = "INPUT_CREATED";
    public static final String INPUT_MODIFIED = "INPUT_MODIFIED";
    public static final String SEARCH_CREATED = "SEARCH_CREATED";
    public static final String SEARCH_MODIFIED = "SEARCH_MODIFIED";
    public static final String CONNECTION_CREATED = "CONNECTION_CREATED";
    public static final String CONNECTION_MODIFIED = "CONNECTION_MODIFIED";
    public static final String CONNECTION_EXISTS = "CONNECTION_EXISTS";
}
