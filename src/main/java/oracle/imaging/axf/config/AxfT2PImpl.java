/*
 * Moves the rows of the AXF tables between the database and the export data. copyConfig selects
 * every row of each table and stores each value as text together with its column type. pasteConfig
 * empties each matching table and inserts the exported rows, all in one transaction that is
 * committed at the end or rolled back on an SQL failure. Both methods get the connection from the
 * same JNDI data source, find tables through listTables, and pass every table and column name
 * through quote before it goes into SQL. Each connection is closed in a finally block.
 */
package oracle.imaging.axf.config;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;

/**
 * Copies the AXF configuration (the tables named AXF_... of the imaging database) from a test
 * system to a production system: copyConfig reads it for the T2P export, pasteConfig replaces
 * the configuration of this system with it on the T2P import.
 */
public class AxfT2PImpl
{
    /**
     * The prefix is compared with the upper-cased table name, so tables whose names start with
     * lower-case axf_ match too.
     */
    private static final String TABLE_PREFIX = "AXF_";

    private static final Logger logger = Logger.getLogger("oracle.imaging.config");

    /**
     * @return the rows of every AXF table of this system, or null when the database has no AXF
     *         tables
     */
    public AxfT2PExportData copyConfig() throws ImagingException
    {
        Connection connection = null;
        try
        {
            connection = getConnection();
            List<String> tableNames = listTables(connection);
            if (tableNames.isEmpty())
            {
                // A database without AXF tables gives null rather than empty export data.
                return null;
            }
            AxfT2PExportData exportData = new AxfT2PExportData();
            for (String tableName : tableNames)
            {
                AxfT2PExportData.Table table = new AxfT2PExportData.Table(tableName);
                // One statement per table, closed in the finally block even when the query fails;
                // closing it also closes its result set under JDBC.
                Statement statement = connection.createStatement();
                try
                {
                    ResultSet resultSet = statement.executeQuery("SELECT * FROM " + quote(tableName));
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    while (resultSet.next())
                    {
                        AxfT2PExportData.Row row = new AxfT2PExportData.Row();
                        // JDBC columns count from 1. getString returns null for SQL NULL, and that
                        // null is stored as the nil value.
                        for (int i = 1; i <= metaData.getColumnCount(); i++)
                        {
                            // Every value is exported as text, whatever its type. The recorded
                            // type code lets insertRow restore dates and NULLs.
                            row.getColumns().add(new AxfT2PExportData.Column(metaData.getColumnName(i),
                                metaData.getColumnType(i), resultSet.getString(i)));
                        }
                        table.getRows().add(row);
                    }
                }
                finally
                {
                    statement.close();
                }
                exportData.getTables().add(table);
            }
            return exportData;
        }
        catch (SQLException e)
        {
            // SQL failures reach the caller as ImagingException TCM-00777, with the SQLException
            // as its cause.
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        }
        finally
        {
            // Runs on every path, including the early return of null.
            close(connection);
        }
    }

    /**
     * Replaces the rows of each AXF table of the export data that this system also has; tables
     * this system lacks are skipped. All tables change in one transaction. A failure is logged
     * and changes nothing.
     */
    public void pasteConfig(AxfT2PExportData config)
    {
        Connection connection = null;
        try
        {
            connection = getConnection();
            // This system's table names, which exported names are matched against without regard
            // to case.
            List<String> tableNames = listTables(connection);
            // With auto-commit off, the deletes and inserts of all tables become visible together
            // only at commit.
            connection.setAutoCommit(false);
            try
            {
                for (AxfT2PExportData.Table table : config.getTables())
                {
                    // Returns this system's spelling of the name, which the quoted SQL below needs
                    // because quoted names are case-sensitive.
                    String tableName = findTable(tableNames, table.getName());
                    if (tableName == null)
                    {
                        logger.warning("AXF table " + table.getName() + " does not exist, its configuration is not imported");
                        continue;
                    }
                    Statement statement = connection.createStatement();
                    try
                    {
                        // All existing rows go first. An exported table with no rows therefore
                        // leaves the table empty.
                        statement.executeUpdate("DELETE FROM " + quote(tableName));
                    }
                    finally
                    {
                        statement.close();
                    }
                    for (AxfT2PExportData.Row row : table.getRows())
                    {
                        // An SQLException from any row jumps to the rollback below, which also
                        // undoes the deletes of every table.
                        insertRow(connection, tableName, row);
                    }
                }
                connection.commit();
            }
            catch (SQLException e)
            {
                connection.rollback();
                // The rethrown exception reaches the outer catch. If rollback itself throws, that
                // exception goes there instead.
                throw e;
            }
        }
        catch (SQLException e)
        {
            // Failures are logged and not rethrown, so the caller returns normally either way.
            logger.log(Level.SEVERE, "The AXF configuration could not be imported", e);
        }
        catch (ImagingException e)
        {
            // ImagingException comes from getConnection when the JNDI lookup fails. The connection
            // is then still null, and close skips it.
            logger.log(Level.SEVERE, "The AXF configuration could not be imported", e);
        }
        finally
        {
            close(connection);
        }
    }

    /**
     * Builds one placeholder per column. For example, columns ID and NAME of table AXF_X give
     * INSERT INTO "AXF_X" ("ID", "NAME") VALUES (?, ?). Values are then bound in the same column
     * order.
     */
    private void insertRow(Connection connection, String tableName, AxfT2PExportData.Row row) throws SQLException
    {
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (AxfT2PExportData.Column column : row.getColumns())
        {
            if (columns.length() > 0)
            {
                columns.append(", ");
                values.append(", ");
            }
            columns.append(quote(column.getName()));
            values.append('?');
        }
        PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO " + quote(tableName) + " (" + columns + ") VALUES (" + values + ")");
        try
        {
            // The parameter index starts at 1 and moves on once per column, in step with the
            // placeholders built above.
            int index = 1;
            for (AxfT2PExportData.Column column : row.getColumns())
            {
                if (column.getValue() == null)
                {
                    statement.setNull(index++, column.getType());
                }
                else if (column.getType() == Types.DATE || column.getType() == Types.TIME
                         || column.getType() == Types.TIMESTAMP)
                {
                    // setObject with a target type has the driver convert the date or time text to
                    // that SQL type.
                    statement.setObject(index++, column.getValue(), column.getType());
                }
                else
                {
                    // Other values are bound as strings, and the database converts them to the
                    // column type.
                    statement.setString(index++, column.getValue());
                }
            }
            statement.executeUpdate();
        }
        finally
        {
            statement.close();
        }
    }

    private Connection getConnection() throws ImagingException, SQLException
    {
        try
        {
            // Looks up a new InitialContext on every call.
            DataSource dataSource = (DataSource)new InitialContext().lookup("jdbc/IPMDS");
            return dataSource.getConnection();
        }
        catch (NamingException e)
        {
            // A failed lookup gives the same TCM-00777 error as an SQL failure in copyConfig.
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        }
    }

    /**
     * The AXF tables of the database, by name.
     */
    private List<String> listTables(Connection connection) throws SQLException
    {
        List<String> tableNames = new ArrayList<String>();
        DatabaseMetaData metaData = connection.getMetaData();
        // Null catalog, schema and name patterns ask for tables of every schema the metadata
        // reports.
        ResultSet tables = metaData.getTables(null, null, null, new String[] { "TABLE" });
        try
        {
            while (tables.next())
            {
                String tableName = tables.getString("TABLE_NAME");
                // A name reported by several schemas is kept only once, because of the contains
                // check.
                if (tableName.toUpperCase().startsWith(TABLE_PREFIX) && !tableNames.contains(tableName))
                {
                    tableNames.add(tableName);
                }
            }
        }
        finally
        {
            tables.close();
        }
        // Sorting by natural string order makes both methods go through the tables in the same
        // name order.
        Collections.sort(tableNames);
        return tableNames;
    }

    /**
     * Linear search that returns the first name equal to the given one ignoring case, or null when
     * none matches.
     */
    private String findTable(List<String> tableNames, String name)
    {
        for (String tableName : tableNames)
        {
            if (tableName.equalsIgnoreCase(name))
            {
                return tableName;
            }
        }
        return null;
    }

    /**
     * Quotes a table or column name; names from an export file can hold nothing but name
     * characters.
     */
    private String quote(String name) throws SQLException
    {
        // Allows only one or more letters, digits, _, $ or #. Null, an empty name, and names with
        // quotes or spaces throw an SQLException, which pasteConfig handles by rolling back.
        if (name == null || !name.matches("[A-Za-z0-9_$#]+"))
        {
            throw new SQLException("Not a valid name: " + name);
        }
        // For example, AXF_ACTIONS becomes "AXF_ACTIONS"; the quotes make the database match the
        // name's case exactly.
        return "\"" + name + "\"";
    }

    private void close(Connection connection)
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                // A failed close is logged only at FINE, so it never replaces an exception already
                // thrown.
                logger.log(Level.FINE, "Closing the connection", e);
            }
        }
    }
}
