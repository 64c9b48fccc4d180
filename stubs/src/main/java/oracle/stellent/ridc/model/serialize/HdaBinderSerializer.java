// Stand-in for the content server client library (RIDC): writes and reads binders as HDA text.
package oracle.stellent.ridc.model.serialize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;

/**
 * The HDA text form of a binder's local data and result sets (files are not part of it):
 * <pre>
 * &lt;?hda version="1" encoding="UTF-8"?&gt;
 * &#64;Properties LocalData
 * name=value                       one line per local value; null values are left out
 * &#64;end
 * &#64;ResultSet NAME                 one block per result set
 * 2                                number of fields
 * dDocName STRING                  one line per field: name, type (STRING, CHAR, INT, DECIMAL, DATE)
 * xAmount DECIMAL 2                and, for DECIMAL only, the scale
 * DOC_001                          then each row as one line per field, in field order
 * 12.50
 * &#64;end
 * </pre>
 * Names and values are escaped: backslash as {@code \\}, line feed as {@code \n}, carriage return
 * as {@code \r}, and a leading {@code @} as {@code \@}. Names must not contain '='; a value is
 * everything after the first '='. Missing row values are written, and read back, as empty text.
 * Blank lines outside result sets are ignored.
 */
public class HdaBinderSerializer {

    private final String encoding;
    private final DataFactory factory;

    public HdaBinderSerializer(String encoding, DataFactory factory) {
        this.encoding = encoding;
        this.factory = factory;
    }

    public void serializeBinder(Writer writer, DataBinder binder) throws IOException {
        writer.write("<?hda version=\"1\" encoding=\"" + encoding + "\"?>\n");
        writer.write("@Properties LocalData\n");
        for (Map.Entry<String, String> local : binder.getLocalData().entrySet()) {
            if (local.getValue() != null) {
                writer.write(escape(local.getKey()) + "=" + escape(local.getValue()) + "\n");
            }
        }
        writer.write("@end\n");
        for (String name : binder.getResultSetNames()) {
            DataResultSet resultSet = binder.getResultSet(name);
            List<DataResultSet.Field> fields = resultSet.getFields();
            writer.write("@ResultSet " + escape(name) + "\n" + fields.size() + "\n");
            for (DataResultSet.Field field : fields) {
                writer.write(escape(field.getName()) + " " + field.getType()
                             + (field.getType() == DataResultSet.Field.Type.DECIMAL ? " " + field.getScale() : "") + "\n");
            }
            for (DataObject row : resultSet.getRows()) {
                for (DataResultSet.Field field : fields) {
                    String value = row.get(field.getName());
                    writer.write((value == null ? "" : escape(value)) + "\n");
                }
            }
            writer.write("@end\n");
        }
        writer.flush();
    }

    public DataBinder parseBinder(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        DataBinder binder = factory.createDataBinder();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("<?hda") || line.trim().isEmpty()) {
                continue;
            } else if (line.equals("@Properties LocalData")) {
                while (!(line = readLine(in)).equals("@end")) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        throw new IOException("HDA local data line without '=': " + line);
                    }
                    binder.putLocal(unescape(line.substring(0, eq)), unescape(line.substring(eq + 1)));
                }
            } else if (line.startsWith("@ResultSet ")) {
                String name = unescape(line.substring("@ResultSet ".length()));
                DataResultSet resultSet = factory.createResultSet();
                List<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>();
                int count = Integer.parseInt(readLine(in).trim());
                for (int i = 0; i < count; i++) {
                    String[] parts = readLine(in).split(" ");
                    DataResultSet.Field.Type type = parts.length > 1 ? DataResultSet.Field.Type.valueOf(parts[1])
                                                                     : DataResultSet.Field.Type.STRING;
                    fields.add(new DataResultSet.Field(unescape(parts[0]), type,
                                                       parts.length > 2 ? Integer.parseInt(parts[2]) : 0));
                }
                resultSet.setFields(fields);
                DataObject row = null;
                int column = 0;
                while (!(line = readLine(in)).equals("@end")) {
                    if (count == 0) {
                        throw new IOException("HDA result set " + name + " has values but no fields");
                    }
                    if (column == 0) {
                        row = factory.createDataObject();
                        resultSet.addRow(row);
                    }
                    row.put(fields.get(column).getName(), unescape(line));
                    column = (column + 1) % count;
                }
                if (column != 0) {
                    throw new IOException("HDA result set " + name + " ends inside a row");
                }
                binder.addResultSet(name, resultSet);
            } else {
                throw new IOException("Unexpected HDA line: " + line);
            }
        }
        return binder;
    }

    private static String readLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new IOException("HDA text ends inside a section");
        }
        return line;
    }

    private static String escape(String text) {
        String escaped = text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        return escaped.startsWith("@") ? "\\" + escaped : escaped;
    }

    private static String unescape(String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
