/*
 * Implements the management operations behind a set of WLST commands for an imaging server, each
 * turning a request into calls on imaging services and returning plain strings or counts.
 * Workflow-fault operations list faults through a new BpelFaultManager and then count, print,
 * resubmit or clear them. Definition and connection operations log in through ServicesFactory with
 * a fresh user token on each call, then read connection or export files and create, modify,
 * preview or import what they describe. No state is shared between calls except the logger.
 * Checked failures are logged at SEVERE and rethrown as MBeanException carrying only the message.
 */
package oracle.imaging.config;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.management.MBeanException;
import javax.xml.bind.JAXBException;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.Sensor;
import oracle.dms.spy.TreeNode;
import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.Definition;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.ImportData;
import oracle.imaging.ImportExportService;
import oracle.imaging.ImportSummary;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchService;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.UserToken;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.WlstUserToken;
import oracle.imaging.bpel.BpelFaultData;
import oracle.imaging.bpel.BpelFaultManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.importexport.ConnectionFile;
import oracle.imaging.importexport.ExportFile;
import oracle.imaging.importexport.ImportExportUtils;
import oracle.imaging.importexport.ImportParameters;
import oracle.imaging.importexport.ImportSecurityOption;

public class IPMSystemCmd implements IPMSystemCmdMBean {
    /**
     * Every catch block in this class logs here before rethrowing, so the full stack trace is kept
     * in the server log while the JMX caller gets only the message text.
     */
    private IpmLogger logger = IpmLogger.getServiceLogger();
    
    /**
     * Grouping choices for sumIPMWorkflowFaults; each constant's name is also the prefix of every
     * result key built for that grouping.
     */
    private enum SummaryGroup {
        DATE,
        APPID,
        BATCHID
    }

    /**
     * Counts all workflow faults by date, application id or batch id and returns one "KEY
     * VALUE:count" string per group. For example, faults with application ids 5, 5 and 7 grouped
     * by "a" give "APPID 5:2" and "APPID 7:1". Results follow HashMap iteration order, so callers
     * must not rely on their order.
     */
    @Override
    public List<String> sumIPMWorkflowFaults(String group) throws MBeanException {
        try {
            SummaryGroup summaryGroup = null;
            
            if (group != null) {
                // The group matches a constant case-insensitively by full name or first letter:
                // "date" or "d" gives DATE, "appid" or "a" gives APPID, "batchid" or "b" gives
                // BATCHID. The first letters are distinct, so at most one constant can match.
                for (SummaryGroup sgIter : SummaryGroup.values()) {
                    String sgIterStr = sgIter.toString();
                    
                    if (group.equalsIgnoreCase(sgIterStr) ||
                        group.equalsIgnoreCase(sgIterStr.substring(0,1))) {
                        
                        summaryGroup = sgIter;
                        break;
                    }
                }
            }
        
            // A null or unmatched group ends here. IllegalArgumentException is unchecked and is
            // not caught by the ImagingException handler, so it reaches the caller unwrapped.
            if (summaryGroup == null) {
                throw new IllegalArgumentException("Invalid group parameter");
            }
        
            BpelFaultManager bpelFaultManager = new BpelFaultManager();
            // All five filters are null, so no date range, application, batch or document
            // restricts the listing and every fault is counted.
            List<BpelFaultData> results = bpelFaultManager.listFaults(null, null, null, null, null);

            String groupKey = null;
            // The fixed pattern and Locale.US make DATE keys independent of the server locale and
            // drop the time of day, so faults from the same calendar day share one key.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Map<String, Long> resultMap = new HashMap<String, Long>();
            for (BpelFaultData bfd : results) {
                switch (summaryGroup) {
                    case DATE:
                        groupKey = summaryGroup.toString() + " " + dateFormat.format(bfd.getFaultDate());
                        break;
                    case APPID:
                        groupKey = summaryGroup.toString() + " " + String.valueOf(bfd.getAppId());
                        break;
                    case BATCHID:
                        groupKey = summaryGroup.toString() + " " + String.valueOf(bfd.getBatchId());
                        break;
                }
                
                // The first fault in a group stores 1 and each later fault adds one to the stored
                // count.
                if (resultMap.containsKey(groupKey)) {
                    Long count = resultMap.get(groupKey);
                    resultMap.put(groupKey, count + 1);
                } else {
                    resultMap.put(groupKey, (long) 1);
                }
            }
            
            List<String> resultList = new ArrayList<String>();
            for (String key : resultMap.keySet()) {
                resultList.add(key + ":" + resultMap.get(key));
            }
            
            return resultList;
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST sumIPMWorkflowFaults : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }
    
    /**
     * Lists faults matching the optional date range, application and batch filters, passed to
     * listFaults unchanged with no document filter. Each entry is a header line with the document,
     * application and batch ids and the fault date, followed by the fault message.
     */
    @Override
    public List<String> listIPMWorkflowFaults(String startDate, String endDate, Long applicationId, Long batchId) throws MBeanException {
        try {
            BpelFaultManager bpelFaultManager = new BpelFaultManager();
            List<BpelFaultData> results = bpelFaultManager.listFaults(startDate, endDate, applicationId, batchId, null);

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            List<String> resultList = new ArrayList<String>();
            for (BpelFaultData bfd : results) {
                StringBuilder result = new StringBuilder();
                result.append("DocumentId=").append(bfd.getDocId()).append(" ");
                result.append("ApplicationId=").append(String.valueOf(bfd.getAppId())).append(" ");
                result.append("BatchId=").append(String.valueOf(bfd.getBatchId())).append(" ");
                result.append("Date=").append(dateFormat.format(bfd.getFaultDate())).append(" ");
                // The newline separates the header from the message, so each entry spans at least
                // two lines and its header ends with a trailing space.
                result.append("\n");
                result.append(bfd.getFaultMessage());
                
                resultList.add(result.toString());
            }
            return resultList;
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST listIPMWorkflowFaults : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }
    
    /**
     * Resubmits every fault matching the filters and returns how many were listed. If a
     * resubmission throws ImagingException, the loop stops and the caller gets an MBeanException
     * instead of a count.
     */
    @Override
    public Long repairIPMWorkflowFaults(String startDate, String endDate, Long applicationId, Long batchId) throws MBeanException {
        try {

            BpelFaultManager bpelFaultManager = new BpelFaultManager();
            List<BpelFaultData> faults = bpelFaultManager.listFaults(startDate, endDate, applicationId, batchId, null);
            for (BpelFaultData bfd : faults) {
                bpelFaultManager.resubmitFault(bfd);
            }
            return (long) faults.size();
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST repairIPMWorkflowFaults : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }

    /**
     * Processes document ids one at a time, listing faults only by document id, resubmitting each
     * fault and summing the counts. For example, ids with two faults and zero faults return 2. A
     * null array makes the for-each throw NullPointerException, which is not caught here.
     */
    @Override
    public Long repairIPMWorkflowFaultsByDocId(String[] docIds) throws MBeanException {
        try {
            Long totalFaults = 0L;
            BpelFaultManager bpelFaultManager = new BpelFaultManager();
            for (String docId:docIds) {
                List<BpelFaultData> faults = bpelFaultManager.listFaults(null, null, null, null, docId);
                for (BpelFaultData bfd : faults) {
                    bpelFaultManager.resubmitFault(bfd);            
                }
                // The size is added only after all of that id's faults are resubmitted, so the
                // total covers ids that were fully processed.
                totalFaults += faults.size();
            }
             return totalFaults;
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST repairIPMWorkflowFaultsByDocId : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }
    
    /**
     * Clears every fault matching the filters and returns the document id of each cleared fault in
     * listing order. A document with several faults appears once per fault.
     */
    @Override
    public List<String> clearIPMWorkflowFaults(String startDate, String endDate, Long applicationId, Long batchId) throws MBeanException {
        try {
            BpelFaultManager bpelFaultManager = new BpelFaultManager();
            List<String> results = new ArrayList<String>();
            List<BpelFaultData> faults = bpelFaultManager.listFaults(startDate, endDate, applicationId, batchId, null);
            for (BpelFaultData bfd : faults) {
                bpelFaultManager.clearFault(bfd);
                results.add(bfd.getDocId());
            }
            return results;
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST clearIPMWorkflowFaults : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }
    
    /**
     * Clears faults per document id and returns one document id per cleared fault. Ids with no
     * faults add nothing to the result, so its length can differ from docIds.length.
     */
    @Override
    public List<String> clearIPMWorkflowFaultsByDocId(String[] docIds) throws MBeanException {
        try {
            BpelFaultManager bpelFaultManager = new BpelFaultManager();
            List<String> results = new ArrayList<String>();
            for (String docId:docIds) {
                List<BpelFaultData> faults = bpelFaultManager.listFaults(null, null, null, null, docId);
                for (BpelFaultData bfd : faults) {
                    bpelFaultManager.clearFault(bfd);
                    results.add(bfd.getDocId());
                }
            }
            return results;
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST clearIPMWorkflowFaultsByDocId : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }
    
    /**
     * Logs in as the WLST user in the given locale and returns the names of the applications,
     * searches or inputs that user can view, sorted by name. defType is matched case-insensitively
     * in singular or plural form. Any other value leaves the list empty, so the result is empty
     * rather than an error.
     */
    @Override
    public List<String> listIPMDefinitions(String defType, Locale locale) throws MBeanException {
        try {
            UserToken userToken = new WlstUserToken();
            ServicesFactory servicesFactory = ServicesFactory.login(userToken, locale);

            List<NameId> systemdefs = new ArrayList<NameId>();
            if (defType.compareToIgnoreCase("applications") == 0 ||
                defType.compareToIgnoreCase("application") == 0) {
                ApplicationService service = servicesFactory.getApplicationService();
                systemdefs = service.listApplications(Application.Ability.VIEW);
            } else if (defType.compareToIgnoreCase("searches") == 0 ||
                       defType.compareToIgnoreCase("search") == 0) {
                SearchService service = servicesFactory.getSearchService();
                systemdefs = service.listSearches(Search.Ability.VIEW);
            } else if (defType.compareToIgnoreCase("inputs") == 0 ||
                       defType.compareToIgnoreCase("input") == 0) {
                InputService service = servicesFactory.getInputService();
                systemdefs = service.listInputs(Input.Ability.VIEW);
            }

            // Sorting uses NameId.NAME_COMPARATOR, so the returned names follow that comparator's
            // order, not the order the service returned.
            Collections.sort(systemdefs, NameId.NAME_COMPARATOR);

            List<String> results = new ArrayList<String>();
            for (NameId nameId : systemdefs) {
                results.add(nameId.getName());
            }

            return results;
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST listIPMDefinitions : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }

    /**
     * Declared by the interface and does nothing when called.
     */
    @Override
    @Deprecated
    public void refreshIPMSecurity() throws MBeanException {
        // empty implementation
    }

    /**
     * Reads a connection definition from a file, creates it as the agent user and returns the
     * localized CONNECTION_CREATED message filled with the new connection's name. Both arguments
     * are checked before any login or file access.
     */
    @Override
    public String createIPMConnection(String connectionFilePath, Locale locale) throws MBeanException {
        try {
            // These IllegalArgumentExceptions are not caught by any handler below and reach the
            // caller unwrapped.
            if (connectionFilePath == null || connectionFilePath.length() == 0) {
                throw new IllegalArgumentException("Invalid connectionFilePath parameter");
            }
            if (locale == null) {
                throw new IllegalArgumentException("Invalid locale parameter");
            }

            UserToken userToken = new AgentUserToken();
            // Login uses the server's default locale, while the returned message uses the caller's
            // locale. The cast requires login to return the in-process factory.
            InProcessServicesFactory servicesFactory = (InProcessServicesFactory) ServicesFactory.login(userToken, Locale.getDefault());
            // The T2P flag is set on the session before the connection service is obtained from
            // this factory.
            servicesFactory.getSessionData().setT2P(true);

            ConnectionFile connectionFile = ConnectionFile.getInstance(connectionFilePath);

            Connection connection = connectionFile.getConnection();

            ConnectionService connectionService = servicesFactory.getConnectionService();
            NameId conNameId = connectionService.createConnection(connection);

            ResourceBundle rb = ResourceBundle.getBundle("oracle.imaging.resources.ServerStrings", locale);
            MessageFormat mf = new MessageFormat(rb.getString("CONNECTION_CREATED"));

            // The {0} placeholder receives the name from the NameId that createConnection returns.
            return mf.format(new Object[] { conNameId.getName() });
        }
        catch (ValidationException e) {
            // If any validation error has code "VM-07004", the method returns the localized
            // CONNECTION_EXISTS message as a normal result instead of failing. Any other
            // validation failure is logged and rethrown.
            for (ValidationError validationError : e.getValidationErrors()) {
                if ("VM-07004".equals(validationError.getCode())) {
                    ResourceBundle rb = ResourceBundle.getBundle("oracle.imaging.resources.ServerStrings", locale);
                    MessageFormat mf = new MessageFormat(rb.getString("CONNECTION_EXISTS"));
                    // An empty argument array is passed, so no placeholder in CONNECTION_EXISTS is
                    // filled.
                    return mf.format(new Object[0]);
                }
            }
            logger.log(Level.SEVERE, "Exception in WLST createIPMConnection : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST createIPMConnection : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Exception in WLST createIPMConnection : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        catch (JAXBException e) {
            // When JAXB supplies a linked exception, its message is reported as the more specific
            // cause. The JAXBException itself stays as both the logged throwable and the
            // MBeanException cause.
            Throwable reportEx = (e.getLinkedException() == null) ? e : e.getLinkedException();
            logger.log(Level.SEVERE, "Exception in WLST createIPMConnection : " + reportEx.getMessage(), e);
            throw new MBeanException(e, reportEx.getMessage());
        }
    }

    /**
     * Reads a connection from a file and modifies the existing one with every section, then
     * returns CONNECTION_MODIFIED filled with the connection name from the file. Arguments, login
     * and the T2P flag are handled as in createIPMConnection.
     */
    @Override
    public String modifyIPMConnection(String connectionFilePath, Locale locale) throws MBeanException {
        try {
            if (connectionFilePath == null || connectionFilePath.length() == 0) {
                throw new IllegalArgumentException("Invalid connectionFilePath parameter");
            }
            if (locale == null) {
                throw new IllegalArgumentException("Invalid locale parameter");
            }

            UserToken userToken = new AgentUserToken();
            InProcessServicesFactory servicesFactory = (InProcessServicesFactory) ServicesFactory.login(userToken, Locale.getDefault());
            servicesFactory.getSessionData().setT2P(true);

            ConnectionFile connectionFile = ConnectionFile.getInstance(connectionFilePath);

            Connection connection = connectionFile.getConnection();
            
            // In Fusion Apps mode a WORKFLOW connection is looked up by name
            
            if (connection.getProperties().getType() == Connection.ConnectionType.WORKFLOW ) {
                // The id is reset only for WORKFLOW connections in Fusion Apps mode; all other
                // cases keep the id read from the file.
                if (ServerInfo.isFusionAppsMode()) {
                    logger.fine("Setting WORKFLOW connection id to 0 for FA so that name is used for the lookup");
                    connection.setId(0L);
                }
            }

            ConnectionService connectionService = servicesFactory.getConnectionService();
            // SectionSet.all() submits every section of the connection for update rather than a
            // chosen subset.
            connectionService.modifyConnection(connection, Connection.SectionSet.all());

            ResourceBundle rb = ResourceBundle.getBundle("oracle.imaging.resources.ServerStrings", locale);
            MessageFormat mf = new MessageFormat(rb.getString("CONNECTION_MODIFIED"));

            return mf.format(new Object[] { connection.getName() });
        }
        catch (ValidationException e) {
            logger.log(Level.SEVERE, "Exception in WLST modifyIPMConnection : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST modifyIPMConnection : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Exception in WLST modifyIPMConnection : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        catch (JAXBException e) {
            Throwable reportEx = (e.getLinkedException() == null) ? e : e.getLinkedException();
            logger.log(Level.SEVERE, "Exception in WLST modifyIPMConnection : " + reportEx.getMessage(), e);
            throw new MBeanException(e, reportEx.getMessage());
        }
    }

    /**
     * Builds a readable preview of an export file: its date, its comments, then for each non-empty
     * group of applications, inputs and searches, every name marked " (Add)" or " (Update)". The
     * mark depends on whether a definition with that name is already viewable on the server. The
     * method never throws; any failure, including a bad argument, replaces the whole output with
     * the exception class name followed directly by its message.
     */
    @Override
    public String listIPMExportFile(String exportFileName, Locale locale) {
        StringBuilder output = new StringBuilder();
        // The platform line separator is used so the preview shows correctly in the console where
        // WLST runs.
        String newline = System.getProperty("line.separator");
        String indent = "    ";
        String addAction = " (Add)";
        String updateAction = " (Update)";
        
        try {
            if (exportFileName == null || exportFileName.length() == 0) {
                throw new IllegalArgumentException("Invalid exportFileName parameter");
            }
            if (locale == null) {
                throw new IllegalArgumentException("Invalid locale parameter");
            }

            UserToken userToken = new WlstUserToken();
            ServicesFactory servicesFactory = ServicesFactory.login(userToken, locale);
            
            ExportFile exportFile = ExportFile.getInstance(exportFileName);
            
            output.append("File Date:").append(exportFile.getExportFileDate()).append(newline);
            output.append(newline);
            output.append("File Comments:").append(newline);
            output.append(exportFile.getExportComments()).append(newline);
            output.append(newline);
            
            // The application service is queried only when the file contains applications, and the
            // same holds for inputs and searches below.
            if (exportFile.getApplications().size() > 0) {
                ApplicationService service = servicesFactory.getApplicationService();
                List<NameId> systemdefs = service.listApplications(Application.Ability.VIEW);
                Collections.sort(systemdefs, NameId.NAME_COMPARATOR);
                
                String action;
                output.append("Applications:").append(newline);
                for (Application def : exportFile.getApplications()) {
                    // binarySearch needs the list sorted by the same comparator it searches with,
                    // which the sort above provides. A negative index means no name matched, so
                    // the definition would be added; any index of zero or more marks it as an
                    // update.
                    int index = Collections.binarySearch(systemdefs, def.toNameId(), NameId.NAME_COMPARATOR);
                    action = (index < 0) ? addAction : updateAction;
                    
                    output.append(indent).append(def.getName()).append(action).append(newline);
                }
            }

            // Inputs use the same sort-then-binarySearch check against the inputs the user can
            // view.
            if (exportFile.getInputs().size() > 0) {
                InputService service = servicesFactory.getInputService();
                List<NameId> systemdefs = service.listInputs(Input.Ability.VIEW);
                Collections.sort(systemdefs, NameId.NAME_COMPARATOR);

                String action;
                output.append("Inputs:").append(newline);
                for (Input def : exportFile.getInputs()) {
                    int index = Collections.binarySearch(systemdefs, def.toNameId(), NameId.NAME_COMPARATOR);
                    action = (index < 0) ? addAction : updateAction;
                    
                    output.append(indent).append(def.getName()).append(action).append(newline);
                }
            }

            // Searches use the same check against the searches the user can view.
            if (exportFile.getSearches().size() > 0) {
                SearchService service = servicesFactory.getSearchService();
                List<NameId> systemdefs = service.listSearches(Search.Ability.VIEW);
                Collections.sort(systemdefs, NameId.NAME_COMPARATOR);

                String action;
                output.append("Searches:").append(newline);
                for (Search def : exportFile.getSearches()) {
                    int index = Collections.binarySearch(systemdefs, def.toNameId(), NameId.NAME_COMPARATOR);
                    action = (index < 0) ? addAction : updateAction;
                    
                    output.append(indent).append(def.getName()).append(action).append(newline);
                }
            }
        }
        catch (Exception e) {
            // The exception is logged and not rethrown. Any partial preview is discarded so the
            // caller sees only the error line.
            ExceptionHandler.logAndIgnoreException(e);
            
            output = new StringBuilder();
            output.append(e.getClass().getName()).append(e.getMessage()).append(newline);
        }

        return output.toString();
    }

    /**
     * Only application import carries repository, document security and storage choices, all of
     * which are passed to the shared import path.
     */
    @Override
    public String importIPMApplication(String exportFileName, String action, String name, String repository,
                                       String securityOption, String securityMember, String docSecurityOption,
                                       String docSecurityGroup, String storageOption, String storageVolume, 
                                       Locale locale) throws MBeanException {//NOSONAR
        return importDefinition(exportFileName, Application.class, action, name, repository, securityOption,
                                securityMember, docSecurityOption, docSecurityGroup,storageOption, storageVolume,  locale);
    }

    @Override
    public String importIPMInput(String exportFileName, String action, String name, String securityOption,
                                 String securityMember, Locale locale) throws MBeanException {
        // Repository, document security and storage options apply only to applications, so they
        // are passed as null for inputs.
        return importDefinition(exportFileName, Input.class, action, name, 
                                null,securityOption, securityMember, null, null,null,null, locale);
    }

    @Override
    public String importIPMSearch(String exportFileName, String action, String name, String securityOption,
                                  String securityMember, Locale locale) throws MBeanException {
        // Searches take the same nulls as inputs, since they have no repository, document security
        // or storage choices.
        return importDefinition(exportFileName, Search.class, action, name, 
                                null, securityOption, securityMember, null, null,null, null, locale);
    }
    
    /**
     * Shared import path that logs in, finds any existing definition of the same class and name,
     * validates the options, imports that single definition and returns one localized line per
     * summary item. Validation problems come back as a returned message, not as an exception. A
     * null locale throws IllegalArgumentException, which the ImagingException handler does not
     * catch.
     */
    private String importDefinition(String exportFileName, Class defClass, String action, String name, String repository, String securityOption,
                                    String securityMember, String docSecurityOption, String docSecurityGroup, String storageOption,
                                    String storageVolume, Locale locale) throws MBeanException {
        InProcessServicesFactory servicesFactory = null;
        SecurityMember currentUser = null;
        try {
            if (locale == null) {
                throw new IllegalArgumentException("Invalid locale parameter");
            }
            
            UserToken userToken = new WlstUserToken();
            // Login uses the server's default locale, and the current user captured below is
            // passed to getImportData.
            servicesFactory = (InProcessServicesFactory) ServicesFactory.login(userToken, Locale.getDefault());
            servicesFactory.getSessionData().setT2P(true);
            currentUser = servicesFactory.getUserInfo();
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST importDefinition " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
        
        // The existing definition is given to both validation and the import parameters, so the
        // requested action is judged against what is already on the server.
        Definition existingDefinition = ImportExportUtils.getExistingDefinition(defClass, name, servicesFactory);
        
       
        boolean isFusionAppsMode= ServerInfo.isFusionAppsMode();
        // In Fusion Apps mode, EXISTING replaces whatever security and document-security options
        // the caller passed, before validation sees them.
        if ( isFusionAppsMode ) {
            logger.fine("Going to set Use Existing for FA");
            securityOption = ImportSecurityOption.EXISTING.toString();
            docSecurityOption = ImportSecurityOption.EXISTING.toString();
        }

        String returnMsg
            = ImportParameters.validateParams(defClass, name, action, securityOption, securityMember, repository, docSecurityOption, docSecurityGroup,
                                              storageOption, storageVolume, existingDefinition, locale, isFusionAppsMode);
        // A non-null message means validation failed; it is returned as the result and nothing is
        // imported.
        if (returnMsg != null) {
            return returnMsg;
        }
        
        ImportParameters importParams = new ImportParameters(defClass, name, action, securityOption, securityMember, repository, docSecurityOption,
                                                             docSecurityGroup, storageOption, storageVolume, existingDefinition);
        // getImportData takes a list, but this call builds it with one entry, so only the named
        // definition is imported from the file.
        List<ImportParameters> importParamsList = new ArrayList<ImportParameters>();
        importParamsList.add(importParams);
        
        try {
            
            ImportData importData = ImportExportUtils.getImportData(exportFileName, importParamsList, servicesFactory, currentUser);
            ImportExportService importService = servicesFactory.getImportExportService();
            List<ImportSummary> summary = importService.performImport(importData);
            
            String newline = System.getProperty("line.separator");
            StringBuilder output = new StringBuilder();
            
            ResourceBundle rb = ResourceBundle.getBundle("oracle.imaging.resources.ServerStrings", locale);
            
            for (ImportSummary item : summary) {
                // The key is the definition type and status joined by an underscore. Every
                // combination the import can report must exist in ServerStrings, or getString
                // throws the unchecked MissingResourceException, which no handler here catches.
                String msgKey = item.getDefinitionType().toString() + "_" + item.getDefinitionStatus().toString(); //NOSONAR
                MessageFormat mf = new MessageFormat(rb.getString(msgKey)); //NOSONAR
                String outputString = mf.format(new Object[] { item.getDefinitionNameId().getName() });
                
                output.append(outputString).append(newline);
            }
            
            return output.toString();
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Exception in WLST importDefinition : " + e.getMessage(), e);
            // IOException and JAXBException are kept as the MBeanException cause, while
            // ImagingException below passes only its message.
            throw new MBeanException(e,e.getMessage());
        }
        catch (JAXBException e) {
            logger.log(Level.SEVERE, "Exception in WLST importDefinition : " + e.getMessage(), e);
            throw new MBeanException(e,e.getMessage());
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST importDefinition : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }

    /**
     * Validates both arguments, then submits the document to workflow as the WLST user in the
     * caller's locale.
     */
    @Override
    public void submitIPMToWorkflow(String documentId, Locale locale) throws MBeanException {
        try {
            if (documentId == null || documentId.length() == 0) {
                throw new IllegalArgumentException("Invalid documentId parameter");
            }
            if (locale == null) {
                throw new IllegalArgumentException("Invalid locale parameter");
            }

            UserToken userToken = new WlstUserToken();
            ServicesFactory servicesFactory = ServicesFactory.login(userToken, locale);

            DocumentService documentService = servicesFactory.getDocumentService();
            documentService.submitToWorkflow(documentId);

            return;
        }
        catch (ImagingException e) {
            logger.log(Level.SEVERE, "Exception in WLST submitIPMToWorkflow : " + e.getMessage(), e);
            throw new MBeanException(null, e.getMessage());
        }
    }

    /**
     * Resets every sensor found under the four imaging DMS nouns listed below, visiting each noun
     * in turn.
     */
    @Override
    public void resetIPMDMSMetrics() throws MBeanException {
        List<Noun> dmsNouns = new ArrayList<Noun>();
        // A null noun is skipped by resetMetricsForNoun, so the loop continues with the remaining
        // paths.
        dmsNouns.add(Noun.get("/imaging-server"));
        dmsNouns.add(Noun.get("/imaging-activity"));
        dmsNouns.add(Noun.get("/imaging-agents"));
        dmsNouns.add(Noun.get("/imaging-ui"));

        for (Noun noun : dmsNouns) {
            resetMetricsForNoun(noun);
        }
    }

    /**
     * Resets sensors only on nodes returned by getDescendants(true), and only on nodes that are
     * Nouns. It returns quietly on a null noun or a null descendant array.
     */
    private void resetMetricsForNoun(Noun noun) throws MBeanException {
        Noun child;
        if (noun == null) {
            return;
        }
        TreeNode[] children = noun.getDescendants(true);
        if (children == null) {
            return;
        }
        for (TreeNode treeNode : children) {
            // isInstance is false for null, so this test also skips null entries and any TreeNode
            // that is not a Noun.
            if (Noun.class.isInstance(treeNode)) {
                child = (Noun) treeNode;
                if (child != null) {
                    for (Sensor sensor : child.getSensors()) {
                        sensor.reset();
                    }
                }
            }
        }
    }
    
    /**
     * Returns a parameter's allowed range as two strings, lower bound then upper; the boolean
     * parameters give "false" and "true". Names are matched case-insensitively. An unrecognized
     * name returns the nine supported names instead, and a null name throws NullPointerException
     * from compareToIgnoreCase.
     */
    @Override
    public List<String> getIPMParamLimits(String paramName) throws MBeanException {
        List<String> results = new ArrayList<String>();
        
        if (paramName.compareToIgnoreCase("UIViewerUseAdvancedByDefault") == 0 ||
            paramName.compareToIgnoreCase("UILogDetailedTimes") == 0 ||
            paramName.compareToIgnoreCase("RequireBasicAuthSSL") == 0) {
            results.add("false");
            results.add("true");
        }
        else if (paramName.compareToIgnoreCase("UIMaxSearchResults") == 0) {
            results.add("1");
            // The upper bound is Long.MAX_VALUE as decimal text, "9223372036854775807".
            results.add(Long.toString(Long.MAX_VALUE));
        } 
        else if (paramName.compareToIgnoreCase("InputAgentCheckInterval") == 0) {
            results.add("1");
            results.add("60");
        } 
        else if (paramName.compareToIgnoreCase("IARetryCount") == 0) {
            results.add("1");
            results.add("100");
        } 
        else if (paramName.compareToIgnoreCase("InputAgentFileCleanupExpireDays") == 0) {
            results.add("1");
            results.add("30");
        }
        else if (paramName.compareToIgnoreCase("RenderJpegImageQuality") == 0) {
            results.add("1");
            results.add("100");
        }
        else if (paramName.compareToIgnoreCase("DocumentFileTimeout") == 0) {
            results.add("1");
            // The upper bound is Integer.MAX_VALUE as decimal text, "2147483647".
            results.add(Integer.toString(Integer.MAX_VALUE));
        }

        else {
            // The fallback lists the names in the same order as the branches above, so a caller
            // can discover which names have limits.
            results.add("UIViewerUseAdvancedByDefault");
            results.add("UILogDetailedTimes");
            results.add("RequireBasicAuthSSL");
            results.add("UIMaxSearchResults");
            results.add("InputAgentCheckInterval");
            results.add("IARetryCount");
            results.add("InputAgentFileCleanupExpireDays");
            results.add("RenderJpegImageQuality");
            results.add("DocumentFileTimeout");
        }
        
        return results;
    }

}
