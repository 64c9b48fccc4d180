/*
 * Fetches a document version's annotations from its repository and copies them into a temporary
 * ".ant" file wrapped in an AnnotCacheEntry. loadAnnotations reads the document id, version and
 * status from the request, and resolves both the repository and the application context from the
 * document id. When the repository returns no stream it caches a serialized empty set instead, so
 * a successful load always yields a file. Every failure reaches the caller as an ImagingException.
 */
package oracle.imaging.pagecache;

import java.io.IOException;
import java.io.InputStream;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingFaultDetail;
import oracle.imaging.NameId;
import oracle.imaging.RenderingException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.document.DocumentServiceUtils;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;

/**
 * Retrieves annotations from the repository and stores them in the
 * local server cache.  Retrieval is based upon the Document object and
 * version.
 *
 */
public class AnnotCacheLoader {

  protected IpmLogger localLogger = IpmLogger.getServiceLogger(this);
  protected String cacheLocationPath;
  protected DefinitionManager definitionManager;

  public AnnotCacheLoader(String cacheLocation) {
    super();
    localLogger.finest(AnnotCacheLoader.class.toString() + " created.");
    cacheLocationPath = cacheLocation;
    // Application definitions are looked up through this manager to build the repository context
    // for each load.
    definitionManager =  new DefinitionManager<>(Application.class);
  }

  public AnnotCacheEntry loadAnnotations(PageCacheRequest request) 
    throws ImagingException {
    
    String methodName="load";
    TimingLogPoint lp = localLogger.logEnteringMethod(methodName, this.getClass());
    Document document = request.getDocObject();
    String currentStatus = document.getProperties().getStatus();
    String documentId = document.getId();
    long documentVersion = document.getProperties().getVersion();
    // Built from the document and the request's security flags; here it only appears in the trace
    // message.
    String cacheId = RenderPageCache.constructAnnotationCacheId(document, request.getAnnotationSecurityFlags());
    localLogger.finest(lp, "loading annotation into cache: " + cacheId);

    AnnotCacheEntry cacheEntry = null;

    try {

      InputStream dataStream = null;
      RepositoryManager repository = RepositoryManagerFactory.getInstance(document.getId());
      DocumentServiceUtils utils = new DocumentServiceUtils();
      // The owning application is derived from the document id, and its context data goes to the
      // repository with the id and version.
      long appId = utils.getApplicationIdFromDocumentId(documentId);
      ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));
      dataStream = repository.getAnnotations(documentId, documentVersion, contextData);
      // A null stream means the document has no annotations; caching an empty serialized set keeps
      // an entry available instead of returning null.
      if(null == dataStream)
      {
        // no annotations: serialize an empty set!
        AnnotSerializer serializer = new AnnotSerializer();
        dataStream = serializer.serializeAnnotations(new AnnotationSet());
      }
      // The constructor copies the whole stream into a new temp file before returning, storing the
      // document status with it.
      cacheEntry = new AnnotCacheEntry(cacheLocationPath, dataStream, currentStatus);
    } catch (RenderingException e) {
      throw new ImagingException(
        SessionContext.getUserLocale(), e, "TCM-07046", new String[] { e.getMessage()});
    } catch (ImagingException e) {
      // When the repository supplied fault details, only the first detail's message is kept,
      // wrapped in a plain Exception; otherwise the original exception becomes the cause under
      // TCM-07045.
      if((e.getFaultDetails() != null) && (e.getFaultDetails().size() > 0)){
         throw new ImagingException(SessionContext.getUserLocale(), new Exception(e.getFaultDetails().get(0).getErrorMessage()));
       }else {
         throw new ImagingException(
           SessionContext.getUserLocale(), e, "TCM-07045", new String[] { e.getMessage()});
       }

    } catch (IOException e) {
      throw new ImagingException(
        SessionContext.getUserLocale(), e, "TCM-07045", new String[] { e.getMessage()});
    } finally {
      localLogger.exiting(lp);
    }
    return cacheEntry;
  }
}
