package oracle.imaging.pagecache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import oracle.imaging.ImagingException;

/**
 * Represents an entry within the annotation cache on the server.
 *
 */
public class AnnotCacheEntry extends FileCacheEntry implements Serializable {

  /**
   * Content is written to a temporary file with the ".ant" extension as soon as the entry is
   * constructed, so a constructed entry always has its file.
   */
  public AnnotCacheEntry(
    String cacheLocation, InputStream content, String currentStatus)
    throws ImagingException, IOException {

      super(cacheLocation, ".ant");
      super.putContent(content, currentStatus);
  }
}
