// Stand-in for the security platform's search query base (one condition, or an AND/OR of queries).
package oracle.security.jps.search;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * A query is either one condition on a property (value and matcher, compared ignoring case) or a
 * list of queries joined by AND or OR; an AND of no queries matches everything. Negation turns
 * the result round.
 */
public abstract class SearchQuery
{
    public enum MATCHER { EXACT, BEGINS_WITH, ENDS_WITH, CONTAINED_IN }

    private final Object property;
    private final String value;
    private final MATCHER matcher;
    private final List<?> queries;
    private final boolean negation;
    private final boolean or;

    protected SearchQuery(Object property, boolean negation, String value, MATCHER matcher)
    {
        this.property = property;
        this.negation = negation;
        this.value = value;
        this.matcher = matcher;
        this.queries = null;
        this.or = false;
    }

    protected SearchQuery(List<?> queries, boolean negation, boolean or)
    {
        this.property = null;
        this.negation = negation;
        this.value = null;
        this.matcher = null;
        this.queries = queries;
        this.or = or;
    }

    /**
     * @param values gives, for a property, the values of the object tested
     * @return true if the object matches this query
     */
    public boolean matches(Function<Object, Collection<String>> values)
    {
        boolean result = false;
        if (queries == null)
        {
            for (String candidate : values.apply(property))
                result |= candidate != null && matches(candidate.toLowerCase(), value.toLowerCase());
        }
        else
        {
            result = !or;
            for (Object query : queries)
            {
                if (((SearchQuery) query).matches(values) == or)
                {
                    result = or;
                    break;
                }
            }
        }
        return result != negation;
    }

    private boolean matches(String candidate, String wanted)
    {
        switch (matcher)
        {
            case BEGINS_WITH: return candidate.startsWith(wanted);
            case ENDS_WITH: return candidate.endsWith(wanted);
            case CONTAINED_IN: return candidate.contains(wanted);
            default: return candidate.equals(wanted);
        }
    }
}
