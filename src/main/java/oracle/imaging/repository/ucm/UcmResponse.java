package oracle.imaging.repository.ucm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.imaging.common.ExceptionHandler;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Wraps an RIDC ServiceResponse as either a binder response (local data and result sets copied
 * into maps) or a file response (content spooled to a temporary file); isFileResponse tells which.
 */
public class UcmResponse {
    final static String newLine = System.getProperty("line.separator");

    private Map<String, String> localData = new HashMap<String, String>();
    private Map<String, String> header = new HashMap<String, String>();
    private Map<String, RecordSet> recordSets = new HashMap<String, RecordSet>();
    private String originalFileName = null;
    private String fileStorageLocation = null;
    private boolean fileResponse = false;
    
    private DataBinder responseBinder = null;

    public UcmResponse() {
    }

    /**
     * Reads the whole response eagerly and always closes it, so getters keep working after the
     * connection is released; a file response leaves a temp file behind that the caller owns.
     */
    public UcmResponse(ServiceResponse response) throws IdcClientException, IOException {
        FileOutputStream theOutputStream = null;
        InputStream fileStreamIn = null;
        try {
            // Copy the header to our own private version. 
            // This is because we need to make use of it after we have closed the response stream. 
            Collection<String> headerKeys = response.getHeaderNames();
            for (String headerKey : headerKeys) {
                this.header.put(headerKey, response.getHeader(headerKey));
            }

            // Anything other than a BINDER response type is treated as file content.
            if (response.getResponseType().compareTo(ServiceResponse.ResponseType.BINDER) == 0) {
                fileResponse = false;

                // extract the localDataValues and recordSets from the binder
                responseBinder = response.getResponseAsBinder();
                DataObject localDataValues = responseBinder.getLocalData();
                // Copy of the localData we want to maintain for the life of this object. 
                Set<String> keySet = localDataValues.keySet();
                // Values are copied into a HashMap so lookups no longer depend on the binder; a
                // key present with a null value reads the same as a missing key.
                Iterator<String> keySetIter = keySet.iterator();
                while (keySetIter.hasNext()) {
                    String key = keySetIter.next();
                    this.localData.put(key, localDataValues.get(key));
                }

                // Copy of the recordSets/values we want to maintain for the life of this object. 
                Collection<String> resultSetKeys = responseBinder.getResultSetNames();
                Iterator<String> keyIter = resultSetKeys.iterator();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    DataResultSet resultSet = responseBinder.getResultSet(key);
                    RecordSet recordSet = new RecordSet(resultSet, key);
                    recordSets.put(key, recordSet);
                }
            }
            else {
                // Header names were copied above because findFileName reads this.header, not the
                // live response.
                fileResponse = true;

                // Get the original filename, if included. 
                this.originalFileName = findFileName();

                // Create a file to hold the response data. 
                File theOutputFile = null;
                // The temp file goes in the default temp directory with an "abc" prefix and ".tmp"
                // suffix, and this class never deletes it.
                theOutputFile = File.createTempFile("abc", null);
                theOutputStream = new FileOutputStream(theOutputFile);
                this.fileStorageLocation = theOutputFile.getCanonicalPath();

                // Read the response and write to our file. 
                boolean readMore = true;
                int maxRead = 4096;
                byte[] buffer = new byte[maxRead];
                fileStreamIn = response.getResponseStream();
                while (readMore) {
                    // A read of 0 bytes writes nothing and loops again; only -1 ends the copy.
                    int numBytesRead = fileStreamIn.read(buffer, 0, maxRead);
                    if (numBytesRead > -1) {
                        theOutputStream.write(buffer, 0, numBytesRead);
                    }
                    else {
                        readMore = false;
                    }
                }
                // Close the file now in preparation to use it. 
                theOutputStream.flush();
                // Closed here so the file is complete before callers open it; the second close in
                // the finally block then has no effect.
                theOutputStream.close();
            }
        } finally {
            // Be sure to close the response so the resources will be released. 
            response.close();
            try {
                if (theOutputStream != null) {
                    theOutputStream.close();
                }
            } finally {
                if (fileStreamIn != null) {
                    fileStreamIn.close();
                }
            }
        }
    }

    /**
     * Returns 0 both when StatusCode is absent and when it is not an integer, so 0 cannot tell "no
     * status" from status 0.
     */
    public int getStatusCode() {
        String code = getLocalDataValue("StatusCode");
        if (code != null) {
            try {
                return Integer.parseInt(code);
            } catch (NumberFormatException e) {
                ExceptionHandler.logAndIgnoreException(e);
                return 0;
            }
        }
        else {
            return 0;
        }
    }

    public String getStatusMessage() {
        return getLocalDataValue("StatusMessage");
    }

    public String getErrorStackTrace() {
        return getLocalDataValue("ErrorStackTrace");
    }

    public String getLocalDataValue(String key) {
        if (localData.containsKey(key)) {
            return localData.get(key);
        }
        return null;
    }

    /**
     * Gets a <code>RecordSet</code> for the given <code>recordSetName</code>,
     * 
     * @param   recordSetName
     * @return  the record set or null if <code>recordSetName</code> is not for a valid record set
     */
    public RecordSet getRecordSet(String recordSetName) {
        if (recordSets.containsKey(recordSetName)) {
            return recordSets.get(recordSetName);
        }
        return null;
    }
    
    /**
     * Reads straight from the retained binder rather than the copied RecordSet map, and is null
     * for file responses.
     */
    public DataResultSet getDataResultSet(String resultSetName) {
        if (responseBinder == null) {
            return null;
        } else {
            return responseBinder.getResultSet(resultSetName);
        }
    }

    String dumpResponseOut() {
        final StringBuilder sb = new StringBuilder();

        sb.append("Message Header: " + newLine);
        Set<String> hKeys = header.keySet();
        Iterator<String> keyIter = hKeys.iterator();
        while (keyIter.hasNext()) {
            final String key = keyIter.next();
            sb.append(key + " = '" + header.get(key) + "'" + newLine);
        }
        sb.append(newLine);

        if (fileResponse) {
            sb.append("Output File Location: " + fileStorageLocation + newLine);
            if ((originalFileName != null) && (originalFileName.length() > 0)) {
                sb.append("Original Filename: " + originalFileName + newLine);
            }
        }

        else {
            sb.append("LocalData: " + newLine);
            Set<String> keys = localData.keySet();
            Iterator<String> keyIter1 = keys.iterator();
            while (keyIter1.hasNext()) {
                final String key = keyIter1.next();
                sb.append(key + " = '" + localData.get(key) + "'" + newLine);
            }

            for (RecordSet recordSet : recordSets.values()) {
                recordSet.dumpRecordSetOut(sb);
            }
        }

        return sb.toString();
    }

    // Extracts the filename from the Content-Disposition header, if present
    private String findFileName() {
        // The header name is matched case-sensitively as "Content-Disposition".
        String headerAttr = this.header.get("Content-Disposition");
        if ((headerAttr != null) && (headerAttr.length() > 0)) {
            String fileNameAttr = "filename=";
            // Everything after "filename=" is kept with all double quotes removed and whitespace
            // trimmed; for example 'attachment; filename="a b.pdf"' gives "a b.pdf". Any
            // parameters after the filename stay in the result.
            int index = headerAttr.indexOf(fileNameAttr);
            if (index < 0) {
                return null;
            }
            index += fileNameAttr.length();

            String fileName = headerAttr.substring(index);
            fileName = fileName.replace("\"", "");
            fileName = fileName.trim();

            return fileName;
        }
        return null;
    }

    public boolean isFileResponse() {
        return fileResponse;
    }

    public String getOriginalFileName() {
        if (!fileResponse) {
            return null;
        }
        return originalFileName;
    }

    public String getFileStorageLocation() {
        if (!fileResponse) {
            return null;
        }
        return fileStorageLocation;
    }
    
    /**
     * A null, empty or blank value gives defVal; otherwise only the first character counts,
     * case-insensitively.
     */
    boolean getLocalDataValueAsBoolean(String key, boolean defVal){
        String str = getLocalDataValue(key);
        if(str == null){
            return defVal;
        }
        str = str.trim();
        if(str.length() == 0){
            return defVal;
        }
        
        char ch = str.charAt(0);
        ch = Character.toUpperCase(ch);
        
        // With defVal true, a value is false only if it starts with 0, F or N; "-1" is true here
        // because it starts with '-'.
        if(defVal){ //only 0 f n will be false, anything else is true
            return ( (ch != '0') && (ch != 'F') && (ch != 'N') );            
        }else{
            // With defVal false, a value is true only if it starts with 1, T or Y, or is exactly
            // "-1".
            return ( (ch == '1') || (ch == 'T') || (ch == 'Y') || str.equals("-1"));
        }
        
    }

    /**
     * True only for binder responses, since responseBinder is set only on that path.
     */
    boolean hasData(){
        if(responseBinder == null){
            return false;
        }
        
        return true;
    }
    
    /**
     * <p>
     * Utility class that represents a result set,
     * 
     * @see ResultSetRows
     */
    public static class RecordSet {

        private String name;
        private DataResultSet resultSet;
        private Map<String, Integer> columns;
        private ResultSetRows rows;

        /**
         * Column indexes follow the order of getFields, so index i in a row list from getRows is
         * the column mapped to i here; a duplicate field name keeps only its last index.
         */
        public RecordSet(DataResultSet resultSet, String name) {
            super();
            this.resultSet = resultSet;
            this.name = name;

            List<DataResultSet.Field> fields = resultSet.getFields();
            columns = new HashMap<String, Integer>(fields.size());
            int i = 0;
            for (DataResultSet.Field column : fields) {
                columns.put(column.getName(), i++);
            }

            rows = new ResultSetRows(resultSet);
        }

        public String getName() {
            return name;
        }

        /**
         * Gets a map of columns to column index for this record set.
         *
         * @return  the map, each entry will have the column name as the key and value will be the column index
         * @see #getNumberOfColumns()
         * @see #getRows()
         * @see ResultSetRows#get(int)
         */
        public Map<String, Integer> getColumns() {
            return columns;
        }

        /**
         * Gets the number of columns for this record set.
         *
         * @return  the number of columns
         * @see #getColumns()
         */
        public int getNumberOfColumns() {
            return columns.size();
        }

        /**
         * Gets a lazy loaded list of rows in this record set, each entry in the list is a lazy loaded
         * list of columns where the column number parallels the associated entry in the <code>Map</code>
         * returned by {@link #getColumns()}.
         *
         * @return  the rows
         * @see ResultSetRows#get(int)
         * @see #getColumns()
         */
        public ResultSetRows getRows() {
            return rows;
        }

        /**
         * Returns the value of the named field in the given row as an <tt>Object</tt>.
         *
         * @param rowNum The rowNum of the cell to return.
         * @param columnName the name of the cell to return.
         * @return the value of the named field in the given row as an <tt>Object</tt>.
         * @see #getRows()
         * @see ResultSetRows#getColumnData(int, String)
         */
        public Object getRowData(int rowNum, String columnName) {
            return rows.getColumnData(rowNum, columnName);
        }

        /**
         * Gets the number of rows in this record set.
         *
         * @return  the count of rows
         */
        public int getRowCount() {
            return rows.size();
        }

        void dumpRecordSetOut(final StringBuilder sb) {
            sb.append("RecordSet: " + name + newLine);

            // Header names come out in HashMap order, so they need not line up with the values
            // below, which follow field order.
            for (String column : columns.keySet()) {
                sb.append(column);
                sb.append(" | ");
            }
            sb.append(newLine);
            sb.append(newLine);

            for (List<Object> row : rows) {
                for (Object columnData : row) {
                    if (columnData == null) {
                        sb.append("null");
                    }
                    else {
                        sb.append(columnData.toString());
                    }

                    sb.append(" | ");
                }
                sb.append(newLine);
            }

            sb.append(newLine);
        }
    }

    /**
     * <p>
     * Utility class providing a list of lazily loaded rows for a <code>DataResultSet</code>.
     * 
     * @see RecordSet#getRows() 
     */
    private static class ResultSetRows extends AbstractList<List<Object>> {
        
        private DataResultSet resultSet;
        private List<DataObject> resultSetRows;
        private HashMap<String, DataResultSet.Field>  fieldsByFieldName = new HashMap<String, DataResultSet.Field> ();
        /**
         * Two separate per-row caches: cachedRows for whole rows and cachedRowDataByField for
         * single cells. Both are sized once from the row count, so a rowNum outside 0..size()-1
         * throws ArrayIndexOutOfBoundsException.
         */
        private HashMap[] cachedRowDataByField;
        private List[] cachedRows;
        
        private ResultSetRows(DataResultSet resultSet) {
            super();
            this.resultSet = resultSet;
            this.resultSetRows = resultSet.getRows();
            this.cachedRows = new List[this.resultSetRows.size()];        
            this.cachedRowDataByField = new HashMap[this.resultSetRows.size()];        
            
            for (DataResultSet.Field column : resultSet.getFields()) {
                fieldsByFieldName.put(column.getName(),column);
            }
        }
        
        private List<Object> parseRowData(int rowNum) {
            DataObject row = resultSetRows.get(rowNum);
            List<Object> rowData = new ArrayList<Object>();
            
            for (DataResultSet.Field column : resultSet.getFields()) {
                rowData.add(parseColumnData(row, column));
            }
            return rowData;
        }
        
        /**
         * INT and DATE fields are converted through the RIDC typed getters and every other type is
         * returned as stored.
         */
        private Object parseColumnData(DataObject row, DataResultSet.Field column) {
            if(column.getType().equals(DataResultSet.Field.Type.INT)){
                return row.getInteger(column.getName());
            } else 
            if(column.getType().equals(DataResultSet.Field.Type.DATE)){
                return row.getDate(column.getName());
            }
            return row.get(column.getName());
        }
        
        /**
         * Gets the row data for the given <code>index</code>.
         * <p>
         * If the list data for the given <code>index</code> has not yet been loaded, then it is loaded at that time. The loaded values remain in the list for future get requests.
         *
         * @param   index   the index of the row to get the data for
         * @return          the row data
         * @see #size()
         */
        @Override
        public List<Object> get(int index) {
            // A parsed row is cached on first access, and later calls return the same mutable
            // list.
            List<Object> rowData = cachedRows[index];
            if (rowData == null) {
                rowData = parseRowData(index);
                cachedRows[index] = rowData;
            }
            return rowData;
        }
        
        /**
         * Gets the data for the specified row and column.
         * <p>
         * If the data for the given <code>columnName</code> for the given <code>rowNum</code> has not yet been loaded, then it is loaded at that time. 
         * The loaded value remains for future get requests.
         *  
         * @param rowNum      the index of the row
         * @param columnName  the name of the column
         * @return            the column data, or null if there is no such column
         * @see #size()
         */
        public Object getColumnData(int rowNum, String columnName) {
            // An unknown column name gives null, which cannot be told apart from a cell whose
            // value is null.
            DataResultSet.Field field = fieldsByFieldName.get(columnName);
            if (field == null) {
                return null;
            }
            
            HashMap<DataResultSet.Field, Object> cachedRowData = cachedRowDataByField[rowNum];
            if (cachedRowData == null) {
                cachedRowData = new HashMap<DataResultSet.Field, Object>();
                cachedRowDataByField[rowNum] = cachedRowData;

                Object data = parseColumnData(resultSetRows.get(rowNum), field);
                cachedRowData.put(field, data);
                return data;
            } 
            else if (!cachedRowData.containsKey(field)) {
                Object data = parseColumnData(resultSetRows.get(rowNum), field);
                cachedRowData.put(field, data);
                return data;
            } 
            else {
                return cachedRowData.get(field);
            }
        }
        
        @Override
        public int size() {
            return resultSetRows.size();
        }
    }
}
