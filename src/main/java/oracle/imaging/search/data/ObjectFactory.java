package oracle.imaging.search.data;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This instantiates Java content objects for the classes in the oracle.imaging.search.data package
 */
@XmlRegistry
public class ObjectFactory
{
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of PersistedSearch class
     */
    public PersistedSearch createSearchStorage()
    {
        return new PersistedSearch();
    }

    /**
     * Factory method for the map that holds the repository items gathered for a search; each call
     * returns a new, empty map.
     */
    public PersistedSearch.RepositoryApplicationMap createFdkApplicationMap()
    {
        return new PersistedSearch.RepositoryApplicationMap();
    }
}
