/*
 * Supplies the base message table that ResourceBundle lookup uses when no locale-specific bundle
 * matches, or when a locale bundle lacks a key. Each value is a pattern whose {0} slot takes one
 * argument, such as an application name.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * The standard ResourceBundle for Ipm Base English environment.
 */
public class ServerStrings extends ListResourceBundle implements ServerStringKeys
{
    /**
     * ListResourceBundle calls this once and caches the returned pairs as a key-to-value map for
     * later lookups.
     */
    @Override
    protected Object[][] getContents(){
        return contents;
    }

    private static final Object[][] contents = {
        { LIFECYCLE_POLICY_DESCRIPTION, "Lifecycle policy for application {0}" },
        { INPUT_COLUMN, "Column {0}" },
        { DELETING_EXPIRED_HOLD_FOLDER, "Deleting expired image hold folder {0}" },
        { APPLICATION_CREATED, "Application {0} Created" },
        { APPLICATION_MODIFIED, "Application {0} Modified" },
        { INPUT_CREATED, "Input {0} Created" },
        { INPUT_MODIFIED, "Input {0} Modified" },
        { SEARCH_CREATED, "Search {0} Created" },
        { SEARCH_MODIFIED, "Search {0} Modified" },
        { CONNECTION_CREATED, "Connection {0} Created" },
        { CONNECTION_MODIFIED, "Connection {0} Modified " },
        { CONNECTION_EXISTS, "Connection already exists" },
    };
}
