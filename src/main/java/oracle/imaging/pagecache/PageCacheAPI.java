package oracle.imaging.pagecache;

import java.io.InputStream;

import javax.activation.DataSource;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;

/**
 * Interface for cache interaction.
 *
 */
public interface PageCacheAPI {

  /**
   * Test to verify the existence of the specified object (document).
   */
  public boolean documentExists(Document docObject) throws ImagingException;

  /**
   * Get data source (data handler) for the specified object (document).
   */
  public DataSource getDocumentDataSource(Document docObject) throws ImagingException;

  /**
   * Get cache path for the specified object (document).
   */
  public String getDocumentCachePath(Document docObject) throws ImagingException;

  /**
   * Remove specified object (document).
   */
  public void removeDocument(Document docObject) throws ImagingException;

  //****************************************
  // Annotation additions

  /**
   * Test to verify the existence of the specified document annotations.
   */
  public boolean documentAnnotationSetExists(Document docObject) throws ImagingException;

  /**
   * Get input stream for the specified annotation set (document).
   */
  public InputStream getDocumentAnnotationStrm(Document docObject) throws ImagingException;

  /**
   * Remove specified annotation set (document).
   */
  public void removeDocumentAnnotationSet(Document docObject) throws ImagingException;

  //****************************************

  /**
   * Test to verify the existence of the specified page of a document.
   */
  public boolean documentPageExists(Document docObject, int pageNumber) throws ImagingException;
}
