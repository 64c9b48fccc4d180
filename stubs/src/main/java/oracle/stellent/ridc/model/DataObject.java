// Stand-in for the content server client library (RIDC): a set of named string values.
package oracle.stellent.ridc.model;

import java.util.Date;
import java.util.Map;

/**
 * Name/value pairs (local data, or one result set row) with typed readers.
 */
public interface DataObject extends Map<String, String> {

    /** The value as an int; -1 when it is missing or empty. */
    int getInteger(String name);

    /** The value as a date in the encoding of {@code DataObjectEncodingUtils}; null when missing or empty. */
    Date getDate(String name);

    /** True for values starting with 1, t or y (any case); the default when missing or empty. */
    boolean getBoolean(String name, boolean defaultValue);
}
