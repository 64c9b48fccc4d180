/*
 * Runs a prebuilt UCM search request and turns each row of its "SearchResults" result set into a
 * Search.Result: a Document built from the row plus one TypedValue per name in
 * ucmColumnsForResultSet, kept in that list's order. Each value is converted according to the UCM
 * field type of its column: decimals are scaled, empty integers become null, and date fields are
 * pinned to their calendar day. The constructor only stores its arguments; execute uses them each
 * time it is called. The response's ResultCount and TotalRows then decide whether the result set
 * is marked as truncated.
 */
package oracle.imaging.repository.ucm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.Search;
import oracle.imaging.TypedValue;
import oracle.imaging.common.DocumentId;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.search.data.CompiledSearch;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Subclass of CompiledSearch representing the UCM native form of a compiled
 * search.
 */
class UcmCompiledSearch extends CompiledSearch {

	/**
	 * Track if the execution was by the default search
	 */
	private boolean isDefaultSearch;

	/**
	 * Search request to execute
	 */
	private UcmRequest ucmRequest;

	/**
	 * The application id
	 */
	private long appId;

	/**
	 * List of columns names.
	 */
	private List<String> ucmColumnsForResultSet;

	/**
	 * Used together with repositoryDetail only to build the UcmGetDocumentsImpl that reads
	 * document properties from each row.
	 */
	private Connection.Details connectionDetails;
	/**
	 * The repository detail
	 */
	private RepositoryDetail repositoryDetail;

	/**
	 * The order of ucmColumnsForResultSet fixes the order of the column values in every result,
	 * and a null entry yields an empty TEXT value in that position.
	 */
	UcmCompiledSearch(boolean isDefaultSearch, UcmRequest ucmRequest,
			long appId, List<String> ucmColumnsForResultSet,
			Connection.Details connectionDetails, RepositoryDetail repositoryDetail) {
		this.appId = appId;
		this.isDefaultSearch = isDefaultSearch;
		this.ucmRequest = ucmRequest;
		this.ucmColumnsForResultSet = ucmColumnsForResultSet;
		this.connectionDetails = connectionDetails;
		this.repositoryDetail = repositoryDetail;
	}

	@Override
	public boolean isDefaultSearch() {
		return this.isDefaultSearch;
	}

	/**
	 * Service errors are converted to repository errors, and timeouts are rethrown as TCM-00792.
	 * Any other ImagingException is rethrown unchanged.
	 */
	Search.ResultSet execute() throws ImagingException {
		FieldType type = FieldType.TEXT;
		UcmGetDocumentsImpl impl = new UcmGetDocumentsImpl(connectionDetails, repositoryDetail);
		UcmResponse response = null;
		try {
			response = this.ucmRequest.makeServiceCall();
		} catch (ServiceException e) {
			throw UcmErrors.convertRepositoryError(e);
		} catch (ImagingException ie) {
			if (UcmErrors.isTimeout(ie)) {
				throw new ImagingException(SessionContext.getUserLocale(), ie,
						"TCM-00792", new String[] {});
			}
			throw ie;
		}

		List<Search.Result> results = new ArrayList<Search.Result>();

		DataResultSet dataResultSet = response
				.getDataResultSet("SearchResults");

		if (dataResultSet != null) {
			Search.Result nextResult;
			Object nextColumnValue;
			// Only DATE columns are cached here, so SystemManager is asked once per date column
			// name in each execute call. For other columns the lookup gives null, which only the
			// DATE checks below read.
			Map<String, FieldType> fieldTypeMap = new HashMap<String, FieldType>();
			SystemManager manager = new SystemManager();
			List<DataObject> rows = dataResultSet.getRows();
			for (DataObject nextRow : rows) {
				Document document = new Document();
				// Get the local doc name for this doc rev.
				String docId = DocumentId.get(appId, (String) nextRow
						.get("dDocName"));
				document.setId(docId);
				document.setName((String) nextRow
						.get("dOriginalName"));
				document.setProperties(impl.getDocumentProperties(nextRow));
				ArrayList<TypedValue> columnValues = new ArrayList<TypedValue>();
				for (String nextDataColumnName : ucmColumnsForResultSet) {

					// A null name still adds a value so that later columns stay aligned with their
					// headers.
					if (nextDataColumnName == null) {
						columnValues.add(new TypedValue(FieldType.TEXT, null));
						continue;
					}
					// The column you were looking for may have been excluded
					// from this ResultSet.
					try {
						DataResultSet.Field column = dataResultSet
								.getField(nextDataColumnName);
						if ((column.getType() == DataResultSet.Field.Type.DATE)
								&& !fieldTypeMap
										.containsKey(column.getName())) {
							type = manager.getFieldType(column.getName());
							fieldTypeMap.put(column.getName(), type);
						} else {
							type = fieldTypeMap.get(column.getName());
						}
						switch (column.getType()) {
						case DECIMAL:
			                // The scale is read from the result set's field definitions for this
			                // column, and then applied to the raw value.
			                int scale = UcmDocUtils.getFieldScale(nextDataColumnName, dataResultSet.getFields());
			                nextColumnValue = UcmDocUtils.getDecimalValue(nextRow.get(nextDataColumnName), scale);
							break;
						case INT:
							// An empty value comes back as -1; report it as null
							nextColumnValue = nextRow
									.getInteger(nextDataColumnName);
							if (nextColumnValue != null) {
								// A stored -1 has the raw text "-1" and is kept as -1; only an
								// empty raw string, which getInteger returns as -1, becomes null.
								if (nextColumnValue.equals(-1)) {
									String rawS = (String) nextRow
											.get(nextDataColumnName);
									if ((rawS != null) && rawS.equals(("")))
										nextColumnValue = null;
								}
							}
							break;

						case DATE:
							nextColumnValue = nextRow
									.getDate(nextDataColumnName);
							// Keep the calendar date of DATE fields instead of
							// shifting it to the GMT timezone
							if (nextColumnValue != null
									&& type == FieldType.DATE) {
								Calendar tvCalendar = Calendar.getInstance(
										TimeZone.getTimeZone("GMT"), SessionContext.getUserLocale());
								tvCalendar.setTime((Date) nextColumnValue);
								Calendar defaultTzCalendar = Calendar
										.getInstance(TimeZone.getDefault(), SessionContext.getUserLocale());
								// Takes the year, month and day as seen in GMT and rebuilds them
								// at 11:00:00 in the JVM default zone. The midday hour keeps the
								// same calendar day when the value is later shown in zones a few
								// hours either side.
								defaultTzCalendar.set(tvCalendar.get(Calendar.YEAR), tvCalendar.get(Calendar.MONTH), tvCalendar.get(Calendar.DAY_OF_MONTH), 11, 0, 0);
								nextColumnValue = defaultTzCalendar.getTime();
							}
							break;
						default:
							if (nextDataColumnName
									.equals("dDocName")) {
								// Reports the composite document id built above, not the raw UCM
								// name.
								nextColumnValue = docId;
								break;
							} else {
								nextColumnValue = nextRow.get(nextDataColumnName);
								break;
							}
						}

						if (nextColumnValue == null) {
							columnValues.add(new TypedValue(FieldType.TEXT,
									null));
							continue;
						}
						// A UCM date column whose system field type is not DATE keeps its full
						// time as a Timestamp.
						if ((column.getType() == DataResultSet.Field.Type.DATE)
								&& (type != FieldType.DATE)) {
							columnValues
									.add(new TypedValue(new Timestamp(
											((Date) nextColumnValue).getTime())));
							continue;
						}
						columnValues.add(new TypedValue(nextColumnValue));
					} catch (ArrayIndexOutOfBoundsException e) {
						// Add an empty value for this column, move to the next one. This
						// represents
						// a mismatch between the columnsForResultSet and the
						// query.
						// Instead of failing, just don't display the
						// "unfound" columns.
						nextColumnValue = null;
						columnValues.add(new TypedValue(FieldType.TEXT, null));
					}
				}

				nextResult = new Search.Result(document, columnValues);
				results.add(nextResult);
			}
		}

		Search.ResultSet searchResultSet = new Search.ResultSet(results);

		String strResultCount = response
				.getLocalDataValue("ResultCount");
		// Missing counts parse as 0. For example, ResultCount 50 and TotalRows 120 mark the
		// results as truncated, while two missing values give 0 < 0, which is false.
		int resultCount = this.parseInt(strResultCount);
		String strTotalRows = response
				.getLocalDataValue("TotalRows");
		int totalRows = this.parseInt(strTotalRows);

		searchResultSet.setAreResultsTruncated((resultCount < totalRows));

		return searchResultSet;
	}

	/**
	 * A null or empty string gives 0; any other text is passed to Integer.parseInt, which throws
	 * NumberFormatException if it is not a number.
	 */
	private int parseInt(String string) {
		int value = 0;
		if (string != null && string.length() > 0) {
			value = Integer.parseInt(string);
		}
		return value;
	}
}
