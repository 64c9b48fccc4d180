package oracle.imaging.viewer.cache.manager;

/**
 * Business interface of the viewer cache application's cache manager (JNDI name
 * "ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache"),
 * which prepares documents for the viewer ahead of their first display.
 */
public interface ViewerCache {

    /** Urgency of a cache request. */
    public enum CachePriority {
        /**
         * The bean sends HIGH at JMS priority 7 and any other value, null included, at 2.
         */
        CACHE_PRIORITY_LOW, CACHE_PRIORITY_HIGH
    }

    /**
     * Queues a document for caching.
     *
     * @param documentId the document
     * @param version    the version, -1 for the latest
     * @param priority   urgency of the request
     * @param maxPages   most pages to cache, 0 for all
     */
    void addDocumentToCache(String documentId, long version, CachePriority priority, Integer maxPages);
}
