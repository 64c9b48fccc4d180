// Stands in for the content server: imaging applications, their metadata fields and document security.
package host.contentserver;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.BasePermissions.Permission;
import oracle.imaging.FieldType;
import oracle.imaging.common.Persistence;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

import host.contentserver.ContentServer.Answer;
import host.contentserver.ContentServer.Refusal;
import host.contentserver.ContentServer.Request;

/**
 * The IPM_* application services. An application (table Applications) is created from the
 * definition the program sends (file ApplicationData, the application's XML); each of its fields
 * gets a metadata column xIPM_APP_&lt;appId&gt;_&lt;n&gt; of the field's type (table AppFields),
 * and each document security entry becomes a row of AppSecurity, which decides what a user may do
 * with the application's documents.
 */
class ApplicationServices {

    /** The permissions of Store.PERMISSIONS as the definition names them. */
    private static final Permission[] DEFINITION_PERMISSIONS = { Permission.VIEW, Permission.WRITE, Permission.DELETE,
        Permission.GRANTACCESS, Permission.ANNOTATE_STANDARD, Permission.ANNOTATE_RESTRICTED,
        Permission.ANNOTATE_HIDDEN, Permission.LOCK_ADMINISTRATOR };

    private final Store store;

    ApplicationServices(Store store) {
        this.store = store;
    }

    void register(Map<String, ContentServer.Service> services) {
        services.put("IPM_CREATE_APPLICATION", this::create);
        services.put("IPM_MODIFY_APPLICATION", this::modify);
        services.put("IPM_MODIFY_APPLICATION_ID", (request, answer) -> {
            Map<String, String> app = app(request);
            app.put("imagingId", request.need("ipmImagingAppId"));
            app.put("viewerUrl", request.get("ipmViewerUrlFormat"));
        });
        services.put("IPM_DELETE_APPLICATION", this::delete);
        services.put("IPM_APP_EXISTS", (request, answer) -> answer.put("ipmAppExists", find(request.get("ipmAppId")) != null ? "1" : "0"));
        services.put("IPM_APP_INFO", (request, answer) -> describe(app(request), answer));
        services.put("IPM_LIST_APPLICATIONS", (request, answer) -> {
            DataResultSet rs = answer.resultSet("APPLICATIONS", "appId", "appName");
            for (Map<String, String> app : store.select("Applications", a -> a.get("systemGuid").equals(request.get("ipmSystem")))) {
                Answer.addRow(rs, app.get("appId"), app.get("appName"));
            }
        });
        services.put("IPM_LIST_APPLICATIONS_FOR_USER", (request, answer) -> {
            DataResultSet rs = answer.resultSet("APPLICATIONS", "imagingId", "appName");
            String permission = request.need("ipmUserPermission");
            for (Map<String, String> app : store.select("Applications", a -> a.get("systemGuid").equals(request.get("ipmSystem")))) {
                Map<String, Boolean> granted = store.permissions(app.get("appId"), request);
                if (granted.get("read") && Boolean.TRUE.equals(granted.get(permission)) && app.containsKey("imagingId")) {
                    Answer.addRow(rs, app.get("imagingId"), app.get("appName"));
                }
            }
        });
        services.put("IPM_UPDATE_APPS_GUID", (request, answer) -> {
            List<String> unknown = new ArrayList<String>();
            for (String appId : request.get("ipmUcmAppIds").split(",")) {
                Map<String, String> app = find(appId.trim());
                if (app != null) {
                    app.put("systemGuid", request.need("ipmSystem"));
                } else if (!appId.trim().isEmpty()) {
                    unknown.add(appId.trim());
                }
            }
            answer.put("UnknownAppIds", String.join(",", unknown));
        });
        services.put("IPM_APPLICATION_DOC_PERMISSIONS", (request, answer) -> {
            Map<String, Boolean> granted = store.permissions(app(request).get("appId"), request);
            for (String permission : Store.PERMISSIONS) {
                answer.put("Ipm" + Character.toUpperCase(permission.charAt(0)) + permission.substring(1),
                           granted.get(permission) ? "1" : "0");
            }
        });
        services.put("IPM_APPLICATION_DOC_SECURITY", (request, answer) -> {
            List<String> fields = new ArrayList<String>(Arrays.asList(Store.PERMISSIONS));
            fields.add(0, "group");
            DataResultSet rs = answer.resultSet("IpmDocumentSecurity", fields.toArray(new String[0]));
            String appId = app(request).get("appId");
            store.select("AppSecurity", s -> s.get("appId").equals(appId)).forEach(s -> Answer.addRow(rs, s));
        });
    }

    Map<String, String> find(String appId) {
        return store.first("Applications", a -> a.get("appId").equals(appId));
    }

    private Map<String, String> app(Request request) throws Refusal {
        Map<String, String> app = find(request.need("ipmAppId"));
        if (app == null) {
            throw new Refusal(-16, "The application " + request.get("ipmAppId") + " does not exist.");
        }
        return app;
    }

    private void create(Request request, Answer answer) throws Exception {
        Application definition = definition(request);
        String appId = String.valueOf(store.next("appId"));
        Map<String, String> app = Store.row("appId", appId, "appName", definition.getName(),
                                            "systemGuid", request.need("ipmSystemGuid"),
                                            "securityGroup", "IpmApp" + appId, "profileValue", "IpmApp" + appId);
        store.table("Applications").add(app);
        for (Application.FieldDefinition field : definition.getFieldDefinitions()) {
            addField(app, field);
        }
        define(app, definition);
        describe(app, answer);
    }

    private void modify(Request request, Answer answer) throws Exception {
        Map<String, String> app = app(request);
        Application definition = definition(request);
        String appId = app.get("appId");
        if (!request.get("serializedBinder").isEmpty()) {
            Request fields = new Request(request.user, new HdaBinderSerializer("UTF-8", new DataFactory())
                .parseBinder(new StringReader(request.get("serializedBinder"))));
            for (DataObject deleted : fields.rows("DeleteFields")) {
                store.table("AppFields").removeIf(f -> f.get("appId").equals(appId)
                                                        && f.get("column").equals(deleted.get("IpmAppMetaFieldName")));
            }
            for (DataObject modified : fields.rows("ModifyFields")) {
                Map<String, String> field = store.first("AppFields", f -> f.get("appId").equals(appId)
                                                        && f.get("column").equals(modified.get("IpmAppMetaFieldName")));
                if (field != null) {
                    field.put("name", modified.get("IpmAppFieldName"));
                }
            }
            for (DataObject added : fields.rows("AddFields")) {
                for (Application.FieldDefinition field : definition.getFieldDefinitions()) {
                    if (field.getName().equalsIgnoreCase(added.get("IpmAppFieldName"))) {
                        addField(app, field);
                    }
                }
            }
        }
        app.put("appName", definition.getName());
        app.put("systemGuid", request.need("ipmSystemGuid"));
        app.put("viewerUrl", request.get("ipmViewerUrlFormat"));
        define(app, definition);
        describe(app, answer);
    }

    private void delete(Request request, Answer answer) throws Exception {
        String appId = app(request).get("appId");
        String column = SystemServices.SYSTEM_FIELDS.get("appId");
        if (store.first("Revisions", r -> appId.equals(r.get(column))) != null) {
            throw new Refusal(-904, "The application " + appId + " still has documents.");
        }
        store.table("Applications").removeIf(a -> a.get("appId").equals(appId));
        store.table("AppFields").removeIf(f -> f.get("appId").equals(appId));
        store.table("AppSecurity").removeIf(s -> s.get("appId").equals(appId));
    }

    /** The application's definition, from the file ApplicationData. */
    private static Application definition(Request request) throws Exception {
        File file = request.files.get("ApplicationData");
        if (file == null) {
            throw new Refusal(-50, "The application definition (ApplicationData) is missing.");
        }
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return (Application)Persistence.xmlToObj(xml, Application.class);
    }

    /** A new metadata column for the field, refused with -1 when the metadata table has no room left. */
    private void addField(Map<String, String> app, Application.FieldDefinition field) throws Refusal {
        String type = type(field);
        boolean nonText = !type.equals("STRING");
        if (store.table("AppFields").size() >= SystemServices.FIELD_ROOM || nonText
            && store.select("AppFields", f -> !f.get("type").equals("STRING")).size() >= SystemServices.NON_TEXT_FIELD_ROOM) {
            throw new Refusal(-1, "The metadata table has no room for the field " + field.getName() + ".");
        }
        String order = String.valueOf(Long.parseLong(app.getOrDefault("columns", "0")) + 1);
        app.put("columns", order);
        store.table("AppFields").add(Store.row("appId", app.get("appId"), "name", field.getName(),
                                               "column", "xIPM_APP_" + app.get("appId") + "_" + order,
                                               "type", type, "order", order));
    }

    /** The column type of a field: STRING, INT, DECIMAL:scale or DATE. */
    private static String type(Application.FieldDefinition field) throws Refusal {
        FieldType type = field.getType();
        if (type == FieldType.TEXT) {
            return "STRING";
        } else if (type == FieldType.NUMBER) {
            return "INT";
        } else if (type == FieldType.DECIMAL) {
            return "DECIMAL:" + field.getScale();
        } else if (type == FieldType.DATE || type == FieldType.DATETIME) {
            return "DATE";
        }
        throw new Refusal(-24, "The field type " + type + " has no metadata column type.");
    }

    /** Takes the field types, full text setting and document security of the definition. */
    private void define(Map<String, String> app, Application definition) throws Refusal {
        String appId = app.get("appId");
        for (Map<String, String> column : store.select("AppFields", f -> f.get("appId").equals(appId))) {
            for (Application.FieldDefinition field : definition.getFieldDefinitions()) {
                if (field.getName().equalsIgnoreCase(column.get("name"))) {
                    column.put("type", type(field));
                }
            }
        }
        app.put("fullText", String.valueOf(definition.getProperties() != null
                                           && definition.getProperties().isFullTextSearch()));
        store.table("AppSecurity").removeIf(s -> s.get("appId").equals(appId));
        if (definition.getDocumentSecurity() != null) {
            for (Application.DocumentSecurity entry : definition.getDocumentSecurity()) {
                Map<String, String> row = Store.row("appId", appId, "group", entry.getName());
                for (int i = 0; i < Store.PERMISSIONS.length; i++) {
                    boolean granted = entry.getPermissions() != null
                        && entry.getPermissions().getPermission(DEFINITION_PERMISSIONS[i]);
                    row.put(Store.PERMISSIONS[i], granted ? "1" : "0");
                }
                store.table("AppSecurity").add(row);
            }
        }
    }

    /** The answer of create, modify and info: the application's ids and its field columns. */
    private void describe(Map<String, String> app, Answer answer) {
        answer.put("ipmAppId", app.get("appId"));
        answer.put("IpmSecurityGroupAppDocuments", app.get("securityGroup"));
        answer.put("IpmApplicationProfileValue", app.get("profileValue"));
        long room = SystemServices.FIELD_ROOM - store.table("AppFields").size();
        if (room < SystemServices.FIELD_ROOM / 10) {
            answer.put("ipmReposFullWarningMessage", "The metadata table has room for " + room + " more fields.");
        }
        DataResultSet rs = answer.resultSet("IpmAppFields", "IpmAppFieldName", "IpmAppMetaFieldName", "IpmFieldOrder:INT");
        for (Map<String, String> field : store.select("AppFields", f -> f.get("appId").equals(app.get("appId")))) {
            Answer.addRow(rs, field.get("name"), field.get("column"), field.get("order"));
        }
    }

    /** The metadata columns of an application: column name to type. */
    Map<String, String> columns(String appId) {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        store.select("AppFields", f -> f.get("appId").equals(appId)).forEach(f -> columns.put(f.get("column"), f.get("type")));
        return columns;
    }
}
