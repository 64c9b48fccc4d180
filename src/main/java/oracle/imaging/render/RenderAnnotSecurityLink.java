package oracle.imaging.render;

import java.io.File;
import java.io.InputStream;

import javax.activation.DataSource;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.session.SessionContext;

/**
 * RenderAnnotSecurityLink ensures that the user requesting the render has permission to see the
 * annotations on the document.  If not, it removes the annotations the user may not see and
 * requests a TIFF render with the remaining annotations.
 */
public class RenderAnnotSecurityLink extends AbstractChain
{
  /**
   *Cache manager
   */
  private RenderPageCache cacheCx;

  // handle to logging util.
  private IpmLogger localLogger;

  // Handle to the timing log point.
  private TimingLogPoint lp;
  
  /**
   * Constructor.
   */
  public RenderAnnotSecurityLink(IpmLogger logger)
  {
    localLogger = logger;
    cacheCx = RenderPageCache.getInstance();
  }

  /**
   * Constructor - Allows consumer to supply the page cache to use.
   *  
   * @param logger the logger
   * @param cacheCx the page cache instance
   */
  public RenderAnnotSecurityLink(IpmLogger logger,  RenderPageCache cacheCx)
  {
    localLogger = logger;
    this.cacheCx = cacheCx;
  }

  /**
   * Checks access to the requested content, and creates rendering sources based on the access
   * rights that the user has.  This method works closely with the page cache.
   */
  public RenderPayload processAndPassItOn(RenderPayload payload) throws ImagingException
  {
    final String methodName = "RenderAnnotSecurityLink.processAndPassItOn";
    lp = localLogger.logEnteringMethod(methodName, this.getClass());

    String annotFilename = null;
    
    try
    {
      Document doc = payload.getDocumentObject();

      // get the user's annotation permissions
      Document.Permissions annotPermissions = doc.getPermissions();
      if (null == annotPermissions)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07021");
      }
      
      boolean userHasHiddenPermission = annotPermissions.getAnnotateHidden();
      boolean userHasRestrictedPermission = annotPermissions.getAnnotateRestricted();
      boolean userHasStandardPermission = annotPermissions.getAnnotateStandard();
      
      // user security options will be: hidden | restricted | standard
      long userSecurityFlags = (userHasStandardPermission?1:0) + (userHasRestrictedPermission?2:0) + (userHasHiddenPermission?4:0);
      payload.setAnnotSecurityFlags(userSecurityFlags);

      // get the user's annotations
      AnnotationSet annotManager = getDocumentUserAnnotationSet(doc);

      // When a single page is requested, keep only that page's annotations.
      if (0 < payload.getRequestedPage())
      {
        try{
          int requestedPage = payload.getRequestedPage();
          annotManager = annotManager.getAnnotationsForPage(requestedPage);
        }
        catch(RenderingException e)
        {
          throw new ImagingException(SessionContext.getUserLocale(), e);
        }
      }
      
      boolean withAnnotations = payload.isRequestedAnnotations(); // going to call this true when we have anotations to render, false we don't.
      boolean isAttemptNativeRequest = payload.isRequestAttemptNative();
      boolean hasRestrictedAnnotations = annotManager.containsRestricted();
      boolean hasStandardAnnotations = annotManager.containsStandard();
      
      // if there are no user annotations on the doc, or if requesting native
      // and the user has permission for everything then just hand out the source file, then quit here
      if(isAttemptNativeRequest && (RenderOptions.OutputFormat.NATIVE == payload.getRequestedFormat())
          && ((null == payload.getRequestedPages()) || (0 == payload.getRequestedPages().length)))
      {
        boolean accessGranted = false;
        
        // An empty set, or one holding neither restricted nor standard annotations, grants the
        // source file whatever the permissions, so hidden annotations alone never block a native
        // hand-out.
        if (0 == annotManager.getCount() || !(hasRestrictedAnnotations||hasStandardAnnotations))
        {
          accessGranted = true;
        }
        else if (hasRestrictedAnnotations && hasStandardAnnotations)
        {
          // With both kinds present the user needs both permissions; either one alone falls
          // through to the TIFF render.
          if (userHasRestrictedPermission && userHasStandardPermission)
            accessGranted = true;
        }
        else if (hasRestrictedAnnotations && userHasRestrictedPermission) 
        {
          accessGranted = true;
        }
        else if (hasStandardAnnotations && userHasStandardPermission) 
        {
          accessGranted = true;
        }
        
        // Returning here skips the sealed-document check and every later link, so the caller
        // receives the cached source file untouched.
        if (accessGranted)
        {
          DataSource ds = cacheCx.getDocumentDataSource(doc);
          payload.setResultSources(new DataSource[]{ds});
          return payload;
        }
        
        // else, render as a tiff
        annotManager.extractHiddenAnnotations();
        
        if (userHasRestrictedPermission)
          annotManager.extractRestrictedAnnotations();
        if (userHasStandardPermission)
          annotManager.extractStandardAnnotations();
        
        // The request is turned into an annotated TIFF, so later links burn the extracted
        // annotations instead of serving the native file.
        payload.setRequestedFormat(RenderOptions.OutputFormat.TIFF);
        payload.setRequestedAnnotations(true);
        payload.setDoAnnotate(true);
      }
      else if(!isAttemptNativeRequest 
                  && RenderOptions.OutputFormat.NATIVE != payload.getRequestedFormat())
      {
        // When annotations were requested, only hidden ones are extracted and only if the user
        // lacks the hidden permission; restricted and standard ones stay in the set as loaded.
        if (withAnnotations == true)
        {
          // if not hidden, nuke
          if (!userHasHiddenPermission)
          {
            annotManager.extractHiddenAnnotations();
          }          
        }
        else
        {
          if (userHasRestrictedPermission)
            annotManager.extractRestrictedAnnotations();
  
          if (userHasStandardPermission)
            annotManager.extractStandardAnnotations();
  
          // Hidden annotations are extracted here regardless of the hidden permission, matching
          // the native fallback above.
          annotManager.extractHiddenAnnotations();
          
          // rotation annotations are only extracted if the user may view some annotations
          if ((userHasStandardPermission)
              || (userHasRestrictedPermission)
              || (userHasHiddenPermission))
            annotManager.extractRotationAnnotations();
          if (annotManager.getCount() > 0)
          {
            payload.setDoAnnotate(true);
          }
        }
      }
      else 
      {
        // Serve the source file only if every annotation kind present is covered by a permission
        // and no page subset was requested; a page list forces a render.
        if (((0 == annotManager.getCount()) || ((!hasRestrictedAnnotations || userHasRestrictedPermission) && (!hasStandardAnnotations || userHasStandardPermission))) 
            && ((null == payload.getRequestedPages()) || (0 == payload.getRequestedPages().length)))
        {
          DataSource ds = cacheCx.getDocumentDataSource(doc);
          payload.setResultSources(new DataSource[]{ds});
          return payload;
        }
        else
        {
          // a plain native request that cannot be served is refused
          if (!isAttemptNativeRequest)
          {
            // Without the attempt-native flag a failed native request ends here with an error
            // rather than degrading to a TIFF.
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-07008");
          }
          
          // we have an attempted native request
          payload.setRequestedFormat(RenderOptions.OutputFormat.TIFF);
          payload.setRequestedAnnotations(true);
          // as for the whole document above, what the user may not see past is burned in
          annotManager.extractHiddenAnnotations();
          if (userHasRestrictedPermission)
            annotManager.extractRestrictedAnnotations();
          if (userHasStandardPermission)
            annotManager.extractStandardAnnotations();
          payload.setDoAnnotate(true);
          
          // a full-size TIFF of all pages needs no translation
          if (RenderOptions.OutputFormat.TIFF == payload.getRequestedFormat()
              && RenderOptions.FitMode.FITSCALE == payload.getRequestedFitMode()
              && 100 == payload.getRequestedScaleFactor()
              && ((null == payload.getRequestedPages()) || (0 == payload.getRequestedPages().length)))
          {
            payload.setDoTranslate(false);
          }
        }
      }
      
      // The set is attached whenever annotations were requested, even if it is empty, and withheld
      // only when none were requested and none remain.
      if ((withAnnotations == false) && (0 >= annotManager.getCount()))
      {
        payload.setDoAnnotate(false);
      }
      else
      {
        payload.setAnnotationSet(annotManager);
      }
      
      // The sealed check runs after the set is prepared but before later links, so a sealed
      // document fails without rendering; the early native returns above bypass it.
      if (cacheCx.isDocumentSealed(doc))
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07039");
      }
      
      if (hasLink())
        payload = link.processAndPassItOn(payload);  // let others do their work...
      
    } finally
    {
      // annotFilename is never assigned in this method, so this delete does not run as written.
      if (null != annotFilename)
        new File(annotFilename).delete();
      
      localLogger.exiting(lp);
    }

    return payload;
  }

  /**
   * Fetches the intermedia-marshalled form of the document's user annotations
   * @return the document's deserialized user annotations
   * @throws ImagingException
   */
  private AnnotationSet getDocumentUserAnnotationSet(Document document) throws ImagingException
  {
    AnnotationSet annotManager = null;
    
    // get the user's annotation permissions
    Document.Permissions annotPermissions = document.getPermissions();
    if (null == annotPermissions)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07021");
    }
    
    // (1) check the cache for an annotation stream
    InputStream annotStrm = cacheCx.getDocumentAnnotationStrm(document);
    
    try
    {
      // A document without a cached annotation stream yields an empty set, so later count checks
      // see zero instead of null.
      if (null == annotStrm)
      {
        // if the document did not have a stream on it, then it's 'okay'.
        // I will have a blank annotation manager that i can do things with.
        annotManager = new AnnotationSet();
      }
      else
      {
        // (2) marshal it back to an annotation manager
        
        try{
          AnnotSerializer serializer = new AnnotSerializer();
          annotManager = serializer.deserializeAnnotationStream(annotStrm);
        }
        catch(RenderingException e)
        {
          throw new ImagingException(SessionContext.getUserLocale(), e);
        }
      }
    }
    finally
    {
 
      // Close failures are ignored so they cannot mask the result or an exception from
      // deserialising.
      try
      {
        if (annotStrm != null)
          annotStrm.close();
      }
      catch(Exception e)
      {
      }
      
    }
    return annotManager;
  }
}
