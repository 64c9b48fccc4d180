package oracle.imaging.repository.ucm;

/**
 * Collection of shared constant values. These can be used in
 * shared code bases between application elements. The values are
 * simple reflections to services and metadata defined on the
 * content server plugin side.
 */
public final class UcmSharedConstants
{
    /*
     * UCM Service request constants.
     */
    
    // Service Request Inputs
    public static final String REQUEST_APP_ID               = "ipmAppId";
    /**
     * Name under which the Imaging application id travels, apart from the plain ipmAppId value;
     * the response constant below reuses the same name.
     */
    public static final String REQUEST_IMAGING_APP_ID       = "ipmImagingAppId";
    public static final String REQUEST_VIEWER_URL_FORMAT    = "ipmViewerUrlFormat";
    public static final String REQUEST_IPM_PARENT_NAME      = "ipmParentName";
    public static final String REQUEST_IPM_PARENT_VERSION   = "ipmParentVersion";
    public static final String REQUEST_IPM_PARENT_PAGECOUNT = "ipmParentPageCount";
    public static final String IPM_REPOSFULL_WARNING        = "ipmReposFullWarningMessage";

    
    // Service Response LocalData Values
    public static final String RESPONSE_APP_ID = REQUEST_APP_ID;
    public static final String RESPONSE_APP_DOC_SECURITY_GROUP = "IpmSecurityGroupAppDocuments";
    public static final String RESPONSE_APP_PROFILE_VALUE = "IpmApplicationProfileValue";
    /**
     * Name of the result set of application fields; each row pairs an Imaging field name with its
     * content server metadata name and an order value.
     */
    public static final String RESPONSE_APP_FIELD_RS_NAME = "IpmAppFields";
    public static final String RESPONSE_APP_FIELD_RS_COL_IPM_NAME = "IpmAppFieldName";
    public static final String RESPONSE_APP_FIELD_RS_COL_UCM_NAME = "IpmAppMetaFieldName";
    public static final String RESPONSE_APP_FIELD_RS_COL_ORDER = "IpmFieldOrder";
    
    public static final String RESPONSE_IMAGING_APP_ID      = REQUEST_IMAGING_APP_ID;
}
