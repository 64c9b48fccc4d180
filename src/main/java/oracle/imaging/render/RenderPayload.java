package oracle.imaging.render;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.rendering.annotation.AnnotationSet;

/**
 * Carries one render request and its intermediate and final results through the chain of render
 * links; links read the request fields and the do flags and replace the results.
 */
public class RenderPayload
{

  private int documentPageCount;
  private long annotSecurityFlags;
  private String originalFilename;
  private String sourceFile;
  private AnnotationSet annotations;
  private String xformResultsPath;
  private String outputMimeType;
  private Document documentObject;
  private DataSource[] resultSources;
  private int[] requestedPages;
  private int  requestedPageNumber = 0;  
  /**
   * RenderManager rejects FITSCALE scale factors outside 20..200; this class does not check the
   * range.
   */
  private int  requestedScaleFactor = 100; // rendering accepts 20 to 200.
  private boolean requestedAnnotations = true;
  private boolean requestAttemptNative = false;
  private boolean requestPreserveColor = false;
  private InputStream requestSourceStream;
  
  //
  //  Enumerated request values
  //
  private RenderOptions.FitMode requestedFitMode = RenderOptions.FitMode.FITSCALE;
  private RenderOptions.OutputFormat requestedFormat;
  private RenderOptions.RotationStop requestedRotation;  
 
 private Rectangle2D    boundingRect;
  
  //
  //  possible conditions in which we don't want some of the derivative rendering
  //  even with annotations
  //
  private boolean doTransform=false;
  /**
   * Annotating and translating default to on and transforming to off; the constructors and callers
   * turn these on or off per request.
   */
  private boolean doAnnotate=true;
  private boolean doTranslate=true;

  
/**
   * Constructor for Payload
   */
  public RenderPayload(Document documentObject, String sourceFile, RenderOptions options)
  {                      
    this.documentObject = documentObject;    
    this.originalFilename = documentObject.getName();  
    this.sourceFile = sourceFile;       
    if (null != options)  
    {
        this.requestedPageNumber=options.getPageNumber();
        this.requestedFitMode =options.getFitMode();
        this.requestedScaleFactor = options.getScaleFactor();
        this.requestedFormat = options.getFormat(); 
        this.requestedRotation = options.getRotation();
        this.boundingRect= options.getBoundRect();               
        // Annotation is both requested and performed only when the options ask for it.
        this.doAnnotate=options.getWithAnnotations();
        this.requestedAnnotations=options.getWithAnnotations();
    }
    
  }
  
  /**
   * Constructor for Payload
   */
  public RenderPayload(Document documentObject, RenderOptions options)
  {
    this.documentObject=documentObject;
    this.originalFilename = documentObject.getName();
    

    Document.Properties docProperties = documentObject.getProperties();
    outputMimeType = docProperties.getMimeType();  
    
    //
    //  documents that are not an image type we understand need transforming
    //
    if (!ServerUtils.isDocumentAnImage(outputMimeType))
    {  
      doTransform=true;      
    }
    
    //
    //  JPEG 2000 files are always transformed
    //    
    if (originalFilename.toLowerCase().endsWith(".j2c") || originalFilename.toLowerCase().endsWith(".jp2") || originalFilename.toLowerCase().endsWith(".jpx")  )
    {  
      doTransform=true;      
    }
    
    // Options can only add settings on top of the transform decision above; they never clear
    // doTransform.
    if (null != options)
    {
        this.requestedPageNumber=options.getPageNumber();
        this.requestedFitMode =options.getFitMode();        
        this.requestedFormat = options.getFormat();
        this.requestedScaleFactor = options.getScaleFactor();
        this.requestedRotation = options.getRotation();
        this.boundingRect= options.getBoundRect();               
        this.doAnnotate=options.getWithAnnotations();
        this.requestedAnnotations=options.getWithAnnotations();
    }    
  }

  
  /**
   * 
   * Set the path to the results of the transformation
   *
   * @param xformResultsPath The xformResultsPath to set.
   */
  public void setBurnResults(String xformResultsPath)
  {
    this.xformResultsPath = xformResultsPath;
  }



  /**
   * 
   * set the filename of the file that was the source of the rendering
   * 
   * @param newsourceFile The new source filename.
   */
  public void setSourceFile(String newsourceFile)
  {
    this.sourceFile = newsourceFile;
  }
  
  /**
   * Retrieve the filename of the file that was the source of the rendering
   * 
   * @return the source filename
   */
  public String getSourceFile()
  {
    return sourceFile;
  }
  

  public void setRequestedPage(int pageNumber)
  {
    this.requestedPageNumber = pageNumber;
  }
  

  public int getRequestedPage()
  {
    return this.requestedPageNumber;
  }
  

  /**
   * get the full pathname to the results of the transformation
   * 
   * @return the full pathname
   */
  public String getBurnResults()
  {
    return this.xformResultsPath;
  }




  /**
   * Set the results handler for the current rendering operation.  Replacing this requires cleaning up existing ones
   * 
   * @param newResultSources The new set of data source streams
   */
  public void setResultSources(DataSource[] newResultSources)
  {
    if (null != this.resultSources)
    {
      InputStream is;
      for (DataSource dataSource : this.resultSources)
      {
        is = null;
        try
        {
          is = dataSource.getInputStream();
        }
        catch (IOException ioe)
        {
          ExceptionHandler.logAndIgnoreException(ioe);
        }
        finally
        {
          if (null != is)
          {
            try
            {
              is.close();
            }
            catch (Exception e)
            {
              ExceptionHandler.logAndIgnoreException(e);
            }        
          }          
        }
      }
    }
    // Stored after the loop, so replacing the array with itself still opens and closes a stream
    // from each source first.
    this.resultSources = newResultSources;
  }
  
  /**
   * Retrieve set of data source from the current rendering operation.
   * 
   * @return set of data source from renderings
   */
  public DataSource[] getResultSources()
  {
    return resultSources;
  }
  
  /**
   * Set the document for the current rendering operation.
   * 
   * @param newdocumentObject The new document to be rendered
   */
  public void setDocumentObject(Document newdocumentObject)
  {
    this.documentObject = newdocumentObject;
  }
  
  /**
   * Retrieve document for the current rendering operation.
   * 
   * @return document for the current rendering operation
   */
  public Document getDocumentObject()
  {
    return documentObject;
  }
  
  
  
  /**
   * 
   * Set the MIME type of the current render
   *
   * @param mimeType The mimetype of the output render to set.
   */
  public void setOutputMimeType(String mimeType)
  {
    this.outputMimeType = mimeType;
  }
  
  /**
   * 
   * Get MIME type of the current output render
   * 
   * @return the mime type of the current output render
   */
  public String getOutputMimeType()
  {
    return outputMimeType;
  }


  
  public void setRequestedScaleFactor(int newrequestedScaleFactor)
  {
    this.requestedScaleFactor = newrequestedScaleFactor;
  }




  public int getRequestedScaleFactor()
  {
    return requestedScaleFactor;
  }


    public void setRequestedPages(int[] newrequestedPages)
  {
    this.requestedPages = newrequestedPages;
  }




  public int[] getRequestedPages()
  {
    return requestedPages;
  }



  public void setRequestedAnnotations(boolean newrequestedAnnotations)
  {
    this.requestedAnnotations = newrequestedAnnotations;
  }




  public boolean isRequestedAnnotations()
  {
    return requestedAnnotations;
  }




  public void setRequestedFitMode(RenderOptions.FitMode newrequestedFitMode)
  {
    this.requestedFitMode = newrequestedFitMode;
  }




  public RenderOptions.FitMode getRequestedFitMode()
  {
    return requestedFitMode;
  }


  public void setRequestedFormat(RenderOptions.OutputFormat newrequestedFormat)
  {
    this.requestedFormat = newrequestedFormat;
  }




  public RenderOptions.OutputFormat getRequestedFormat()
  {
    return requestedFormat;
  }




 
  public void setRequestAttemptNative(boolean newrequestAttemptNative)
  {
    this.requestAttemptNative = newrequestAttemptNative;
  }




  public boolean isRequestAttemptNative()
  {
    return requestAttemptNative;
  }

  public void setRequestPreserveColor(boolean newrequestPreserveColor)
  {
    this.requestPreserveColor = newrequestPreserveColor;
  }




  public boolean isRequestPreserveColor()
  {
    return requestPreserveColor;
  }

  public void setRequestSourceStream(InputStream sourceStream)
  {
    this.requestSourceStream = sourceStream;
  }




  public InputStream getRequestSourceStream()
  {
    return requestSourceStream;
  }




  public String getOriginalFilename()
  {
    return originalFilename;
  }

  public void setAnnotSecurityFlags(long annotSecurityFlags)
  {
    this.annotSecurityFlags = annotSecurityFlags;
  }




  public long getAnnotSecurityFlags()
  {
    return annotSecurityFlags;
  }


  public void setDocumentPageCount(int numPages)
  {
    this.documentPageCount = numPages;
  }




  public int getDocumentPageCount()
  {
    return documentPageCount;
  }


  public void setRequestedRotation(RenderOptions.RotationStop requestedRotation)
  {
    this.requestedRotation = requestedRotation;
  }




  public RenderOptions.RotationStop getRequestedRotation()
  {
    return requestedRotation;
  }


  public boolean isDocumentTIFF()
    throws ImagingException
  {
    // Reads the stored document's MIME type, not the output type, so it stays true for a TIFF
    // source after a transform.
    return "image/tiff".equals(documentObject.getProperties().getMimeType());        
  }

  public void setRequestedBoundingRect(Rectangle2D boundingRect)
  {
    this.boundingRect = boundingRect;
  }




  public Rectangle2D getRequestedBoundingRect()
  {
    return boundingRect;
  }


  public void setDoTransform(boolean doTransform)
  {
    this.doTransform = doTransform;
  }




  public boolean isDoTransform()
  {
    return doTransform;
  }




  public void setDoAnnotate(boolean doAnnotate)
  {
    this.doAnnotate = doAnnotate;
  }




  public boolean isDoAnnotate()
  {
    return doAnnotate;
  }




  public void setDoTranslate(boolean doTranslate)
  {
    this.doTranslate = doTranslate;
  }




  public boolean isDoTranslate()
  {
    return doTranslate;
  }


  public void setAnnotationSet(AnnotationSet annotations)
  {
    this.annotations = annotations;
  }



  public AnnotationSet getAnnotationSet()
  {
    return annotations;
  }
  
  
}
