/*
 * Keeps three independent in-memory regions, one each for document, annotation and
 * transformed-document entries, and maps every RenderCoherence call to the matching region. Each
 * region holds a concurrent map that is null until its initialize method or its first put creates
 * it, and null again after destroy. Lookups and puts first purge expired entries. Every entry that
 * leaves a region by expiry, replacement, removal or destroy has clear() called on it.
 */
package oracle.imaging.pagecache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process cache regions: maps with a time to live per entry. Expired entries are dropped when
 * their region is used. A region is created by its initialization or by its first entry.
 */
public class RenderCoherenceImpl implements RenderCoherence {

    /** One region: cached file entries with their expiry times. */
    private static class Region<E extends FileCacheEntry> {

        /**
         * Pairs an entry with its absolute expiry time in epoch milliseconds.
         */
        private static class Timed<E> {
            final E entry;
            final long expires;

            Timed(E entry, long expires) {
                this.entry = entry;
                this.expires = expires;
            }
        }

        /**
         * Volatile so that a map created by initialize or dropped by destroy is seen at once by
         * threads reading without the lock. A null map means the region is not usable.
         */
        private volatile Map<String, Timed<E>> entries;

        /**
         * Synchronized with the null check so that two concurrent callers create only one map.
         * Repeated calls keep the existing entries.
         */
        synchronized void initialize() {
            if (null == entries) {
                entries = new ConcurrentHashMap<String, Timed<E>>();
            }
        }

        /**
         * Detaches the map before clearing entries, so new calls see an empty region while the old
         * entries are cleared.
         */
        void destroy() {
            Map<String, Timed<E>> old = entries;
            entries = null;
            if (null != old) {
                for (Timed<E> timed : old.values()) {
                    timed.entry.clear();
                }
            }
        }

        /** Drops expired entries, deleting their files. */
        private Map<String, Timed<E>> live() {
            Map<String, Timed<E>> map = entries;
            if (null != map) {
                long now = System.currentTimeMillis();
                for (Iterator<Map.Entry<String, Timed<E>>> it = map.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Timed<E>> e = it.next();
                    // The two-argument remove succeeds only if the key still maps to this same
                    // expired pair. A fresh entry put by another thread is kept, and only the
                    // thread that wins the remove calls clear(). The concurrent map's iterator
                    // tolerates these removals during the loop.
                    if (e.getValue().expires <= now && map.remove(e.getKey(), e.getValue())) {
                        e.getValue().entry.clear();
                    }
                }
            }
            return map;
        }

        /**
         * Returns false for a destroyed or never-initialized region. An entry that expires just
         * after this check can still be gone by the next get.
         */
        boolean contains(String key) {
            Map<String, Timed<E>> map = live();
            return null != map && map.containsKey(key);
        }

        E get(String key) {
            Map<String, Timed<E>> map = live();
            Timed<E> timed = (null == map) ? null : map.get(key);
            return (null == timed) ? null : timed.entry;
        }

        /**
         * Putting into an uninitialized region creates it first, so callers need not initialize
         * beforehand.
         */
        void put(String key, E entry, long timeToLiveMillis) {
            initialize();
            Map<String, Timed<E>> map = live();
            if (null == map) {
                // destroyed meanwhile; the caller still uses the entry
                return;
            }
            // A time to live of 0 or less means the entry never expires. For example, a time to
            // live of 1000 set at 5000 expires at 6000 and is purged by the first use at or after
            // 6000.
            long expires = (timeToLiveMillis > 0) ? System.currentTimeMillis() + timeToLiveMillis : Long.MAX_VALUE;
            Timed<E> old = map.put(key, new Timed<E>(entry, expires));
            // Putting the same entry object again only refreshes its expiry; its file is cleared
            // only when a different entry replaces it.
            if (null != old && old.entry != entry) {
                old.entry.clear();
            }
        }

        void remove(String key) {
            // Reads the map directly without purging expired entries; removing a missing key or
            // using a destroyed region does nothing.
            Map<String, Timed<E>> map = entries;
            Timed<E> old = (null == map) ? null : map.remove(key);
            if (null != old) {
                old.entry.clear();
            }
        }
    }

    private final Region<DocumentCacheEntry> docs = new Region<DocumentCacheEntry>();
    private final Region<AnnotCacheEntry> annots = new Region<AnnotCacheEntry>();
    private final Region<XformedDocCacheEntry> xformedDocs = new Region<XformedDocCacheEntry>();

    public void initializeDocListener() {
        docs.initialize();
    }

    public void initializeAnnotationListener() {
        annots.initialize();
    }

    public void initializeXFormedDocEventListener() {
        xformedDocs.initialize();
    }

    public void destroyDocsCache() {
        docs.destroy();
    }

    public void destroyAnnotsCache() {
        annots.destroy();
    }

    public void destroyXFormedDocsCache() {
        xformedDocs.destroy();
    }

    public boolean isDocsCacheEntryPresent(String key) {
        return docs.contains(key);
    }

    public DocumentCacheEntry getDocsCacheEntry(String key) {
        return docs.get(key);
    }

    public void setDocsCacheEntry(String key, DocumentCacheEntry entry, long timeToLiveMillis) {
        docs.put(key, entry, timeToLiveMillis);
    }

    public void removeDocsCacheEntry(String key) {
        docs.remove(key);
    }

    public boolean isAnnotationCacheEntryPresent(String key) {
        return annots.contains(key);
    }

    public AnnotCacheEntry getAnnotationCacheEntry(String key) {
        return annots.get(key);
    }

    public void setAnnotationCacheEntry(String key, AnnotCacheEntry entry, long timeToLiveMillis) {
        annots.put(key, entry, timeToLiveMillis);
    }

    public void removeAnnotationCacheEntry(String key) {
        annots.remove(key);
    }

    public boolean isXFormedDocsCacheEntryPresent(String key) {
        return xformedDocs.contains(key);
    }

    public XformedDocCacheEntry getXFormedDocCacheEntry(String key) {
        return xformedDocs.get(key);
    }

    public void setXFormedDocCacheEntry(String key, XformedDocCacheEntry entry, long timeToLiveMillis) {
        xformedDocs.put(key, entry, timeToLiveMillis);
    }

    public void removeXFormedDocsCacheEntry(String key) {
        xformedDocs.remove(key);
    }
}
