package oracle.imaging.common;

public final class StringHelper
{
    private StringHelper()
    {
    }


    /**
     * Convenience method to determine if two strings are equal. Checks for
     * case and null strings.
     * @param lhs first string.
     * @param rhs second string.
     * @return True if strings are equal, otherwise false.
     */
    public static boolean equals(String lhs, String rhs)
    {
        return equals(lhs, rhs, false);
    }

    /**
     * Convenience method to determine if two strings are equal taking into account
     * user specified case differences. Checks for null strings.
     * @param lhs first string.
     * @param rhs second string.
     * @param ignoreCase True if case differences should be ignored, otherwise
     * false.
     * @return True if strings are equal, otherwise false.
     */
    public static boolean equals(String lhs, String rhs, boolean ignoreCase)
    {
        // Two nulls are equal, and a null never equals a non-null string.
        if (lhs == null) {
            if (rhs == null)
                return true;
            else
                return false;
        }
        else if (rhs == null)
            return false;
        else if (ignoreCase)
            return lhs.equalsIgnoreCase(rhs);
        else
            return lhs.equals(rhs);
    }


    public static boolean isNullOrEmpty(String value)
    {
        return isNullOrEmpty(value, false);
    }

    /**
     * Convenience method to determine if a string is either null or has a length of 0. Optionally,
     * the string may be trimmed of all "whitespace" characters before performing the empty string
     * check.
     * @param value The input string.
     * @param doTrim True if "whitespace" characters should be removed from both ends of the string,
     * otherwise, no trimming occurs.
     * @return True if the input string is null or has a length of 0, otherwise false.
     */
    public static boolean isNullOrEmpty(String value, boolean doTrim)
    {
        // With trimming, a string of only spaces counts as empty.
        if (value == null)
            return true;
        else if (doTrim)
            return value.trim().length() == 0;
        else
            return value.length() == 0;
    }

    /**
     * Convenience method to determine if a string has content (i.e. the input string is not null
     * and not empty).
     * @param value The input string.
     * @return True if the input string is not null and not empty, otherwise false.
     */
    public static boolean hasContent(String value)
    {
        return !isNullOrEmpty(value);
    }

    /**
     * Convenience method to determine if a string has content. Note, the string may be trimmed of
     * whitespace characters prior to checking its length.
     * @param value The input string.
     * @param doTrim True if whitespace characters should be removed from both ends of the input
     * string.
     * @return True if the input string has a length greater than 0, otherwise false.
     */
    public static boolean hasContent(String value, boolean doTrim)
    {
        return !isNullOrEmpty(value, doTrim);
    }
}
