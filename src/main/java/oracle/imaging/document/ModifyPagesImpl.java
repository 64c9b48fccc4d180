package oracle.imaging.document;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.RegistryElementDescriptor;
import javax.persistence.EntityManager;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.PageChange;
import oracle.imaging.RenderingException;
import oracle.imaging.application.ApplicationServiceUtils;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Pair;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.render.OrdImageImpl;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.repository.UpdateDocumentData;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.ord.media.jai.ops.WrapNullDescriptor;

/**
 * A class that modifies the pages of a document (append, insert, delete, move)
 * and keeps its annotations in step.
 */
public class ModifyPagesImpl
{

    //  get a reference to the service logger
    protected IpmLogger localLogger = IpmLogger.getServiceLogger(this);

    /**
     * The cache supplies the document's file path and is cleared once the document is rewritten.
     */
    private RenderPageCache cacheCx;
    /**
     * One processor holds the working image through all steps and is disposed at the end, so an
     * instance is meant for a single modifyPageOrder call.
     */
    private OrdImageImpl imageProcessor;

    private AnnotationSet documentAnnotationMgr;
    /**
     * Holds the output of the most recent page step; null means no step has changed the document
     * yet.
     */
    private InputStream documentStream = null;
    /**
     * Holds the stored annotations first and later the serialized annotations to write back.
     */
    private InputStream annotStream = null;
    
    /**
     * Default constructor
     * @throws ImagingException
     */
    public ModifyPagesImpl() throws ImagingException
    {
        // Uses the shared page cache and a new image processor.
        this(RenderPageCache.getInstance(), new OrdImageImpl());
    }

    /**
     * Constructor.
     * @param cacheCx render page cache object.
     * @param imageProcessor image processor to handle actual operation
     * methods
     */
    ModifyPagesImpl(RenderPageCache cacheCx, OrdImageImpl imageProcessor)
    {
        // Lets the cache and image processor be passed in, for example in tests.
        this.cacheCx = cacheCx;
        this.imageProcessor = imageProcessor;
    }

    /**
     * FUNCTION: * Modify the page order, zero or more times.
     * @param definitionManager
     * @param appId
     * @param document document
     * @param pageChanges list of page changes
     * @throws ImagingException
     * @throws RenderingException
     */
    public void modifyPageOrder(DefinitionManager<Application> definitionManager, long appId, Document document,
            List<PageChange> pageChanges) throws ImagingException, RenderingException
    {
        String methodName = "modifyPageOrder";
        TimingLogPoint lp = localLogger.logEnteringMethod( methodName, this.getClass() );
        // Nothing to do for an empty list; repository, cache and processor are never touched.
        if (pageChanges.isEmpty())
        {
            return;
        }
     
              
        // The repository context is resolved from the application id, not from the document.
        ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));
        // Step 1: Get the document and annotations from the repository
        RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
        String documentId = document.getId();
        try
        {
            // The cached file is the source for the image steps and for the rollback copy.
            String documentSourcePath = cacheCx.getDocumentCachePath(document);

            // A version of -1 is passed to fetch the annotations; a null result means the document
            // has none.
            annotStream = repository.getAnnotations(documentId, -1, contextData);
            final String origDocumentName = document.getName();
            // Step 2: Copy the document to a temporary file for rollback
            File rollbackCopy = TempFileManager.createTempFile(origDocumentName, ".tmp");
            // The rollback copy has to be taken before any page step runs, because it is the only
            // way back if the annotation write fails after the document has been updated.
            ServerUtils.pipeFiles(new File(documentSourcePath), rollbackCopy);

            AnnotSerializer serializer = new AnnotSerializer();

            // Step 3: Get the annotations
            if (null == annotStream)
            {
                // A document with no stored annotations starts with an empty set, so the page
                // steps can shift, delete and move annotations without null checks.
                documentAnnotationMgr  = new AnnotationSet();
            }
            else
            {
                documentAnnotationMgr = serializer.deserializeAnnotationStream(annotStream);
            }
           
            // Loads the cached file; pageCount is the page count before any change.
            imageProcessor.fromFile(documentSourcePath); 
            // Each step checks page numbers against the count current at that step.
            int pageCount = imageProcessor.getPageCount();

            // Step 4: Perform the appends/Inserts first (if any)
            // Then update the page count as it might have changed
            initMissingJAIDescriptors();
  
            // Steps run in a fixed order: inserts and appends, then deletes, then moves. Page
            // numbers in each change must therefore refer to the document as it stands after the
            // earlier kinds have been applied.
            processInsertAppendOps(pageChanges, pageCount);
            // The count is read again because inserts and appends add pages, e.g. 5 pages plus a 2
            // page upload gives 7.
            pageCount = imageProcessor.getPageCount(); 

            // Step 5: Perform the deletes
            // Then update the page count as it might have changed
            processDeleteOps(pageChanges, pageCount);
            // Read again after deletes, so move targets are checked against the smaller count.
            pageCount = imageProcessor.getPageCount();

            // Step 6: Finally perform the moves if any
            processMoveOps(pageChanges, pageCount);

            // Step 7: Call update document to write back in the new change set
            IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
            // This timeout is passed on to the repository update.
            final int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();
            
            // Uses a copy of the application without document permissions, because permissions are
            // not part of validation.
            final Application application = getTargetApplication(new NameId(appId));
            // update most properties to their existing values
            UpdateDocumentData udd = new UpdateDocumentData(document.getName(), null, application, false, documentFileTimeOut);            
            // If no page step produced output, documentStream is still null when it is passed
            // here.
            repository.updateDocument(documentId, documentStream, udd, contextData);

            // Step 8: Update Document Annotations.  If this fails, restore the original 
            // document
            FileInputStream rollbackCopyFileInputStream = new FileInputStream(rollbackCopy);
            // The rollback copy is opened before the annotation write, so it can be restored if
            // that write fails.
            BufferedInputStream bis = new BufferedInputStream(rollbackCopyFileInputStream);
            
            try
            {
                // Annotations are written only after the pages have been rewritten, since their
                // page numbers refer to the new order.
                annotStream = serializer.serializeAnnotations(documentAnnotationMgr);
                repository.setAnnotations(documentId, annotStream, contextData, true);
            }
            catch (Exception e)
            {
                // An annotation failure is logged and rethrown once the document is restored from
                // the rollback copy, so pages and annotations still agree.
                ExceptionHandler.logAndIgnoreException(e);
                // restore entire document
                repository.updateDocument(documentId, bis, udd, contextData);
                throw e;
            }
            finally
            {
                if (bis != null)
                {
                    bis.close();
                }
                if (rollbackCopyFileInputStream != null)
                {
                    rollbackCopyFileInputStream.close();
                }

                // remove the temporary buffered copy
                rollbackCopy.delete();
                // Removes the cached copy, which no longer matches the stored document.
                cacheCx.removeDocument(document);
            }
        }
        catch (IOException e)
        {
            // IOExceptions from any step are wrapped; other failures propagate as they are.
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        finally
        {
            if (null != imageProcessor) 
            {
                // Always released, even when a step fails, so the loaded image does not stay in
                // memory.
                imageProcessor.dispose();          
            }
          
            localLogger.exiting( lp );
        }
    }
    /*
     * Registers the "wrapnull" descriptor with the JAI registry when it is missing.
     */
    private void initMissingJAIDescriptors()
    {
        OperationRegistry operationRegistry = JAI.getDefaultInstance().getOperationRegistry();
        Object descriptor;

        // Registering only when missing avoids registering the descriptor twice in the shared
        // default JAI registry.
        if (operationRegistry.getDescriptor("rendered", "wrapnull") == null)
        {
            descriptor = new WrapNullDescriptor();
            operationRegistry.registerDescriptor( (RegistryElementDescriptor)descriptor);
            // The descriptor object is passed as its own factory, with an empty product name.
            operationRegistry.registerFactory("rendered", "wrapnull", "", descriptor);    
        }
      
    }

    private void processMoveOps(List<PageChange> pageChanges, int pageCount) throws ImagingException
    {
        // The shared method name appears in log points and in the TCM-07028 error text.
        String methodName = "modifyPageOrder";
        
        TimingLogPoint lp = localLogger.logEnteringMethod( methodName, this.getClass() );
        try
        {
            List<Pair<Integer, Integer>> moveList = new ArrayList<Pair<Integer, Integer>>();
            for (PageChange change : pageChanges)
            {
                if (PageChange.ChangeType.MovePage == change.getChangeType())
                {
                    // Only upper bounds are checked; a page number of 0 or less is passed through
                    // as is.
                    if (pageCount < change.getCurrentPageNumber())
                    {
                        throw new ImagingException( SessionContext
                                    .getUserLocale(), 
                                    "TCM-07028",
                                    new String[]
                                            {
                                    methodName,
                                    "currentPageNumber = " + change.getCurrentPageNumber()
                                            });
                    }
                    // The target is checked against the current count, so a move cannot reach
                    // beyond the last page.
                    if (pageCount < change.getNewPageNumber())
                    {
                        throw new ImagingException( SessionContext
                                    .getUserLocale(), 
                                    "TCM-07028",
                                    new String[]
                                            {
                                    methodName,
                                    "newPageNumber = " + change.getNewPageNumber()
                                            });
                    }
               
                    moveList.add(new Pair<Integer, Integer>(change.getCurrentPageNumber(), change.getNewPageNumber()));
                    // Annotations are moved per change in list order, while pages are moved in one
                    // batch below.
                    documentAnnotationMgr.moveAnnotationsForPage(change.getCurrentPageNumber(), change.getNewPageNumber());
                }
            }
            if( 0 != moveList.size() )
            {
                // do the move pages only if there are pages to move
                if( null != documentStream)
                {
                    // Earlier steps left their output in documentStream; it is loaded so the moves
                    // apply on top of them.
                    imageProcessor.fromStream(documentStream);
                    pageCount = imageProcessor.getPageCount();
                }
                // All moves are applied in one call, in list order.
                documentStream = imageProcessor.movePages(moveList);
            }  
        }
        catch (RenderingException e)
        {
            throw new ImagingException( SessionContext
                        .getUserLocale(), e );
        }
        catch( IOException e)
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), 
                    e,
                    "TCM-02021",
                    new String[ ]{ } );
        }
        finally
        {
            localLogger.exiting( lp );
        }
    }

    private void processDeleteOps(List<PageChange> pageChanges, int pageCount) throws ImagingException
    {
        String methodName = "modifyPageOrder";
        TimingLogPoint lp = localLogger.logEnteringMethod( methodName, this.getClass() );
     
        try
        {
            List<Integer> pageNumberList = new ArrayList<Integer>();
            for (PageChange change : pageChanges)
            {
                if (PageChange.ChangeType.DeletePage == change.getChangeType())
                {
                    // Only the upper bound is checked; page numbers of 0 or less are passed
                    // through as is.
                    if (pageCount < change.getCurrentPageNumber())
                    {
                        throw new ImagingException( SessionContext
                                    .getUserLocale(), 
                                    "TCM-07028", 
                                    new String[]
                                            {
                                    methodName,
                                    "currentPageNumber = " + change.getCurrentPageNumber()
                                            });
                    }
                    pageNumberList.add(change.getCurrentPageNumber());
                    // Annotations are deleted per change, while the pages are deleted together
                    // below.
                    documentAnnotationMgr.deleteAnnotationsForPage( change.getCurrentPageNumber());
                }
            }
          
            if( 0 != pageNumberList.size() )
            {
                // do the delete pages only if there are pages to delete
                if( null != documentStream)
                {
                    // Starts from the output of the inserts and appends when there was any.
                    imageProcessor.fromStream(documentStream);
                    pageCount = imageProcessor.getPageCount();
                }
                // Deletes are applied together; all their page numbers are checked against the
                // count before any page is removed.
                documentStream = imageProcessor.deletePages(pageNumberList);
            }
        }
        catch (RenderingException e)
        {
            throw new ImagingException( SessionContext
                        .getUserLocale(), e );
        }
        catch( IOException e)
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), 
                    e,
                    "TCM-02021",
                    new String[ ]{ } );
        }
        finally
        {
            localLogger.exiting( lp );
        }
    }

    private void processInsertAppendOps(List<PageChange> pageChanges, int pageCount) throws ImagingException
    {
        String methodName = "modifyPageOrder";
        TimingLogPoint lp = localLogger.logEnteringMethod( methodName, this.getClass() );
        try
        {
            for (PageChange change : pageChanges)
            {
                // Reset for every change so one change never reuses another's file.
                SessionData.UploadFile uploadFile = null;
                if ((PageChange.ChangeType.AppendPage == change.getChangeType()) || (PageChange.ChangeType.InsertPage == change.getChangeType()))
                {
                    String uploadToken = change.getUploadToken();
                    // The token must name a file uploaded earlier in the same session.
                    uploadFile = SessionContext.getSessionData().getUploadFile(uploadToken);
                    if( uploadFile == null )
                    {
                        throw new ImagingException( SessionContext
                                .getUserLocale(), "TCM-02024", new String[]
                        { } ); 
                    }
                    if (PageChange.ChangeType.AppendPage == change.getChangeType())
                    {
                        // Appended pages go after the last page, so no annotations need to be
                        // shifted.
                        documentStream = imageProcessor.appendPages(uploadFile.getFile());
                    }
                    else
                    {
                        // The insert position comes from newPageNumber, for the pages and for the
                        // annotation shift below.
                        documentStream = imageProcessor.insertPages(change.getNewPageNumber(), uploadFile.getFile());

                        // determine the variation from the original number of pages
                        int countPagesInserted = imageProcessor.getPageCount() - pageCount;

                        // update the annotations to reflect the inserted pages
                        documentAnnotationMgr.shiftAnnotationsForInsert(pageCount,
                            change.getNewPageNumber(),
                            countPagesInserted);
                    }   
                }
            }
        }
        catch (RenderingException e)
        {
            throw new ImagingException( SessionContext
                        .getUserLocale(), e );
        }
        finally
        {
            localLogger.exiting( lp );
        }
    }

    /**
     * Retrieves a particular application definition using an application NameId (id/name combination)
     * 
     * @param appNameId specifies the application id and/or name
     * 
     * @return the requested application definition
     * 
     * @throws ImagingException when the application is not found
     */
    private Application getTargetApplication( NameId appNameId ) throws ImagingException
    {
        //open the application definition for viewing a document as we will
        //then use this for filing
        EntityManager em = null;
        // An invalid NameId fails here, before any entity manager is opened.
        DefinitionManager.validateNameId(appNameId);
        DefinitionManager<Application> definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.VIEWDOCUMENT);
        em = definitionManager.openEntityManager();
        try
        {
        // A missing application comes back as null and ends in TCM-00026.
        Application application = definitionManager.retrieveDefinition(em, appNameId, false, false);
    
        if( null != application )
        {
            //only retrieve the necessary sections for validation and filing,
            Application.SectionSet sectionSet = Application.SectionSet.of(Application.SectionFlag.PROPERTIES, 
                                                                          Application.SectionFlag.FIELDDEFINITIONS, 
                                                                          Application.SectionFlag.WORKFLOWCONFIG);
            ApplicationServiceUtils appUtils = new ApplicationServiceUtils();
            // Only properties, field definitions and workflow configuration are kept on the
            // returned copy.
            appUtils.copySections(application, sectionSet);        
            //document permissions are not used in validation rules
            application.setDocumentPermissions(null);
            return application;
        }
        else
        {
            throw new ImagingException( SessionContext
                    .getUserLocale(), "TCM-00026", new String[]
                    { } );
        }
        }
        finally
        {
            em.close();
        }

    }
}
