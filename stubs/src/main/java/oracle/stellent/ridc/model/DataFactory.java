// Stand-in for the content server client library (RIDC): creates binders, result sets and data objects.
package oracle.stellent.ridc.model;

import oracle.stellent.ridc.model.impl.DataBinderImpl;
import oracle.stellent.ridc.model.impl.DataObjectImpl;
import oracle.stellent.ridc.model.impl.DataResultSetImpl;

public class DataFactory {

    public DataBinder createDataBinder() {
        return new DataBinderImpl();
    }

    public DataResultSet createResultSet() {
        return new DataResultSetImpl();
    }

    public DataObject createDataObject() {
        return new DataObjectImpl();
    }
}
