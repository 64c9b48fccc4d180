package oracle.imaging.repository.ucm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.AuditSearchOptions;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectImpl;
import oracle.stellent.ridc.model.impl.DataResultSetImpl;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Provide implementations for the UCM version of various Document management services of the
 * Repository interface.
 * 
 */

public class UcmGetDocumentsImpl extends UcmRepositoryOperationImpl
{
	private final static IpmLogger logger = IpmLogger.getRepositoryLogger();

	public UcmGetDocumentsImpl(Connection.Details connectionDetails, RepositoryDetail reposDetail) {
		super(connectionDetails, reposDetail);
	}

	/**
	 * Return a list of Documents using their identifiers. The sectionSet parameter allows callers
	 * to specify which additional sections of the Document should be retrieved.
	 * 
	 * @param documentIds the document identifiers
	 * @param versions the versions of the documents
	 * @param appsContextData the application contexts keyed by application id
	 * @param sectionSet the sections to populate on the Document
	 * @return the list of Documents. Documents that are not found in the repository are
	 *         left out of the list.
	 */
	public List<Document> getDocuments(String[] documentIds,
			long[] versions,
			Map<Long, ApplicationContext> appsContextData,
			EnumSet sectionSet) throws ImagingException 
	{
		
		// One request row is sent per requested id, so documentIds and versions must be
		// index-aligned and versions at least as long as documentIds; a shorter versions array
		// throws ArrayIndexOutOfBoundsException.
		DataResultSet dataResultSet = new DataResultSetImpl();
		ArrayList<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>();
		fields.add(new DataResultSet.Field("dDocName"));
		fields.add(new DataResultSet.Field("dRevisionID"));
		fields.add(new DataResultSet.Field("IpmDocId"));
		dataResultSet.setFields(fields);

		for (int i = 0; i < documentIds.length; i++) 
		{
			DataObject nextRow = new DataObjectImpl();

			String dDocName = UcmDocUtils.getDDocName(documentIds[i]);
			// A null derived name is sent as an empty string rather than leaving the column unset.
			nextRow.put("dDocName", (dDocName == null ? "" : dDocName));

			// Concatenation with a long never yields null, so the null check below never fires; a
			// version such as 3 is sent as "3".
			String dRevisionId = versions[i] + "";
			nextRow.put("dRevisionID", (dRevisionId == null ? "" : dRevisionId));

			// The full imaging id travels with the row so the response row can be matched back to
			// it without re-deriving it from dDocName.
			String ipmDocId = documentIds[i];
			nextRow.put("IpmDocId",
					(ipmDocId == null ? "" : ipmDocId));

			dataResultSet.addRow(nextRow);
		}

		List<Document> documents = new ArrayList<Document>();

		String userName = SessionContext.getUser().getName();
		String userTenant = SessionContext.getUser().getTenantName();
		UcmRequest request = new UcmRequest(connectionDetails,
				userName,
				userTenant,
				"IPM_GET_DOCUMENTS",
				null);
		request.addResultSet("DOCUMENTS", dataResultSet);

		try 
		{

			UcmResponse response = request.makeServiceCall();
			DataResultSet documentRs = response.getDataResultSet("DOCUMENTS");
			// Each response row names a separate result set holding that document's data; rows
			// with a blank rsName are skipped, which is how missing documents drop out of the
			// returned list.
			for (DataObject dataObject : documentRs.getRows()) 
			{
				String rsName = (String) dataObject.get("rsName");
				if (rsName != null
						&& rsName.trim().length() > 0) 
				{
					DataResultSet docInfoRs = response.getDataResultSet(rsName);
					// The id passed on is the one echoed back by the service, not the one at the
					// same index in documentIds, so response order does not matter.
					Document document = getDocument(docInfoRs, sectionSet, (String) dataObject.get("IpmDocId"),appsContextData);
					if (document != null) 
					{
						documents.add(document);
					}
				}
			}
		} 
		catch (ServiceException e) 
		{
			throw UcmErrors.convertRepositoryError(e);
		}
		return documents;
	}

	/*
	 * Get a single Document from the result set returned by the UCM service. Specify what sections
	 * of the Document to retrieve.
	 */
	private Document getDocument(DataResultSet docInfoRs, EnumSet sectionSet, String docId, Map<Long,ApplicationContext> appsContextData) 
																					throws ImagingException 
	{
		// A missing or empty per-document result set means the document was not found; returning
		// null lets the caller leave it out instead of failing the whole batch.
		if ( (docInfoRs == null) ||
			 (docInfoRs.getRows().size() == 0) ) 
		{
			return null;
		}
		
		long appId = UcmDocUtils.getApplicationId(docId);
		// The application is taken from the document id itself, so appsContextData must hold an
		// entry for every application the requested ids belong to.
		ApplicationContext applicationContext = appsContextData.get(Long.valueOf(appId));
		
		// will throw an ImagingException if not valid
		validateDocId(docId, applicationContext, docInfoRs,"TCM-02038");

		// Only the first row is read; any further rows in the per-document result set are ignored.
		DataObject row = (DataObject) docInfoRs.getRows().get(0);

		Document doc = new Document();
		doc.setId(docId);
		doc.setName((String) row.get(UcmInternalConstants.SystemFields.UCM_DOCUMENT_NAME));

		if (sectionSet.contains(Document.SectionFlag.PROPERTIES))
		{
			doc.setProperties(getDocumentProperties(row));
		}
		if (sectionSet.contains(Document.SectionFlag.FIELDVALUES))
		{
			// The FIELDVALUES branch assumes a context exists for appId; a missing entry makes
			// getDocumentFields throw a NullPointerException on keySet().
			ApplicationContext contextData = appsContextData.get(appId);
			doc.setFieldValues(getDocumentFields(row, contextData, docInfoRs.getFields()));
		}
		if (sectionSet.contains(Document.SectionFlag.PERMISSIONS))
		{
			doc.setPermissions(getDocumentPermissions(row));
		}
		if (sectionSet.contains(Document.SectionFlag.HISTORY))
		{
			doc.setHistory(getDocumentHistory(row, appId, doc.getName()));
		}
		return doc;
	}

	/**
	 * Build the Document properties from a document row.
	 * 
	 * @param row the document row
	 * @return the document properties
	 */
	public Document.Properties getDocumentProperties(DataObject row) throws ImagingException
	{
		Document.Properties properties = new Document.Properties();
		// The create date is read once because it fills both the create date and the volume date
		// below.
		Date createDate = row.getDate(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_CREATE_DATE));

		properties.setBatchId(row.getInteger(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_BATCH_ID)));
		properties.setVersion(row.getInteger(UcmInternalConstants.SystemFields.UCM_REV_ID));
		properties.setIsLatestVersion(row.getBoolean(UcmInternalConstants.SystemFields.IPMSYS_IS_LATEST, false));
		properties.setCreateDate(createDate);
		properties.setCreator((String) row.get(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_CREATOR)));
		properties.setLastModifiedBy((String) row.get(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_MODIFIER)));
		properties.setLastModifiedDate(row.getDate(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_MODIFIED_DATE)));
		properties.setStatus((String) row.get(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_STATUS)));
		
		String lockedBy = getLockedBy(row);
		properties.setLockedBy(lockedBy);
		properties.setMimeType((String) row.get(UcmInternalConstants.SystemFields.UCM_MIME_TYPE));
		// dFileSize is preferred when the row carries it; otherwise the size falls back to
		// VaultFileSize.
		if (row.containsKey(UcmInternalConstants.SystemFields.UCM_FILESIZE))
			properties.setSize(row.getInteger(UcmInternalConstants.SystemFields.UCM_FILESIZE));
		else 
			properties.setSize(row.getInteger(UcmInternalConstants.SystemFields.UCM_VAULTFILESIZE));
		properties.setVolumeName((String) row.get(UcmInternalConstants.SystemFields.UCM_STORAGE_RULE));
		properties.setVolumeDate(createDate);
		return properties;
	}

	/**
	 * Check whether or not the latest version of a document has the specified status.
	 * 
	 * @param documentId The document identifier
	 * 
	 * @param status The document status
	 * 
	 * @return Is the latest Version in the Status
	 */
	boolean hasStatusChanged(String documentId, String status)
			throws ImagingException 
	{
		// Runs as the admin user, not the session user, and reports false when the service returns
		// no result value.
		Map<String, String> serviceParams = UcmRequest.createServiceParams();
		String dDocName = UcmDocUtils.getDDocName(documentId);
		serviceParams.put("dDocName", dDocName);
		serviceParams.put("ipmDocStatus", status);

		UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,
				"IPM_DOC_STATUS_CHANGED",
				serviceParams);

		try {

			UcmResponse response = request.makeServiceCall();
			return response.getLocalDataValueAsBoolean(UcmInternalConstants.Repository.IPM_DOC_STATUS_RESULT, false);

		} catch (ServiceException e) 
		{
			throw UcmErrors.convertRepositoryError(e);
		}

	}
	
	/*
	 * The context key "FIELD_%n_REPOSITORY_NAME" holds the UCM field name of the
	 * IPM field whose id is %n. Each matching key yields one field value from the row.
	 */
	private List<Document.FieldValue> getDocumentFields(DataObject row,
			ApplicationContext contextData, List<DataResultSet.Field> fieldList)
			throws ImagingException {

		List<Document.FieldValue> fields = new ArrayList<Document.FieldValue>();

		Pattern p = Pattern.compile(UcmInternalConstants.Context.UCM_COL_NAME_KEY_PATTERN);

		// Only context keys shaped like FIELD_<id>_REPOSITORY_NAME are used; for example
		// FIELD_12_REPOSITORY_NAME gives field id 12 read from the UCM column named by its value.
		// Other keys are skipped.
		for (String key : contextData.keySet()) {
			Matcher m = p.matcher(key);
			Document.FieldValue fieldValue = null;

			if (m.matches()) {

				long fieldId = Long.parseLong(m.group(1));

				String ucmFieldName = contextData.get(key);
				// A column absent from fieldList is treated as TEXT.
				FieldType fieldType = getFieldType(ucmFieldName,
						fieldList);

				switch (fieldType) {
				case TEXT:
					fieldValue = new Document.FieldValue(fieldId, fieldType,
							row.get(ucmFieldName));
					break;

				case NUMBER:
					
					//getInteger() returns -1 when an empty value is fetched,
					//therefore, while setting the field value we should
					//check if the value returned is -1 or not.
					//If it is -1 and the raw value is empty it means it is null
					//otherwise leave it as is
					
					Object nextColValue = row.getInteger(ucmFieldName);
					// An empty raw value comes back from getInteger as -1, so -1 with an empty raw
					// string becomes null while a stored -1 is kept.
					if (nextColValue != null  && nextColValue.equals(-1)) {
						String rawValue = (String) row.get(ucmFieldName);
						if( rawValue != null && rawValue.equals("")) {
							nextColValue = null;
						}
					}
					fieldValue = new Document.FieldValue(fieldId, fieldType, nextColValue);
				    break;
				    
				case DECIMAL:
					// The column's declared scale is applied so the BigDecimal keeps the
					// repository's precision.
					int scale = UcmDocUtils.getFieldScale(ucmFieldName, fieldList);
					Object nextColumnValue = row.get(ucmFieldName);
					BigDecimal decimalValue = UcmDocUtils.getDecimalValue(
							nextColumnValue, scale);
					fieldValue = new Document.FieldValue(fieldId, fieldType,
							decimalValue);
					break;

				case DATE: // date only
					Date date = row.getDate(ucmFieldName);
					if(date != null)
					{
						// The calendar day is read in GMT and rebuilt at 11:00 in the server
						// default zone, so a shift of up to about eleven hours either way keeps
						// the same day when displayed.
						Calendar tvCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), SessionContext.getUserLocale());
						tvCalendar.setTime(date); //keep date(year,month, date) from this date

						Calendar defaultTzCalendar = Calendar.getInstance(TimeZone.getDefault(), SessionContext.getUserLocale());
						defaultTzCalendar.set(tvCalendar.get(Calendar.YEAR), tvCalendar.get(Calendar.MONTH), tvCalendar.get(Calendar.DATE), 11, 0, 0);// 11 AM
						date = defaultTzCalendar.getTime();
					}
					fieldValue = new Document.FieldValue(fieldId,fieldType,date);
					break;

				case DATETIME: // date and time
					Timestamp datetime=null;
					// The date is read twice; a missing value stays null rather than becoming a
					// Timestamp.
					if(null != row.getDate(ucmFieldName))
					{
						datetime = new Timestamp(row.getDate(ucmFieldName).getTime());
					}
					fieldValue = new Document.FieldValue(fieldId,fieldType,datetime);    
					break;
														
				// Unhandled types leave fieldValue null, and that null is still added to the list.
				default:
				}

				fields.add(fieldValue);
			}

		}

		return fields;
	}

	private Document.Permissions getDocumentPermissions(DataObject row) {
		// A new permission manager is built per document; permissions come only from the row
		// already fetched.
		UcmPermissionManager pm = new UcmPermissionManager(connectionDetails);

		return pm.getDocumentPermissions(row);
	}

	private List<AuditEvent> getDocumentHistory(DataObject row, long appId,
			String docName) throws ImagingException {
		UcmAuditManager am = new UcmAuditManager(connectionDetails);
		// History is looked up by the UCM dDocName from the row together with the application id,
		// with the document name as title.
		AuditSearchOptions options = new AuditSearchOptions();
		options.setDocumentName((String) row.get("dDocName"));
		options.setAppId(appId);
		options.setTitle(docName);

		return am.retrieveAuditHistory(options);
	}

	private FieldType getFieldType(String fieldName,
			List<DataResultSet.Field> fieldList) throws ImagingException 
	{
		FieldType fieldType = FieldType.TEXT;
		boolean isSysMgrCreated = false;
		SystemManager manager = null;

		// The first field with a matching name decides the type; the loop stops there.
		for (DataResultSet.Field field : fieldList) 
		{
			if (field.getName().equals(fieldName)) 
			{
				switch (field.getType()) 
				{
					case STRING:
					case CHAR:
						fieldType = FieldType.TEXT;
						break;

					case DATE:
						// The SystemManager is created lazily and only for DATE columns, which are
						// the only ones needing the DATE or DATETIME distinction.
						if (!isSysMgrCreated) 
						{
							manager = new SystemManager();
							isSysMgrCreated = true;
						}
						if (manager.getFieldType(fieldName) == FieldType.DATETIME)
						{
							fieldType = FieldType.DATETIME;
						} 
						else 
						{
							fieldType = FieldType.DATE;
						}
						break;

					case INT:
						fieldType = FieldType.NUMBER;
						break;

					case DECIMAL:
						fieldType = FieldType.DECIMAL;
						break;
						
					default:
				}
				break;
			}
		}

		return fieldType;
	}
	
	
	/*
	 * Find the document with the batch fields specified.
	 * 
	 * @param batchId The batch ID
	 * 
	 * @param batchSeq The sequence number within the batch.
	 * 
	 * @param csAppId The application id
	 * 
	 * @return the Document id, or null if none was found
	 */
	String getBatchDocument(long batchId, long batchSeq, String csAppId)
			throws ImagingException 
	{
		Map<String, String> serviceParams = UcmRequest.createServiceParams();
		serviceParams.put("batchId", Long.valueOf(batchId).toString());
		serviceParams.put("batchSeq", Long.valueOf(batchSeq).toString());
		serviceParams.put("ipmAppId", csAppId);

		String useBindAwareHint = "false"; // default is false
		
		// The configured value always replaces the "false" default above and is sent to the
		// service as "true" or "false".
		useBindAwareHint = String.valueOf(new IpmSystemConfig().getUseBindAwareHint());

		serviceParams.put("UseBindAwareHint", useBindAwareHint);

		UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,
				"IPM_GET_BATCH_DOCUMENT",
				serviceParams);

		try 
		{
			UcmResponse response = request.makeServiceCall();
			String dDocName = response.getLocalDataValue("dDocName");
			String appIdStr = response.getLocalDataValue("ipmImagingAppId");
			logger.fine("getBatchDocument call returned a Doc Name of "+dDocName+" and an App ID of "+appIdStr+
					" for Batch ID "+batchId+" Sequence Number "+batchSeq+" and Application "+csAppId);
			// A document id is built only when both the name and the application id come back
			// non-blank; otherwise null means no document in that batch position.
			if (dDocName != null && dDocName.trim().length() > 0 &&
				appIdStr != null && appIdStr.trim().length() > 0)
			{		
				//parse appId value as long
				long appId = Long.parseLong(appIdStr);
				String docId = UcmDocUtils.getDocumentId(dDocName, appId);
				logger.fine("The getBatchDocument resolved to document ID "+docId);
				return docId;
			}

		} catch (ServiceException e) 
		{
			throw UcmErrors.convertRepositoryError(e);
		} 
		catch (NumberFormatException e)
		{
			// A non-numeric application id from the service is reported as an ImagingException
			// instead of escaping as a runtime error.
			throw new ImagingException(SessionContext.getUserLocale(), e);
		}

		return null;
	}
	

}
