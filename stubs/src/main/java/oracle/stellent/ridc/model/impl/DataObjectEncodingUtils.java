// Stand-in for the content server client library (RIDC): how values are encoded in a binder.
package oracle.stellent.ridc.model.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.stellent.ridc.model.DataBinder;

/**
 * Dates travel in binders as text of the pattern {@link #DATE_FORMAT} in UTC,
 * e.g. {@code 2024-03-05 14:07:09.120 +0000}.
 */
public class DataObjectEncodingUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String encodeDate(Date date) {
        return date == null ? "" : format().format(date);
    }

    public static Date decodeDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return format().parse(value.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a binder date: " + value, e);
        }
    }

    /**
     * Tells the server how this binder's dates are encoded: UserDateFormat and UserTimeZone.
     */
    public static void addLocaleInfo(DataBinder binder) {
        binder.putLocal("UserDateFormat", DATE_FORMAT);
        binder.putLocal("UserTimeZone", "UTC");
    }
}
