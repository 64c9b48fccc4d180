/*
 * Queues documents for the viewer cache and fills the cache from that queue. addDocumentToCache
 * only sends a persistent map message carrying the keys documentId, version and maxPages.
 * onMessage, the queue's listener, unpacks those keys and hands them to cacheDocument.
 * cacheDocument logs in as the agent user, resolves the version, renders page after page and moves
 * each finished image into place. The sender and the listener share nothing but the queue name and
 * those three keys.
 */
package oracle.imaging.viewer.cache.manager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.Document;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderResult;
import oracle.imaging.ServicesFactory;
import oracle.imaging.common.StringHelper;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.factory.AgentUserToken;

/**
 * The viewer cache application's cache manager. A document queued by addDocumentToCache travels
 * on the queue jms/viewer/FillViewerCacheQueue to onMessage, which renders its pages, without
 * annotations, as PNG images into the viewer cache path: path/document id/version/page.png.
 */
public class ViewerCacheBean implements ViewerCache, MessageListener {

    private static final Logger logger = Logger.getLogger("oracle.imaging.service");

    /**
     * @throws IllegalStateException when the queue cannot be reached
     */
    public void addDocumentToCache(String documentId, long version, CachePriority priority, Integer maxPages) {
        try {
            InitialContext ic = new InitialContext();
            ConnectionFactory factory = (ConnectionFactory)ic.lookup("jms/viewer/ViewerJmsConnectionFactory");
            Queue queue = (Queue)ic.lookup("jms/viewer/FillViewerCacheQueue");
            // The try-with-resources block closes the connection whether or not the send succeeds,
            // and closing a JMS connection also closes the session and producer made from it.
            try (Connection connection = factory.createConnection()) {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MapMessage message = session.createMapMessage();
                message.setString("documentId", documentId);
                message.setLong("version", version);
                // A null maxPages travels as 0, which cacheDocument reads as all pages.
                message.setInt("maxPages", (null == maxPages) ? 0 : maxPages.intValue());
                // JMS priorities run from 0 to 9: a high request goes out at 7 and any other
                // priority, null included, at 2. A time-to-live of 0 means the message never
                // expires.
                session.createProducer(queue).send(message, DeliveryMode.PERSISTENT,
                                                   (CachePriority.CACHE_PRIORITY_HIGH == priority) ? 7 : 2, 0);
            }
        } catch (NamingException | JMSException e) {
            // The interface method declares no checked exceptions, so lookup and messaging
            // failures reach the caller unchecked, with the cause attached.
            throw new IllegalStateException("Document " + documentId + " cannot be queued for the viewer cache", e);
        }
    }

    public void onMessage(Message message) {
        try {
            MapMessage request = (MapMessage)message;
            // The keys must match those written in addDocumentToCache. A message that is not a
            // MapMessage fails the cast and, like any rendering error, is only logged below, so
            // onMessage returns normally.
            cacheDocument(request.getString("documentId"), request.getLong("version"), request.getInt("maxPages"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "A document could not be added to the viewer cache", e);
        }
    }

    /**
     * Renders the pages of a version (-1: the latest), at most maxPages of them (all for 0 or
     * less), as the agent user; nothing is done while no cache path is set.
     */
    private void cacheDocument(String documentId, long version, int maxPages) throws Exception {
        String cachePath = new IpmSystemConfig().getViewerCachePath();
        if (StringHelper.isNullOrEmpty(cachePath, true)) {
            return;
        }
        ServicesFactory services = ServicesFactory.login(new AgentUserToken(), Locale.getDefault());
        try {
            Document.SectionSet properties = Document.SectionSet.of(Document.SectionFlag.PROPERTIES);
            Document document = (version < 0) ? services.getDocumentService().getDocument(documentId, properties)
                                              : services.getDocumentService().getDocumentVersion(documentId, version, properties);
            // The folder is named after the version the service reports. A request for -1 whose
            // latest version is 3 writes to path/documentId/3, the same folder a request for
            // version 3 uses.
            long documentVersion = document.getProperties().getVersion();
            File folder = new File(new File(cachePath, documentId), String.valueOf(documentVersion));
            folder.mkdirs();
            int pageCount = 1;
            // pageCount starts at 1 so that page 1 is always requested, and each render then
            // reports the real count. For three pages and maxPages 0: page 1 sets pageCount to 3,
            // pages 2 and 3 render, and page 4 ends the loop. With maxPages 2 the loop stops
            // before page 3.
            for (int page = 1; page <= pageCount && (maxPages <= 0 || page <= maxPages); page++) {
                RenderOptions options = new RenderOptions();
                options.setPageNumber(page);
                options.setFormat(RenderOptions.OutputFormat.PNG);
                options.setWithAnnotations(false);
                RenderResult result = services.getDocumentContentService().retrieveVersionPage(documentId, documentVersion, options);
                pageCount = result.getDocPageCount();
                // written aside first, so that a page in the cache is always whole
                File written = new File(folder, page + ".png.part");
                try (InputStream image = result.getPages()[0].getPageData().getInputStream()) {
                    Files.copy(image, written.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // REPLACE_EXISTING lets a repeated request overwrite a page already cached.
                // ATOMIC_MOVE needs source and target on one file store, which holds here because
                // both sit in the same folder.
                Files.move(written.toPath(), new File(folder, page + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.ATOMIC_MOVE);
            }
        } finally {
            services.logout();
        }
    }
}
