/*
 * Prepares a document for rendering as one link in a chain. It points the payload at the
 * document's cached source file, records the page count and rejects out-of-range pages. It then
 * chooses the file that later links burn annotations into and, for all-page requests, the files
 * that become the result sources. The page cache supplies paths and counts, and the render agent
 * translates directly when no annotation is requested.
 */
package oracle.imaging.render;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.session.SessionContext;

/**
 * RenderLink implementations form a simple chain-of-responsibility. This link
 * is responsible for turning an ImagingDocument into a viewable source file.
 *
 */
public class RenderTransformLink extends AbstractChain
{

    /**
     * The monitor and phase event are static and shared by all instances; the sensor times only
     * the all-pages branch of processAndPassItOn.
     */
    static DMSContainer monitor   = new DMSContainer("/imaging-server",
                                                     "Perform Transformation",
                                                     "IPM Rendering");
    static PhaseEvent   sensor    = monitor.createPhaseEvent("Operations",
                                                             "Time to process document transformation");
    private IpmLogger   localLogger;
    private RenderPageCache cacheCx;
    private RenderAgent renderAgent;

    public RenderTransformLink(IpmLogger logger)
    {
        localLogger=logger;
        cacheCx = RenderPageCache.getInstance(); 
        renderAgent = RenderAgentFactory.getInstance(); 
    }

    /**
     * Unlike the public constructor, which takes the shared page cache and the factory's agent,
     * this one takes both from the caller and builds its own service logger.
     */
    RenderTransformLink(RenderAgent agent, RenderPageCache pageCache)
    {
        localLogger = IpmLogger.getServiceLogger(this);
	    renderAgent = agent;
	    cacheCx = pageCache;
    }

    @Override
    public RenderPayload processAndPassItOn(RenderPayload payload) throws ImagingException {
        String methodName = "RenderTransformLink.processAndPassItOn";
        TimingLogPoint lp = localLogger.logEnteringMethod( methodName,getClass());
        try
        {
            String xformResultsFile;
            Document doc = payload.getDocumentObject();

            // Later fallbacks to getSourceFile return this cached document path.
            payload.setSourceFile(cacheCx.getDocumentCachePath(doc));
	    
	        // Check to see if the requested page is beyond the document's range
	        int totalPages = cacheCx.getDocumentPageCount(doc);

            payload.setDocumentPageCount(totalPages);
            
            // Each requested page is checked against the count: for example, pages {2, 5} on a
            // 4-page document set the flag because 5 > 4. Either that or an oversized
            // requestedPage raises TCM-07038 before any transform.
            boolean requestedPageBeyondRange = false;
            int[] pages =payload.getRequestedPages();
            if( null != pages ){
	            for (int i = 0; i < payload.getRequestedPages().length; i++) {
	                if (totalPages < pages[i]) {
	                    requestedPageBeyondRange = true;
	                }
	            }
            }
            if( requestedPageBeyondRange ||
                payload.getRequestedPage() > totalPages) {
	      throw new ImagingException(SessionContext.getUserLocale(),
				    "TCM-07038",
				    new String[] {});
	    } else if(totalPages == 1)
	    {
	        // A one-page document gets requested page 1, so a request of 0 (all pages) becomes
	        // page 1 and takes the cached-transform else branch instead of the timed one.
	        payload.setRequestedPage(totalPages);
	    }
            if (payload.isDoTransform()) 
            {
            	boolean useColor = payload.isRequestPreserveColor();
               	// If the page requested is 0 -> ALL PAGES
               	if (0 == payload.getRequestedPage()) {
                    try {
                		
                		lp.setPhaseEvent(sensor);
                        lp.startPhaseEvent();
                        // Without annotation the translated file is the final result: the method
                        // returns here without setting burn results or calling the next link,
                        // while the finally blocks still stop the phase event and log the exit.
                        if (payload.isDoAnnotate() == false)
                        {
                        	// If we're not annotating, transform directly to the output area
                            String xformResultsFile1 = renderAgent.performTranslation(payload.getSourceFile(), payload.getRequestedPages(), useColor);
                            
                            DataSource dataSource = new FileDataSource(xformResultsFile1);
                            payload.setResultSources(new DataSource[]{dataSource});
                    		return payload;
                        }
                		
                		xformResultsFile = cacheCx.getTransformedSourcePath(doc) ;
                		setXformResultsToOuputResults(payload, xformResultsFile);
                    } catch (RenderingException re) {
                        throw new ImagingException(SessionContext.getUserLocale(), re);
                    } finally {
                        lp.stopPhaseEvent();
                    }
               	} else {
                	xformResultsFile = cacheCx.getTransformedSourcePath(doc) ;
                } 
                // A null or empty cached path falls back to the source file; in the all-pages
                // annotate path this replaces the burn input the helper stored.
                if (null == xformResultsFile || 0 == xformResultsFile.length()){
                    xformResultsFile = payload.getSourceFile();
                }
                payload.setBurnResults(xformResultsFile);
            } else {
                // Without transformation, annotations are burned straight into the cached source
                // file.
                payload.setBurnResults(payload.getSourceFile());
            }

            // pass the payload onto it's (optional) next link
            if (hasLink()) {
                // The next link may return a different payload, and that one is returned.
                payload = this.link.processAndPassItOn(payload);
            }

            return payload;

        }
        finally
        {
            localLogger.exiting(lp);
        }
    }

	/**
	 * Replaces any existing result sources with this single file and records it as the burn input.
	 */
	private void setXformResultsToOuputResults(RenderPayload payload, String xformResultsFile) {
        String methodName = "RenderTransformLink.isSourceAnImage";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName,getClass());
        try
        {
            payload.setResultSources(new DataSource[] {new FileDataSource(xformResultsFile)});
            payload.setBurnResults(xformResultsFile);
        }
        finally
        {
            localLogger.exiting(lp);
        }

	}
}
