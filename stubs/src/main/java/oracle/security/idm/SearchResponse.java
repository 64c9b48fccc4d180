// Stand-in for the identity-management API's search result (users or roles).
package oracle.security.idm;

import java.util.Iterator;
import java.util.List;

public class SearchResponse
{
    private final Iterator<?> results;

    SearchResponse(List<?> results)
    {
        this.results = results.iterator();
    }

    public boolean hasNext()
    {
        return results.hasNext();
    }

    /**
     * @return the next {@link User} or {@link Role}
     */
    public Object next()
    {
        return results.next();
    }
}
