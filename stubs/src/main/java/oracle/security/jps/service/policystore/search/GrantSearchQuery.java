// Stand-in for the policy store's grant search query.
package oracle.security.jps.service.policystore.search;

import java.util.List;

import oracle.security.jps.search.SearchQuery;

/**
 * Resource name and resource type are tested on each permission of a grant, principal name on
 * the grantee; a grant is found with the permissions that match.
 */
public class GrantSearchQuery extends SearchQuery
{
    public enum SEARCH_PROPERTY { RESOURCE_NAME, RESOURCETYPE_NAME, PRINCIPAL_NAME }

    public GrantSearchQuery(SEARCH_PROPERTY property, boolean negation, ComparatorType comparator, String value,
                            MATCHER matcher)
    {
        // The comparator is ignored here, while the library's query uses it.
        super(property, negation, value, matcher);
    }

    /**
     * @param queries the GrantSearchQuery conditions to join
     * @param or true to join them by OR, false by AND
     */
    public GrantSearchQuery(List<?> queries, boolean negation, boolean or)
    {
        super(queries, negation, or);
    }
}
