package oracle.imaging.search;

import java.util.ArrayList;

import oracle.imaging.Application;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchValue;
import oracle.imaging.search.data.SearchContextData;

/**
 * Internal. Helpers for building searches and reading their parts.
 */
public class SearchBuilder
{
    private SearchBuilder()
    {
    }

    /**
     * @return a new search whose properties and lists are set and empty
     */
    public static Search createSearch()
    {
        Search search = new Search();
        search.setProperties(new Search.Properties());
        search.setParameterDefinitions(new ArrayList<Search.ParameterDefinition>());
        search.setResultColumns(new ArrayList<Search.ResultColumn>());
        // Every list is an empty mutable ArrayList, so callers can add parameters, columns and
        // expressions without null checks.
        search.setSearchExpressions(new ArrayList<Search.ApplicationExpression>());
        return search;
    }

    /**
     * Finds the field of the application that a reference names: same id, or same name ignoring
     * case.
     *
     * @return the field definition, or null if none matches
     */
    public static Application.FieldDefinition findFieldDefinition(Application application, NameId field)
    {
        return SearchContextData.findField(field, application);
    }

    /**
     * Compares two references to the same kind of definition: by id when both have one, else by
     * name ignoring case.
     */
    public static boolean compareIds(NameId first, NameId second)
    {
        if (first == null || second == null)
        {
            return false;
        }
        // An id counts only when it is above zero. If either side lacks one, both are compared by
        // name, e.g. ids 5 and 0 with names "Amount" and "AMOUNT" match.
        if (first.getId() > 0 && second.getId() > 0)
        {
            return first.getId() == second.getId();
        }
        // A null first name never matches, and equalsIgnoreCase(null) is false, so a null second
        // name never matches either.
        return first.getName() != null && first.getName().equalsIgnoreCase(second.getName());
    }

    /**
     * A value can be searched with when it is set: a current user value always is (its user is
     * filled in when the search runs), any other value needs a value that is not null or empty
     * text.
     */
    public static boolean isValueValid(SearchValue searchValue)
    {
        if (searchValue == null || searchValue.getSearchValueType() == null)
        {
            return false;
        }
        if (searchValue.getSearchValueType() == SearchValue.Type.CURRENTUSER)
        {
            return true;
        }
        Object value = searchValue.getValue();
        // Only empty text is rejected: a blank string such as " " counts as set, and so does any
        // non-text value.
        return value != null && !(value instanceof String && ((String)value).length() == 0);
    }
}
