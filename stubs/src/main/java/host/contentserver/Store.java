// Stands in for the content server: its storage, an index of tables and a vault of files in its folder.
package host.contentserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

/**
 * The server's state: named tables of rows (name/value maps) and counters, kept in index.hda (the
 * HDA text of one binder: counters as local data, each table as a result set), and the content
 * files in vault/. Tables: Applications, AppFields, AppSecurity, Revisions, History,
 * StorageRules. A service changes the tables in memory; the server saves them when it succeeds
 * and reloads them when it fails.
 */
class Store {

    /** The application document permissions, in the order of the IpmDocumentSecurity columns. */
    static final String[] PERMISSIONS = { "read", "write", "delete", "admin", "standard", "restricted", "hidden",
                                          "lockAdmin" };

    final File folder;
    final File vault;
    final File uploads;
    private final File index;
    private final File usersFile;
    /** The index text last written. */
    private String saved;
    private final Map<String, String> counters = new LinkedHashMap<String, String>();
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();

    Store(File folder, File usersFile) throws IOException {
        this.folder = folder;
        this.vault = new File(folder, "vault");
        this.uploads = new File(folder, "upload");
        this.index = new File(folder, "index.hda");
        this.usersFile = usersFile;
        vault.mkdirs();
        uploads.mkdirs();
        if (index.exists()) {
            reload();
        } else {
            // A new server has two storage rules: files in the vault, and the database store.
            table("StorageRules").add(row("StorageRule", "DefaultFileStore", "StorageType", "FileStorage"));
            table("StorageRules").add(row("StorageRule", "DatabaseStore", "StorageType", "JdbcStorage"));
            save();
        }
    }

    List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<Map<String, String>>());
    }

    List<Map<String, String>> select(String table, Predicate<Map<String, String>> test) {
        return table(table).stream().filter(test).collect(Collectors.toList());
    }

    Map<String, String> first(String table, Predicate<Map<String, String>> test) {
        return table(table).stream().filter(test).findFirst().orElse(null);
    }

    /** The next value of a counter, starting at 1. */
    long next(String counter) {
        long value = Long.parseLong(counters.getOrDefault(counter, "0")) + 1;
        counters.put(counter, String.valueOf(value));
        return value;
    }

    static Map<String, String> row(String... namesAndValues) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    static String now() {
        return DataObjectEncodingUtils.encodeDate(new Date());
    }

    void save() throws IOException {
        DataBinder binder = new DataFactory().createDataBinder();
        counters.forEach(binder::putLocal);
        for (Map.Entry<String, List<Map<String, String>>> table : tables.entrySet()) {
            Set<String> names = new LinkedHashSet<String>();
            table.getValue().forEach(r -> names.addAll(r.keySet()));
            DataResultSet rs = new DataFactory().createResultSet();
            rs.setFields(names.stream().map(DataResultSet.Field::new).collect(Collectors.toList()));
            table.getValue().forEach(r -> ContentServer.Answer.addRow(rs, r));
            binder.addResultSet(table.getKey(), rs);
        }
        StringWriter text = new StringWriter();
        new HdaBinderSerializer("UTF-8", new DataFactory()).serializeBinder(text, binder);
        if (text.toString().equals(saved)) {
            return;
        }
        File temp = new File(folder, "index.hda.new");
        Files.write(temp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        saved = text.toString();
        // A real content server keeps these tables in its database. This stub keeps them in one
        // HDA file and swaps in a complete new copy by an atomic move, which throws on a file
        // system that cannot move atomically.
        Files.move(temp.toPath(), index.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Reads the index again (empty values are left out of the rows). */
    void reload() {
        counters.clear();
        tables.clear();
        try (Reader in = new InputStreamReader(new FileInputStream(index), StandardCharsets.UTF_8)) {
            DataBinder binder = new HdaBinderSerializer("UTF-8", new DataFactory()).parseBinder(in);
            counters.putAll(binder.getLocalData());
            for (String name : binder.getResultSetNames()) {
                for (DataObject stored : binder.getResultSet(name).getRows()) {
                    Map<String, String> row = new LinkedHashMap<String, String>();
                    stored.forEach((k, v) -> {
                        if (!v.isEmpty()) {
                            row.put(k, v);
                        }
                    });
                    table(name).add(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the content server index " + index, e);
        }
    }

    /** The groups of a user in the identity store shared with the program (none if unknown). */
    Set<String> groups(String user) throws IOException {
        Properties users = new Properties();
        if (usersFile != null && usersFile.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
                users.load(in);
            }
        }
        String entry = users.getProperty(user);
        String[] parts = entry == null ? new String[0] : entry.split(":", 3);
        return parts.length < 3 ? new HashSet<String>() : new HashSet<String>(Arrays.asList(parts[2].split(",")));
    }

    /**
     * The document permissions a user has in an application: those of every security entry that
     * names the user or one of the user's groups; the program's service users have all.
     */
    Map<String, Boolean> permissions(String appId, ContentServer.Request request) throws IOException {
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        Set<String> members = request.isServiceUser() ? null : groups(request.user);
        if (members != null) {
            members.add(request.user);
        }
        for (String permission : PERMISSIONS) {
            result.put(permission, members == null);
        }
        for (Map<String, String> entry : select("AppSecurity", r -> r.get("appId").equals(appId))) {
            if (members != null && members.contains(entry.get("group"))) {
                for (String permission : PERMISSIONS) {
                    result.put(permission, result.get(permission) || "1".equals(entry.get(permission)));
                }
            }
        }
        return result;
    }

    /** Refused with -18 (cannot access) when the user lacks read, -20 when the user lacks the permission. */
    void check(String appId, ContentServer.Request request, String permission) throws Exception {
        Map<String, Boolean> granted = permissions(appId, request);
        if (!granted.get("read")) {
            throw new ContentServer.Refusal(-18, "The user " + request.user + " cannot access the content.");
        }
        if (!granted.get(permission)) {
            throw new ContentServer.Refusal(-20, "The user " + request.user + " has no " + permission + " privilege.");
        }
    }

    static Map<String, String> copy(Map<String, String> row) {
        return new HashMap<String, String>(row);
    }
}
