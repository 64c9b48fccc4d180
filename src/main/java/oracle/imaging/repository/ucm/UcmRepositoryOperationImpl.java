/*
 * Holds helpers shared by the repository's query and document operations: matching request field
 * values to application field definitions, turning field values into strings the repository
 * accepts, uploading streams in chunks, checking document locks and ownership, and mapping service
 * errors to imaging error codes. Subclasses supply connection details and optionally a repository
 * detail, which getRepositoryProperty and therefore validateDocId rely on. The upload chunk size
 * lives in an instance field that each upload refreshes from system configuration, so it carries
 * over between uploads on the same object.
 */
package oracle.imaging.repository.ucm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * <p>Contains properties and methods used in both query and other operations.</p>
 */
abstract class UcmRepositoryOperationImpl
{

    protected static final String XML = "xml";
    protected static final String IPM_SYSTEM_GUID = "ipmSystemGuid";
    protected IpmLogger logger = IpmLogger.getRepositoryLogger(this);

    protected Connection.Details connectionDetails;
    /**
     * Stays null when the single-argument constructor is used.
     */
    protected RepositoryDetail repositoryDetail;

    public UcmRepositoryOperationImpl(Connection.Details connectionDetails)
    {
        this.connectionDetails = connectionDetails;
        this.repositoryDetail = null;
    }

    public UcmRepositoryOperationImpl(Connection.Details connectionDetails, RepositoryDetail repositoryDetail)
    {
        this.connectionDetails = connectionDetails;
        this.repositoryDetail = repositoryDetail;
    }

    /**
     * <p>Copies the application definition fields into a Map by ID.</p>
     */
    protected Map<Long, Application.FieldDefinition> appFieldIdMap(Application application)
    {
        // When several definitions share an ID, the first one returned by getFieldDefinitions is
        // kept and later ones are ignored.
        Map<Long, Application.FieldDefinition> theMap = new HashMap<Long, Application.FieldDefinition>();
        for (Application.FieldDefinition field : application.getFieldDefinitions())
        {

            Long key = field.getId();
            if (!theMap.containsKey(key))
            {
                theMap.put(key, field);
            }
        }
        return theMap;
    }

    /**
     * <p>Copies the application definition field names into a Map for storage.</p>
     */
    protected Map<String, Application.FieldDefinition> appFieldNameMap(Application application)
    {
        // Same first-wins rule as appFieldIdMap, keyed by each definition's name exactly as
        // stored.
        Map<String, Application.FieldDefinition> theMap = new HashMap<String, Application.FieldDefinition>();
        for (Application.FieldDefinition field : application.getFieldDefinitions())
        {

            String key = field.getName();
            if (!theMap.containsKey(key))
            {
                theMap.put(key, field);
            }
        }
        return theMap;
    }

    /**
     * <p>Finds the field definition from an application matching a FieldValue,
     * either first by ID or by name.</p>
     */
    protected Application.FieldDefinition getMatchingFieldDef(Document.FieldValue fieldValue,
                                                  Map<Long, Application.FieldDefinition> appFieldsByIdMap,
                                                  Map<String, Application.FieldDefinition> appFieldsByNameMap) throws ImagingException
    {
        Application.FieldDefinition field = null;
        // try first by ID
        if (fieldValue.getId() > 0)
        {
            // An ID of zero or below counts as unset, so only positive IDs are looked up.
            Long key = fieldValue.getId();
            field = appFieldsByIdMap.get(key);
        }
        // then try by name
        if (field == null && fieldValue.getName() != null && fieldValue.getName().trim().length() > 0)
        {
            // Name lookup runs when there is no positive ID or the ID was not found; surrounding
            // spaces are trimmed first and blank names are skipped.
            String key = fieldValue.getName().trim();
            field = appFieldsByNameMap.get(key);
        }
        // throw error if not found
        if (field == null)
        {
            // The error shows the name as supplied, untrimmed, or an empty string when it is null.
            String fieldName = (fieldValue.getName() != null) ? fieldValue.getName() : "";
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02015", new String[] { fieldName });
        }

        return field;
    }

    /**
     * Starts at 25,000,000 bytes and also sizes the read buffer, so each upload holds one full
     * chunk in memory.
     */
    private int maxChunkSize = 25 * 1000 * 1000;

    // Upload an InputStream to UCM memory utilizing chunk files.
    protected String uploadStreamToUcm(InputStream stream, String extension) throws IOException, ImagingException
    {
        // Call local with default timeout;
        return uploadStreamToUcm(stream, extension,
                2000000);
    }

    // Upload an InputStream to UCM memory utilizing chunk files.
    protected String uploadStreamToUcm(InputStream stream, String extension, int timeout) throws IOException,
            ImagingException
    {
        IpmSystemConfig config = new IpmSystemConfig();
        try
        {
            // If configuration throws, the previous value stays: the default on first use, or
            // whatever an earlier upload on this object loaded.
            maxChunkSize = config.getUcmFileUploadMaxChunkSize();
        } catch (ImagingException e)
        {
            // Not configured, keep the current chunk size
        }

        // Initial read to see if we have any data.
        int bytesRead = 0;
        byte[] chunkOfData = new byte[maxChunkSize];
        bytesRead = fillBuffer(stream, chunkOfData, maxChunkSize);
        // An empty stream returns null before any service call, so callers must handle a null
        // location.
        if (bytesRead <= 0)
            return null;

        String localFile = null;
        // Only the first bytesRead bytes of the buffer are sent, because the final chunk is
        // usually shorter than the buffer.
        TransferFile tFile = new TransferFile(new ByteArrayInputStream(chunkOfData, 0, bytesRead), "transferFile.dat",
                bytesRead);
        logger.finer("First Transfer File Size: " + bytesRead);
        Map<String, String> serviceParams = UcmRequest.createServiceParams();
        Integer theValue = bytesRead;
        serviceParams.put("docDataSize", theValue.toString());
        serviceParams.put("dExtension", extension);
        // The first upload carries no docDataLocation; the server's reply supplies it, and every
        // later chunk sends it back so the pieces belong to the same upload.
        UcmRequest request = UcmRequest.createRequestForAdmin(this.connectionDetails, "IPM_DOCUMENT_UPLOAD", serviceParams,
                        tFile, "DocumentData");
        request.setTimeout(timeout);
        try
        {
            UcmResponse response = request.makeServiceCall();
            // Get the location from the server;
            localFile = response.getLocalDataValue("docDataLocation");
            logger.finer("Response key file: " + localFile);
            int counter = 1;
            // A full buffer means more data may follow, while a short read ends the loop. With
            // 25,000,000-byte chunks, 60,000,000 bytes go as 25M, 25M and 10M in three calls;
            // exactly 50,000,000 bytes go in two calls, because the third read returns 0 and
            // nothing is sent.
            while (bytesRead == maxChunkSize)
            {
                bytesRead = fillBuffer(stream, chunkOfData, maxChunkSize);
                if (bytesRead > 0)
                {
                    // Each later chunk gets a distinct transfer file name, counting from 1.
                    String transferfileName = "transferFile" + counter + ".dat";
                    TransferFile nextFile = new TransferFile(new ByteArrayInputStream(chunkOfData, 0, bytesRead),
                            transferfileName, bytesRead);
                    logger.finer("Next Transfer File Size: " + bytesRead);
                    counter++;

                    theValue = bytesRead;
                    // Parameters are rebuilt for every chunk so each request carries its own size
                    // alongside the shared location.
                    serviceParams.clear();
                    serviceParams.put("docDataSize", theValue.toString());
                    serviceParams.put("docDataLocation", localFile);
                    serviceParams.put("dExtension", extension);
                    UcmRequest nextRequest = UcmRequest.createRequestForAdmin(this.connectionDetails, "IPM_DOCUMENT_UPLOAD",
                                    serviceParams, nextFile, "DocumentData");
                    nextRequest.setTimeout(timeout);
                    nextRequest.makeServiceCall();
                }
            }
            return localFile;
        } catch (ServiceException e)
        {
            // A failure on any chunk is converted and thrown, and the location obtained so far is
            // not returned.
            throw UcmErrors.convertRepositoryError(e);
        }
    }

    /**
     * Keeps reading until the buffer holds bufferSize bytes or the stream ends, because one read
     * may return fewer bytes than asked for. Returns the number of bytes filled, which is 0 for a
     * stream already at its end.
     */
    private int fillBuffer(InputStream inputStream, byte[] buffer, int bufferSize) throws IOException
    {

        int maxRead = bufferSize;
        int numBytes = -1;
        int startOffset = 0;
        int bytesRead = 0;

        while (true)
        {
            numBytes = inputStream.read(buffer, startOffset, (maxRead - startOffset));
            // A first read that fills the whole buffer ends the loop at once.
            if (numBytes == maxRead)
            {
                bytesRead = numBytes;
                break;
            }
            if (numBytes > 0)
            {
                // A later read that fills exactly the remaining space completes the buffer.
                if ((maxRead - startOffset) == numBytes)
                {
                    bytesRead = maxRead;
                    break;
                }
                startOffset += numBytes;
            } else if (numBytes == -1)
            {
                // At end of stream, the bytes collected so far are the result, even if the buffer
                // is only partly filled.
                bytesRead = startOffset;
                break;
            }
        }

        return bytesRead;
    }

    /**
     * <p>Transforms a {@link Document.FieldValue} Date object value to an enterprise UCM Date.</p>
     */
    public static Date getTZNeutralDate(Document.FieldValue fieldvalue)
    {
        if (fieldvalue.getType() != FieldType.DATE)
            throw new RuntimeException("Must not be called for non-Date fields");

        Date tvDate = (Date) fieldvalue.getValue();

        // This calendar uses the JVM default time zone with the user's locale, so year, month and
        // day are taken as seen in that zone.
        Calendar tvCalendar = Calendar.getInstance(SessionContext.getUserLocale());
        tvCalendar.setTime(tvDate);

        TimeZone gmtTZ = TimeZone.getTimeZone("GMT");

        Calendar gmtCalendar = Calendar.getInstance(gmtTZ, SessionContext.getUserLocale());
        // Rebuilds the same calendar day at 11:00:00 GMT in place of the original hour, minute and
        // second, so a value on day D in local time becomes day D at 11:00 GMT.
        gmtCalendar.set(tvCalendar.get(Calendar.YEAR), tvCalendar.get(Calendar.MONTH), tvCalendar.get(Calendar.DAY_OF_MONTH),
                11, 0, 0);

        Date gmtDate = gmtCalendar.getTime();

        return gmtDate;
    }

    /**
     * <p>Casting of the field value as a Date.</p>
     */
    public static Date getTZNeutralDateTime(Document.FieldValue fieldvalue)
    {
        if (fieldvalue.getType() != FieldType.DATETIME)
            throw new RuntimeException("Must not be called for non-Date fields");

        // DATETIME values pass through unchanged; only the type is checked.
        Date tvDate = (Date) fieldvalue.getValue();
        return tvDate;
    }

    /**
     * <p>Provides the value of the given {@link Document.FieldValue} as a native UCM value.</p>
     * <p>Preserving the value as a date requires UCM-specific work.</p>
     */
    protected String getUcmAcceptableValue(Document.FieldValue fieldVal)
    {

        // DATE values are pinned to the fixed GMT time of day before encoding, while DATETIME
        // values are encoded as they are. Both go through DataObjectEncodingUtils.encodeDate, and
        // a null value of either type becomes an empty string.
        if (fieldVal.getType().equals(FieldType.DATE))
        {

            if (fieldVal.getValue() != null)
            {
                Date tzNeutralDate = getTZNeutralDate(fieldVal);
                String ucmDate = DataObjectEncodingUtils.encodeDate(tzNeutralDate);

                if (logger.isLoggable(Level.FINEST))
                {
                    String msg = "Formatting date field, " + fieldVal.getName() + ", as " + ucmDate;
                    logger.log(Level.FINEST, msg);
                }

                return ucmDate;
            } else
            {
                return "";
            }
        } else if (fieldVal.getType().equals(FieldType.DATETIME))
        {

            if (fieldVal.getValue() != null)
            {
                Date tzNeutralDate = getTZNeutralDateTime(fieldVal);
                String ucmDate = DataObjectEncodingUtils.encodeDate(tzNeutralDate);

                if (logger.isLoggable(Level.FINEST))
                {
                    String msg = "Formatting date field, " + fieldVal.getName() + ", as " + ucmDate;
                    logger.log(Level.FINEST, msg);
                }

                return ucmDate;
            } else
            {
                return "";
            }
        } else if (fieldVal.getType().equals(FieldType.NUMBER))
        {
            // Null number values default to 0.
            if (fieldVal.getValue() == null)
            {
                return "0";
            }
        } else if (fieldVal.getType().equals(FieldType.DECIMAL))
        {
            // Null values are sent as an empty string.
            if (fieldVal.getValue() == null)
            {
                return "";
            }
            // Convert commas to dots for UCM.
            if (fieldVal.getStringValue().contains(","))
            {
                // For example, 3,14 is sent as 3.14.
                return fieldVal.getStringValue().replace(",", ".");
            }
        }

        // Reached for all other types, for non-null NUMBER values and for DECIMAL values without
        // commas.
        return fieldVal.getStringValue();
    }

    /**
     * <p>Provides the timeout period for application operations.</p>
     */
    protected int getAppTimeout()
    {
        // Returns 0 in this class; subclasses can override it.
        return 0;
    }

    /**
     * <p>Used for common lock checking in document operations.</p>
     */
    protected static String checkDocumentLock(DataObject row) throws ImagingException
    {
        String lockedBy = getLockedBy(row);

        // If the document is locked and the LockedBy is not ME, throw an immutability exception.
        if (isLocked(lockedBy) && !lockedBy.equals(SessionContext.getUser().getName()))
        {
            // A lock held by the session user is allowed, matched by exact string equality;
            // otherwise any non-empty holder blocks the operation.
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02011", new String[0]);
        }

        // Returns the holder's name, or null when the document is unlocked.
        return lockedBy;
    }

    protected static boolean isLocked(String lockedBy)
    {
        return lockedBy != null && !lockedBy.isEmpty();
    }

    protected static String getLockedBy(DataObject row)
    {
        String lockedBy = (String) row.get("dCheckoutUser");
        if (lockedBy != null && lockedBy.isEmpty())
        {
            // An empty holder is turned into null, so callers see a single value for unlocked
            // documents.
            lockedBy = null;
        }
        return lockedBy;
    }

    protected String getRepositoryProperty(String key)
    {
        return UcmDocUtils.getRepositoryProp(this.repositoryDetail, key);
    }

    /**
     * Converts a {@link ServiceException} into an {@link ImagingException},
     * with an internal cause.
     */
    protected ImagingException convertRepositoryErrorWithCause(ServiceException e)
    {
        // Overrides are keyed by repository status code; codes not in the map are left to
        // UcmErrors.convertRepositoryError.
        Map<Integer, UcmErrors.Conversion> conversions = new HashMap<Integer, UcmErrors.Conversion>();

        // Application busy
        UcmErrors.Conversion appBusy = new UcmErrors.Conversion("TCM-01019");
        conversions.put(UcmErrors.IPM_APP_OPERATION_LOCKED, appBusy); // StatusCode -910 means the application was busy.

        UcmErrors.Conversion modifyError = new UcmErrors.Conversion(true, "TCM-00788", new String[] { "StatusMessage" });
        conversions.put(UcmErrors.FAILED, modifyError);

        return UcmErrors.convertRepositoryError(e, conversions);

    }

    ImagingException convertDocumentRepositoryError(ServiceException e)
    {
        Map<Integer, UcmErrors.Conversion> conversions = new HashMap<Integer, UcmErrors.Conversion>();

        // Insufficient privilege and no access both become TCM-02033, while blocked and
        // records-managed operations each get their own code.
        UcmErrors.Conversion noModify = new UcmErrors.Conversion("TCM-02033");
        conversions.put(UcmErrors.RESOURCE_INSUFFICIENT_PRIVILEGE, noModify); // Permission error
        conversions.put(UcmErrors.RESOURCE_CANNOT_ACCESS, noModify);

        UcmErrors.Conversion docBlocked = new UcmErrors.Conversion("TCM-01020");
        conversions.put(UcmErrors.DOC_OPERATION_BLOCKED, docBlocked);

        UcmErrors.Conversion rmaBlocked = new UcmErrors.Conversion("TCM-02039");
        conversions.put(UcmErrors.IPM_RECORDS_MANAGED_ACTION_PREVENTED, rmaBlocked);

        return UcmErrors.convertRepositoryError(e, conversions);

    }

    protected void validateDocId(String requestdocId, ApplicationContext applicationContext, DataResultSet docInfoRs,
                                 String exceptionCode) throws ImagingException
    {
        // Only the first row is checked, so the result set must hold at least one row; List.get
        // throws IndexOutOfBoundsException otherwise.
        DataObject row = docInfoRs.getRows().get(0);
        // Check that the document belongs to this application
        String reposAppId = applicationContext.get("REPOSITORY_APP_ID");
        // The column holding the application ID is named by the system.appId repository property.
        String docReposAppId = (String) row.get(getRepositoryProperty("system.appId"));
        /*
   *  Compare both values as strings, since the repository values may be
   *  of type Long or String.
   */
        if (!String.valueOf(docReposAppId).equals(String.valueOf(reposAppId)))
        {
            // We can only load documents from this document's app.
            throw new ImagingException(SessionContext.getUserLocale(), exceptionCode, new String[] { requestdocId });
        }
    }

}
