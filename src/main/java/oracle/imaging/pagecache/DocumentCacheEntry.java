/*
 * A file cache entry for a whole document that also carries its page count and whether it is
 * sealed; these stay 0 and false until DocumentCacheLoader sets them.
 */
package oracle.imaging.pagecache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import oracle.imaging.ImagingException;

/**
 * Represents an entry within the document cache on the server.
 *
 */
public class DocumentCacheEntry extends FileCacheEntry implements Serializable {

  public DocumentCacheEntry(String cacheLocation, InputStream content, 
    String docExtension, String currentStatus) throws ImagingException, IOException {

    super(cacheLocation, docExtension);
    super.putContent(content, currentStatus);
  }

  /**
   * Set by the loader only for image MIME types, so other documents report 0 here.
   */
  private int pageCount;
  
  public void setPageCount(int pageCount) {
    this.pageCount = pageCount;
  }

  public int getPageCount() {
    return pageCount;
  }
  
  private boolean isSealed;
  
  public void setSealedIndicator(boolean sealed) {
    isSealed = sealed;
  }

  public boolean isSealed() {
    return isSealed;
  }
}
