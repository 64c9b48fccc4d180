// Stands in for the content server: documents, their revisions, supporting content, annotations and history.
package host.contentserver;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

import host.contentserver.ContentServer.Answer;
import host.contentserver.ContentServer.Refusal;
import host.contentserver.ContentServer.Request;

/**
 * Content items are revisions (table Revisions): each has a dID, the dDocName it is a revision of,
 * dRevisionID 1, 2, ... and a file in the vault. kind tells an application document from a
 * supporting content item (xIpmParentName, xIpmSupportkey) and an annotation item (xIpmParentName,
 * parentRev: the document revision it annotates; its rendition holds the annotations in the
 * viewer's format). The lock of a document (dCheckoutUser) is kept on its latest revision. What a
 * user may do with a document is what the security of its application (xIpmAppId) grants.
 * History rows (table History) record each change and the user who made it.
 */
class DocumentServices {

    static final String APP = SystemServices.SYSTEM_FIELDS.get("appId");
    static final String BATCH_ID = SystemServices.SYSTEM_FIELDS.get("batchId");
    static final String BATCH_SEQ = SystemServices.SYSTEM_FIELDS.get("batchSeq");
    static final String CREATED = SystemServices.SYSTEM_FIELDS.get("createDate");
    static final String CREATOR = SystemServices.SYSTEM_FIELDS.get("createBy");
    static final String MODIFIED = SystemServices.SYSTEM_FIELDS.get("modifiedDate");
    static final String MODIFIER = SystemServices.SYSTEM_FIELDS.get("modifiedBy");
    static final String STATUS = SystemServices.SYSTEM_FIELDS.get("docstatus");
    static final String SUPPORT_KEY = SystemServices.SYSTEM_FIELDS.get("supportkey");
    static final String REDACTION = SystemServices.SYSTEM_FIELDS.get("redaction");
    static final String PARENT = "xIpmParentName";

    /** The typed fields of a document row, before its application's columns. */
    private static final String[] DOCUMENT_FIELDS = { "dID", "dDocName", "dRevisionID:INT", "dRevLabel",
        "dOriginalName", "dDocTitle", "dDocType", "dDocAuthor", "dSecurityGroup", "dDocAccount", "dExtension",
        "dFormat", "dFileSize:INT", "VaultFileSize:INT", "dInDate:DATE", "dCheckoutUser", "xStorageRule",
        "IPMSYS_IS_LATEST", APP, BATCH_ID + ":INT", BATCH_SEQ, CREATED + ":DATE", CREATOR, MODIFIED + ":DATE",
        MODIFIER, STATUS };

    private final Store store;
    private final ApplicationServices applications;

    DocumentServices(Store store) {
        this.store = store;
        this.applications = new ApplicationServices(store);
    }

    void register(Map<String, ContentServer.Service> services) {
        services.put("IPM_DOCUMENT_UPLOAD", this::upload);
        services.put("CHECKIN_NEW", this::checkinNew);
        services.put("CHECKIN_SEL", this::checkinSel);
        services.put("UPDATE_DOCINFO", this::updateDocInfo);
        services.put("DOC_INFO_BY_NAME", this::docInfo);
        services.put("IPM_GET_NEXT_REVLABEL", (request, answer) -> answer.put("dRevLabel", nextLabel(request.get("dRevLabel"))));
        services.put("IPM_GET_DOCUMENTS", this::getDocuments);
        services.put("GET_FILE", this::getFile);
        services.put("IPM_LOCK_DOCUMENT", this::lock);
        services.put("IPM_UNLOCK_DOCUMENT", this::unlock);
        services.put("IPM_DELETE_DOCUMENTS", this::delete);
        services.put("IPM_MOVE_DOCUMENT", this::move);
        services.put("IPM_DOC_STATUS_CHANGED", (request, answer) -> answer.put("IpmDocStatusResult",
            request.get("ipmDocStatus").equals(latest(request.need("dDocName")).getOrDefault(STATUS, "")) ? "1" : "0"));
        services.put("IPM_GET_BATCH_DOCUMENT", this::batchDocument);
        services.put("IPM_DOCUMENT_HISTORY", this::history);
        services.put("IPM_LOG_AUDIT_EVENT_BY_DOCNAME", (request, answer) -> {
            latest(request.need("dDocName"));
            record(request.get("dDocName"), request.get("ipmUser"), request.get("ipmAction"));
        });
        services.put("IPM_GET_SUPPORTINGCONTENT_INFO", (request, answer) -> {
            Map<String, String> item = supporting(request.need("ipmParentName"), request.need("supportkey"));
            answer.put("dID", item == null ? "" : item.get("dID"));
        });
        services.put("IPM_CREATE_SUPPORTINGCONTENT_DOCUMENT", this::createSupporting);
        services.put("IPM_GET_SUPPORTINGCONTENT_KEYLIST", (request, answer) -> {
            DataResultSet rs = answer.resultSet("SCKEYS", "ipmKey", "fileName");
            String parent = request.need("ipmParentName");
            for (Map<String, String> item : store.select("Revisions", r -> "support".equals(r.get("kind"))
                                                                         && parent.equals(r.get(PARENT)))) {
                Answer.addRow(rs, item.get(SUPPORT_KEY), item.get("dOriginalName"));
            }
        });
        services.put("IPM_DELETE_SUPCONTENT", (request, answer) -> remove(revision(request.need("dID"))));
        services.put("IPM_GET_ANNOTATION_INFO", this::annotationInfo);
        services.put("IPM_GET_VERSION_ANNOTATION_INFO", this::annotationInfo);
        services.put("IPM_CREATE_ANNOTATION_DOCUMENT", this::storeAnnotations);
        services.put("IPM_UPDATE_ANNOTATION_DOCUMENT", this::storeAnnotations);
        // Any user may delete a revision through DELETE_DOC here, because no permission is
        // checked; the content server requires delete rights on the item's security group.
        services.put("DELETE_DOC", (request, answer) -> remove(revision(request.need("dID"))));
        // Nothing here is converted or indexed ahead of a search, so there is nothing to redo.
        services.put("RESUBMIT_FOR_CONVERSION", (request, answer) -> revision(request.need("dID")));
        services.put("GET_SEARCH_RESULTS", (request, answer) -> new Query(this, request.need("QueryText")).run(request, answer));
    }

    Store store() {
        return store;
    }

    // --- lookups --------------------------------------------------------------------------------

    /** The revisions of a content item, newest first. */
    List<Map<String, String>> revisions(String docName) {
        return store.select("Revisions", r -> r.get("dDocName").equals(docName)).stream()
            .sorted(Comparator.comparing((Map<String, String> r) -> Integer.parseInt(r.get("dRevisionID"))).reversed())
            .collect(Collectors.toList());
    }

    /** The latest revision of a content item, refused with -16 when there is none. */
    Map<String, String> latest(String docName) throws Refusal {
        List<Map<String, String>> revisions = revisions(docName);
        if (revisions.isEmpty()) {
            throw new Refusal(-16, "The content item " + docName + " does not exist.");
        }
        return revisions.get(0);
    }

    Map<String, String> revision(String dID) throws Refusal {
        Map<String, String> revision = store.first("Revisions", r -> r.get("dID").equals(dID));
        if (revision == null) {
            throw new Refusal(-16, "The revision " + dID + " does not exist.");
        }
        return revision;
    }

    /** The latest revision of a document the user can see; -18 when it is missing or hidden from the user. */
    private Map<String, String> visible(String docName, Request request) throws Exception {
        List<Map<String, String>> revisions = revisions(docName);
        if (revisions.isEmpty() || !"doc".equals(revisions.get(0).get("kind"))
            || !store.permissions(revisions.get(0).get(APP), request).get("read")) {
            throw new Refusal(-18, "The user " + request.user + " cannot access the content item " + docName + ".");
        }
        return revisions.get(0);
    }

    Map<String, Boolean> permissions(Map<String, String> document, Request request) throws Exception {
        return store.permissions(document.get(APP), request);
    }

    private Map<String, String> supporting(String parent, String key) {
        return store.first("Revisions", r -> "support".equals(r.get("kind")) && parent.equals(r.get(PARENT))
                                            && key.equalsIgnoreCase(r.get(SUPPORT_KEY)));
    }

    // --- content in -----------------------------------------------------------------------------

    /** Stages a chunk: a new staged file, or the next chunk of the staged file docDataLocation. */
    private void upload(Request request, Answer answer) throws Exception {
        File chunk = request.files.get("DocumentData");
        if (chunk == null || chunk.length() != Long.parseLong(request.need("docDataSize"))) {
            throw new Refusal(-50, "The uploaded data does not have the size docDataSize.");
        }
        String location = request.get("docDataLocation");
        if (location.isEmpty()) {
            location = File.createTempFile("staged", "." + request.get("dExtension"), store.uploads).getName();
        }
        ContentServer.append(chunk, staged(location));
        answer.put("docDataLocation", location);
    }

    private File staged(String location) throws Refusal {
        File file = new File(store.uploads, new File(location).getName());
        if (location.isEmpty() || !file.exists()) {
            throw new Refusal(-16, "No uploaded file is staged at '" + location + "'.");
        }
        return file;
    }

    /**
     * A new revision of docName from the request's check-in values and its staged primary file,
     * with the given earlier values underneath.
     */
    private Map<String, String> newRevision(Request request, String docName, int revision, Map<String, String> earlier,
                                            String kind) throws Exception {
        Map<String, String> row = earlier == null ? Store.row() : Store.copy(earlier);
        row.remove("dCheckoutUser");
        String dID = String.valueOf(store.next("dID"));
        String fileName = request.get("primaryFile").isEmpty() ? docName + "." + request.get("dExtension")
                                                               : request.get("primaryFile");
        for (String name : new String[] { "dDocTitle", "dDocType", "dSecurityGroup", "dDocAccount", "dExtension" }) {
            if (!request.get(name).isEmpty()) {
                row.put(name, request.get(name));
            }
        }
        String format = request.get("primaryFile:format");
        if (format.isEmpty()) {
            format = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        }
        String rule = request.get("xStorageRule").isEmpty() ? row.getOrDefault("xStorageRule", "DefaultFileStore")
                                                            : request.get("xStorageRule");
        if (store.first("StorageRules", r -> r.get("StorageRule").equals(rule)) == null) {
            throw new Refusal(-16, "The storage rule " + rule + " does not exist.");
        }
        File file = new File(store.vault, dID + "." + request.get("dExtension"));
        Files.move(staged(request.get("primaryFile:path")).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        row.putAll(Store.row("dID", dID, "dDocName", docName, "dRevisionID", String.valueOf(revision), "kind", kind,
                             "dRevLabel", request.get("dRevLabel").isEmpty() ? String.valueOf(revision) : request.get("dRevLabel"),
                             "dOriginalName", fileName, "dFormat", format == null ? "application/octet-stream" : format,
                             "dFileSize", String.valueOf(file.length()), "VaultFileSize", String.valueOf(file.length()),
                             "vaultFile", file.getName(), "dInDate", Store.now(), "xStorageRule", rule,
                             "dDocAuthor", request.get("dDocAuthor").isEmpty() ? request.user : request.get("dDocAuthor")));
        store.table("Revisions").add(row);
        return row;
    }

    /** Sets the metadata values of the request on the document: the system fields and its application's columns. */
    private void setValues(Map<String, String> row, Request request, String user) throws Refusal {
        Map<String, String> columns = applications.columns(row.get(APP));
        for (Map.Entry<String, String> local : request.binder.getLocalData().entrySet()) {
            String name = local.getKey();
            String value = local.getValue() == null ? "" : local.getValue().trim();
            if (SystemServices.SYSTEM_FIELDS.containsValue(name) && !name.equals(APP) || columns.containsKey(name)) {
                check(name, columns.getOrDefault(name, name.equals(CREATED) ? "DATE" : "STRING"), value);
                row.put(name, value);
            }
        }
        row.put(MODIFIER, user);
        row.put(MODIFIED, Store.now());
    }

    /** Refuses a value that is not of its column's type. */
    private static void check(String column, String type, String value) throws Refusal {
        try {
            if (!value.isEmpty() && type.equals("INT")) {
                Long.parseLong(value);
            } else if (!value.isEmpty() && type.startsWith("DECIMAL")) {
                new BigDecimal(value);
            } else if (!value.isEmpty() && type.equals("DATE")) {
                DataObjectEncodingUtils.decodeDate(value);
            }
        } catch (IllegalArgumentException e) {
            throw new Refusal(-1, "The value '" + value + "' of " + column + " is not of the type " + type + ".");
        }
    }

    private void checkinNew(Request request, Answer answer) throws Exception {
        String appId = request.need(APP);
        if (applications.find(appId) == null) {
            throw new Refusal(-16, "The application " + appId + " does not exist.");
        }
        store.check(appId, request, "write");
        String prefix = request.get("AutoNumberPrefix").isEmpty() ? SystemServices.AUTO_NUMBER_PREFIX
                                                                 : request.get("AutoNumberPrefix");
        String docName = prefix + String.format("%06d", store.next("docName"));
        Map<String, String> row = newRevision(request, docName, 1, Store.row(APP, appId), "doc");
        setValues(row, request, request.user);
        row.put(CREATED, Store.now());
        row.put(CREATOR, request.user);
        record(docName, request.user, "Checkin");
        answer.put("dDocName", docName);
        answer.put("dID", row.get("dID"));
    }

    private void checkinSel(Request request, Answer answer) throws Exception {
        Map<String, String> latest = visible(request.need("dDocName"), request);
        store.check(latest.get(APP), request, "write");
        if (!request.user.equals(latest.get("dCheckoutUser"))) {
            throw locked(latest, "The content item must be checked out by " + request.user + " to check in a revision.");
        }
        latest.remove("dCheckoutUser");
        Map<String, String> row = newRevision(request, latest.get("dDocName"),
                                              Integer.parseInt(latest.get("dRevisionID")) + 1, latest, "doc");
        setValues(row, request, request.user);
        record(row.get("dDocName"), request.user, "Checkin");
        answer.put("dDocName", row.get("dDocName"));
        answer.put("dID", row.get("dID"));
    }

    private void updateDocInfo(Request request, Answer answer) throws Exception {
        Map<String, String> latest = visible(request.need("dDocName"), request);
        store.check(latest.get(APP), request, "write");
        if (latest.containsKey("dCheckoutUser") && !request.user.equals(latest.get("dCheckoutUser"))) {
            throw locked(latest, "The content item is checked out by " + latest.get("dCheckoutUser") + ".");
        }
        Map<String, String> row = revision(request.need("dID"));
        if (!row.get("dDocName").equals(latest.get("dDocName"))) {
            throw new Refusal(-16, "The revision " + row.get("dID") + " is not one of " + latest.get("dDocName") + ".");
        }
        setValues(row, request, request.user);
        for (String name : new String[] { "dSecurityGroup", "dDocAccount" }) {
            if (!request.get(name).isEmpty()) {
                row.put(name, request.get(name));
            }
        }
        record(row.get("dDocName"), request.user, "Update");
        answer.put("dDocName", row.get("dDocName"));
        answer.put("dID", row.get("dID"));
    }

    private static Refusal locked(Map<String, String> latest, String message) {
        return new Refusal(-901, message).with("dCheckoutUser", latest.getOrDefault("dCheckoutUser", ""));
    }

    static String nextLabel(String label) {
        int digits = label.length();
        while (digits > 0 && Character.isDigit(label.charAt(digits - 1))) {
            digits--;
        }
        return digits == label.length() ? label + "2"
                                        : label.substring(0, digits) + (Long.parseLong(label.substring(digits)) + 1);
    }

    // --- content out ----------------------------------------------------------------------------

    private void docInfo(Request request, Answer answer) throws Exception {
        // Read access is not checked here, so any user gets the item's information; the content
        // server's DOC_INFO_BY_NAME refuses a user who has no read access to the item's security
        // group.
        List<Map<String, String>> revisions = revisions(request.need("dDocName"));
        Map<String, String> latest = latest(request.get("dDocName"));
        DataResultSet info = answer.resultSet("DOC_INFO", fields(latest.get(APP), false));
        Answer.addRow(info, latest);
        DataResultSet history = answer.resultSet("REVISION_HISTORY", "dID", "dDocName", "dRevisionID:INT", "dRevLabel",
                                                 "dInDate:DATE");
        revisions.forEach(r -> Answer.addRow(history, r));
    }

    /** The typed fields of document rows of an application, with the permission flags when asked. */
    List<DataResultSet.Field> fields(String appId, boolean withPermissions) {
        List<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>();
        for (String field : DOCUMENT_FIELDS) {
            fields.add(Answer.field(field));
        }
        if (appId != null) {
            applications.columns(appId).forEach((column, type) -> fields.add(Answer.field(column + ":" + type)));
        }
        if (withPermissions) {
            for (String permission : Store.PERMISSIONS) {
                fields.add(Answer.field(flag(permission)));
            }
        }
        return fields;
    }

    static String flag(String permission) {
        return "Ipm" + Character.toUpperCase(permission.charAt(0)) + permission.substring(1);
    }

    /** A document row as the user sees it: with its lock, whether it is the latest, and the user's permissions. */
    Map<String, String> view(Map<String, String> revision, Request request) throws Exception {
        Map<String, String> row = Store.copy(revision);
        Map<String, String> latest = latest(revision.get("dDocName"));
        row.put("dCheckoutUser", latest.getOrDefault("dCheckoutUser", ""));
        row.put("IPMSYS_IS_LATEST", latest == revision ? "1" : "0");
        Map<String, Boolean> granted = permissions(revision, request);
        granted.forEach((permission, value) -> row.put(flag(permission), value ? "1" : "0"));
        return row;
    }

    private void getDocuments(Request request, Answer answer) throws Exception {
        DataResultSet documents = answer.resultSet("DOCUMENTS", "rsName", "IpmDocId");
        int n = 0;
        for (DataObject wanted : request.rows("DOCUMENTS")) {
            String rsName = "";
            List<Map<String, String>> revisions = revisions(wanted.get("dDocName"));
            String version = wanted.get("dRevisionID");
            Map<String, String> revision = revisions.stream().filter(r -> "doc".equals(r.get("kind"))
                && ("-1".equals(version) || r.get("dRevisionID").equals(version))).findFirst().orElse(null);
            if (revision != null && permissions(revision, request).get("read")) {
                rsName = "DOC_" + (++n);
                DataResultSet rs = answer.resultSet(rsName, fields(revision.get(APP), true));
                Answer.addRow(rs, view(revision, request));
            }
            Answer.addRow(documents, rsName, wanted.get("IpmDocId"));
        }
    }

    /**
     * Read access to the revision is not checked in this stub; the content server's GET_FILE
     * refuses a user who has no read access to the item's security group.
     */
    private void getFile(Request request, Answer answer) throws Exception {
        Map<String, String> revision = request.get("dID").isEmpty() ? latest(request.need("dDocName"))
                                                                   : revision(request.get("dID"));
        String rendition = request.get("Rendition");
        answer.fileName = revision.get("dOriginalName");
        answer.file = new File(store.vault, revision.get("vaultFile"));
        if (rendition.equals("annotationRendition")) {
            if (!revision.containsKey("rendition")) {
                throw new Refusal(-16, "The revision " + revision.get("dID") + " has no rendition " + rendition + ".");
            }
            answer.file = new File(store.vault, revision.get("rendition"));
        } else if (rendition.startsWith("Sup") && !rendition.substring(3).equalsIgnoreCase(revision.get(SUPPORT_KEY))) {
            throw new Refusal(-16, "The revision " + revision.get("dID") + " has no rendition " + rendition + ".");
        }
    }

    private void batchDocument(Request request, Answer answer) throws Exception {
        String appId = request.need("ipmAppId");
        for (Map<String, String> row : store.select("Revisions", r -> "doc".equals(r.get("kind")) && appId.equals(r.get(APP))
                                                    && request.get("batchId").equals(r.get(BATCH_ID))
                                                    && request.get("batchSeq").equals(r.get(BATCH_SEQ)))) {
            answer.put("dDocName", row.get("dDocName"));
            answer.put("ipmImagingAppId", applications.find(appId).get("imagingId"));
        }
    }

    // --- lock, delete, move ---------------------------------------------------------------------

    private void lock(Request request, Answer answer) throws Exception {
        Map<String, String> latest = visible(request.need("dDocName"), request);
        store.check(latest.get(APP), request, "write");
        if (latest.containsKey("dCheckoutUser") && !request.user.equals(latest.get("dCheckoutUser"))) {
            throw locked(latest, "The content item is checked out by " + latest.get("dCheckoutUser") + ".");
        }
        latest.put("dCheckoutUser", request.user);
    }

    /** Unlocks a document locked by the user; the service users (the lock administrator's way) unlock any. */
    private void unlock(Request request, Answer answer) throws Exception {
        Map<String, String> latest = latest(request.need("dDocName"));
        if (!request.isServiceUser()) {
            latest = visible(request.get("dDocName"), request);
        }
        if (!latest.containsKey("dCheckoutUser")) {
            throw new Refusal(-903, "The content item " + latest.get("dDocName") + " is not checked out.");
        }
        if (!request.isServiceUser() && !request.user.equals(latest.get("dCheckoutUser"))) {
            throw locked(latest, "The content item is checked out by " + latest.get("dCheckoutUser") + ".");
        }
        latest.remove("dCheckoutUser");
    }

    private void delete(Request request, Answer answer) throws Exception {
        List<String> docNames = new ArrayList<String>();
        for (DataObject wanted : request.rows("DeletedDocIds")) {
            Map<String, String> latest = visible(wanted.get("dDocName"), request);
            store.check(latest.get(APP), request, "delete");
            if (latest.containsKey("dCheckoutUser") && !request.user.equals(latest.get("dCheckoutUser"))) {
                throw locked(latest, "The content item is checked out by " + latest.get("dCheckoutUser") + ".");
            }
            docNames.add(latest.get("dDocName"));
        }
        for (String docName : docNames) {
            for (Map<String, String> row : store.select("Revisions", r -> docName.equals(r.get("dDocName"))
                                                                          || docName.equals(r.get(PARENT)))) {
                remove(row);
            }
            store.table("History").removeIf(h -> h.get("IpmDocName").equals(docName));
        }
    }

    private void remove(Map<String, String> revision) {
        store.table("Revisions").remove(revision);
        new File(store.vault, revision.get("vaultFile")).delete();
        if (revision.containsKey("rendition")) {
            new File(store.vault, revision.get("rendition")).delete();
        }
    }

    /** Moves a document, every revision, into another application with the given values of its fields. */
    private void move(Request request, Answer answer) throws Exception {
        Map<String, String> latest = visible(request.need("dDocName"), request);
        Map<String, String> source = applications.find(latest.get(APP));
        Map<String, String> target = applications.find(request.need("ipmAppId"));
        if (target == null || !request.need("ipmAppIdFrom").equals(source.get("imagingId"))) {
            throw new Refusal(-16, "The document " + latest.get("dDocName") + " cannot move from application "
                                   + request.get("ipmAppIdFrom") + " to " + request.get("ipmAppId") + ".");
        }
        store.check(source.get("appId"), request, "delete");
        store.check(target.get("appId"), request, "write");
        if (latest.containsKey("dCheckoutUser") && !request.user.equals(latest.get("dCheckoutUser"))) {
            throw locked(latest, "The content item is checked out by " + latest.get("dCheckoutUser") + ".");
        }
        for (Map<String, String> row : revisions(latest.get("dDocName"))) {
            row.keySet().removeIf(name -> name.startsWith("xIPM_APP_"));
            row.put(APP, target.get("appId"));
            row.put("dSecurityGroup", target.get("securityGroup"));
            setValues(row, request, request.user);
        }
        record(latest.get("dDocName"), request.user, "Document_Move");
        answer.put("dDocName", latest.get("dDocName"));
    }

    // --- supporting content, annotations --------------------------------------------------------

    private void createSupporting(Request request, Answer answer) throws Exception {
        String parent = latest(request.need("ipmParentName")).get("dDocName");
        String key = request.need("supportkey");
        if (supporting(parent, key) != null) {
            throw new Refusal(-17, "The document " + parent + " already has the supporting content " + key + ".");
        }
        Map<String, String> row = newRevision(request, "IPMSC" + String.format("%06d", store.next("docName")), 1, null,
                                              "support");
        row.put(PARENT, parent);
        row.put(SUPPORT_KEY, key);
        answer.put("dID", row.get("dID"));
    }

    /**
     * The annotations of a document revision (the latest, or ipmParentVersion): the newest
     * annotation revision stored for it or for an earlier revision.
     */
    private void annotationInfo(Request request, Answer answer) throws Exception {
        Map<String, String> parent = parentRevision(request);
        DataResultSet info = answer.resultSet("DOC_INFO_PARENT", fields(parent.get(APP), false));
        Answer.addRow(info, parent);
        Map<String, String> annotations = annotations(parent);
        answer.put("ipmParentId", parent.get("dID"));
        answer.put("dID", annotations == null ? "" : annotations.get("dID"));
        answer.put("dDocName", annotations == null ? "" : annotations.get("dDocName"));
        answer.put("hasRedaction", annotations != null && "1".equals(annotations.get(REDACTION)) ? "1" : "0");
    }

    private Map<String, String> parentRevision(Request request) throws Refusal {
        String version = request.get("ipmParentVersion");
        for (Map<String, String> revision : revisions(request.need("ipmParentName"))) {
            if ("doc".equals(revision.get("kind")) && (version.isEmpty() || version.equals(revision.get("dRevisionID")))) {
                return revision;
            }
        }
        throw new Refusal(-16, "The document " + request.get("ipmParentName") + " has no revision '" + version + "'.");
    }

    private Map<String, String> annotations(Map<String, String> parent) {
        int version = Integer.parseInt(parent.get("dRevisionID"));
        return store.select("Revisions", r -> "annot".equals(r.get("kind")) && parent.get("dDocName").equals(r.get(PARENT))
                                              && Integer.parseInt(r.get("parentRev")) <= version).stream()
            .max(Comparator.comparing((Map<String, String> r) -> Integer.parseInt(r.get("dRevisionID")))).orElse(null);
    }

    /**
     * Stores annotations for the latest revision of a document as a new revision of its annotation
     * item. The file comes in the format the program writes; the rendition the viewer reads is made
     * from it (AnnotationFormat).
     */
    private void storeAnnotations(Request request, Answer answer) throws Exception {
        Map<String, String> parent = parentRevision(request);
        Map<String, String> earlier = store.select("Revisions", r -> "annot".equals(r.get("kind"))
                                                   && parent.get("dDocName").equals(r.get(PARENT))).stream()
            .max(Comparator.comparing((Map<String, String> r) -> Integer.parseInt(r.get("dRevisionID")))).orElse(null);
        String docName = earlier != null ? earlier.get("dDocName") : "IPMAN" + String.format("%06d", store.next("docName"));
        Map<String, String> row = newRevision(request, docName,
                                              earlier == null ? 1 : Integer.parseInt(earlier.get("dRevisionID")) + 1,
                                              null, "annot");
        row.put(PARENT, parent.get("dDocName"));
        row.put("parentRev", parent.get("dRevisionID"));
        row.put(REDACTION, request.get(REDACTION));
        File rendition = new File(store.vault, row.get("dID") + ".rendition.xml");
        AnnotationFormat.convert(new File(store.vault, row.get("vaultFile")), rendition);
        row.put("rendition", rendition.getName());
        record(parent.get("dDocName"), request.need("ipmUser"), "Annotation Modified");
    }

    // --- history --------------------------------------------------------------------------------

    private void record(String docName, String user, String action) {
        store.table("History").add(Store.row("IpmDocName", docName, "IpmUserName", user, "IpmEventDate", Store.now(),
                                             "IpmAction", action));
    }

    private void history(Request request, Answer answer) throws Exception {
        String docName = visible(request.need("documentName"), request).get("dDocName");
        DataResultSet rs = answer.resultSet("DOC_HISTORY", "IpmDocName", "IpmUserName", "IpmEventDate:DATE", "IpmAction");
        store.select("History", h -> h.get("IpmDocName").equals(docName)).forEach(h -> Answer.addRow(rs, h));
    }
}
