// Stand-in for the content server client library (RIDC): the in-memory data binder.
package oracle.stellent.ridc.model.impl;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;

public class DataBinderImpl implements DataBinder {

    private final DataObject localData = new DataObjectImpl();
    private final Map<String, DataResultSet> resultSets = new LinkedHashMap<String, DataResultSet>();
    private final Map<String, TransferFile> files = new LinkedHashMap<String, TransferFile>();

    public void putLocal(String name, String value) {
        localData.put(name, value);
    }

    public String getLocal(String name) {
        return localData.get(name);
    }

    public DataObject getLocalData() {
        return localData;
    }

    public void addResultSet(String name, DataResultSet resultSet) {
        resultSets.put(name, resultSet);
    }

    public DataResultSet getResultSet(String name) {
        return resultSets.get(name);
    }

    public Collection<String> getResultSetNames() {
        return resultSets.keySet();
    }

    public void addFile(String name, TransferFile file) {
        files.put(name, file);
    }

    public void addFile(String name, File file) {
        files.put(name, new TransferFile(file));
    }

    public Map<String, TransferFile> getFiles() {
        return files;
    }
}
