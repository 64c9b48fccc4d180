package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters a saved search asks for, as returned to a caller who is
 * about to execute it.
 */
public class SearchParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Search.ParameterDefinition> searchParameters = new ArrayList<Search.ParameterDefinition>();

	public SearchParameters() {
	}

	/**
	 * The definitions go into this object's own list, so later changes to the search's list do not
	 * show here. A search with no definitions gives an empty list.
	 */
	public SearchParameters(Search search) {
		if (search.getParameterDefinitions() != null)
			searchParameters.addAll(search.getParameterDefinitions());
	}

	/**
	 * Returns the live list, so changes made by the caller change this object.
	 */
	public List<Search.ParameterDefinition> getSearchParameters() {
		return searchParameters;
	}
}
