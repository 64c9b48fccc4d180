package oracle.imaging.render;

import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.rendering.OPTransformEngine;
import oracle.imaging.rendering.OutputFormatSpec;
import oracle.imaging.rendering.TransformEngineBase;
import oracle.imaging.rendering.options.RenderOptions;
import oracle.imaging.session.SessionContext;

/**
 * Subclasses supply the three translation steps. The expected order is prepareBurner, then
 * doTranslation, getNumPages or doTiffTranslation, then cleanupBurner. The lp field is shared
 * instance state and is replaced by each entry method.
 */
public abstract class BurnManager {

	  /** Local logger. */
    protected IpmLogger localLogger = IpmLogger.getServiceLogger(this);

    /** Timing log for a request. */
    protected TimingLogPoint lp;
    
    /** Class to do transformations. */
    protected TransformEngineBase transformEngine;

    /** Our system configuration. */
    private IpmSystemConfig config;

    /***************************************************************************
     * Get the Imaging service configuration for the server.
     * 
     * @return  The server configuration.
     ***************************************************************************
     */
    protected IpmSystemConfig getConfig() {
      // The config is created lazily on first use and reused afterwards.
      if (null == config) {
        config = new IpmSystemConfig();
      }

      return config;
    }

    
    /***************************************************************************
     * Perform the translation on the current source document.
     * 
     * @param transformEngine  The engine holding the source document.
     * @return  The path to the TIFF file containing translation results.
     * 
     * @throws RenderingException
     ***************************************************************************
     */
    protected abstract String performPageTranslation(TransformEngineBase transformEngine)
    throws RenderingException;

    /***************************************************************************
     * Read the page count for the current source document.
     * 
     * @param transformEngine  The engine holding the source document.
     * @return  The page count.
     * 
     * @throws RenderingException
     ***************************************************************************
     */
    protected abstract int readTotalPages(TransformEngineBase transformEngine)
    throws RenderingException;

    /***************************************************************************
     * Perform the translation of the selected pages of the current source document.
     * 
     * @param transformEngine  The engine holding the source document.
     * @param withColor  Whether a page selection was made.
     * @return  The path to the TIFF file containing translation results.
     * 
     * @throws RenderingException
     ***************************************************************************
     */
    protected abstract String performSubsetTranslation(TransformEngineBase transformEngine,
                                                    boolean withColor)
    throws RenderingException;
    
    /***************************************************************************
     * Creates and starts the transform engine used for conversions.
     * The caller must release it with a call to {@link #cleanupBurner} when done.
     * 
     * @throws ImagingException 
     ***************************************************************************
     */
    protected void prepareBurner() 
    throws ImagingException {
      final String methodName = "prepareBurner";
      lp = localLogger.logEnteringMethod(methodName, this.getClass());
      
      try {
        String gdFontPath = null;
        IpmSystemConfig config = getConfig();
        
        // The GD font path is only looked up when the OS name does not contain "Windows". On
        // Windows, the transformer is started with a null font path.
        if (-1 == System.getProperty("os.name").indexOf("Windows")) {
          gdFontPath = config.getGDFontPath();
        }
        
        // This replaces any engine from an earlier prepareBurner call. Only the newest engine is
        // reached by cleanupBurner.
        transformEngine = new OPTransformEngine(null);
        transformEngine.startTransformer(null, gdFontPath);
        
      } catch (RenderingException e) {
        throw new ImagingException(SessionContext.getUserLocale(), e);
      } finally {
        localLogger.exiting(lp);
      }
    }
    
    /***************************************************************************
     * Cleans up the transform engine.
     *
     * @throws ImagingException 
     ***************************************************************************
     */
    protected void cleanupBurner()
    throws ImagingException {
      
      try {
        // This requires prepareBurner to have set transformEngine. A rendering failure while
        // cleaning up surfaces as an ImagingException.
        transformEngine.cleanup();
      } catch (RenderingException e) {
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }
    
    }
    
    
    /***************************************************************************
     * Translates a source document using {@link #performPageTranslation}.
     * 
     * @param documentPath  The path to the source document file.
     * @return  The path to the resulting TIFF file.
     * 
     * @throws ImagingException 
     ***************************************************************************
     */
    public String doTranslation(String documentPath) 
    throws ImagingException 
    { 
      final String methodName = "doTranslation";
      lp = localLogger.logEnteringMethod(methodName, this.getClass());
      TimingLogPoint lp1 = null;
      
      // A null or empty path is rejected with TCM-07017 before the engine is touched.
      if ((null == documentPath) || (0 == documentPath.length())) {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-07017",
                                   new String[] {});
      }
      
      String burnResults = null;
  
      try {
        lp1 = localLogger.logEnteringDependency("transformEngine.openFile", this.getClass());
        // The engine must already be prepared. Setting the source replaces the document from any
        // earlier call on this instance.
        transformEngine.setSourceDocument(documentPath);
        localLogger.logExitingDependency(lp1);
        burnResults = performPageTranslation(transformEngine);
      } catch (RenderingException e) {
        // Failures while opening or translating both map to TCM-07036.
        throw new ImagingException(SessionContext.getUserLocale(),
                                   e,
                                   "TCM-07036",
                                   new String[] {});
      }
      finally {
        localLogger.exiting(lp);
      }
      
      return(burnResults);
    }
    
    /**
     * Same validation and error codes as doTranslation, but only the page count is read and no
     * translation output is produced.
     */
    public int getNumPages(String documentPath) 
    throws ImagingException 
    { 
      final String methodName = "getNumPages";
      lp = localLogger.logEnteringMethod(methodName, this.getClass());
      TimingLogPoint lp1 = null;
      
      if ((null == documentPath) || (0 == documentPath.length())) {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-07017",
                                   new String[] {});
      }
      
      int numPages = 0;
      
      try {
        lp1 = localLogger.logEnteringDependency("transformEngine.openFile", this.getClass());
        transformEngine.setSourceDocument(documentPath);
        localLogger.logExitingDependency(lp1);
        numPages = readTotalPages(transformEngine);
      } catch (RenderingException e) {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   e,
                                   "TCM-07036",
                                   new String[] {});
      }
      finally {
        localLogger.exiting(lp);
      }
      
      return(numPages);
    }

    /***************************************************************************
     * Converts a document to a TIFF file.
     * Converts the entire document or a subset of pages.
     *
     * @param documentPath The source file name.
     * @param pages       The pages within the file to be converted or NULL or
     *                    empty if all pages are to be converted.
     * @param withColor   Not used by this method.
     * @return  The path to the resulting TIFF file.
     * 
     * @throws RenderingException 
     * @throws ImagingException 
     ***************************************************************************
     */
    public String doTiffTranslation(String documentPath,
                                      int[] pages,
                                      boolean withColor)
    throws ImagingException, RenderingException
    {
      final String methodName = "doTiffTranslation";
      lp = localLogger.logEnteringMethod(methodName, this.getClass());
      TimingLogPoint lp1 = null;
      
      if ((null == documentPath) || (0 == documentPath.length())) {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-07017",
                                   new String[] {});
      }
      getConfig();

      // TIFF output here always uses LZW compression, whatever withColor says.
      RenderOptions.CompressionType tiffCompressionType = RenderOptions.CompressionType.LZW;
      String burnResults = null;
  
      try {
        transformEngine.setSourceDocument(documentPath);
          // The page selection is cleared first so pages selected in an earlier call on the same
          // engine do not carry over.
          transformEngine.clearPageSelection();
  
          
          // The DPI is snapped to the closest value OutputFormatSpec supports. JPEG quality,
          // maximum pages and the process timeout come from the server config.
          OutputFormatSpec formatSpec = new OutputFormatSpec(tiffCompressionType,
                                                             RenderOptions.Format.TIFF,
                                                             getConfig().getJpegImageQuality(),
                                                             OutputFormatSpec.getClosestSupportedDPIValue(getConfig().getViewerPreferredDPI()),
                                                             getConfig().getViewerMaxPages(),getConfig().getOITProcessTimeout());
          
          transformEngine.setOutputFormat(formatSpec);
          
          // With no pages, nothing is selected and false is passed. Otherwise each listed page is
          // selected and true is passed, so the subclass's flag means that a selection was made.
          if ((null == pages) || (0 == pages.length)) {
            burnResults = performSubsetTranslation(transformEngine, false);
          } else {
            for (int pgNo : pages) {
              transformEngine.selectPage(pgNo, true);
            }
            burnResults = performSubsetTranslation(transformEngine, true);
          }
  
          
      } catch (RuntimeException e) {
        throw e;
      } finally {
        localLogger.exiting(lp);
      }
      
      return(burnResults);
    }
  
}
