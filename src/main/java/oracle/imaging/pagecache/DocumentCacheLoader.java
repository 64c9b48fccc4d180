/*
 * Retrieves a document's raw content from its repository and copies it into a temp file named with
 * the original extension. loadDocument builds the DocumentCacheEntry, then marks it sealed from
 * the MIME type and, for images, reads the cached file back to count pages, so the copy must
 * finish before either check. Any ImagingException or IOException along the way is rewrapped as
 * TCM-07045.
 */
package oracle.imaging.pagecache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.common.BadTiffHeaderException;
import oracle.imaging.common.DMSActvityCounters;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.TiffPageCounter;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;

/**
 * Retrieves documents from the repository and stores them in the
 * local server cache.
 *
 */
public class DocumentCacheLoader {

  protected IpmLogger localLogger = IpmLogger.getServiceLogger(this);
  protected String cacheLocationPath;

  public DocumentCacheLoader(String cacheLocation) {
    super();
    localLogger.finest(DocumentCacheLoader.class.toString() + " created.");
    cacheLocationPath = cacheLocation;
  }

  public DocumentCacheEntry loadDocument(Document docObject) 
    throws ImagingException {

    String methodName="load";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    String documentId = docObject.getId();
    String statusVal = docObject.getProperties().getStatus();
    localLogger.finest(lp, "loading document into cache: " + documentId);

    DocumentCacheEntry cacheEntry = null;
    long dmsToken = 0L;

    try {

      // The cache file keeps the extension of the original file name.
      String origFilename = docObject.getName();
      // The extension includes the dot and is taken from the last one: "scan.v2.tif" gives ".tif",
      // while a name with no dot gives "" and the temp file gets no suffix.
      int extensionStart = origFilename.lastIndexOf(".");
      String typeExtension = 
        extensionStart >= 0 ? origFilename.substring(extensionStart) : "";

      // Get a repository manager for the document.
      RepositoryManager repository = 
        RepositoryManagerFactory.getInstance(documentId);

      // Retrieve the Version number (-1 for the latest) and get an inputStream to the document.
      long requestedVersion = docObject.getProperties().getVersion();
      // -1 asks the repository for the latest version rather than the version number stored in the
      // properties.
      if(docObject.getProperties().isLatestVersion()){
        requestedVersion = -1L;
      }

      InputStream stream =
        repository.retrieveRawDocument(documentId,requestedVersion);
      
      DMSActvityCounters.occurred(DMSActvityCounters.Counter.DOCUMENTS_RETRIEVED);

      // The stream is closed whether or not copying it into the cache file succeeds.
      try {
        cacheEntry = new DocumentCacheEntry(cacheLocationPath, stream, typeExtension, statusVal);
      } finally {
        stream.close();
      }
      // Both checks run on the finished entry; the page count reads the cached file, since the
      // repository stream is already closed.
      cacheEntry.setSealedIndicator(detectSealedContent(cacheEntry, docObject));
      String mimeType = docObject.getProperties().getMimeType();
      // add page count for image files
      if (ServerUtils.isDocumentAnImage(mimeType)) {
        int pageCount = getDocumentPageCount(mimeType, 
                                             cacheEntry.getContentCacheFilename());
        cacheEntry.setPageCount(pageCount);
      }
    } catch (ImagingException e) {
      // This also catches the TCM-07047 error from the page count, so callers see it as the cause
      // of a TCM-07045 error.
      throw new ImagingException(
        SessionContext.getUserLocale(), e, "TCM-07045", new String[] { e.getMessage()});
    } catch (IOException e) {
      throw new ImagingException(
        SessionContext.getUserLocale(), e, "TCM-07045", new String[] { e.getMessage()});
    } finally {
      localLogger.exiting(lp);
    }
    return cacheEntry;
  }

  /**
   * Get the pageCount for this document. Only TIFF files are counted;
   * any other type reports a single page.
   */
  private int getDocumentPageCount(String mimeType, 
                                   String filePath) throws ImagingException, 
                                                           FileNotFoundException {
    // Non-TIFF images keep this default of one page.
    int pageCount = 1; 
    if("image/tiff".equalsIgnoreCase(mimeType)) {
      FileInputStream fis = null;
      // A missing file raises FileNotFoundException, which the IOException branch turns into
      // TCM-07045.
      try {
        fis = new FileInputStream(filePath);
        pageCount = TiffPageCounter.countPages(fis);
      } catch (BadTiffHeaderException e) {
        throw new ImagingException(
          SessionContext.getUserLocale(), e, "TCM-07047", new String[] { e.getMessage()});
      } catch (IOException e) {
        throw new ImagingException(
          SessionContext.getUserLocale(), e, "TCM-07045", new String[] { e.getMessage()});
      } finally {
        // Errors from closing are ignored so they cannot replace the count or an exception already
        // being thrown.
        try {
          if (fis != null) {
            fis.close();
          }
        } catch (Exception e) {
          // eat this.
        }
      }
    }
    return pageCount;
  }

  // 'Sealed' (rights-protected) documents are recognized by a MIME type
  // starting with this prefix.
  public static final String sealedContentMimePrefix = "Application/s";
  public static final String sealedContentIdTag = "This file is sealed.";

  private boolean detectSealedContent(
    DocumentCacheEntry cacheEntry, Document docObject) {

    String methodName="detectSealedContent";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());

    boolean isIrm = false;

    try {
      // The prefix match is case-sensitive: only MIME types beginning with exactly "Application/s"
      // mark the entry sealed.
      if (docObject.getProperties().getMimeType().startsWith(sealedContentMimePrefix)) {
        isIrm = true;
      }
    } finally {
      localLogger.exiting(lp);
    }

    return isIrm;
  }

}
