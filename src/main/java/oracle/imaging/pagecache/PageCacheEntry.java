/*
 * A file cache entry for one cached page file, carrying the page count its creator passes in; the
 * content is copied to a temp file during construction.
 */
package oracle.imaging.pagecache;

import java.io.IOException;
import java.io.InputStream;

import oracle.imaging.ImagingException;

/**
 * Represents an entry within the page cache on the server.
 *
 */
public class PageCacheEntry extends FileCacheEntry {

  public PageCacheEntry(String cacheLocation, InputStream content, 
    String docExtension, int pageCount, String currentStatus) 
      throws ImagingException, IOException {

      super(cacheLocation, docExtension);
      super.putContent(content, currentStatus);
      this.pageCount = pageCount;
  }
  private int pageCount;

  public int getPageCount() {
    return pageCount;
  }
}
