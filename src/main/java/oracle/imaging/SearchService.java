/*
 * Declares the search operations: creating, reading, modifying, listing and deleting search
 * definitions by NameId. It also runs either a saved search or an unsaved Search with a list of
 * SearchArgument values.
 */
package oracle.imaging;

import java.util.List;

/**
 * Manages and runs search definitions.
 */
public interface SearchService {
	NameId createSearch(Search search) throws ImagingException;

	void deleteSearch(NameId nameId) throws ImagingException;

	Search.ResultSet executeSavedSearch(NameId nameId, List<SearchArgument> searchArguments)
			throws ImagingException;

	Search.ResultSet executeSearch(Search search, List<SearchArgument> searchArguments) throws ImagingException;

	Search getSearch(NameId nameId, Search.SectionSet sectionSet) throws ImagingException;

	List<Search> getSearches(List<NameId> nameIds, Search.SectionSet sectionSet) throws ImagingException;

	/**
	 * Returns the parameter definitions a saved search asks for, which a caller can fill to build
	 * the argument list for executeSavedSearch.
	 */
	SearchParameters getSearchParameters(NameId nameId) throws ImagingException;

	List<NameId> listSearches(Search.Ability ability) throws ImagingException;

	void modifySearch(Search search, Search.SectionSet sectionSet) throws ImagingException;
}
