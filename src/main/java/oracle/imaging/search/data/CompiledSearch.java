package oracle.imaging.search.data;

/**
 * A search expression of one application translated by a repository into the form that the
 * repository runs. Each repository keeps its own subclass and runs it in
 * RepositoryManager.executeCompiledSearch.
 */
public abstract class CompiledSearch
{
    /**
     * @return true when the expression has no conditions, so that the search only selects the
     *         documents of the application.
     */
    public abstract boolean isDefaultSearch();
}
