/*
 * Holds the string keys shared by the UCM repository code: UCM service parameter and result field
 * names, context keys for application settings, and property keys that are passed through a
 * repository property lookup before a row is read. Two static helpers build per-field context keys
 * from a numeric field id, so that the keys line up with the regular expression that
 * getDocumentFields uses to read them back.
 */
package oracle.imaging.repository.ucm;

public class UcmInternalConstants 
{
	public static final class Repository
	{
		public static final String IPM_DOCUMENT_NAME				= "documentName";
		/**
		 * Spelled like IPM_LOG_ACTION except for the case of its first letter, so the two are not
		 * interchangeable when keys are compared exactly.
		 */
		public static final String IPM_ACTION 						= "IpmAction";

		public static final String IPM_LOG_ACTION = "ipmAction";
		public static final String IPM_LOG_USER = "ipmUser";

		public static final String IPM_DOC_ID = "IpmID";
		public static final String IPM_DOC_NAME = "IpmDocName";
		public static final String IPM_EVENT_DATE = "IpmEventDate";
		public static final String IPM_USER = "IpmUserName";
		/**
		 * Same text as the status parameter key that hasStatusChanged puts into its service
		 * parameters.
		 */
		public static final String IPM_DOC_STATUS = "ipmDocStatus";
		/**
		 * hasStatusChanged reads this from the response's local data as a boolean, and a missing
		 * value reads as false.
		 */
		public static final String IPM_DOC_STATUS_RESULT = "IpmDocStatusResult";
		
		public static final String KEY_GROUP_ANNOTATIONS  				= "group.annotation";
		public static final String KEY_GROUP_SUPPORTING_CONTENT  		= "group.suptcontent";
		public static final String KEY_DOCTYPE_APPLICATION  			= "doctype.application";
		public static final String KEY_DOCTYPE_SUPPORTING_CONTENT  		= "doctype.suptcontent";
		public static final String KEY_DOCTYPE_ANNOTATION  				= "doctype.annotation";
		public static final String KEY_PROFILE_TRIGGER					= "system.profileTrigger";
		/**
		 * These two match the parameter names that getBatchDocument sends with
		 * IPM_GET_BATCH_DOCUMENT.
		 */
		public static final String IPM_BATCH_ID							= "batchId";
		public static final String IPM_BATCH_SEQ 						= "batchSeq";
		
	}
	
	public static final class Context
	{
		public static final String IPM_VIEWER_URL_FORMAT  		= "IPM_VIEWER_URL_FORMAT";
		public static final String APP_REPOS_ID  				= "REPOSITORY_APP_ID";
		public static final String APP_DOC_SECURITY_GROUP  		= "IpmSecurityGroupAppDocuments";
		public static final String APP_INITIAL_STORAGE_RULE  	= "IpmInitialStorageRule";
		public static final String APP_ANNOT_STORAGE_RULE  		= "IpmAnnotationStorageRule";
		public static final String APP_PROFILE_VALUE  			= "ProfileValue";
		public static final String IPM_APP_ID_FROM				= "ipmAppIdFrom";
		/**
		 * Must match the whole key: for FIELD_12_REPOSITORY_NAME, group 1 captures 12, which
		 * getDocumentFields parses as the field id; context keys that do not match are skipped.
		 */
		public static final String UCM_COL_NAME_KEY_PATTERN  = "FIELD_(\\d+)_REPOSITORY_NAME";
		private static final String FIELD_N_UCM_COL_NAME = "FIELD_%1$d_REPOSITORY_NAME";
		private static final String FIELD_N_UCM_COL_ORDER = "FIELD_%1$d_ORDER";
		/**
		 * Formats the id in decimal, so 12 gives FIELD_12_REPOSITORY_NAME, but a negative id gives
		 * a key such as FIELD_-5_REPOSITORY_NAME that the digits-only pattern rejects.
		 */
		public static String getFieldNameKey(long fieldId)
		{
			return String.format(FIELD_N_UCM_COL_NAME,fieldId);
		}
		/**
		 * For 12 this gives FIELD_12_ORDER, which lacks the REPOSITORY_NAME suffix, so
		 * getDocumentFields never takes an order key for a column-name key.
		 */
		public static String getColumnOrderKey(long fieldId)
		{
			return String.format(FIELD_N_UCM_COL_ORDER, fieldId);
		}
	}
	
	public static final class SystemFields
	{
		/**
		 * The KEY_ constants here are not column names themselves; getDocumentProperties passes
		 * them through getRepositoryProperty and reads the row with the name that comes back.
		 */
		public static final String KEY_IPMSYS_APP_ID  				= "system.appId";
		public static final String KEY_IPMSYS_BATCH_ID  			= "system.batchId";
		public static final String KEY_IPMSYS_BATCH_SEQ  			= "system.batchSeq";
		public static final String KEY_IPMSYS_CREATE_DATE  			= "system.createDate";
		public static final String KEY_IPMSYS_CREATOR  				= "system.createBy";
		public static final String KEY_IPMSYS_PARENT_ID  			= "system.parentId";
		public static final String KEY_IPMSYS_REDACTION  			= "system.redaction";
		public static final String KEY_IPMSYS_SCKEY  				= "system.supportkey";
		public static final String KEY_IPMSYS_STATUS  				= "system.docstatus";	
		public static final String KEY_IPMSYS_MODIFIED_DATE  		= "system.modifiedDate";
		public static final String KEY_IPMSYS_MODIFIER  			= "system.modifiedBy";
		public static final String KEY_AUTO_PREFIX  				= "config.autoprefix";
		/**
		 * Read directly as a row key, with false used when the row lacks it.
		 */
		public static final String IPMSYS_IS_LATEST                     ="IPMSYS_IS_LATEST";
		/**
		 * UCM_DOCUMENT_ID and UCM_DOCNAME hold the same text, as do UCM_REV_ID and
		 * UCM_REVISION_ID, and UCM_DOCUMENT_NAME and UCM_ORIGINAL_NAME, so either name of a pair
		 * addresses the same column.
		 */
		public static final String UCM_DOCUMENT_ID					= "dDocName";
		public static final String UCM_DOCUMENT_NAME				= "dOriginalName";
		public static final String UCM_REV_ID					= "dRevisionID";
		public static final String UCM_LOCKED_BY  					= "dCheckoutUser";
		public static final String UCM_MIME_TYPE  					= "dFormat";
		/**
		 * getDocumentProperties reads the size from this field when the row has it, and otherwise
		 * falls back to UCM_VAULTFILESIZE.
		 */
		public static final String UCM_FILESIZE  					= "dFileSize";
		public static final String UCM_VAULTFILESIZE  				= "VaultFileSize";
		public static final String UCM_STORAGE_RULE					= "xStorageRule";	
		public static final String UCM_ID 						= "dID";
		public static final String UCM_RENDITION 					= "Rendition";
		public static final String UCM_DOCNAME 					= "dDocName";
		public static final String UCM_DOCAUTHOR					= "dDocAuthor";
		public static final String UCM_SECURITYGROUP  				= "dSecurityGroup";
		public static final String UCM_DOCTITLE 					= "dDocTitle";
		public static final String UCM_DOCTYPE  					= "dDocType";
		public static final String UCM_INDATE  					= "dInDate";
		public static final String UCM_CREATEDATE 					= "dCreateDate";
		public static final String UCM_EXTENSION 					= "dExtension";
		public static final String UCM_REVLABEL 					= "dRevLabel";
		public static final String UCM_DOCACCOUNT 					= "dDocAccount";
		public static final String UCM_REVISION_ID         			= "dRevisionID";
		public static final String UCM_ORIGINAL_NAME				= "dOriginalName";
		public static final String UCM_AUXRENDITIONTYPE             = "AuxRenditionType";
		// primary file
		public static final String UCM_PRIMARY_FILE					= "primaryFile";
		/**
		 * Both extend UCM_PRIMARY_FILE with a colon and a suffix.
		 */
		public static final String UCM_PRIMARY_FILEPATH				= "primaryFile:path";
		public static final String UCM_PRIMARY_FILEFORMAT			= "primaryFile:format";
		public static final String UCM_FAST_CHECKIN					= "useFastCheckin";
		public static final String UCM_AUTO_PREFIX					= "AutoNumberPrefix";
		public static final String UCM_IS_AUTO_NUM					= "IsAutoNumber";
		public static final String UCM_ANNOTATION_RENDITION			= "annotationRendition";
        // UCM Rendition type of "system"
        public static final String UCM_AUXRENDITIONTYPE_SYSTEM = "System";
        public static final String IPM_USER_NAME = "ipmUser";
        public static final String UCM_ACTION = "Action";
        public static final String UCM_CHECKIN = "Checkin";
        public static final String UCM_DELETE = "Delete Revision";
        public static final String UCM_RETRIEVE = "Content Access";
        public static final String UCM_UPDATE = "Update";
        public static final String IPM_ANNOTATION_MODIFIED = "Annotation Modified";
        public static final String IPM_DOCUMENT_MOVED = "Document_Move";
        public static final String IPM_SUPPORTING_CONTENT = "SC Create";
        public static final String IPM_WORKFLOW_INJECT = "WF Inject";
        public static final String UCM_SERVICE_GET_DOCUMENT_HISTORY = "IPM_DOCUMENT_HISTORY";
        public static final String UCM_RESPONSE_RESULT_NAME = "DOC_HISTORY";
	}
}
