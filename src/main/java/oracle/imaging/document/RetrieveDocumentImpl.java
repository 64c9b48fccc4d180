package oracle.imaging.document;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderResult;
import oracle.imaging.render.RenderManager;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.session.SessionContext;

/**
 * This class is responsible for retrieving document pages, stored documents
 * and renditions, and for recording each retrieval for auditing.
 */
class RetrieveDocumentImpl
{
    /**
     * Does the actual rendering; this class adds the audit entries.
     */
    private RenderManager renderManager;
    /**
     * Each successful retrieval records an audit entry.
     */
    RepositoryManager repository; // needed to record any retrievals needed for auditing

    /**
     * Description:Document Retrieval Constructor
     */
    public RetrieveDocumentImpl( RepositoryManager repository )
    {
        // Uses a new RenderManager for each instance.
        this(new RenderManager(), repository);
    }

    /**
     * Description: Constructor
     * @param renderManager reference to rendering manager
     * @param repository reference to repository manager for making auditing request through.
     */
    public RetrieveDocumentImpl( RenderManager renderManager,
                                 RepositoryManager repository )
    {
        // Lets a render manager be passed in, for example in tests.
        this.renderManager = renderManager;
        this.repository = repository;
    }

    /**
     * Description:Retrieves a single rendered document page.
     * @param document document data to be retrieved
     * @param renderOptions options associated with rendering page
     * @return Object containing results of retrieve operation.
     * @throws ImagingException on error while retrieving document details
     */
    RenderResult retrieveDocumentPage(
                                Document document,
                                RenderOptions renderOptions )  throws ImagingException
    {
        // Renders first; the audit entry is written only after rendering has succeeded.
        RenderResult results = renderManager.renderPage(document, renderOptions);
        // Attaches the caller's document to the result.
        results.setDocument(document);
        // If the audit entry fails, its exception reaches the caller even though the page was
        // rendered.
        repository.makeRetrievalAuditEntry(document.getId());
        return results;
    }

    /**
      * Description: Returns the document as it was stored
      * @param document document data to be retrieved
      * @return Object containing results of retrieve operation.
      * @throws ImagingException on error while retrieving document details
      */
    RenderResult retrieveStoredDocument(
                                Document document)  throws ImagingException
    {
        // Returns the content as stored, without rendering.
        RenderResult results = renderManager.retrieve(document);
        results.setDocument(document);
        String documentId = document.getId();
        // Audited in the same way as a rendered page.
        repository.makeRetrievalAuditEntry(documentId);
        return results;
    } 

    /**
     * FUNCTION: Retrieves a multi-page document rendition, optionally with annotations.
     *
     * @param document document name data to be retrieved
     * @param withAnnotations if true, render annotation along with document
     * @param preserveColor if true, such attributes, if available, will draw color annotations in color
     *            otherwise in monochrome
     * @param outputType output format 
     * @param pages list of pages to include as part of the rendition
     *
     * @return Object containing results of the rendition
     * @throws ImagingException
     */
    RenderResult retrieveDocumentRendition(
                                Document document,
                                boolean    withAnnotations,
                                boolean    preserveColor, 
                                RenderOptions.RenditionOutput outputType,  
                                int[]      pages )  throws ImagingException	  
    {
        // Used as an argument in the invalid page error.
        String methodName = "retrieveDocumentRendition";
        
        //verify that pages does not contain any invalid page numbers
        if( null != pages && 0 != pages.length )
        {
            for( int i = 0; i < pages.length; i++)
            {
                // Page numbers start at 1; a null or empty array skips this check and is passed to
                // the renderer unchanged.
                if( 1 > pages[ i ] )

                {
                    // Only the lower bound is checked here; page numbers past the end are left to
                    // the renderer.
                    throw new ImagingException( SessionContext
                            .getUserLocale(), 
                            "TCM-07028", 
                            new String[] 
                                    { methodName , "pages"});
                }
            }
        }
        
        // Any exception from rendering comes before the audit entry, so failed retrievals are not
        // audited.
        RenderResult results = 
            renderManager.retrieveRendition(
                                      document,
                                      withAnnotations,
                                      preserveColor,
                                      outputType,  
                                      pages );
        results.setDocument(document);
        repository.makeRetrievalAuditEntry(document.getId());
        return results;
    }

}
