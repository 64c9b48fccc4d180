/*
 * Holds cached content in a temporary file on disk and keeps the item's status string beside it.
 * Subclass constructors call this constructor to fix the directory and extension, then putContent
 * to copy a stream into a new temp file. After that, getInputStream, getDataSource and
 * getContentCacheFilename all refer to that file until clear deletes it.
 */
package oracle.imaging.pagecache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import oracle.imaging.ImagingException;
import oracle.imaging.common.ServerUtils;

/**
 * Represents a cache entry on the server whose content is held in a
 * temporary file.
 *
 */
public class FileCacheEntry implements Serializable {

  private String currentStatus;

  private String itemCacheFilename;
  private String cacheFileExtension;

  protected File cacheFileLocation = null;

  public FileCacheEntry(String cacheLocation, String cacheFileExtension) 
    throws ImagingException {

    this.cacheFileExtension = cacheFileExtension;
    // A null or empty location leaves this null, so File.createTempFile places the file in the
    // system default temporary directory.
    if ((null != cacheLocation) && (!cacheLocation.isEmpty())) {
      cacheFileLocation = new File(cacheLocation);
    }
  }

  public void clear() {

    String methodName="clear";
    // The name is cleared after deletion, so a second call does nothing.
    if (null != itemCacheFilename) {
      System.out.println("Deleting temp file " + itemCacheFilename);
      File cacheContent = new File(itemCacheFilename);
      cacheContent.delete();
      itemCacheFilename = null;
    }
  }

  protected void putContent(InputStream content, String currentStatus) 
    throws IOException {

    String methodName="putContent";
    File cacheFile = 
      File.createTempFile("cache", cacheFileExtension, cacheFileLocation);
    // Files not removed by clear are still deleted when the JVM exits normally.
    cacheFile.deleteOnExit();                              // Ensure file deletion.
    // The path is recorded before writing, so clear can remove the file even if copying fails
    // partway.
    itemCacheFilename = cacheFile.getAbsolutePath();
    FileOutputStream fos = null;
    OutputStream contentBucket = null;
    try {
      fos = new FileOutputStream(cacheFile);
      contentBucket = new BufferedOutputStream(fos);

      // Pipe content (InputStream) to the File.
      ServerUtils.pipeStream(content, contentBucket);
      contentBucket.flush();
    } finally {
      if (contentBucket != null) {
        contentBucket.close();
      }
      if (fos != null) {
        fos.close();
      }
    }
    // The status is stored only after the content has been fully written.
    this.currentStatus = currentStatus;
  }

  public InputStream getInputStream() throws FileNotFoundException {

    String methodName="getContent";
    InputStream contentStream = null;
    // Each call opens a new stream on the file, which the caller must close.
    contentStream = new FileInputStream(itemCacheFilename);
    return contentStream;
  }

  public DataSource getDataSource() throws FileNotFoundException {

    String methodName="getDataHandler";
    DataSource dataSource = new FileDataSource(itemCacheFilename);
    return dataSource;
  }

  public String getContentCacheFilename() {
    return itemCacheFilename;
  }

  public String getItemCurrentStatus() {
    return currentStatus;
  }
}
