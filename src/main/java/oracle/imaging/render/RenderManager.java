/*
 * RenderManager serves document retrieval and rendering requests by wrapping each one in a
 * RenderPayload, passing it through a linked chain of render links, and packaging the payload's
 * result sources into a RenderResult. The chain runs annotation security, transform, annotate and
 * translate, in that order, and is built lazily on the first renderPage or retrieveRendition call.
 * renderPage first validates and normalizes the caller's options in CheckRequestDetails; retrieve
 * returns the cached original content, and retrieveRendition returns a whole-document rendition.
 * Each public call is timed with a DMS phase event named per operation and looked up through
 * static maps shared by all instances.
 */
package oracle.imaging.render;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderPage;
import oracle.imaging.RenderResult;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.document.DocumentServiceUtils;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.session.SessionContext;

/**
 * The RenderService to retrieve and render IPM documents
 *
 */
public class RenderManager
{
  /**
   * Page number copied from the request options by CheckRequestDetails; it holds the value from
   * the latest validated request.
   */
  private int startPage;
  /**
   * Output format copied by CheckRequestDetails; NATIVE never stays here because that format is
   * rejected right after the copy.
   */
  private RenderOptions.OutputFormat outputFormat;

  /**
   * Head link of the render chain. It is null until initializePipeline runs, unless one of the
   * package constructors injects it.
   */
  private AbstractChain renderPipeline;
  private IpmSystemConfig config;

  /**
   * Page cache that supplies the raw document data for retrieve. The constructor that takes only a
   * chain leaves it null, which checkMaxPagesAndRemoveFromCache tests for.
   */
  private RenderPageCache cacheCx;

  // Create an IpmLogger
  private IpmLogger localLogger = IpmLogger.getServiceLogger(this);
  /**
   * Reused by initializePipeline to time each link's creation; the request methods declare their
   * own local timing point instead.
   */
  private TimingLogPoint lp;

  /**
   * Static, so DMS containers and phase events are keyed by operation name across all
   * RenderManager instances (initial capacity 75).
   */
  static Map<String, DMSContainer> monitors = new HashMap<String, DMSContainer>(75);

  static Map<String, PhaseEvent> sensors = new HashMap<String, PhaseEvent>(75);


  DocumentServiceUtils utils;

  /**
   * Uses the shared page-cache singleton; the render chain is not built here.
   */
  public RenderManager()
  {
    this.cacheCx = RenderPageCache.getInstance();
    this.utils = new DocumentServiceUtils();
  }

  /**
   * Injects a ready-made chain so initializePipeline is skipped; the page cache stays null.
   */
  RenderManager(AbstractChain pipeline)
  {
    this.renderPipeline = pipeline;
    this.utils = new DocumentServiceUtils();
  }
  
  /**
   * Injects both the head link and the page cache.
   */
  RenderManager(RenderAnnotSecurityLink pipeline, RenderPageCache pageCache)
  {
    this.renderPipeline = pipeline;
    this.cacheCx = pageCache;
    this.utils = new DocumentServiceUtils();
  }


  /**
   * Looks up the DMS container for the name and creates and stores one if it is missing. It then
   * returns the phase event stored for that name, or creates a new one in the container when none
   * is stored.
   */
  private PhaseEvent getRenderSensor(String methodName)
  {
    DMSContainer namedContainer = monitors.get(methodName);
    if (namedContainer ==null)
    {
      namedContainer = new DMSContainer("/imaging-server", methodName, "IPM Rendering");
      monitors.put(methodName,namedContainer);
    }          
    PhaseEvent namedSensor = sensors.get(methodName);
    if (null == namedSensor)
    { 
     namedSensor = namedContainer.createPhaseEvent("Operations", "Time to Process RenderManager Request");
    
    } 
    return namedSensor;      
  }

  /**
   * Builds the chain in a fixed order so that the security link is always the entry point. Each
   * addToChain result becomes the link that the next one is appended to.
   */
  private void initializePipeline()
  {
      lp =localLogger.logEnteringDependency("creating RenderAnnotSecurityLink", this.getClass());
      RenderAnnotSecurityLink annotLink = new RenderAnnotSecurityLink(localLogger);    
      localLogger.logExitingDependency(lp);
      // The head is stored before anything is appended, so renderPipeline keeps pointing at the
      // security link while the chain grows behind it.
      this.renderPipeline = annotLink;
      AbstractChain endLink = annotLink;
      
      lp =localLogger.logEnteringDependency("creating RenderTransformationLink", this.getClass());
      RenderTransformLink xformLink = new RenderTransformLink(localLogger);    
      localLogger.logExitingDependency(lp);
      endLink = endLink.addToChain(xformLink);

      lp =localLogger.logEnteringDependency("creating RenderAnnotateLink", this.getClass());
      RenderAnnotateLink annotateLink = new RenderAnnotateLink(localLogger);    
      localLogger.logExitingDependency(lp);
      endLink = endLink.addToChain(annotateLink);

      lp =localLogger.logEnteringDependency("creating RenderTranslateLink", this.getClass());
      RenderTranslateLink xlateLink = new RenderTranslateLink(localLogger);    
      localLogger.logExitingDependency(lp);
      endLink = endLink.addToChain(xlateLink);

  }

  /**
   * Validates the request and rewrites the caller's RenderOptions in place, and renderPage builds
   * its payload from those rewritten values. NATIVE output is refused (TCM-07028), and a missing
   * fit mode becomes FITSCALE. A non-FITSCALE mode with no bounding rectangle becomes FITSCALE at
   * 100%.
   */
  private void CheckRequestDetails(RenderOptions requestOptions)
    throws ImagingException
  {

      String methodName = "CheckRequestDetails";
      
      TimingLogPoint lp =localLogger.logEnteringMethod(methodName, this.getClass());
      //
      //  copy off some request details
      //      
      this.startPage = requestOptions.getPageNumber();      
      this.outputFormat = requestOptions.getFormat();
      if (RenderOptions.OutputFormat.NATIVE == this.outputFormat)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] {  "retrievePage",  "format = " + this.outputFormat});
      }
      RenderOptions.FitMode requestedFit = requestOptions.getFitMode();
      if ( null == requestedFit )
      {
        //
        //  no fit mode given: fit scale, as RenderOptions defaults to
        //
        requestOptions.setFitMode(RenderOptions.FitMode.FITSCALE);
        requestedFit = RenderOptions.FitMode.FITSCALE;
      }
      else
      {
        
        // Only non-FITSCALE modes need a bounding rectangle, so a FITSCALE request skips this
        // whole block.
        if (RenderOptions.FitMode.FITSCALE  != requestedFit) 
        { 
          if ( null == requestOptions.getBoundRect() )
          {
            if (this.localLogger.isLoggable(Level.FINE))
            {
              this.localLogger.log(Level.FINE,"RenderManager.CheckRequestDetails: RenderServlet request path:" + requestOptions.getRequestURL());
            } 
            //
            //  switch to fit scale and 100%, rather than failing
            //
            requestOptions.setFitMode(RenderOptions.FitMode.FITSCALE);
            // Forcing 100 lets the recovered request pass the 20–200 check below. For example,
            // FITWIDTH with no rectangle and scale 500 ends up as FITSCALE at 100 and is accepted.
            requestOptions.setScaleFactor(100);
            requestedFit = RenderOptions.FitMode.FITSCALE;         
            if (this.localLogger.isLoggable(Level.FINE))
            {
              this.localLogger.log(Level.FINE,"Recovered from invalid bounding rectangle. Set image format to Fit Scale, and set scale factor to 100%");
            }
            
          }          
        }
      }
      // requestedFit is never null here: a missing fit mode became FITSCALE above, and a
      // non-FITSCALE mode with no bounding rectangle was rewritten to FITSCALE.
      switch (requestedFit) 
      {
        case FITSCALE:
          
          int scaleFactor = requestOptions.getScaleFactor();
          // The bounds are inclusive: 20 and 200 pass, while 19 or 201 throws TCM-07019.
          if (20 > scaleFactor || 200 < scaleFactor)
           throw new ImagingException(SessionContext.getUserLocale(), "TCM-07019", new String[] { "20", "200" });
          break;
        case FITWIDTH:
        case FITHEIGHT:
          //
          //  an empty bounding rectangle cannot be fitted
          //
          if (requestOptions.getBoundRect().isEmpty())
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-07020", new String[] { "20", "200" });
          break; 
      }
      
      localLogger.logExitingDependency(lp);
  }


  
  /**
   * Returns the stored document content unchanged. The page data comes straight from the page
   * cache, and the payload only supplies the MIME type, fit mode and page count after the security
   * link has run.
   */
  public RenderResult retrieve(Document documentObject)
    throws ImagingException
  {
      String methodName = "retrieve";
      TimingLogPoint lp =localLogger.logEnteringMethod(methodName, this.getClass());
      
      try
      {              
        // The phase event starts before the null check, so even a rejected call is timed and
        // stopped in finally.
        lp.setPhaseEvent(getRenderSensor("Retrieve Document"));
        lp.startPhaseEvent();
        if (null == documentObject)          
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07002", new String[] { });
        this.localLogger.finest(lp, String.format("retrieve %s",documentObject.getId()));
        RenderOptions options = new RenderOptions();
        options.setWithAnnotations(false);
        // Page 0 and NATIVE format describe the whole original file; transform, annotate and
        // translate are all switched off on the payload.
        options.setPageNumber(0);
        options.setFormat(RenderOptions.OutputFormat.NATIVE);
        RenderPayload payload = new RenderPayload(documentObject, options);
        payload.setDoTransform(false);
        payload.setDoAnnotate(false);
        payload.setDoTranslate(false);
        // Only the security link is built here when no chain exists yet; it is not kept, so a later
        // renderPage or retrieveRendition on this instance still builds the full chain.
        AbstractChain retrieveChain = this.renderPipeline;
        if (null == retrieveChain)
        {
          retrieveChain = new RenderAnnotSecurityLink(localLogger);    
        }
        // The chain may throw ImagingException, for example when access is denied; no result is
        // built in that case.
        payload = retrieveChain.processAndPassItOn(payload);
        RenderPage pg = new RenderPage();  
        pg.setPageData(new DataHandler(cacheCx.getDocumentDataSource(documentObject)));          
        RenderResult results  = new RenderResult();
        // The file name's extension follows the payload's output MIME type, which the payload
        // constructor takes from the document properties.
        results.setFilename(ServerUtils.updateFilenameExtension(documentObject.getName(), payload.getOutputMimeType()) );
        results.setOriginalFilename(documentObject.getName());  
        results.setMimeType(payload.getOutputMimeType());
        results.setFitMode(payload.getRequestedFitMode());
        results.setPages(new RenderPage[]{ pg });
        results.setWithAnnotations(false);
        results.setDocPageCount(payload.getDocumentPageCount());
        return results;
      }
      finally
      {
        lp.stopPhaseEvent();
        localLogger.exiting(lp);
      }
  
  }
  

  
  /**
   * Produces a rendition of the whole document or of selected pages. The output is TIFF when
   * outputType is TIFF, or when annotations or a non-empty pages array are requested for any
   * outputType other than ORIGINALORTIFF. Otherwise the output is NATIVE, and ORIGINALORTIFF
   * additionally asks the chain to try the native form.
   */
  public RenderResult retrieveRendition(Document documentObject, 
                                boolean              withAnnotations,
                                boolean              preserveColor,
                                RenderOptions.RenditionOutput     outputType,
                                int[]                pages)
    throws ImagingException
  {
      String methodName = "Render";
      TimingLogPoint lp =localLogger.logEnteringMethod(methodName, this.getClass());
      // This check runs before the try block, so a null document throws before any phase event
      // starts.
      if (null == documentObject)
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07002", new String[] { });
      try
      {              
        RenderPayload payload;
        lp.setPhaseEvent (getRenderSensor("Retrieve Document Rendition"));
        lp.startPhaseEvent();
        // No options are passed, so the payload keeps its defaults (FITSCALE, scale 100, page 0),
        // and its MIME type and transform flag come from the document.
        payload = new RenderPayload(documentObject, null);
        payload.setRequestedAnnotations(withAnnotations);
        payload.setRequestPreserveColor(preserveColor);
        payload.setRequestedPages(pages);
        payload.setRequestedFormat((outputType == RenderOptions.RenditionOutput.TIFF)?RenderOptions.OutputFormat.TIFF:RenderOptions.OutputFormat.NATIVE);
        payload.setDoAnnotate(withAnnotations);        
        if (RenderOptions.RenditionOutput.ORIGINALORTIFF == outputType)
        {
          payload.setRequestAttemptNative(true);          
        }
        else if ((withAnnotations  ) || ( null !=  pages && 0 != pages.length))
        {
          payload.setRequestedFormat(RenderOptions.OutputFormat.TIFF); // force TIFF output
          payload.setRequestAttemptNative(false);
        }
        
        this.localLogger.finest(lp, "retrieveRendition " + documentObject.getId() + "; format " + payload.getRequestedFormat() + "; pages " + pages + "; annotations " + withAnnotations + "; color " + preserveColor);
        if (null == this.renderPipeline)
        {
          initializePipeline();          
        }
        payload = this.renderPipeline.processAndPassItOn(payload);
        RenderPage pg = new RenderPage();  
        // Only the first result source is returned, as a single page holding the whole rendition.
        pg.setPageData(new DataHandler(payload.getResultSources()[0]));          
        RenderResult results  = new RenderResult();
        // The MIME type is set before the file name is computed, so a TIFF result gets a TIFF
        // extension.
        if (RenderOptions.OutputFormat.TIFF == payload.getRequestedFormat())
        {
          payload.setOutputMimeType("image/tiff");
        }
        if (RenderOptions.OutputFormat.NATIVE == payload.getRequestedFormat())
        {
          results.setFilename(documentObject.getName() );
        }
        else
        {
          results.setFilename(ServerUtils.updateFilenameExtension(documentObject.getName(), payload.getOutputMimeType()) );
          
        }
        results.setOriginalFilename(documentObject.getName());  
        results.setMimeType(payload.getOutputMimeType());
        results.setFitMode(payload.getRequestedFitMode());
        results.setPages(new RenderPage[]{ pg });
        results.setWithAnnotations(payload.isRequestedAnnotations());
        results.setDocPageCount(payload.getDocumentPageCount());
        return results;
    
      }
      finally
      {
        lp.stopPhaseEvent();
        localLogger.exiting(lp);
      }
  
  }

  /**
   * Renders the document based on set of options.
   *
   * @param documentObject The document object to be rendered.
   * @param options The options used in rendering.
   * @return The RenderResult structure that accumulates the rendering results.
   * @throws ImagingException The standard exception.
   * @see RenderOptions
   */
  public RenderResult renderPage(Document documentObject, RenderOptions options)
      throws ImagingException {
    String methodName = "Render";
    TimingLogPoint lp =
        localLogger.logEnteringMethod(methodName, this.getClass());
    RenderResult results = null;
    RenderPayload payload = null;
    try {
      lp.setPhaseEvent(getRenderSensor("Render Document"));
      lp.startPhaseEvent();

      if (null == documentObject) {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-07002",
                                   new String[] { });
      }
      if (null == options) {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-07004",
                                   new String[] { });
      }

      // Must run before the payload is built, because the payload constructor copies the fit mode
      // and scale factor that this call may rewrite.
      CheckRequestDetails(options);

      this.localLogger.finest(lp,
                              "render " + documentObject.getId() + "; fitmode " +
                              options.getFitMode() + "; format " +
                              options.getFormat() + "; page " +
                              options.getPageNumber() + "; rotation " +
                              options.getRotation() + "; scale " +
                              options.getScaleFactor() + "; annotations " +
                              options.getWithAnnotations());

      if (null == this.renderPipeline) {
        initializePipeline();
      }
      
 
      // The payload copies page, fit mode, format, scale, rotation, rectangle and annotation
      // choice from the now-normalized options.
      payload = new RenderPayload(documentObject, options);
      payload = this.renderPipeline.processAndPassItOn(payload);


    
      results = new RenderResult();
    
      // A null array yields null pages and a total page count of 0 below; otherwise each data
      // source becomes one RenderPage, in order.
      DataSource[] dataSources = payload.getResultSources();
     
      RenderPage[] renderedPages = null;
      if (null != dataSources)
      {
        int outputSteamCount = dataSources.length;
        renderedPages = new RenderPage[ outputSteamCount];
        for (int pg = 0; pg < outputSteamCount; pg++)
        {
          renderedPages[ pg] = new RenderPage(); 
          renderedPages[ pg].setPageData(new DataHandler(dataSources[ pg]));          
        }
      }

      if (RenderOptions.OutputFormat.NATIVE == payload.getRequestedFormat())
      {
        
        results.setFilename(documentObject.getName() );
        
      }
      else
      {
        results.setFilename(ServerUtils.updateFilenameExtension(documentObject.getName(), payload.getOutputMimeType()) );
      }
      results.setOriginalFilename(documentObject.getName());  
      results.setMimeType(payload.getOutputMimeType());
      results.setFitMode(payload.getRequestedFitMode());
      results.setPages(renderedPages);
      results.setPageNumber(payload.getRequestedPage());
      results.setRotation(payload.getRequestedRotation());
      // The second argument tells the result whether the scale factor was actually applied, which
      // is only the case for FITSCALE.
      if (payload.getRequestedFitMode() != RenderOptions.FitMode.FITSCALE ) 
      // the scale factor is flagged as applied only for FITSCALE
      {
        results.setScaleFactor(payload.getRequestedScaleFactor(), false  );
      }
      else
      {
        results.setScaleFactor(payload.getRequestedScaleFactor(), true );        
      }
      results.setWithAnnotations(payload.isRequestedAnnotations());
      results.setDocPageCount(payload.getDocumentPageCount());
      // Total page count is the number of rendered streams, which can differ from the document
      // page count set just above.
      results.setTotalPageCount(null == dataSources?0:dataSources.length);

    }
    catch (ImagingException ex)
    {
      //
      //  release any partial result sources before rethrowing
      //
      if (null != payload)
      {
        // Clearing the result sources makes the payload open and close an input stream on each
        // held source, logging and ignoring failures, before it drops the array. Only
        // ImagingException triggers this cleanup.
        payload.setResultSources( null);
      }
      throw ex;
    }
    finally
    {
      lp.stopPhaseEvent();
      localLogger.exiting(lp);
    }

    return results;
  }
  
  
  
  /**
   * Evicts a cached document whose cached page count differs from the configured viewer maximum.
   * docPageCount stays -1 when there is no cache or the document is not cached.
   */
  private void checkMaxPagesAndRemoveFromCache(Document doc) throws ImagingException {
    config = getIpmSystemConfig();
    Integer maxPagesInt = config.getViewerMaxPages();
    int docPageCount = -1;
    if(cacheCx != null && cacheCx.documentExists(doc)){
      docPageCount = cacheCx.getDocumentPageCount(doc);
    }
    // The Integer is unboxed for the comparison, so a null maximum throws NullPointerException,
    // but only for a cached document. Example: a maximum of 50 with 12 cached pages evicts the
    // document; 50 cached pages keeps it.
    if(cacheCx != null && cacheCx.documentExists(doc) && maxPagesInt != docPageCount){
      localLogger.log(Level.INFO, "Removing doc from Cache");
      // The annotation set, the document and its transformed copy are all removed, so no stale
      // derived data outlives the document entry.
      cacheCx.removeDocumentAnnotationSet(doc);
      cacheCx.removeDocument(doc);
      cacheCx.invalidateXformedDoc(doc);
      
    }
    

  }
  
  // Overridable source of the system configuration.
  protected IpmSystemConfig getIpmSystemConfig(){
    // Each call builds a new configuration object.
    return new IpmSystemConfig();
  }

  /**
   * Runs the payload through the chain without a phase event. It relies on renderPipeline already
   * existing, because it does not call initializePipeline.
   */
  private RenderPayload doExport(RenderPayload payload)
      throws ImagingException {
    String methodName = "Render";
    TimingLogPoint lp =
        localLogger.logEnteringMethod(methodName, this.getClass());
    try {
      payload = this.renderPipeline.processAndPassItOn(payload);
    }
    finally {
      localLogger.exiting(lp);
    }
    return payload;
  }
}
