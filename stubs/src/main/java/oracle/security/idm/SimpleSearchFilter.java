// Stand-in for the identity-management API's attribute search filter.
package oracle.security.idm;

import java.util.regex.Pattern;

/**
 * Matches one attribute against a value in which {@link #getWildCardChar()} stands for any run of
 * characters; the match ignores case.
 */
public class SimpleSearchFilter
{
    private final String attribute;
    private Object value;

    SimpleSearchFilter(String attribute, Object value)
    {
        this.attribute = attribute;
        this.value = value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public String getWildCardChar()
    {
        return "*";
    }

    String getAttribute()
    {
        return attribute;
    }

    boolean matches(String candidate)
    {
        if (value == null || candidate == null)
            return false;
        StringBuilder regex = new StringBuilder();
        for (String part : value.toString().split("\\*", -1))
            regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(candidate).matches();
    }
}
