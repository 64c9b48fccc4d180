package oracle.imaging.pagecache;

/**
 * The three cache regions behind the render page cache: original documents, annotation sets and
 * transformed documents. Entries are stored with a time to live; an entry that is removed,
 * replaced or expired has its cached file deleted. A region is usable after its listener is
 * initialized and again after it is destroyed and initialized anew.
 */
public interface RenderCoherence {

    /**
     * Makes the documents region usable; it is called again after destroyDocsCache to bring the
     * region back.
     */
    void initializeDocListener();

    void initializeAnnotationListener();

    void initializeXFormedDocEventListener();

    /**
     * Drops every entry in the region and deletes their cached files.
     */
    void destroyDocsCache();

    void destroyAnnotsCache();

    void destroyXFormedDocsCache();

    boolean isDocsCacheEntryPresent(String key);

    /**
     * Returns null when the key is absent or its entry has expired.
     */
    DocumentCacheEntry getDocsCacheEntry(String key);

    /**
     * Replacing an entry deletes the file of the entry it replaces.
     */
    void setDocsCacheEntry(String key, DocumentCacheEntry entry, long timeToLiveMillis);

    void removeDocsCacheEntry(String key);

    boolean isAnnotationCacheEntryPresent(String key);

    AnnotCacheEntry getAnnotationCacheEntry(String key);

    void setAnnotationCacheEntry(String key, AnnotCacheEntry entry, long timeToLiveMillis);

    void removeAnnotationCacheEntry(String key);

    boolean isXFormedDocsCacheEntryPresent(String key);

    XformedDocCacheEntry getXFormedDocCacheEntry(String key);

    void setXFormedDocCacheEntry(String key, XformedDocCacheEntry entry, long timeToLiveMillis);

    void removeXFormedDocsCacheEntry(String key);
}
