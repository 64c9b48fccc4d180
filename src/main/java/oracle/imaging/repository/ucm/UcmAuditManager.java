package oracle.imaging.repository.ucm;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.AuditSearchOptions;
import oracle.imaging.repository.RepositoryAuditManager;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataBinderImpl;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Logs and retrieves audit events in the UCM repository.
 */
public class UcmAuditManager extends RepositoryAuditManager {

    public static final String UCM_RESULT_SET = "UCM_RESULT_SET";
    private static final String COLON = ":";

    /**
     * Both maps are static, yet they are filled in the constructor, so every new instance puts the
     * same pairs into them again.
     */
    private static final Map<String, AuditEvent.Type> EVENT_CROSS_REFERENCE =
        new HashMap<String, AuditEvent.Type>();
    private static final Map<AuditEvent.Type, String> ACTION_CROSS_REFERENCE =
        new HashMap<AuditEvent.Type, String>();

    /** This variable is used to determine the very first version of a
     * document and set the action for that event to be DOCUMENT_CREATE */
    private boolean firstVersion;

    /**
     * UcmAuditManager constructor
     */
    public UcmAuditManager(Connection.Details connectionDetails) {
        super(connectionDetails);

        // Display text from the repository is mapped to an event type; a few types are stored
        // under their enum name instead of a text label.
        EVENT_CROSS_REFERENCE.put("Annotation Modified", AuditEvent.Type.ANNOTATION_MODIFIED);
        EVENT_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_COPY.name(), AuditEvent.Type.DOCUMENT_COPY);
        EVENT_CROSS_REFERENCE.put("Delete Revision", AuditEvent.Type.DOCUMENT_DELETE);
        EVENT_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_MIGRATE.name(), AuditEvent.Type.DOCUMENT_MIGRATE);
        EVENT_CROSS_REFERENCE.put("Update", AuditEvent.Type.DOCUMENT_MODIFY_METADATA);
        EVENT_CROSS_REFERENCE.put("Document_Move", AuditEvent.Type.DOCUMENT_MOVE);
        EVENT_CROSS_REFERENCE.put("Content Access", AuditEvent.Type.DOCUMENT_RETRIEVE);
        EVENT_CROSS_REFERENCE.put("Checkin", AuditEvent.Type.DOCUMENT_VERSION);
        EVENT_CROSS_REFERENCE.put("WF Inject", AuditEvent.Type.WORKFLOW_INJECT);


        // This map is the inverse of EVENT_CROSS_REFERENCE and must stay in step with it, or
        // logged actions would not map back to the same types on retrieval.
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.ANNOTATION_MODIFIED, "Annotation Modified");
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_COPY, AuditEvent.Type.DOCUMENT_COPY.name());
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_DELETE, "Delete Revision");
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_MIGRATE, AuditEvent.Type.DOCUMENT_MIGRATE.name());
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_MODIFY_METADATA, "Update");
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_MOVE, "Document_Move");
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_RETRIEVE, "Content Access");
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.DOCUMENT_VERSION, "Checkin");
        ACTION_CROSS_REFERENCE.put(AuditEvent.Type.WORKFLOW_INJECT, "WF Inject");

        // Set again at the start of each history read, so the first Checkin row of each read is
        // reported as DOCUMENT_CREATE and later Checkin rows of that read as DOCUMENT_VERSION.
        this.firstVersion = true;
    }

    /**
     * Logs an audit event for the documents described in the given result set.
     * 
     * @param action  Audit event action
     * @param docInfoDataResultSet  Document Info result set
     *
     * @exception ImagingException
     */
    public void logAuditEvent(String action, DataResultSet docInfoDataResultSet) throws ImagingException {

        Map<String, String> serviceParams = UcmRequest.createServiceParams();
        serviceParams.put("ipmAction", action);
        serviceParams.put("ipmUser", SessionContext.getUser().getName());

        // Create the request
        UcmRequest request = UcmRequest.createRequestForAdmin(getConnectionDetails(),
                                                              "IPM_LOG_AUDIT_EVENT",
                                                              serviceParams);

        DataBinder requestDataBinder = new DataBinderImpl();
        // The caller's result set is sent under the DOC_INFO name, which the IPM_LOG_AUDIT_EVENT
        // service reads the documents from.
        requestDataBinder.addResultSet("DOC_INFO", docInfoDataResultSet);
        request.setDataBinder(requestDataBinder);

        try {
            // fire the IPM_LOG_AUDIT_EVENT service
            request.makeServiceCall();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        }
    }

    /**
     * Logs an auditable event against the document named by the event's
     * first parameter.
     *
     * @param auditEvent The auditEvent that needs to be added to the database
     */
    @Override
    public void logAuditableEvent(AuditEvent auditEvent) throws ImagingException {

        Map<String, String> serviceParams = UcmRequest.createServiceParams();

        // A type with no entry in the map yields a null action, and that null is still put in the
        // parameters.
        String action = ACTION_CROSS_REFERENCE.get(auditEvent.getType());

        // Set the parameters for the UCM call
        serviceParams.put("ipmAction",
                          action);
        // The event's first parameter is taken as the repository document name.
        serviceParams.put("dDocName",
                          auditEvent.getParam1());
        serviceParams.put("ipmUser",
                          SessionContext.getUser().getName());

        // Create the request
        UcmRequest request =
            UcmRequest.createRequestForAdmin(getConnectionDetails(),
                                             "IPM_LOG_AUDIT_EVENT_BY_DOCNAME",
                                             serviceParams);

        try {
            // Fire the IPM_LOG_AUDIT_EVENT_BY_DOCNAME service
            request.makeServiceCall();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        }
    }


    /**
     * Retrieves the audit history of a document.
     *
     * @param options Specify mandatory and optional parameters to
     * do the query for audit history of the document
     *
     * @return List of audit event objects
     */
    @Override
    public List<AuditEvent> retrieveAuditHistory(AuditSearchOptions options) throws ImagingException {

        List<AuditEvent> auditEvents = new ArrayList<AuditEvent>();

        try {

            Map<String, String> parameters = UcmRequest.createServiceParams();

            // set document name
            parameters.put("documentName", options.getDocumentName());

            // Construct the request

            String userName = SessionContext.getUser().getName();
            String userTenant = SessionContext.getUser().getTenantName();

            UcmRequest request = new UcmRequest(getConnectionDetails(),
                                                userName, userTenant,
                           "IPM_DOCUMENT_HISTORY" ,
                                                parameters);

            // Fire the retrieve document history service
            UcmResponse response = request.makeServiceCall();
            UcmResponse.RecordSet auditRecords = response.getRecordSet("DOC_HISTORY");
            auditEvents = this.getAuditEvents(auditRecords, options.getAppId(), options.getTitle());
        } catch (ServiceException e) {
            // Service failures are reported as TCM-11002, and date parse failures as TCM-04033.
            throw new ImagingException(SessionContext.getUserLocale(),
                                       e, "TCM-11002", new String[] { "" });
        } catch (ParseException pe) {
            throw new ImagingException(SessionContext.getUserLocale(),
                                       "TCM-04033", new String[]{});
        }

        return auditEvents;
    }

    /**
     * Parse the result in the record set and place the data in
     * AuditEvent objects
     *
     * @param eventRecordSet Contains the records for the audit events
     * @param appId application id of the document
     * @param name name of the document
     *
     * @return List of audit event objects
     */
    private List<AuditEvent> getAuditEvents(UcmResponse.RecordSet eventRecordSet, long appId, String name)
    throws ParseException {
        List<AuditEvent> auditEvents = new ArrayList<AuditEvent>();

        this.firstVersion = true;
        if (eventRecordSet != null) {
            Map<String, Integer> columns = eventRecordSet.getColumns();

            // Missing columns make intValue throw on null, so the record set must carry all four
            // columns.
            int docNameIndex = columns.get("IpmDocName").intValue();
            int userNameIndex = columns.get("IpmUserName").intValue();
            int eventDateIndex = columns.get("IpmEventDate").intValue();
            String ipmActionString = "IpmAction";
            int actionIndex =  columns.get(ipmActionString).intValue();
            List<List<Object>> rows = eventRecordSet.getRows();
            for (List<Object> row : rows) {
                /* The action column may carry extra audit info after a colon;
                 * only the text before the first colon is the action.
                 */
                String action = extractAction((String)row.get(actionIndex));
                String userName = (String)row.get(userNameIndex);

                // remove events that should not be seen (IPM_SystemServiceUser)
                if (this.isAuditableEvent(action, userName)) {
                    AuditEvent auditEvent = new AuditEvent();

                    List<AuditEvent.Property> auditEventProperties = new ArrayList<AuditEvent.Property>();

                     auditEventProperties.add(new AuditEvent.Property(AuditEvent.PropertyKey.ID,
                                                                     UcmDocUtils.getDocumentId((String)row.get(docNameIndex), appId)));

                    auditEventProperties.add(new AuditEvent.Property(AuditEvent.PropertyKey.NAME,
                                                                     name));

                    auditEvent.setProperties(auditEventProperties);
                    auditEvent.setUserName(userName);  // IPM_User

                    // The date cell is cast straight to Date, so the record set must hold Date
                    // objects in this column.
                    auditEvent.setDate((Date)row.get(eventDateIndex));

                    // Must run only for rows that pass the filter, since getEventType changes the
                    // firstVersion flag.
                    AuditEvent.Type eventType = getEventType(action);
                    auditEvent.setType(eventType);

                    auditEvents.add(auditEvent);
                }
            }
        }
        return auditEvents;
    }

    private AuditEvent.Type getEventType(String action){
        AuditEvent.Type type = EVENT_CROSS_REFERENCE.get(action);
        // The first Checkin seen replaces DOCUMENT_VERSION with DOCUMENT_CREATE, which assumes the
        // rows come oldest first.
        if (this.firstVersion && ("Checkin".equals(action))){
            type = AuditEvent.Type.DOCUMENT_CREATE;
            this.firstVersion = false;
        }

        return type;
    }

    private String extractAction(String actionText){
        int colonIndex = -1;
        // A null action text becomes the empty string, which no map key matches, so such rows are
        // filtered out.
        String action = "";
        if (actionText != null) {
            // Remove any audit info after the first ':'
            action = actionText;
            colonIndex = actionText.indexOf(COLON);
            // Uses > 0 rather than >= 0, so a text starting with a colon is kept whole; for
            // example "Checkin:rev2" gives "Checkin".
            if (colonIndex > 0) {
                action = actionText.substring(0, colonIndex);
            }
        }

        return action;
    }

    //filter out internal events
    private boolean isAuditableEvent(String action, String username){
           // User names are compared ignoring case.
           return EVENT_CROSS_REFERENCE.containsKey(action) && !"IPM_SystemServiceUser".equalsIgnoreCase(username) &&
               !"FUSION_APPS_IPM_UCM_SYSTEM_APPID".equalsIgnoreCase(username);
    }


}
