/*
 * Builds a viewer-ready cached copy of a document. It takes the document's already cached content
 * file from RenderPageCache and has a render agent translate the whole document. The result goes
 * into a new cache entry tagged with the document's current status. The TIFF pages of that entry's
 * content file are then counted and stored on it. Each kind of failure is rethrown as an
 * ImagingException with its own message code. The render agent is fetched on first use and kept
 * for later calls on the same loader.
 */
package oracle.imaging.pagecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.common.AutoDeleteFileInputStream;
import oracle.imaging.common.BadTiffHeaderException;
import oracle.imaging.common.TiffPageCounter;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.render.RenderAgent;
import oracle.imaging.render.RenderAgentFactory;
import oracle.imaging.session.SessionContext;

/**
 * This class handles loading the render format version of documents for display
 * by the viewer.
 */
public class XformedDocCacheLoader {

  protected IpmLogger localLogger = IpmLogger.getServiceLogger(this);
  
  /**
   * Directory handed to each cache entry this loader creates.
   */
  protected String cacheLocationPath;

  /**
   * Null until getRenderAgent first runs.
   */
  private RenderAgent renderAgent;

  /**
   * Constructor
   * @param cacheLocation
   ***************************************************************************
   */
  public XformedDocCacheLoader(String cacheLocation) {
    localLogger.finest(XformedDocCacheLoader.class.toString()+" created.");
    cacheLocationPath = cacheLocation;
  }
  
  /**
   * This method is invoked to manage locating and loading data from 
   * back end systems. Once the data has been located, the output is 
   * loaded into cache.
   * 
   * @param request
   * @return
   * @throws ImagingException
   ***************************************************************************
   */
  public XformedDocCacheEntry loadXFormedDocCache(PageCacheRequest request) 
  throws ImagingException {
    final String methodName = "load";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    
    // Declared before the try so the catch blocks can report the paths and the finally block can
    // close whichever streams were opened.
    XformedDocCacheEntry cacheEntry = null;
    InputStream dataStream = null;
    FileInputStream fis = null;
    String sourceDocumentPath = null;
    String xformResultsFile = null;

    Document document = request.getDocObject();
    String currentStatus = document.getProperties().getStatus();
    // Used here only for logging and diagnostic output.
    String cacheId = RenderPageCache.constructXformedDocCacheId(document);

    localLogger.finest(lp, "transforming and loading document into cache: " + cacheId);

    try {
      DocumentCacheEntry docCacheEntry = RenderPageCache.getInstance().getDocumentCacheEntry(document);
      
      sourceDocumentPath = docCacheEntry.getContentCacheFilename();
      RenderAgent renderAgent = getRenderAgent();
      // Per the RenderAgent contract, a null page list means all pages and true asks for color
      // output; the return value is the path of the produced file.
      xformResultsFile = renderAgent.performTranslation(sourceDocumentPath, null, true);

      dataStream = new AutoDeleteFileInputStream(xformResultsFile);
      cacheEntry = new XformedDocCacheEntry(cacheLocationPath, dataStream, currentStatus);

      // The call to renderAgent.performTranslation() is not guaranteed to produce a valid TIFF file. The
      // following line will attempt to parse the response as a TIFF. If this is not a valid TIFF, the
      // TiffPageCounter will throw a BadTiffHeaderException which will be handled below.
      fis = new FileInputStream(cacheEntry.getContentCacheFilename());
      // Reads the entry's own content file rather than xformResultsFile, so the count describes
      // what was actually cached.
      int pageCount = TiffPageCounter.countPages(fis);
      cacheEntry.setPageCount(pageCount);
    }
    catch(ImagingException e) {
      // An ImagingException from the cache lookup or the agent is wrapped under TCM-07045, with
      // its message as the only argument.
      throw new ImagingException(SessionContext.getUserLocale(),
                                 e,
                                 "TCM-07045",
                                 new String[] {e.getMessage()});
    }
    catch(java.io.IOException e) {
      // Diagnostics before rethrowing under the same code; File.length returns 0 for a missing
      // file, so a printed size of 0 means missing or empty.
      System.out.println("cache id : "+cacheId+" status : "+currentStatus);
      if(sourceDocumentPath != null)
        System.out.println("source file : "+sourceDocumentPath+" of size : "+new File(sourceDocumentPath).length());
      if(xformResultsFile != null)
        System.out.println("dest file : "+xformResultsFile+" of size : "+new File(xformResultsFile).length());
      e.printStackTrace();
      throw new ImagingException(SessionContext.getUserLocale(),
                                 e,
                                 "TCM-07045",
                                 new String[] {e.getMessage()});
    }
    catch (RenderingException e)
    {
      // Translation failures map to TCM-07048.
      throw new ImagingException(SessionContext.getUserLocale(),
                                 e,
                                 "TCM-07048",
                                 new String[] {e.getMessage()});
    }
    catch (BadTiffHeaderException e)
    {
      // Output that does not parse as TIFF maps to TCM-07047.
      throw new ImagingException(SessionContext.getUserLocale(),
                                 e,
                                 "TCM-07047",
                                 new String[] {e.getMessage()});
    }
    finally {
      // Each close has its own try, so a failure closing one stream still lets the other close and
      // the exit log run.
      try {
        if (dataStream != null) {
          dataStream.close();
        }
      }
      catch (Exception e) {}

      try {
        if (fis != null) {
          fis.close();
        }
      }
      catch (Exception e) {}

      localLogger.exiting(lp);
    }

    // Every catch rethrows, so this is reached only on success and the entry is non-null.
    return cacheEntry;
  }

  private RenderAgent getRenderAgent()
  {
    // The factory is called only the first time; later calls return the same agent.
    if (null == renderAgent)
      renderAgent = RenderAgentFactory.getInstance();
    
    return renderAgent;
  }

}
