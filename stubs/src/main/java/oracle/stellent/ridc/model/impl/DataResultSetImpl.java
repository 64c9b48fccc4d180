// Stand-in for the content server client library (RIDC): the in-memory result set.
package oracle.stellent.ridc.model.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;

public class DataResultSetImpl implements DataResultSet {

    private List<Field> fields = new ArrayList<Field>();
    private final List<DataObject> rows = new ArrayList<DataObject>();

    public List<DataObject> getRows() {
        return rows;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = new ArrayList<Field>(fields);
    }

    public void addRow(DataObject row) {
        rows.add(row);
    }

    public Field getField(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new ArrayIndexOutOfBoundsException("No field " + name);
    }
}
