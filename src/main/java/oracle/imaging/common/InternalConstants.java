/*
 * Holds shared string constants for the imaging server: service user names, a viewer URL template,
 * relation types, image MIME types with their file extensions and four-letter file format codes,
 * plus input and search property keys. Two private helpers choose between a standard service user
 * name and a Fusion Apps application id. They decide from the server mode and from the
 * configuration milestone, which ServerUtils reads.
 */
package oracle.imaging.common;

import oracle.imaging.config.ServerInfo;

public final class InternalConstants
{
    /**
     * The private constructor means the class is used only through its static members.
     */
    private InternalConstants()
    {
    }

    // ------------------------ Static Definitions ----------------------------

    public static final String SYSTEM_SERVICE_USER = "IPM_SystemServiceUser";
    public static final String AGENT_SERVICE_USER = "IPM_AgentServiceUser";
    public static final String AGENT_SERVICE_USER_JAX_WS_FA = "FUSION_APPS_IPM_UCM_AGENT_APPID";
    public static final String SYSTEM_SERVICE_USER_JAX_WS_FA = "FUSION_APPS_IPM_UCM_SYSTEM_APPID";
    /**
     * In String.format order, the first %s takes the server base address and the second takes the
     * document id.
     */
    public static final String VIEWER_URL_FORMAT = "%s/imaging/faces/Pages/UrlTools.jspx?ToolName=AWVWR&DocumentId=%s";

    public static final String ANNOT_RELATION_TYPE = "Document_to_Annotations";
    public static final String ANNOT_FILENAME_EXTENSION = ".ant";
    public static final String SUPPORTINGCONTENT_RELATION_TYPE = "Document_to_SupportingContent";
    public static final String IMAGE_MIME_CLASS = "image";
    public static final String TIFF_MIME_TYPE = "image/tiff";
    public static final String J2K_MIME_TYPE = "image/jp2";
    public static final String JPEG_MIME_TYPE = "image/jpeg";
    public static final String PNG_MIME_TYPE = "image/png";
    public static final String GIF_MIME_TYPE = "image/gif";
    public static final String BMP_MIME_TYPE = "image/bmp";
    public static final String TIFF_EXTENSION = ".tif";
    public static final String JPEG_EXTENSION = ".jpg";
    public static final String J2K_EXTENTION = ".jp2";
    public static final String PNG_EXTENSION = ".png";
    public static final String GIF_EXTENSION = ".gif";
    /**
     * Four-character format codes that ServerUtils.getFileFormatType returns for the matching
     * image formats.
     */
    public static final String GIF_FILE_FORMAT = "GIFF";
    public static final String TIFF_FILE_FORMAT = "TIFF";
    public static final String JPEG_FILE_FORMAT = "JFIF";
    public static final String PNG_FILE_FORMAT = "PNGF";
    public static final String REPOSITORY_ID = "REPOSITORY_ID";
    public static final String IPM_VIEWER_URL_FORMAT = "IPM_VIEWER_URL_FORMAT";

    /**
     * Input job constants.
     *
     */
    public final static class Input
    {


        // Constants ----------------------------------------------------------

        // Property Keys
        public final static String DATA_SOURCE_DISPLAY = "DataSource";
        public final static String INPUT_SOURCE_DISPLAY = "InputSource";
        public final static String ONLINE_DISPLAY = "Online";
        public final static String PRIORITY_DISPLAY = "Priority";
    }

    /**
     * Search constants.
     *
     */
    public final static class Search
    {

        // Constants ----------------------------------------------------------

        // Property Keys
        public final static String ONLINE = "Online";
    }


    // -------------------------------------------------------------------------

    private static String initializeSystemServiceUser()
    {
        // Both conditions must hold: the server is in Fusion Apps mode and the milestone starts
        // with 11.13, such as 11.13.1. The default milestone 11.12 falls to the else branch.
        // Because of the &&, the milestone, which may load a file, is read only in Fusion Apps
        // mode.
        if ((ServerInfo.isFusionAppsMode()) && (ServerUtils.getFAConfigMilestone().startsWith("11.13"))) {
            return SYSTEM_SERVICE_USER_JAX_WS_FA;
        } else {
            // This literal has the same value as SYSTEM_SERVICE_USER.
            return "IPM_SystemServiceUser";
        }
    }

    /**
     * Uses the same mode and milestone rule as initializeSystemServiceUser but returns the agent
     * user names.
     */
    private static String initializeAgentServiceUser()
    {
        if ((ServerInfo.isFusionAppsMode()) && (ServerUtils.getFAConfigMilestone().startsWith("11.13"))) {
            return AGENT_SERVICE_USER_JAX_WS_FA;
        } else {
            return "IPM_AgentServiceUser";
        }
    }
}
