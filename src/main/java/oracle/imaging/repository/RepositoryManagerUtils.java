package oracle.imaging.repository;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.config.ServerInfo;

/**
 * RepositoryManagerUtils class will serve as a set of friend class functions
 * to the RepositoryManagers.
 */
public class RepositoryManagerUtils {

    /**
     * This is a utility method used to generate the document URL for a given document Id.
     *
     * @param  documentId The Imaging document identifier
     * @return String url The URL used to represent the document
     * @throws ImagingException An exception that provides information on the failed lookup.
     */
    public static String getDocumentUrl(String documentId) throws ImagingException {

        ServerInfo serverInfo = ServerInfo.getServerInfo();
        String urlRoot = serverInfo.getUrl();  // scheme, host and port of the server

        String url = String.format("%s/imaging/faces/Pages/UrlTools.jspx?ToolName=AWVWR&DocumentId=%s",
                urlRoot,documentId);
        return url;
    }

    /**
     * This is a utility method used to get Context Mapping data for a given application context
     * based on the nameId instance.
     *
     * @param  appNameId The application name identifier
     * @throws ImagingException An exception that provides information on the failed lookup.
     */
    public static ApplicationContext getApplicationContextData( NameId appNameId) throws ImagingException {

        DefinitionManager<Application> definitionManager = new DefinitionManager<Application>(Application.class);
        ApplicationContext contextData = definitionManager.getApplicationContextData(appNameId);

        return contextData;
    }

    /**
     * This method gets the field definitions for an Imaging Application by application name ID.
     *
     * @param  appNameId The application name identifier
     * @throws ImagingException An exception that provides information on the failed lookup.
     */
    public static List<Application.FieldDefinition> getApplicationFieldDefs( NameId appNameId) throws ImagingException {

        ApplicationService appService = new ApplicationServiceImpl();
        Application application = appService.getApplication(appNameId,
                Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS));

        // Only the field definitions section is loaded, so other parts of the returned application
        // are not populated.
        List<Application.FieldDefinition> fieldDefs = application.getFieldDefinitions();

        return fieldDefs;
    }

    /**
     * This convenience method will allow the UI to get repository details with information relevant
     * to list/grid rendering.
     *
     * @param connection   Connection details including repository type and connection information
     * @throws             ImagingException If an error occurs
     */
    public static RepositoryDetail getRepositoryDetail(Connection connection) throws ImagingException {

        // Goes through the factory so the session-cached, already connected manager is used.
        RepositoryManager repoman = RepositoryManagerFactory.getInstance(connection);

        // Always request the full repository details.
        return repoman.getRepositoryDetails(true);
    }
}
