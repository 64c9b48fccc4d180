// Stand-in for the identity-management API's search parameters.
package oracle.security.idm;

public class SearchParameters
{
    private SimpleSearchFilter filter;

    public SearchParameters()
    {
    }

    public void setFilter(SimpleSearchFilter filter)
    {
        this.filter = filter;
    }

    public SimpleSearchFilter getFilter()
    {
        return filter;
    }
}
