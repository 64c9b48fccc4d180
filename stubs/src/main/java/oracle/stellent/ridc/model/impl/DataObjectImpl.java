// Stand-in for the content server client library (RIDC): name/value pairs kept in insertion order.
package oracle.stellent.ridc.model.impl;

import java.util.Date;
import java.util.LinkedHashMap;

import oracle.stellent.ridc.model.DataObject;

public class DataObjectImpl extends LinkedHashMap<String, String> implements DataObject {

    public int getInteger(String name) {
        String value = get(name);
        if (value == null || value.trim().isEmpty()) {
            return -1;
        }
        return Integer.parseInt(value.trim());
    }

    public Date getDate(String name) {
        return DataObjectEncodingUtils.decodeDate(get(name));
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = get(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        char c = Character.toLowerCase(value.trim().charAt(0));
        return c == '1' || c == 't' || c == 'y';
    }
}
