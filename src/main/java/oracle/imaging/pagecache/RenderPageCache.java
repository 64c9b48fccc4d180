package oracle.imaging.pagecache;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataSource;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.cache.CacheManagerBase;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.session.SessionContext;

/**
 * Cache for document content, annotation sets and transformed documents used for rendering.
 * The cache entries are held through the Coherence manager and loaded on demand.
 */
public class RenderPageCache extends
        CacheManagerBase implements PageCacheAPI
{

  /**
   * One logger per instance; static methods here log through the java.util.logging service logger
   * instead.
   */
  private IpmLogger localLogger = IpmLogger.getServiceLogger(this);
  /**
   * Shared by every instance and kept across dropRenderCache, so the listeners and caches it
   * manages outlive the singleton.
   */
  private static final RenderCoherence mCoherenceManager=new RenderCoherenceImpl();
  private static String cacheConfigLocation = null;
  /**
   * Lazily created by getInstance and cleared by dropRenderCache; there is no synchronization, so
   * two threads entering getInstance at once can both build an instance.
   */
  private static RenderPageCache instance = null;
  /**
   * Time to live, in milliseconds, passed with every entry stored in the docs, annotation and
   * transformed caches.
   */
  private static long configIdleTime;

  /**
   * The three maps are plain HashMaps, not synchronized, filled lazily by the DMS helpers below;
   * concurrent first use of one name can create duplicate containers.
   */
  static Map<String, DMSContainer> monitors = new HashMap<String, DMSContainer>(
                                                                               5);
  static Map<String, PhaseEvent> timers = new HashMap<String, PhaseEvent>(5);
  static Map<String, Event> sensors = new HashMap<String, Event>(5);

  // DMS sensor recording the result of cache accesses
  private Event getCacheHitSensor (String cacheName)
  {
    // A hit sensor and a retrieve timer share the monitors map, so a cache name equal to a method
    // name reuses the other's container.
    DMSContainer namedContainer;

    namedContainer = monitors.get (cacheName);
    if (namedContainer == null)
    {
      namedContainer =
          new DMSContainer ("/imaging-activity", cacheName, "IPM Activity");
      monitors.put (cacheName, namedContainer);
    }
    Event namedSensor = sensors.get (cacheName);
    if (null == namedSensor)
    {
      namedSensor =
          namedContainer.createEvent ("Operations", "Result of Cache Access");
      sensors.put (cacheName, namedSensor);
    }
    return namedSensor;
  }

  private PhaseEvent getCacheRetrieveTimer (String methodName)
  {
    DMSContainer namedContainer;

    namedContainer = monitors.get (methodName);
    if (namedContainer == null)
    {
      namedContainer =
          new DMSContainer ("/imaging-server", methodName, "IPM Rendering");
      monitors.put (methodName, namedContainer);
    }
    PhaseEvent namedTimer = timers.get (methodName);
    if (null == namedTimer)
    {
      namedTimer =
          namedContainer.createPhaseEvent ("Operations",
                                           "Time to Load a Page Into the Cache.");
      timers.put (methodName, namedTimer);
    }
    return namedTimer;
  }

  /**
   * Reads the age limit and cache location, then registers the three Coherence listeners. The
   * argument is not used.
   */
  private static RenderPageCache initializeRegions (String dummy)
  {
    Logger logger = Logger.getLogger ("oracle.imaging.service");

    try
    {
      // A checked failure anywhere in this block falls back to a one hour idle time, and any
      // listener not yet registered stays unregistered; runtime failures propagate and leave
      // instance null.
      IpmSystemConfig config = new IpmSystemConfig ();
      // Convert the configured age limit from minutes to milliseconds
      configIdleTime = config.getCacheAgeLimit ().intValue () * 60 * 1000;
        // This is the location to be set into the newly constructed DocumentCacheEntries
      cacheConfigLocation = config.getCacheLocation ();
      mCoherenceManager.initializeDocListener();
        mCoherenceManager.initializeAnnotationListener();
        mCoherenceManager.initializeXFormedDocEventListener();
    }
    catch (RuntimeException e)
    {
      throw e;

    }
    catch (Exception e)
    {
      // Example: a configured limit of 30 minutes gives 30 * 60 * 1000 = 1800000 ms; the product
      // is computed in int, so a limit above about 35791 minutes overflows.
      ExceptionHandler.logAndIgnoreException (e);
      // Set the maximum idle time in milliseconds to 1 hour
      configIdleTime = 3600000;
    }
    // The constructor reads the cache location again and overwrites the value set above, setting
    // it to null if that read fails.
    return new RenderPageCache ();
  }

  private RenderPageCache ()
  {
    IpmSystemConfig config = new IpmSystemConfig ();
    try
    {
        cacheConfigLocation = config.getCacheLocation ();
    }
    catch (ImagingException e)
    {
      ExceptionHandler.logAndIgnoreException (e);
        cacheConfigLocation = null;
    }
  }

  /**
   * Not synchronized; callers may race on the first call.
   */
  public static RenderPageCache getInstance ()
  {
    if (null == instance)
    {
      instance = initializeRegions (null);
    }
    return instance;
  }

  /**
   * Drop the static instance of the Page Cache.
   *
   * The next call to getInstance initializes the regions again, setting
   * cacheConfigLocation and configIdleTime.
   */
  public static void dropRenderCache ()
  {
    /* Destroy the Coherence caches managed through this instance
     */
    mCoherenceManager.destroyDocsCache();
    // Caches are destroyed before the instance is cleared, so a concurrent getInstance can still
    // return the old instance while its caches are going away.
    mCoherenceManager.destroyAnnotsCache();
    mCoherenceManager.destroyXFormedDocsCache();
    instance = null;
  }


  /**
   * Returns true if the requested Document exists in the document cache.
   * Returns false if no such Document exists.
   *
   * @param document The document to locate
   * @return true if the DocumentCacheEntry for the provided Document exists within the cache
   * @throws ImagingException if an error occurs
   */
  @Override
  public boolean documentExists (Document document) throws ImagingException
  {
      // An entry whose stored status no longer matches the document's status is removed here and
      // reported as absent, so a later getter reloads it.
      final String methodName="documentExists";
    TimingLogPoint lp = localLogger.logEnteringMethod ("documentExists", getClass());
    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }

    boolean itExists = false;

      // The key is id plus version, so a new version never hits an older entry; status changes
      // within one version are caught by the comparison below.
      String cacheDocId = constructDocumentCacheId(document);
      String currentStatus =
              document.getProperties ().getStatus ();
      TimingLogPoint lp1 = null;
      try
      {
         if (mCoherenceManager.isDocsCacheEntryPresent(cacheDocId))
         {
             lp1 = localLogger.logEnteringDependency ("docsCache.get", getClass());
             DocumentCacheEntry cacheEntry = null;
             cacheEntry = mCoherenceManager.getDocsCacheEntry (cacheDocId);
             localLogger.logExitingDependency (lp1);
             // Throws NullPointerException if the document has no status.
             if (!currentStatus.equals (cacheEntry.getItemCurrentStatus ()))
             {
                 lp1 = localLogger.logEnteringDependency ("docsCache.invalidate", getClass());
                 mCoherenceManager.removeDocsCacheEntry (cacheDocId);
                 localLogger.logExitingDependency (lp1);
             }
             else
             {
                 itExists=true;
             }
         }
      } finally
    {
      localLogger.exiting (lp);
    }
    return itExists;
  }

  /**
   * Provide a DataSource for the contents of the requested Document object.
   *
   * @param document DataSource for the contents of this document
   * @return DataSource associated with the document
   * @throws ImagingException if the element does not exist or an error occurs
   */
  @Override
  public DataSource getDocumentDataSource (Document document)
          throws ImagingException
  {
      final String methodName="getDocument";

    TimingLogPoint lp = localLogger.logEnteringMethod ("getDocument", getClass());
    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    try
    {
        // The timer covers the whole lookup, including a load from the repository on a miss.
        lp.setPhaseEvent (getCacheRetrieveTimer ("Document Cache Retrieve"));
        lp.startPhaseEvent ();
        DocumentCacheEntry docEntry = getDocumentCacheEntry (document);
        // FileNotFoundException here means the cached file backing the entry is gone; it is
        // reported as TCM-07024.
        return docEntry.getDataSource ();
    }
    catch (FileNotFoundException e)
    {
          throw new ImagingException(SessionContext.getUserLocale(), e,
                                     "TCM-07024", new String[] {});
    }
    finally
    {
        lp.stopPhaseEvent ();
      localLogger.exiting(lp);
    }
  }

  /**
   * Provide the path of the cached contents of the requested Document object.
   *
   * @param document The document whose cached content path is requested
   * @return String  path of the content associated with the document
   * @throws ImagingException if the element does not exist or an error occurs
   */
  @Override
  public String getDocumentCachePath (Document document)
          throws ImagingException
  {
      final String methodName="getDocumentCachePath";

    TimingLogPoint lp = localLogger.logEnteringMethod ("getDocumentCachePath", getClass());
    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    try
    {
        lp.setPhaseEvent (getCacheRetrieveTimer ("Document Cache Retrieve"));
        lp.startPhaseEvent ();
        // Returns the path of the cached file, not a copy; the file may be removed when the entry
        // expires.
        return getDocumentCacheEntry (document).getContentCacheFilename ();
    }
    finally
    {
      localLogger.exiting (lp);
      lp.stopPhaseEvent ();
    }
  }

    /**
   * Returns a boolean indicating whether the requested Document is in the sealed or otherwise immutable state
   *
   * @param document The document to be checked for immutable state
   * @return true if the Document is in the sealed state
   */
  public boolean isDocumentSealed (Document document)
          throws ImagingException
  {
      final String methodName="getDocumentCachePath";

    TimingLogPoint lp = localLogger.logEnteringMethod ("getDocumentCachePath", getClass());
    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    try
    {
        lp.setPhaseEvent (getCacheRetrieveTimer ("Document Cache Retrieve"));
        lp.startPhaseEvent ();
        DocumentCacheEntry docEntry = getDocumentCacheEntry (document);
        // Goes through getDocumentCacheEntry, so asking for the seal state may load the document
        // into the cache.
        return docEntry.isSealed ();
    }
    finally
    {
        localLogger.exiting (lp);
      lp.stopPhaseEvent ();
    }
  }

  /**
   * Provide an opaque representation of the content in the cache
   *
   * @param document The document to the Document object whose content path is to be obtained
   * @return Document cached resource identifier
   * @throws ImagingException if this element does not exist or an error occurs
   */
  protected DocumentCacheEntry getDocumentCacheEntry (Document document)
          throws ImagingException
  {
      // Not null-checked here; callers must reject a null document first.
      final String methodName="getDocumentCacheEntry";

    TimingLogPoint lp = localLogger.logEnteringMethod ("getDocumentCacheEntry", getClass());
    String documentCacheId = constructDocumentCacheId (document);
      // This is the current status as returned from the current Document
    String currentStatus = document.getProperties ().getStatus ();
    DocumentCacheEntry docEntry = null;
    try
    {

        TimingLogPoint lp1 = null;
        Object o = null;

        // Presence check and get are separate calls, so an entry expiring in between makes
        // docEntry null and the status check below throw.
        boolean isInCache = mCoherenceManager.isDocsCacheEntryPresent (documentCacheId);

        if(isInCache)
        {
          docEntry = mCoherenceManager.getDocsCacheEntry (documentCacheId);
        }
        else
        {
            // Load the document and store the new entry in the cache
            DocumentCacheLoader docsLoader = new DocumentCacheLoader (cacheConfigLocation);
            docEntry = docsLoader.loadDocument (document);

            mCoherenceManager.setDocsCacheEntry (documentCacheId, docEntry,configIdleTime);

        }

      // Also runs for an entry just loaded; if the loader records a status different from the
      // document's, the document is loaded twice.
      if (!currentStatus.equals (docEntry.getItemCurrentStatus ()))
      {
          lp1 = localLogger.logEnteringDependency ("docsCache.invalidate", getClass());
          mCoherenceManager.removeDocsCacheEntry (documentCacheId);
          localLogger.logExitingDependency (lp1);
        // Presence after removal is only logged, at finest level, for diagnosing cache removal.
        boolean isInCacheNow = mCoherenceManager.isDocsCacheEntryPresent (documentCacheId);
        localLogger.finest (lp, documentCacheId + " cache presence check: " + isInCacheNow);
        // Replace the element in the cache
          lp1 = localLogger.logEnteringDependency ("docsCache.get", getClass());
          DocumentCacheLoader docsLoader = new DocumentCacheLoader (cacheConfigLocation);
          docEntry = docsLoader.loadDocument (document);

          mCoherenceManager.setDocsCacheEntry (documentCacheId, docEntry,configIdleTime);

          localLogger.logExitingDependency (lp1);
          docEntry = DocumentCacheEntry.class.cast (docEntry);
      }
      return docEntry;
    }
    finally
    {
      localLogger.exiting (lp);
    }
  }


  /**
   * Remove the indicated Document object from the cache.
   *
   *
   * @param document Document  object to be deleted from cache
   * @throws ImagingException if a non-runtime error occurs
   */
  @Override
  public void removeDocument (Document document) throws ImagingException
  {
      final String methodName="removeDocument";

      TimingLogPoint lp = localLogger.logEnteringMethod ("removeDocument", getClass());
    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    String cacheDocId = constructDocumentCacheId (document);

      TimingLogPoint lp1 = null;
    try
    {
        // Removes only the content entry for this id and version; annotation and transformed
        // entries stay cached.
        if (mCoherenceManager.isDocsCacheEntryPresent (cacheDocId))
      {
            lp1 = localLogger.logEnteringDependency ("docsCache.invalidate", getClass());
            mCoherenceManager.removeDocsCacheEntry (cacheDocId);

          localLogger.logExitingDependency (lp1);

          boolean isInCache = mCoherenceManager.isDocsCacheEntryPresent (cacheDocId);
        localLogger.finest (lp, cacheDocId + " cache presence check: " + isInCache);
      }
    }
    finally
    {
      localLogger.exiting (lp);
    }
  }

  /**
   * Returns true if the requested Document exists in the annotation cache.
   * Returns false if no such Document exists.
   *
   * @param document The document to locate
   * @return true if the annotation data for the provided Document exists within the cache
   * @throws ImagingException if an error occurs
   */
  @Override
  public boolean documentAnnotationSetExists (Document document)
          throws ImagingException
  {
	  final String methodName="documentAnnotationSetExists";
    TimingLogPoint lp = localLogger.logEnteringMethod ("documentAnnotationSetExists", getClass());
    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }

    boolean itExists = false;

      // Access to the AnnotCacheEntry objects is governed by both the identifier of the content
      //   to be exposed and the security flags which control the content exposed at the security level
    long securityFlags = getAnnotationSecurityFlags (document);
    // The returned id is discarded.
    document.getId ();
    String annotId =
            constructAnnotationCacheId (document,
                                        Long.valueOf (securityFlags));
    try
    {
        if (mCoherenceManager.isAnnotationCacheEntryPresent (annotId))
        {
          // Read only on a hit; a document without status throws NullPointerException at the
          // comparison.
          String currentStatus = document.getProperties ().getStatus ();
        AnnotCacheEntry cacheEntry = mCoherenceManager.getAnnotationCacheEntry (annotId);

        if (!currentStatus.equals (cacheEntry.getItemCurrentStatus ()))
        {
              TimingLogPoint lp1 = localLogger.logEnteringDependency ("annotsCache.invalidate", getClass());
              mCoherenceManager.removeAnnotationCacheEntry (annotId);
            localLogger.logExitingDependency (lp1);
        }
        else
        {
            itExists = true;
        }
      }
    }
    finally
    {
      localLogger.exiting (lp);
    }
    return itExists;
  }

  /**
   * Provide a stream to the content of the annotation set cached for the
   * requested document, loading it into the cache when needed.
   *
   * @param document Document  object whose annotations are to be obtained
   * @return InputStream  content of the cached annotation set
   * @throws ImagingException if this element does not exist or an error occurs
   */
  @Override
  public InputStream getDocumentAnnotationStrm (Document document)
          throws ImagingException
  {
     final String methodName="getDocumentAnnotationStrm";
     TimingLogPoint lp =
        localLogger.logEnteringMethod ("getDocumentAnnotationStrm",
                                       getClass());
     if (null == document)
     {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
     }
     InputStream annotContent = null;

     try
      {

       lp.setPhaseEvent (getCacheRetrieveTimer ("Annotation Cache Retrieve"));
       lp.startPhaseEvent ();
       // Access to the AnnotCacheEntry objects is governed by both the identifier of the content
       //   to be exposed and the security flags which control the content exposed at the security level
         long securityFlags = getAnnotationSecurityFlags (document);
         String annotId =
            constructAnnotationCacheId (document, securityFlags);
        // This is the current status as returned from the current Document
        String currentStatus = document.getProperties ().getStatus ();
        AnnotCacheEntry annotEntry = null;

        TimingLogPoint lp1 = null;
        Object o = null;

        boolean isInCache = mCoherenceManager.isAnnotationCacheEntryPresent (annotId);
        if (isInCache)
        {
          annotEntry = mCoherenceManager.getAnnotationCacheEntry (annotId);

        }
        else
        {
          // Load the annotations and store the new entry in the cache
        AnnotCacheLoader annotLoader = new AnnotCacheLoader (cacheConfigLocation);
        // The loader gets the flags too, so the cached set matches exactly the content these
        // permissions may expose.
        annotEntry = annotLoader.loadAnnotations (new PageCacheRequest (document, securityFlags));

            mCoherenceManager.setAnnotationCacheEntry (annotId, annotEntry,configIdleTime);

         }
      if (!currentStatus.equals (annotEntry.getItemCurrentStatus ()))
      {
        lp1 = localLogger.logEnteringDependency ("annotsCache.invalidate", getClass());
        mCoherenceManager.removeAnnotationCacheEntry (annotId);

        localLogger.logExitingDependency (lp1);
        localLogger.finest (lp, annotId + " cache presence check: " +
                               mCoherenceManager.isAnnotationCacheEntryPresent (annotId));
        // Replace the element in the cache
          lp1 = localLogger.logEnteringDependency ("annotsCache.get", getClass());
          AnnotCacheLoader annotLoader = new AnnotCacheLoader (cacheConfigLocation);
          annotEntry = annotLoader.loadAnnotations (new PageCacheRequest (document, securityFlags));

          mCoherenceManager.setAnnotationCacheEntry (annotId, annotEntry,configIdleTime);

          localLogger.logExitingDependency (lp1);
          annotEntry = AnnotCacheEntry.class.cast (annotEntry);
      }
        // Stream over the cached entry; the caller must close it.
        annotContent = annotEntry.getInputStream ();

     }
     catch (FileNotFoundException e)
     {
           throw new ImagingException(SessionContext.getUserLocale(), e,
                                     "TCM-07024", new String[] {});
     }
     finally
     {
        lp.stopPhaseEvent ();
        localLogger.exiting (lp);
     }
    return annotContent;
  }

  /**
   * Remove the complete annotation structure for the requested document from the cache.
   *
   * @param document  Document object whose annotations are removed from the cache
   * @throws ImagingException if a non-runtime error occurs
   */
  @Override
  public void removeDocumentAnnotationSet (Document document)
          throws ImagingException
  {
	  final String methodName="removeDocumentAnnotationSet";
    TimingLogPoint lp = localLogger.logEnteringMethod ("removeDocumentAnnotationSet", getClass());
    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    // Access to the AnnotCacheEntry objects is governed by both the identifier of the content
    //   to be exposed and the security flags which control the content exposed at the security level;
    //   the entries of every set of flags hold the changed annotations, so all of them go
      TimingLogPoint lp1 = null;
    try
    {
      for (long annotSecurityFlags = 0; annotSecurityFlags < 8; annotSecurityFlags++)
      {
        String annotId =
            constructAnnotationCacheId (document, annotSecurityFlags);
        if (mCoherenceManager.isAnnotationCacheEntryPresent (annotId))
      {
            lp1 = localLogger.logEnteringDependency ("annotsCache.invalidate", getClass());
            mCoherenceManager.removeAnnotationCacheEntry (annotId);

          localLogger.logExitingDependency (lp1);
          boolean isInCache =
            mCoherenceManager.isAnnotationCacheEntryPresent (annotId);
        localLogger.finest (lp, annotId + " cache presence check: " + isInCache);
      }
      }
    }
    finally
    {
      localLogger.exiting(lp);
    }
  }

  /**
   * No null check; a null document fails when building the key. Logs through the inherited logger
   * field.
   */
  public void invalidateXformedDoc (Document doc)
      throws ImagingException
  {
    String xformedDocId = constructXformedDocCacheId (doc);
    logger.log(Level.INFO, "Invalidating Cache");
    mCoherenceManager.removeXFormedDocsCacheEntry (xformedDocId);
  }

  /**
   * Provide a reference to  the transformed Document contents for viewing.
   *
   * @param document Document object whose source with tranformation applied points to the xformed content cache
   * @return String path of the associated resource
   * @throws ImagingException if this element does not exist or an error occurs
   */
  public String getTransformedSourcePath (Document document)
          throws ImagingException
  {
	  final String methodName="getTransformedSourcePath";
    TimingLogPoint lp =
        localLogger.logEnteringMethod ("getTransformedSourcePath",
                                       getClass());
    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    String xformedDocContent = null;
    try
    {
      lp.setPhaseEvent (getCacheRetrieveTimer ("Render Transformed Document Cache Retrieve"));
      lp.startPhaseEvent ();

      // Uses the same key as the content cache, in a separate region.
      String xformedDocId = constructXformedDocCacheId (document);
        String currentStatus = document.getProperties ().getStatus ();

         XformedDocCacheEntry xformedDocEntry = null;
        TimingLogPoint lp1 = null;
        Object o = null;

        boolean isInCache = mCoherenceManager.isXFormedDocsCacheEntryPresent(xformedDocId);

        if(isInCache)
        {
            xformedDocEntry = mCoherenceManager.getXFormedDocCacheEntry(xformedDocId);

        }
        else
        {
            // Load the transformed document and store the new entry in the cache
            XformedDocCacheLoader xformedLoader = new XformedDocCacheLoader (cacheConfigLocation);
            xformedDocEntry = xformedLoader.loadXFormedDocCache (new PageCacheRequest (document));
            mCoherenceManager.setXFormedDocCacheEntry (xformedDocId, xformedDocEntry,configIdleTime);

        }

        // Logs presence as it was before any load, not the current state.
        localLogger.finest (lp, xformedDocId + " cache presence check: " +
                                isInCache);
        lp1 = localLogger.logEnteringDependency ("xformedDocCache.get", getClass());

        localLogger.logExitingDependency (lp1);
        // Stale entries are replaced by a fresh transform, as for content and annotations.
        if (!currentStatus.equals (xformedDocEntry.getItemCurrentStatus ()))
        {
          lp1 = localLogger.logEnteringDependency ("xformedDocCache.invalidate", getClass());
          mCoherenceManager.removeXFormedDocsCacheEntry (xformedDocId);

          localLogger.logExitingDependency (lp1);
          localLogger.finest (lp, xformedDocId + " cache presence check: " +
                                  mCoherenceManager.isXFormedDocsCacheEntryPresent(xformedDocId));
          // Replace the element in the cache
          lp1 = localLogger.logEnteringDependency ("xformedDocCache.get", getClass());

          XformedDocCacheLoader xformedLoader = new XformedDocCacheLoader (cacheConfigLocation);
            xformedDocEntry = xformedLoader.loadXFormedDocCache (new PageCacheRequest (document));
            mCoherenceManager.setXFormedDocCacheEntry (xformedDocId, xformedDocEntry,configIdleTime);

          localLogger.logExitingDependency (lp1);
            xformedDocEntry = XformedDocCacheEntry.class.cast (xformedDocEntry);
        }
        // Returns the path of the cached transformed file, which has a .tif extension.
        xformedDocContent = xformedDocEntry.getContentCacheFilename();
    }
    finally
    {
      lp.stopPhaseEvent ();
      localLogger.exiting (lp);
    }
    return xformedDocContent;
  }

  /**
   * Returns true if the requested Page for the Document exists in the page cache.
   * Returns false if no such Page exists.
   *
   * @param document The document containing the Page to locate
   * @param pageNumber to identify the page within the document
   * @return true if the page for the provided Document exists within the cache
   * @throws ImagingException if an error occurs
   */

  @Override
  public boolean documentPageExists (Document document, int pageNumber)
          throws ImagingException
  {
      final String methodName="documentPageExists";

      TimingLogPoint lp = localLogger.logEnteringMethod ("documentPageExists", getClass());

    if (null == document)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
    }
    boolean itExists = false;

      // Access to the PageCacheEntry objects is governed by both the identifier of the content
      //   to be exposed and the security flags which control the content exposed at the security level
    long securityFlags = getAnnotationSecurityFlags (document);
    // The page is never looked up; the result is always false.
    String pageCacheId = constructPageCacheId (document, securityFlags, pageNumber);
    return itExists;
  }

  /**
   * Obtain the number of pages for the Document specified.
   * @param document The document provided
   * @return The number of pages in this document.
   * @throws ImagingException if the document is null or an error occurs
   */
  public int getDocumentPageCount (Document document) throws ImagingException
  {
	  final String methodName="getDocumentPageCount";
      TimingLogPoint lp = localLogger.logEnteringMethod ("getDocumentPageCount", getClass());
      int pageCount = 0;
      try
      {
          // Unlike the other methods, the null check is inside the try, so the exit is still
          // logged.
          if (null == document)
          {
              throw new ImagingException(SessionContext.getUserLocale(), "TCM-07022", new String[] {});
          }
          DocumentCacheEntry docEntry = getDocumentCacheEntry (document);
          pageCount = docEntry.getPageCount();
          // A count of zero means the content entry did not record one; the transformed entry's
          // count is used.
          if(0 == pageCount)
          // Fall back to the page count of the transformed document
          {
              String xformedDocId = constructXformedDocCacheId (document);
              XformedDocCacheEntry xformedDocEntry = null;
              boolean isInCache = mCoherenceManager.isXFormedDocsCacheEntryPresent(xformedDocId);

              if(isInCache)
              {
                  xformedDocEntry = mCoherenceManager.getXFormedDocCacheEntry(xformedDocId);
              }
              else
              {
                  // Called only to load and store the transformed entry; its path result is
                  // discarded. A null return from the follow-up get throws below.
                  getTransformedSourcePath(document);
                  xformedDocEntry = mCoherenceManager.getXFormedDocCacheEntry(xformedDocId);
              }
              pageCount = xformedDocEntry.getPageCount();
          }
      }
      finally
      {
          localLogger.exiting (lp);
      }
      return pageCount;
  }

    /**
     * Construct a static cache key from the Document to support cache object lookup processing.
     *
     * @see #getAnnotationSecurityFlags which processes the security information associated with the Annotation/Document
     * @param document Provide a non-null Document whose objectId and Version will be used to construct the identifier.
     * @return String identifing the Document within the cache
     */
    static public String constructXformedDocCacheId(Document document)
    {
      String xformedDocCacheId = constructDocumentCacheId(document);
      return xformedDocCacheId;
  }

  /**
   * Construct a static cache key from the Document to support cache object lookup processing.
   *
   * @see #getAnnotationSecurityFlags which processes the security information associated with the Annotation/Document
   * @param document Provide a non-null Document whose objectId and Version will be used to construct the identifier.
   * @param securityFlags The security flags as constructed using the current security settings associated with Annotation calls.
   * @return String identifing the Document within the cache
   */
  static public String constructAnnotationCacheId (Document document,
                                                   Long securityFlags)
  {
      // Example: id "D1" version 3 with flags 5 gives "D1[3]{5}".
      String annotCacheId = constructDocumentCacheId(document)+"{"+securityFlags.toString()+"}";
    return annotCacheId;
  }

    /**
     * Construct a static cache key from the Document to support cache object lookup processing.
     *
     * @see #getAnnotationSecurityFlags which processes the security information associated with the Annotation/Document
     * @param document Provide a non-null Document whose objectId and Version will be used to construct the identifier.
     * @return String identifing the Document within the cache
     */
  static public String constructDocumentCacheId (Document document)
  {
      // Example: id "D1" version 3 gives "D1[3]".
      String docCacheId = document.getId()+"["+document.getProperties().getVersion()+"]";
    return docCacheId;
  }

    /**
     * Construct a static cache key from the Document and page number to support cache object lookup processing.
     *
     * @see #getAnnotationSecurityFlags which processes the security information associated with the Annotation/Document
     * @param document Provide a non-null Document whose objectId and Version will be used to construct the identifier.
     * @param securityFlags The security flags as constructed using the current security settings associated with Annotation calls.
     * @param pageNo A page number specifying which page in the rendered pages is relevant
     * @return String identifing the Document and page number within the cache
     */
  static public String constructPageCacheId (Document document,
                                             Long securityFlags,
                                             Integer pageNo)
  {
      // Consistent key sytnax using constructPageCacheId(Document document, Long securityFlags)
      String pageId = constructPageCacheId(document, securityFlags) + '-' + pageNo.toString();
      return pageId;
  }

    /**
     * Construct a static cache key prefix from the Document to support page cache object lookup processing.
     *
     * @see #getAnnotationSecurityFlags which processes the security information associated with the Annotation/Document
     * @param document Provide a non-null Document whose objectId and Version will be used to construct the identifier.
     * @param securityFlags The security flags as constructed using the current security settings associated with Annotation calls.
     * @return String identifing the Document within the page cache
     */
    static public String constructPageCacheId(Document document, Long securityFlags)
    {
        // Ignores the flags. Example: "D1[3]-", so page 2 becomes "D1[3]--2" for every permission
        // combination.
        String docSecurityId = constructDocumentCacheId(document) + '-';
        return docSecurityId;
    }

    /**
     * Processes the security settings to return a bitwise field with the appropriate bits set for
     * the security state of the current document/session.
     *
     * @param document The document whose annotation permissions are evaluated
     * @return the annotation security flags
     * @throws ImagingException if the document has no permissions
     */
  public long getAnnotationSecurityFlags (Document document) throws ImagingException
  {
      // The Annotation hidden, restricted and standard permissions are bitwise carried in the bottom
      //  three bits of the long value returned.
      long flags = 0;
      Document.Permissions annotPermissions = document.getPermissions();
      if (null == annotPermissions)
      {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07021", new String[] {});
          
      }

      boolean userHasHiddenPermission = annotPermissions.getAnnotateHidden ();
      boolean userHasRestrictedPermission = annotPermissions.getAnnotateRestricted ();
      boolean userHasStandardPermission = annotPermissions.getAnnotateStandard ();

      // Bit 1 standard, bit 2 restricted, bit 4 hidden; values range 0 to 7. Example: standard and
      // hidden gives 5.
      flags =  (userHasStandardPermission?1:0) +
               (userHasRestrictedPermission?2:0)+
               (userHasHiddenPermission?4:0);  
      return flags;

    }
}
