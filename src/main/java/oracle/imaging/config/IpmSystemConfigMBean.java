/*
 * Declares the management interface for Imaging system configuration: a block of string constants
 * holding configuration key names, followed by getter and setter methods that JMX standard MBean
 * introspection turns into attributes. Each get/set pair with matching types forms one read/write
 * attribute named after the text following get or set, while a getter with no setter, such as the
 * version, policy store provider and uptime, is read-only. Every @Description annotation points at
 * a key in one resource bundle for its shown text. Most accessors declare ImagingException, which
 * a JMX client receives wrapped by the MBean server rather than as thrown here.
 */
package oracle.imaging.config;

import oracle.as.jmx.framework.annotations.Description;
import oracle.imaging.ImagingException;

/**
 * The interface-level description names the same bundle base name as each member annotation;
 * changing the bundle name here leaves the members unchanged, because every annotation names the
 * bundle again.
 */
@Description(resourceKey="ipm_description", resourceBundleBaseName="ipmWlstResourceBundle")
public interface IpmSystemConfigMBean
{
  /**
   * Interface fields are implicitly public, static and final, so each key is a compile-time
   * constant that other classes inline; a changed value reaches them only after they are
   * recompiled.
   */
  public static final String UI_COLOR_SET_KEY = "UIDefaultColorSet";
  public static final String UI_LAUNCH_VIEWER_ON_SINGLE_HIT_KEY = "UIViewerLaunchOnSingleHit";
  public static final String UI_INITIAL_VIEWER_ZOOM_KEY = "UIViewerInitialZoom";
  public static final String UI_PROPERTIES_PANEL_PLACEMENT_KEY = "UIViewerPropertiesPanelPlacement";
  public static final String UI_STICKYNOTES_PANEL_PLACEMENT_KEY = "UIViewerStickyNotesPanelPlacement";
  public static final String UI_HISTORY_PANEL_PLACEMENT_KEY = "UIViewerHistoryPanelPlacement";
  public static final String UI_LEFT_PANEL_WIDTH_KEY = "UIViewerLeftPanelWidth";
  public static final String UI_BOTTOM_PANEL_HEIGHT_KEY = "UIViewerBottomPanelHeight";
  public static final String UI_COLLAPSE_LEFT_PANEL_KEY = "UIViewerCollapseLeftPanel";
  /**
   * The constant name is plural while its value is singular, and neither matches the
   * SupportingContentFields attribute exactly; any lookup goes by the literal value, not the
   * constant name.
   */
  public static final String UI_SUPPORTING_CONTENT_FIELDS = "UISupportingContentField";
  public static final String UI_COLLAPSE_BOTTOM_PANEL_KEY = "UIViewerCollapseBottomPanel";
  public static final String UI_PREFERRED_DPI_KEY = "UIViewerPreferredDPI";
  public static final String UI_MAX_DOCS_KEY = "UIViewerMaximumDocuments";
  /**
   * The constant speaks of a mode, but the value names a boolean choice of the advanced viewer by
   * default; match on the value when reading stored settings.
   */
  public static final String UI_VIEWER_MODE_KEY = "UIViewerUseAdvancedByDefault";
  public static final String UI_MAX_SEARCH_RESULTS_KEY  = "UIMaxSearchResults";
  public static final String UI_LOG_DETAILED_TIMES_KEY  = "UILogDetailedTimes";
  /**
   * Although both constants carry the UI_ prefix, their values have no UI prefix, unlike most keys
   * in this group.
   */
  public static final String UI_DEFAULT_SECURITY_GROUP_KEY = "DefaultSecurityGroup";
  public static final String UI_DEFAULT_SECURITY_ROLE_KEY = "DefaultSecurityRole";
  public static final String UI_ONLY_CREATOR_CAN_MODIFY_ANNOTATION_KEY = "UIViewerOnlyCreatorCanModifyAnnotation";
  /**
   * From here to the tenant keys the constants drop the _KEY suffix; the suffix carries no meaning
   * in the code, so both naming forms define a key in the same way.
   */
  public static final String VIEW_VERIFY_JAVA_INSTALL = "ViewVerifyJavaInstall";
  public static final String VIEWER_AUTO_LAUNCH_FILE_EXTENSIONS = "ViewerAutoLaunchFileExtensions";
  public static final String VIEWER_AUTO_LAUNCH_ALL_EXTENSIONS = "ViewerAutoLaunchAllExtensions";
  public static final String INPUT_AGENT_SAMPLE_FILE_EXTENSIONS = "InputAgentSampleFileExtensions";
  public static final String IMAGING_TENANTID = "ImagingTenantId";
  public static final String IMAGING_TENANTNAME = "ImagingTenantName";

  /**
   * Input agent keys. Two of them, for maximum pages and the download lock, have values starting
   * with Viewer although they use the IA_ prefix, and they are exposed as the ViewerMaxPages and
   * ViewerDownloadLockDocument attributes.
   */
  public static final String IA_INPUT_DIRS_KEY = "InputAgentInputDirectories";
  public static final String IA_INTERVAL_KEY   = "InputAgentCheckInterval";
  public static final String IA_MAXPAGES_KEY   = "ViewerMaxPages";
  public static final String IA_LOCKDOCUMENT_KEY = "ViewerDownloadLockDocument";
  public static final String IA_SAMPLE_DIR_KEY = "InputSampleDirectory";
  /**
   * The value begins with IA rather than the InputAgent prefix used by neighbouring values, so a
   * search of stored keys by that prefix would not find it.
   */
  public static final String IA_RETRY_KEY = "IARetryCount";
  public static final String IA_FILE_EXPIRE_KEY = "InputAgentFileCleanupExpireDays";
  public static final String IA_CLEANUP_EXCLUSION_LIST_KEY = "InputAgentCleanupFileExclusionList";
  public static final String IA_CLEANUP_INPUT_FILES = "InputAgentCleanupInputFiles";
  public static final String IA_DISABLE_INPUT_AGENT = "DisableInputAgent";

  /**
   * Rendering keys; the viewer cache timeout value starts with Viewer, not Render, although its
   * constant uses the REN_ prefix.
   */
  public static final String REN_CACHE_LOCATION_KEY = "RenderCacheLocation";
  public static final String REN_CACHE_AGE_LIMIT_KEY = "RenderCacheAgeLimit";
  public static final String REN_VIEWER_CACHE_TIMEOUT_KEY = "ViewerCacheTimeout";
  public static final String REN_JPEG_QUALITY_KEY = "RenderJpegImageQuality";
  public static final String REN_GD_FONT_PATH_KEY = "RenderGDFontPath";
  public static final String OIT_PROCESS_TIMEOUT = "OITProcessTimeout";
  
  /**
   * Viewer cache keys share the Cache value prefix; CachePath and RenderCacheLocation are two
   * separate keys, matching the separate CacheLocation and ViewerCachePath attributes below.
   */
  public static final String  CACHE_PATH_KEY      = "CachePath";
  public static final String  CACHE_RETENTION_DAYS = "CacheDays";
  public static final String  CACHE_ENABLE_PRECACHE = "CacheEnablePrecache";
  public static final String  CACHE_ENABLE_ENCRYPT = "CacheEnableEncryption";
  public static final String  CACHE_MAINTAIN_DIMS  = "CacheMaintainDims";
  
  /**
   * Keys for the API, repository, web service and viewer settings. WSIL_Less_Mode breaks the
   * all-capitals style of the other constants, and since Java names are case-sensitive it must be
   * referenced with exactly this casing.
   */
  public static final String API_REQUIRE_BASIC_AUTH_SSL_KEY = "RequireBasicAuthSSL";
  public static final String REPOSITORY_DOCUMENT_FILE_TIMEOUT   = "DocumentFileTimeout";
  public static final String REPOSITORY_SEARCH_TIMEOUT = "SearchTimeout";
  public static final String WSIL_Less_Mode = "WSILLessMode";
  public static final String REVLABEL_INC_METADATA = "RevisionUpdateForMetadata";
  public static final String USE_BIND_AWARE_HINT = "UseBindAwareHint";
  public static final String IPM_VIEWER_FRAMEBUSTING_WHITELIST = "IpmViewerFrameBustingWhiteList";
  public static final String IPM_WORKFLOW_AGENT_SOA_RETRY_COUNT = "WorkflowAgentSoaRetryCount";
  public static final String IPM_INPUT_FILE_AGE_SECONDS = "InputAgentInputFileAgeSeconds";
  public static final String UCM_FILE_UPLOAL_MAX_CHUNK_SIZE = "UcmFileUploadMaxChunkSize";
  public static final String IPM_CUSTOM_LOGOUT_URL = "IpmCustomLogoutURL";

  /********************************************************
   * System Settings Configuration
   ********************************************************/
  @Description(resourceKey = "IPMVersion_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getIPMVersion();
  
  /**
   * With no matching setter, introspection exposes PolicyStoreProvider, like IPMVersion above, as
   * read-only. Unlike most getters here it declares no checked exception.
   */
  @Description(resourceKey = "PolicyStoreProvider_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getPolicyStoreProvider();

  /**
   * Paired with setDefaultColorSet below; standard MBean introspection combines the two into one
   * read/write DefaultColorSet attribute only while the getter's return type and the setter's
   * parameter type are identical, and differing types make the interface non-compliant.
   */
  @Description(resourceKey = "DefaultColorSet_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getDefaultColorSet() throws ImagingException;

  /**
   * Takes the color set as a free String; the signature places no limit on the accepted names, so
   * a rejected value can only be reported through ImagingException.
   */
  public abstract void setDefaultColorSet(String defaultColorSet) throws ImagingException;

  /**
   * Uses the Boolean wrapper, so the attribute may be null in both directions; the get prefix is
   * required here because the is prefix is recognised only for primitive boolean getters in
   * standard MBean naming.
   */
  @Description(resourceKey = "ViewerLaunchOnSingleHit_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getViewerLaunchOnSingleHit() throws ImagingException;

  public abstract void setViewerLaunchOnSingleHit(Boolean viewerLaunchOnSingleHit) throws ImagingException;
  
  /**
   * Integer wrapper attribute: a client may send null, and no range for the zoom is stated in this
   * interface.
   */
  @Description(resourceKey = "ViewerInitialZoom_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Integer getViewerInitialZoom() throws ImagingException;

  public abstract void setViewerInitialZoom(Integer viewerInitialZoom) throws ImagingException;
  
  /**
   * Each of the three placement attributes is a plain Integer rather than an enum, so JMX clients
   * see a numeric value whose meaning is not fixed by this interface.
   */
  @Description(resourceKey = "ViewerPropertiesPanelPlacement_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Integer getViewerPropertiesPanelPlacement() throws ImagingException;

  public abstract void setViewerPropertiesPanelPlacement(Integer viewerPropertiesPanelPlacement) throws ImagingException;
  
  @Description(resourceKey = "ViewerStickyNotesPanelPlacement_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")  
  public abstract Integer getViewerStickyNotesPanelPlacement() throws ImagingException;

  public abstract void setViewerStickyNotesPanelPlacement(Integer viewerStickyNotesPanelPlacement) throws ImagingException;
  
  @Description(resourceKey = "ViewerHistoryPanelPlacement_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")  
  public abstract Integer getViewerHistoryPanelPlacement() throws ImagingException;

  public abstract void setViewerHistoryPanelPlacement(Integer viewerHistoryPanelPlacement) throws ImagingException;
  
  /**
   * Panel width and bottom panel height are Integer attributes; the signatures state no unit.
   */
  @Description(resourceKey = "ViewerLeftPanelWidth_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")  
  public abstract Integer getViewerLeftPanelWidth() throws ImagingException;

  public abstract void setViewerLeftPanelWidth(Integer viewerLeftPanelWidth) throws ImagingException;

  @Description(resourceKey = "ViewerBottomPanelHeight_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")  
  public abstract Integer getViewerBottomPanelHeight() throws ImagingException;

  public abstract void setViewerBottomPanelHeight(Integer viewerBottomPanelHeight) throws ImagingException;

  @Description(resourceKey = "ViewerCollapseLeftPanel_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")  
  public abstract Boolean getViewerCollapseLeftPanel() throws ImagingException;

  public abstract void setViewerCollapseLeftPanel(Boolean viewerCollapseLeftPanel) throws ImagingException;

  /**
   * The attribute name SupportingContentFields comes only from the method names; it differs from
   * the key value and from the setter's parameter name without any effect on introspection.
   */
  @Description(resourceKey = "SupportingContentFields_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getSupportingContentFields() throws ImagingException;

  /**
   * The parameter name, written like the key string, has no effect on the attribute; only the
   * method name and parameter type matter.
   */
  public abstract void setSupportingContentFields(Boolean UISupportingContentField) throws ImagingException;

  @Description(resourceKey = "ViewerCollapseBottomPanel_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")  
  public abstract Boolean getViewerCollapseBottomPanel() throws ImagingException;

  public abstract void setViewerCollapseBottomPanel(Boolean viewerCollapseBottomPanel) throws ImagingException;

  @Description(resourceKey = "ViewerPreferredDPI_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")  
  public abstract Integer getViewerPreferredDPI() throws ImagingException;

  public abstract void setViewerPreferredDPI(Integer viewerPreferredDPI) throws ImagingException;

  /**
   * Maximum documents and, below, maximum search results are Integer attributes with no bound
   * stated here, so null or negative values can reach the setter.
   */
  @Description(resourceKey = "ViewerMaximumDocuments_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")  
  public abstract Integer getViewerMaximumDocuments() throws ImagingException;

  public abstract void setViewerMaximumDocuments(Integer viewerMaximumDocuments) throws ImagingException;

  @Description(resourceKey = "ViewerUseAdvancedByDefault_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getViewerUseAdvancedByDefault() throws ImagingException;

  public abstract void setViewerUseAdvancedByDefault(Boolean viewerUseAdvancedByDefault) throws ImagingException;

  @Description(resourceKey = "MaxSearchResults_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Integer getMaxSearchResults() throws ImagingException;

  public abstract void setMaxSearchResults(Integer maxSearchResults) throws ImagingException;

  @Description(resourceKey = "LogDetailedTimes_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getLogDetailedTimes() throws ImagingException;

  public abstract void setLogDetailedTimes(Boolean logDetailedTimes) throws ImagingException;

  /**
   * Security group and role are free Strings; nothing in the signature checks that the named group
   * or role exists.
   */
  @Description(resourceKey = "DefaultSecurityGroup_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getDefaultSecurityGroup() throws ImagingException;

  public abstract void setDefaultSecurityGroup(String securityGroup) throws ImagingException;

  @Description(resourceKey = "DefaultSecurityRole_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getDefaultSecurityRole() throws ImagingException;

  public abstract void setDefaultSecurityRole(String securityRole) throws ImagingException;
  
  /**
   * The attribute name OnlyCreatorCanModifyAnnotation comes from the method name, while the
   * description resource key mentions OrAdmin; the two names are independent of each other.
   */
  @Description(resourceKey = "OnlyCreatorOrAdminCanModifyAnnotation_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getOnlyCreatorCanModifyAnnotation() throws ImagingException;

  public abstract void setOnlyCreatorCanModifyAnnotation(Boolean UIViewerOnlyCreatorCanModifyAnnotation) throws ImagingException;

  @Description(resourceKey = "ViewVerifyJavaInstall_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getViewVerifyJavaInstall() throws ImagingException;

  public abstract void setViewVerifyJavaInstall(Boolean viewVerifyJavaInstall) throws ImagingException;

  /**
   * The extensions travel as one String, unlike the input directories and cleanup exclusion list
   * below, which are String arrays; the format of the list inside this string is not fixed by the
   * interface.
   */
  @Description(resourceKey = "ViewerAutoLaunchFileExtensions_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getViewerAutoLaunchFileExtensions() throws ImagingException;

  public abstract void setViewerAutoLaunchFileExtensions(String viewerAutoLaunchFileExtensions) throws ImagingException;

  @Description(resourceKey = "ViewerAutoLaunchAllExtensions_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getViewerAutoLaunchAllExtensions() throws ImagingException;

  public abstract void setViewerAutoLaunchAllExtensions(Boolean viewerAutoLaunchAllExtensions) throws ImagingException;

  @Description(resourceKey = "InputAgentSampleFileExtensions_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getInputAgentSampleFileExtensions() throws ImagingException;

  public abstract void setInputAgentSampleFileExtensions(String inputAgentSampleFileExtensions) throws ImagingException;
  
  /**
   * The tenant id is a Long, so values beyond the int range fit, and as a wrapper it may also be
   * null.
   */
  @Description(resourceKey = "ImagingTenantId_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Long getImagingTenantId() throws ImagingException;

  public abstract void setImagingTenantId(Long tenantId) throws ImagingException;
  
  @Description(resourceKey = "ImagingTenantName_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getImagingTenantName() throws ImagingException;

  public abstract void setImagingTenantName(String tenantName) throws ImagingException;
  
  /**
   * InputAgent Configuration
   */
  @Description(resourceKey = "InputDirectories_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String [] getInputDirectories() throws ImagingException;

  /**
   * Array attributes are set whole: a client changes the directory list by sending a complete new
   * array, so adding one directory means reading the array, extending it and writing it back.
   */
  public abstract void setInputDirectories(String [] inputDirectories) throws ImagingException;

  @Description(resourceKey = "CheckInterval_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Integer getCheckInterval() throws ImagingException;

  public abstract void setCheckInterval(Integer checkInterval) throws ImagingException;

  @Description(resourceKey = "ViewerMaxPages_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Integer getViewerMaxPages() throws ImagingException;

  public abstract void setViewerMaxPages(Integer viewerMaxPages) throws ImagingException;

  @Description(resourceKey = "ViewerDownloadLockDocument_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getViewerDownloadLockDocument() throws ImagingException;

  public abstract void setViewerDownloadLockDocument(Boolean viewerDownloadLockDocument) throws ImagingException;

  @Description(resourceKey = "SampleDirectory_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getSampleDirectory() throws ImagingException;

  public abstract void setSampleDirectory(String sampleDirectory) throws ImagingException;

  /**
   * The attribute is InputAgentRetryCount while the matching key value is IARetryCount; method
   * names alone decide the attribute name.
   */
  @Description(resourceKey = "InputAgentRetryCount_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Integer getInputAgentRetryCount() throws ImagingException;

  public abstract void setInputAgentRetryCount(Integer retryCount) throws ImagingException;

  @Description(resourceKey = "CleanupExpireDays_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Integer getCleanupExpireDays() throws ImagingException;

  public abstract void setCleanupExpireDays(Integer expireDays) throws ImagingException;

  /**
   * Another array attribute set as a whole, like the input directories above.
   */
  @Description(resourceKey = "CleanupFileExclusionList_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String [] getCleanupFileExclusionList() throws ImagingException;

  public abstract void setCleanupFileExclusionList(String [] exclusionList) throws ImagingException;

  @Description(resourceKey = "CleanupInputFiles_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getCleanupInputFiles() throws ImagingException;

  public abstract void setCleanupInputFiles(Boolean cleanupInputFiles) throws ImagingException;

  @Description(resourceKey = "DisableInputAgent_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getDisableInputAgent() throws ImagingException;

  public abstract void setDisableInputAgent(Boolean disableInputAgent) throws ImagingException;


  /********************************************************
   * Image processing Configuration
   ********************************************************/
  @Description(resourceKey = "CacheLocation_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getCacheLocation() throws ImagingException;

  /**
   * Paired with getCacheLocation; this rendered-image cache location is a separate attribute from
   * the viewer cache path declared further down.
   */
  public abstract void setCacheLocation(String cacheLocation) throws ImagingException;

  /**
   * Set the maximum age that a cached rendered file is considered "fresh".
   * @param ageLimit age limit
   * @throws ImagingException
   */
  @Description(resourceKey = "CacheAgeLimit_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
 public abstract void setCacheAgeLimit(Integer ageLimit) throws ImagingException;

  /***
   * Return the rendered image cache age limit.
   * @throws ImagingException
   */
  public abstract Integer getCacheAgeLimit() throws ImagingException;
  /**
   * Set the viewer cache wait timeout value.
   * @param cacheTimeout timeout value
   * @throws ImagingException
   */
  @Description(resourceKey = "ViewerCacheWaitTimeout_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setViewerCacheTimeout(Integer cacheTimeout) throws ImagingException;

  /**
   * Return the current Viewer Cache Timeout value.
   * @return timeout value
   * @throws ImagingException
   */
  public abstract Integer getViewerCacheTimeout() throws ImagingException;

  /**
   * Set the image quality to be used when rendering jpeg images.
   * @throws ImagingException
   */

  @Description(resourceKey = "JpegImageQuality_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setJpegImageQuality(Integer jpegImageQuality) throws ImagingException;

  /**
   * Return the image quality used when rendering jpeg images.
   * @throws ImagingException
   */
  public abstract Integer getJpegImageQuality() throws ImagingException;

  /**
   * Set the GD library font path.
   * @throws ImagingException
   */
  @Description(resourceKey = "GDFontPath_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setGDFontPath(String fontPath) throws ImagingException;
  /**
   * Return the configured GD library font path.
   * @throws ImagingException
   */
  public abstract String getGDFontPath() throws ImagingException;

  /**
   * Set the OutsideInTranscoder process timeout value.
   * @param processTimeout process timeout value
   * @throws ImagingException
   */
  @Description(resourceKey = "OITProcessTimeout_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setOITProcessTimeout(Long processTimeout) throws ImagingException;

  /**
   * Return the OutsideInTranscoder process timeout value.
   * @throws ImagingException
   */
  public abstract Long getOITProcessTimeout() throws ImagingException;

  /********************************************************
   * Viewer Cache  Configuration
   ********************************************************/
  @Description(resourceKey = "ViewerCachePath_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setViewerCachePath(String cacheDirectory) throws ImagingException;

  /**
   * Getter for ViewerCachePath; from the rendering section on, each description annotation sits on
   * the setter rather than the getter, which does not change how the pair is combined into one
   * attribute.
   */
  public abstract String getViewerCachePath()throws ImagingException;

  /**
   * Cache days use primitive int on both methods, so this attribute can never be null; both must
   * stay int, since changing only one to Integer makes the pair inconsistent.
   */
  @Description(resourceKey = "ViewerCacheDays_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setViewerCacheDays(int days) throws ImagingException;

  /**
   * No blank line separates this getter from the next annotation; that annotation applies to the
   * setter on the following line, not to this method.
   */
  public abstract int getViewerCacheDays()throws ImagingException;
  @Description(resourceKey = "ViewerCacheEnablePrecache_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setViewerCacheEnablePrecache(Boolean enablePrecache)throws ImagingException;

  /**
   * Same layout as above: the annotation on the next line belongs to
   * setViewerCacheEnableEncryption.
   */
  public abstract Boolean getViewerCacheEnablePrecache()throws ImagingException;
  @Description(resourceKey = "ViewerCacheEnableEncryption_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setViewerCacheEnableEncryption (Boolean useEncryption)throws ImagingException;

  /**
   * The space before the parentheses is ignored by the compiler; the attribute is still named
   * ViewerCacheEnableEncryption.
   */
  public abstract Boolean getViewerCacheEnableEncryption ()throws ImagingException;

  @Description(resourceKey = "ViewerCacheMaintainDimensions_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setViewerCacheMaintainDimensions (Boolean maintainImageDimensions) throws ImagingException;

  /**
   * Together with the setter above this forms the read/write ViewerCacheMaintainDimensions
   * attribute, typed Boolean on both sides.
   */
  public abstract Boolean getViewerCacheMaintainDimensions ()throws ImagingException;
  
  /**
   * Returns the uptime stamp for the Imaging Server
   */
  @Description(resourceKey = "Uptime_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract String getUptime();
  
  /********************************************************
   * REST API Configuration
   ********************************************************/
  @Description(resourceKey = "RequireBasicAuthSSL_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setRequireBasicAuthSSL(Boolean requireBasicAuthSsl) throws ImagingException;
  
  /**
   * Returns Boolean to match the setter above, so RequireBasicAuthSSL stays one read/write
   * attribute.
   */
  public abstract Boolean getRequireBasicAuthSSL() throws ImagingException;
  
  /********************************************************
   * Repository Configuration
   ********************************************************/
  @Description(resourceKey = "DocumentFileTimeout_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setDocumentFileTimeout(Integer timeout) throws ImagingException;
  
  /**
   * Document file and search timeouts are Integer attributes; the signatures give no unit or lower
   * bound.
   */
  public abstract Integer getDocumentFileTimeout() throws ImagingException;
  
  @Description(resourceKey = "SearchTimeout_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract void setSearchTimeout(Integer timeout) throws ImagingException;
  
  public abstract Integer getSearchTimeout() throws ImagingException;

  /********************************************************
   * Web Services Configuration
   ********************************************************/
  @Description(resourceKey = "WSILLessMode_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getWSILLessMode() throws ImagingException;
  
  /**
   * The attribute keeps the upper-case WSIL of the method name, so clients address it as
   * WSILLessMode.
   */
  public abstract void setWSILLessMode(Boolean isWsilLessMode) throws ImagingException;
  
  @Description(resourceKey = "RevisionUpdateForMetadata_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getRevisionUpdateForMetadata() throws ImagingException;
  
  public abstract void setRevisionUpdateForMetadata(Boolean revisionUpdateForMetadata) throws ImagingException;
  
  @Description(resourceKey = "UseBindAwareHint_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public abstract Boolean getUseBindAwareHint() throws ImagingException;
  
  public abstract void setUseBindAwareHint(Boolean useBindAwareHint) throws ImagingException;

  /**
   * From here on the members omit the abstract keyword; every interface method is implicitly
   * public and abstract, so both forms declare the same thing.
   */
  @Description(resourceKey = "IpmViewerFrameBustingWhiteList_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public String getIpmViewerFrameBustingWhiteList() throws ImagingException;
  
  /**
   * The whitelist travels as a single String; the separator between entries is not defined by this
   * interface.
   */
  public void setIpmViewerFrameBustingWhiteList(String whiteList) throws ImagingException;

  /**
   * Primitive int, like ViewerCacheDays: never null, and any int, including zero or a negative,
   * can be passed unless the setter rejects it with ImagingException.
   */
  @Description(resourceKey = "WorkflowAgentSoaRetryCount_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public int getWorkflowAgentSoaRetryCount() throws ImagingException;
  
  public void setWorkflowAgentSoaRetryCount(int soaRetryCount) throws ImagingException;
  
  /**
   * Input file age is given in whole seconds as an int, so the largest value is Integer.MAX_VALUE
   * seconds.
   */
  @Description(resourceKey = "InputAgentInputFileAgeSeconds_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public int getInputAgentInputFileAgeSeconds() throws ImagingException;

  public void setInputAgentInputFileAgeSeconds(int inputFileAgeSeconds) throws ImagingException;
  
  /**
   * Chunk size is a primitive int, so it cannot be null and cannot exceed Integer.MAX_VALUE.
   */
  @Description(resourceKey = "UcmFileUploadMaxChunkSize_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public int getUcmFileUploadMaxChunkSize() throws ImagingException;

  public void setUcmFileUploadMaxChunkSize(int maxChunkSize) throws ImagingException;

  /**
   * The logout URL is a plain String; nothing in the signature checks that it is a well-formed
   * URL.
   */
  @Description(resourceKey = "IpmCustomLogoutURL_shortDescription", resourceBundleBaseName = "ipmWlstResourceBundle")
  public String getIpmCustomLogoutURL() throws ImagingException;

  public void setIpmCustomLogoutURL(String logoutUrl) throws ImagingException;
}
