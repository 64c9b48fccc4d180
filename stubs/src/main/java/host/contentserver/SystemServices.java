// Stands in for the content server: what it tells about itself, its metadata room and its storage rules.
package host.contentserver;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.stellent.ridc.model.DataResultSet;

/**
 * PING_SERVER, IPM_IMAGING_CAPABLE, IPM_GET_SYSTEM_DATA and IPM_GET_LIFECYCLE_DATA.
 */
class SystemServices {

    /** The system fields of imaging documents: symbolic id (as the program reads it) to column. */
    static final Map<String, String> SYSTEM_FIELDS = new LinkedHashMap<String, String>();
    static {
        for (String id : new String[] { "appId", "batchId", "batchSeq", "createDate", "createBy", "modifiedDate",
                                        "modifiedBy", "docstatus", "supportkey", "redaction", "parentId" }) {
            SYSTEM_FIELDS.put(id, "xIpm" + Character.toUpperCase(id.charAt(0)) + id.substring(1));
        }
    }

    /** Room for application fields in the metadata table, all fields and non-text fields. */
    static final int FIELD_ROOM = 100;
    static final int NON_TEXT_FIELD_ROOM = 50;

    static final String APPLICATION_DOC_TYPE = "IpmDocument";
    static final String SUPPORTING_DOC_TYPE = "IpmSupporting";
    static final String ANNOTATION_DOC_TYPE = "IpmAnnotation";
    static final String AUTO_NUMBER_PREFIX = "IPM_";

    private final Store store;

    SystemServices(Store store) {
        this.store = store;
    }

    void register(Map<String, ContentServer.Service> services) {
        services.put("PING_SERVER", (request, answer) -> answer.put("StatusMessage", "You are logged in as '"
                                                                                    + request.user + "'."));
        services.put("IPM_IMAGING_CAPABLE", (request, answer) -> systemData(answer, true));
        services.put("IPM_GET_SYSTEM_DATA", (request, answer) -> systemData(answer, false));
        services.put("IPM_GET_LIFECYCLE_DATA", (request, answer) -> {
            DataResultSet rules = answer.resultSet("StorageRules", "StorageRule", "StorageType");
            store.table("StorageRules").forEach(rule -> ContentServer.Answer.addRow(rules, rule));
        });
    }

    private void systemData(ContentServer.Answer answer, boolean withStatus) {
        // The product version is a fixed value here. A real server reports the release it runs.
        answer.put("ProductVersion", "11.1.1");
        answer.put("JavaVersion", System.getProperty("java.version"));
        // The search engine name is fixed here, while a real server reports the engine it is
        // configured with. Query does not read this value; it takes SearchEngineName from each
        // request.
        answer.put("SearchEngineName", "DATABASE.FULLTEXT");
        answer.put("fastcheckin.forced", "false");
        answer.put("profile.enabled", "true");
        answer.put("profile.trigger", "dSecurityGroup");
        answer.put("IpmApplicationDocType", APPLICATION_DOC_TYPE);
        answer.put("IpmSupportingDocType", SUPPORTING_DOC_TYPE);
        answer.put("IpmAnnotationDocType", ANNOTATION_DOC_TYPE);
        answer.put("IpmSecGrpSupporting", "IpmSupporting");
        answer.put("IpmSecurityGroupAnnotations", "IpmAnnotations");
        answer.put("context.autoNumPrefix", AUTO_NUMBER_PREFIX);
        if (withStatus) {
            long used = store.table("AppFields").size();
            long usedNonText = store.select("AppFields", f -> !f.get("type").startsWith("STRING")).size();
            answer.put("IpmRepositoryStatus", used < FIELD_ROOM ? "open" : "full");
            answer.put("IpmRepositoryStatusOpenFields", String.valueOf(FIELD_ROOM - used));
            answer.put("IpmRepositoryStatusOpenSData", String.valueOf(NON_TEXT_FIELD_ROOM - usedNonText));
        }
        DataResultSet fields = answer.resultSet("IpmRepository_SystemFields", "ipmInternalId", "dName");
        SYSTEM_FIELDS.forEach((id, column) -> ContentServer.Answer.addRow(fields, id, column));
    }
}
