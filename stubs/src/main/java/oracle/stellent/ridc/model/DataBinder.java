// Stand-in for the content server client library (RIDC): the data of one service request or answer.
package oracle.stellent.ridc.model;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Local data (name/value pairs), named result sets and named files of a request or answer.
 */
public interface DataBinder {

    void putLocal(String name, String value);

    String getLocal(String name);

    DataObject getLocalData();

    void addResultSet(String name, DataResultSet resultSet);

    DataResultSet getResultSet(String name);

    Collection<String> getResultSetNames();

    void addFile(String name, TransferFile file);

    void addFile(String name, File file);

    /** The files to send, by parameter name, in the order they were added. */
    Map<String, TransferFile> getFiles();
}
