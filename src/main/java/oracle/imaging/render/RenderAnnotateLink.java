package oracle.imaging.render;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.common.AutoDeleteFileDataSource;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.annotation.RenderSession;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.rendering.surfaces.annotations.base.AnnotationBase;
import oracle.imaging.session.SessionContext;

/**
 * RenderAnnotateLink 
 * 
 * Burns the payload's annotations into a temporary TIFF copy of the
 * document and sets it as the result source.
 */
public class RenderAnnotateLink extends AbstractChain {
  
  private Logger logger = Logger.getLogger("oracle.imaging.service");
  // Handle to logging util.
  private IpmLogger localLogger;

 
  public RenderAnnotateLink(IpmLogger _logger){
    localLogger = _logger;
  }

  RenderAnnotateLink(){
    localLogger = IpmLogger.getServiceLogger(this);
  }

  
  /** 
   * Burns annotations when requested and passes the payload on.
   */
  @Override
  public RenderPayload processAndPassItOn(RenderPayload payload)
             throws ImagingException {
    final String methodName = "RenderAnnotateLink.processAndPassItOn";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());

    Document docObject = payload.getDocumentObject();
        
    // TIFF originals get their burn source set up front; for other types it is set only once there
    // are annotations to burn.
    if ("image/tiff".equals(docObject.getProperties().getMimeType())) {
      payload.setBurnResults(RenderPageCache.getInstance()
                                            .getTransformedSourcePath(docObject));
    }

    try {
      // Without the annotate flag the result sources set by earlier links are left as they are.
      if (payload.isDoAnnotate()) {
        processAnnotationsWithIntermedia(payload);
      } 
      
      // let others do their work.
      if (hasLink()){
        payload=link.processAndPassItOn(payload);
      }
    }
    catch (Exception oops ){
      logger.throwing(this.getClass().getName(), methodName, oops);
      throw new ImagingException(SessionContext.getUserLocale(), oops);
    }
    finally {
      localLogger.exiting(lp);
    }
    return payload;
  }
  
  /**
   * Converts the payload's annotation set into a list of annotations.
   * 
   * @param payload 
   * @return List of Annotation 
   * @throws ImagingException 
   */
  private List<Annotation> deserializeAnnots(RenderPayload payload) throws ImagingException {    
    // build the collection of annotation objects for intermedia
    AnnotationSet annotMgr = payload.getAnnotationSet();
    List<Annotation> annots = AnnotationBase.generateAnnotationsFromManager(new RenderSession(), annotMgr);
    return annots;
  }

  /** 
   * Burns the annotations into a new temporary tiff, or uses the
   * burn source as is when there are no annotations.
   * 
   * @param payload to process annotations on Tif.
   */
  private void processAnnotationsWithIntermedia(RenderPayload payload) 
      throws ImagingException {
    File burnResult = null;
    DataSource resultSource = null;
    try {
      List<Annotation> annots = deserializeAnnots(payload);
      // A null or empty list skips the burn and hands back the burn source file itself.
      if (annots != null && annots.size()!=0){

        Document docObject = payload.getDocumentObject();
          
        // make sure that our source file is in tiff mode
        if (!"image/tiff".equals(docObject.getProperties().getMimeType()))
        {
          // Burning works on the transformed TIFF copy, so non-TIFF documents are switched to that
          // path first.
          payload.setBurnResults(RenderPageCache.getInstance().getTransformedSourcePath(docObject));
        }
  
        // setup the key info for creatign a burned tiff
        File oldRender = new File(payload.getBurnResults()); 
  
        // pick up tempfile managed by IPM
        OrdImageImpl ruaComponent = null;
        try {
          // burn => new temp tiff
          burnResult = TempFileManager.createTempFile("IpmBurn", ".tif");
        } catch (IOException e){
          throw new ImagingException(SessionContext.getUserLocale(), e);
        }
  
        try 
        {
          ruaComponent = new OrdImageImpl();
          ruaComponent.fromFile(oldRender.getAbsolutePath()); //Source Tif
          // burn annotations, save as new tiff.
          ruaComponent.burnAnnotationsToFile(burnResult.getAbsolutePath(), annots);
          // dispose is also called in the finally block, so on success it runs twice; a failure in
          // the constructor leaves ruaComponent null and the finally would then throw.
          ruaComponent.dispose();
          
          // create a 'read' data source for the temporary file
          // make the temp file self-destruct when read is complete.
          resultSource = new AutoDeleteFileDataSource(burnResult);
        } finally {
          //make sure OUX is disposed.
          ruaComponent.dispose();
        }  
      }
      else {
        // This path assumes the burn source was already set, which only happens above for TIFF
        // documents.
        resultSource = new FileDataSource(payload.getBurnResults());
      }
    } 
    finally { // Set results source.
      // Result sources are always overwritten here, even when an exception is leaving the method,
      // in which case they become null.
      if (null == resultSource) {
        payload.setResultSources(null);
      } else {
        payload.setResultSources(new DataSource[]{resultSource});
      }
    }
  }
}
