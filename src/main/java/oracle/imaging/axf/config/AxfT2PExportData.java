/*
 * Holds the AXF configuration as a JAXB-bound tree for the T2P export file: the data holds tables,
 * each table holds a name and rows, and each row holds columns. Each column holds a name, a
 * java.sql.Types code and a text value. Field access lets JAXB read and write the fields directly.
 * Each getter returns the live list, so callers fill the tree by adding to it.
 */
package oracle.imaging.axf.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The AXF configuration carried by a T2P export: the rows of each AXF configuration table.
 */
@XmlType(name = "AxfT2PExportData")
@XmlAccessorType(XmlAccessType.FIELD)
public class AxfT2PExportData
{
    /**
     * Each table is written as a "table" element. The list starts empty, so a new object can be
     * filled through getTables without a null check.
     */
    @XmlElement(name = "table")
    private List<Table> tables = new ArrayList<Table>();

    public List<Table> getTables()
    {
        return tables;
    }

    /**
     * One configuration table with its rows.
     */
    @XmlType(name = "AxfTable")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Table
    {
        @XmlAttribute
        private String name;

        @XmlElement(name = "row")
        private List<Row> rows = new ArrayList<Row>();

        /**
         * JAXB needs this no-argument constructor to create the object when it reads the XML.
         */
        public Table()
        {
        }

        public Table(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public List<Row> getRows()
        {
            return rows;
        }
    }

    /**
     * One row: its column values.
     */
    @XmlType(name = "AxfRow")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Row
    {
        @XmlElement(name = "column")
        private List<Column> columns = new ArrayList<Column>();

        public List<Column> getColumns()
        {
            return columns;
        }
    }

    /**
     * One column value: the column name, its JDBC type (java.sql.Types) and its value as text
     * (absent for NULL).
     */
    @XmlType(name = "AxfColumn")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Column
    {
        @XmlAttribute
        private String name;

        /**
         * This is the code that the result set metadata reported on export. insertRow passes it to
         * setNull and setObject, so NULLs and date values are bound with their SQL type.
         */
        @XmlAttribute
        private int type;

        /**
         * A null value is written as an element marked nil, so reading it back yields null rather
         * than an empty string.
         */
        @XmlElement(nillable = true)
        private String value;

        public Column()
        {
        }

        public Column(String name, int type, String value)
        {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public int getType()
        {
            return type;
        }

        public String getValue()
        {
            return value;
        }
    }
}
