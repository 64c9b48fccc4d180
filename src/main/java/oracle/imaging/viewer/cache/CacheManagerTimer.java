package oracle.imaging.viewer.cache;

/**
 * Business interface of the viewer cache application's timer bean, which maintains the viewer
 * cache. This program only looks it up (JNDI name
 * "ejb.oracle.imaging.viewer.CacheManagerTimer#oracle.imaging.viewer.cache.CacheManagerTimer") to
 * learn whether the viewer cache application is deployed; it calls none of its methods.
 */
public interface CacheManagerTimer {
}
