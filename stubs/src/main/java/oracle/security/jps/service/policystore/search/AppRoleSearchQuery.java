// Stand-in for the policy store's application-role search query.
package oracle.security.jps.service.policystore.search;

import java.util.List;

import oracle.security.jps.search.SearchQuery;

public class AppRoleSearchQuery extends SearchQuery
{
    public enum SEARCH_PROPERTY { NAME }

    public AppRoleSearchQuery(SEARCH_PROPERTY property, boolean negation, ComparatorType comparator, String value,
                              MATCHER matcher)
    {
        // The comparator is ignored here, while the library's query uses it.
        super(property, negation, value, matcher);
    }

    /**
     * @param queries the AppRoleSearchQuery conditions to join
     * @param or true to join them by OR, false by AND
     */
    public AppRoleSearchQuery(List<?> queries, boolean negation, boolean or)
    {
        super(queries, negation, or);
    }
}
