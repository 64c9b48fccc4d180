package oracle.imaging.render;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions.FitMode;
import oracle.imaging.RenderOptions.OutputFormat;
import oracle.imaging.RenderOptions.RotationStop;
import oracle.imaging.common.AutoDeleteFileDataSource;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.session.SessionContext;

/*
 * This chain link is concerned with translating the image to the desired
 * output format and resolution. It takes the file produced by the previous
 * link and transforms it into a requested format.
 * Supported output formats are JPEG, PNG, GIF and TIFF.
 *
 */
public class RenderTranslateLink extends AbstractChain
{
    static DMSContainer monitor                  = new DMSContainer("/imaging-server",
                                                                      "Perform Translation",
                                                                      "IPM Rendering");
    static PhaseEvent sensor                     = monitor.createPhaseEvent("Operations",
                                                                            "Time to process document translation request");
    private static final String      TEMP_FILE_PREFIX           = "IPM";
   
    private IpmLogger            localLogger;
    private OrdImageImpl  imgMgr;

    public RenderTranslateLink(IpmLogger logger)
    {
        localLogger = logger;
    }

    public RenderTranslateLink(IpmLogger logger, OrdImageImpl imgMgr)
    {
	this.imgMgr = imgMgr;
        localLogger = logger;
    }

    @Override
    public RenderPayload processAndPassItOn(RenderPayload payload)
				    throws ImagingException {
        String methodName = "RenderTranslationLink.processAndPassItOn";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName,getClass());
        try {
	    lp.setPhaseEvent(sensor);
	    lp.startPhaseEvent();

	    if (payload.isDoTranslate()) {
		String requestedPagesOutput = null;
		if (null == imgMgr) {
		    imgMgr = new OrdImageImpl();
		}

		OutputFormat outputFormat = payload.getRequestedFormat();
		RotationStop rotation = payload.getRequestedRotation();
		List<DataSource> outputsToReturn = new ArrayList<DataSource>();
		DataSource[] sourcesToTranslate = payload.getResultSources();
		String burnInput = payload.getBurnResults();
		// With no result sources from earlier links there is exactly one input, the burn result,
		// loaded before the loop; otherwise each result source is loaded in turn.
		int max = 0;
		// If nothing from annotate step then only one input otherwise input could 
		// be multiple outputs from annotate
		if (null == sourcesToTranslate) {
		    max = 1;
		    imgMgr.fromFile(payload.getBurnResults());
		} else {
		    max = sourcesToTranslate.length; 
		}
			
		for (int i = 0; i < max; i++) {
		    if (null != sourcesToTranslate) {
		        // Every result source must be a FileDataSource or this cast fails.
		        FileDataSource fds = (FileDataSource)sourcesToTranslate[i];
		        imgMgr.fromFile(fds.getFile().getAbsolutePath());
		    }

		    // Step 1: Rotate the image
		    if ((null != rotation) && (RotationStop.ZERO != rotation)) {
		       // If the requested rotation is PAGE and the height is less than
		       //  the width, then the rotation becomes NINETY, otherwise ZERO
		        if (rotation == RotationStop.PAGE) {
		            if (imgMgr.getPixHeight() < imgMgr.getPixWidth()) {
		                // PAGE rotation means landscape images turn to portrait: wider than tall
		                // gives NINETY, else ZERO. The resolved value is written back so the fit
		                // calculation below sees it.
		                rotation = RotationStop.NINETY;
		            } else {
		                rotation = RotationStop.ZERO;
		            }
		            payload.setRequestedRotation(rotation);
		        }
			imgMgr.rotate(rotation,true);
            	    }

		    // Step 2: Crop the image
		    if (FitMode.FITSCALE == payload.getRequestedFitMode()) {		
			// Only FITSCALE crops to the bounding rectangle; the fit modes use it as the fit box
			// when the scale is adjusted.
			imgMgr.crop(payload.getRequestedBoundingRect());
		    }

		    // Perform fit mode adjustments to the scale value
		    AdjustScaleToFit(payload, imgMgr);

		   // Step 4: Scale the image
		    int scaleFactor = payload.getRequestedScaleFactor();
		    // 100 means original size, so the scale step is skipped.
		    if (100 != scaleFactor) {
			imgMgr.scale(scaleFactor, true);
		    }

		    // Step 5: Check Page to determine if ALL or ONE
		    int start = 0;
		    imgMgr.getPageCount();

		    //Clear the ones from previous iteration
		    payload.setBurnResults(null);

		    // With no page list, page 0 copies the whole input, since a multipage input cannot be
		    // recombined here. Without result sources from an earlier link the burn input is copied.
		    if ( (null == payload.getRequestedPages()) || 
			 (0 == payload.getRequestedPages().length) )  
		    {
			int requestedPageNo = payload.getRequestedPage();
			if (0 == requestedPageNo) {
			    // Only copy file only one page,  since can not recombine a
			    // multipage document that came in
			    FileDataSource fds = (null != sourcesToTranslate) ? (FileDataSource)sourcesToTranslate[i] : new FileDataSource(burnInput);
			    requestedPagesOutput = fds.getFile().getAbsolutePath();

			    // Rename the requested output so there is no conflict with the 
			    // named used for the output file
			    String ext =  requestedPagesOutput.substring(requestedPagesOutput.lastIndexOf("."));
			    // The copy keeps the source extension, taken from the last dot, and gets a fresh
			    // temp name so it does not clash with the output file name.
			    File outputCopy = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ext);
			    ServerUtils.pipeFiles(fds.getFile(), outputCopy);

			    requestedPagesOutput = outputCopy.getAbsolutePath();
			    // The copy is the whole multi-page TIFF, whatever format was asked for
			    outputFormat = OutputFormat.TIFF;
			} else { // Single page being rendered
			    // Requested pages are 1-based, save pages 0-based; page 3 saves index 2, and the
			    // max keeps the index from going negative.
			    requestedPagesOutput = getRequestedPage(outputFormat, Math.max(0, (requestedPageNo-1)));
			}
		    }
		    else {  // Array of page numbers passed in
			requestedPagesOutput = getRequestedPageSubset(payload);
			// The subset pages are saved as TIFF, whatever format was asked for
			outputFormat = OutputFormat.TIFF;
		    }
		    // The image is disposed after each input so the next iteration loads a fresh one.
		    imgMgr.dispose();
		    // Each output is wrapped in a data source that deletes its file, so callers own these
		    // files.
		    outputsToReturn.add(new AutoDeleteFileDataSource(requestedPagesOutput));
		}

		// Step 6: set resulting files and mime type
		DataSource[] outputResults = outputsToReturn.toArray(new DataSource[outputsToReturn.size()]);
		
		
		payload.setOutputMimeType(getFormatMimeType(outputFormat));
		payload.setResultSources(outputResults);
		
		localLogger.finest(lp,"transformation complete");
	    } // if translate
	    
	    // Pass the payload onto it's (optional) next link
	    if (this.hasLink()) {
		payload = this.link.processAndPassItOn(payload);
	    }
        } catch (IOException ex) {
	    throw new ImagingException(SessionContext.getUserLocale(),
				       ex,
				       "TCM-07016",
				       new String[] {});
	}
        finally  {
	    localLogger.exiting(lp);
	    // The phase event is stopped after exit is logged, so the exit timing does not include the
	    // stop.
	    lp.stopPhaseEvent();
        }
	return payload;
    }

    /* This takes a list of pages from the incoming request. The list of pages
     * is turned into an array of files which contains the file location of each
     * rendered page. If there is more than one page in the collection they are
     * recombined into one multi-page result; for a single page only its file
     * is returned.
     *
     */
    private String getRequestedPageSubset(RenderPayload payload) throws ImagingException, IOException, FileNotFoundException
    {
    	String subsetPagesResultPath = null;
    	
        // Create the array of pages
        int    requestedPageCount  = payload.getRequestedPages().length;
        // Pages are saved as TIFF regardless of the requested format, and numbers shift from
        // 1-based to 0-based; requested pages 2 and 5 save indexes 1 and 4.
        String[] pagesCollection   = new String[requestedPageCount];
        for( int ndx=0; ndx < requestedPageCount; ndx++ )
        {
            int pageNumber         = payload.getRequestedPages()[ndx]-1;
            pagesCollection[ndx]   = getRequestedPage(OutputFormat.TIFF,pageNumber);
        }
        // Two or more pages are recombined into one multi-page file; a single page returns its own
        // file.
        if( 1 < requestedPageCount )
        {
        subsetPagesResultPath = imgMgr.recombine(pagesCollection);		
        } else {
        subsetPagesResultPath = pagesCollection[0] ;
        }
        return subsetPagesResultPath;
    }

    // This saves the individual page in the requested format and returns its file
    private String getRequestedPage(OutputFormat outputFormat, int pageNumber) 
    						throws ImagingException, IOException, FileNotFoundException
    {
		String outputCacheFile = imgMgr.save(outputFormat, pageNumber);
		return outputCacheFile;
    }
    

    // This changes the value of requested scale factor to be compliant with the fit mode
	private void AdjustScaleToFit(RenderPayload payload, OrdImageImpl imgMgr) 
																	throws ImagingException
	{
        int scaleFactor = 0;
		FitMode requestedFit = payload.getRequestedFitMode();
		
		double vertScale;
		double horzScale;
        if ( FitMode.FITSCALE != requestedFit )
        {
            int imgHeight = imgMgr.getPixHeight();
            int imgWidth = imgMgr.getPixWidth();
            RotationStop rotationStop = payload.getRequestedRotation();
            double fitHeight =0;
            double fitWidth = 0;
            // A 90 or 270 degree turn swaps the box sides and swaps FITWIDTH and FITHEIGHT, so the
            // fit applies to the rotated image. A null rotation throws here.
            switch (rotationStop) {
	    case ZERO:
	    case ONE_EIGHTY:
    		fitHeight = payload.getRequestedBoundingRect().getHeight();
   		fitWidth = payload.getRequestedBoundingRect().getWidth();
		break;		
	    case NINETY:
	    case TWO_SEVENTY:
		fitHeight = payload.getRequestedBoundingRect().getWidth();
		fitWidth = payload.getRequestedBoundingRect().getHeight();
		if (FitMode.FITWIDTH == requestedFit) {
		    requestedFit = FitMode.FITHEIGHT;
		} else if (FitMode.FITHEIGHT == requestedFit) {
		    requestedFit = FitMode.FITWIDTH;
		}
		break;
	    }

            // Scale is a percent: a 500 high box over a 1000 pixel high image gives 50. FITBEST
            // takes the smaller of the two so both sides fit.
            vertScale = (fitHeight * 100)/imgHeight;
            horzScale = (fitWidth * 100)/imgWidth;
            switch (requestedFit) {
                case FITBEST :
                    scaleFactor = (int)Math.min(vertScale, horzScale);
                    break;
                case FITHEIGHT :
                    scaleFactor = (int)vertScale;
                    break;
                case FITWIDTH:
                    scaleFactor = (int)horzScale;
                    break;
            }

		 // The crop rectangle is reset to an empty one so no crop is applied in the fit modes.
		 imgMgr.crop(new Rectangle()); // set up the empty (default) bounding rect
		 // A result truncated to 0, for example from a box much smaller than the image, leaves the
		 // existing scale factor unchanged.
		 if (0 != scaleFactor) { // Valid scale factor, save it
			 payload.setRequestedScaleFactor(scaleFactor);
		 }
     }
	}
	
	private String getFormatMimeType(OutputFormat fmt) throws ImagingException
	{
        switch (fmt){
        case TIFF:
            return "image/tiff";
        case JPEG:
            return "image/jpeg";
        case PNG:
            return "image/png";
        case GIF:
            return "image/gif";
        }
        // Reached only if an output format outside these four is added.
        throw new ImagingException(SessionContext.getUserLocale(),
				   "This should never happen",
				   new String[] {});
	}
}
