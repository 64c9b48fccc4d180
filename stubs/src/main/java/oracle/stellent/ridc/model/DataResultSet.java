// Stand-in for the content server client library (RIDC): a table of typed columns and rows.
package oracle.stellent.ridc.model;

import java.util.List;

/**
 * A named table: typed fields (columns) and rows, each row a {@link DataObject} keyed by field name.
 */
public interface DataResultSet {

    List<DataObject> getRows();

    List<Field> getFields();

    void setFields(List<Field> fields);

    void addRow(DataObject row);

    /** The field of that name; ArrayIndexOutOfBoundsException when there is none. */
    Field getField(String name);

    /**
     * A column: name, type and, for DECIMAL, its scale.
     */
    public static class Field {

        public enum Type { STRING, CHAR, INT, DECIMAL, DATE }

        private final String name;
        private final Type type;
        private final int scale;

        public Field(String name) {
            this(name, Type.STRING, 0);
        }

        public Field(String name, Type type, int scale) {
            this.name = name;
            this.type = type;
            this.scale = scale;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public int getScale() {
            return scale;
        }
    }
}
