/*
 * Caches a transformed document as a file, stored by the superclass with a ".tif" suffix alongside
 * the document status it was built for; the page count is set separately.
 */
package oracle.imaging.pagecache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import oracle.imaging.ImagingException;

public class XformedDocCacheEntry extends FileCacheEntry implements
        Serializable
{

  /**
   * Stays 0 until setPageCount is called.
   */
  private int pageCount;

  public XformedDocCacheEntry (String cacheLocation,
                               InputStream content,
                               String currentStatus) throws ImagingException,
                                                            IOException
  {
    super (cacheLocation, ".tif");
    // Store the content together with the document status it was created for
    super.putContent (content, currentStatus);
  }

  public void setPageCount (int pageCount)
  {
    this.pageCount = pageCount;
  }

  public int getPageCount ()
  {
    return pageCount;
  }

}
