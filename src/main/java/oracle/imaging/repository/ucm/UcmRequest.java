/*
 * Builds one service request to the content server with the RIDC client library and sends it,
 * failing over across the configured machines and retrying when a connection is refused. Callers
 * create an instance through the constructor or a factory method, optionally attach a binder,
 * result sets, a file, a timeout or an HTTP URL and password, then call makeServiceCall.
 * makeServiceCall walks the machine list from UcmConnectionCache and hands each attempt to
 * makeOneServiceCall, which picks a protocol per machine authority, builds the connect string and
 * request binder, and sends it. The chosen protocol is kept in a static map shared by all
 * instances and is found by sending PING_SERVER probes, which are themselves UcmRequests. SSL over
 * the IDC protocol reads keystore credentials from the credential store and exports a JKS file
 * under the domain config directory.
 */
package oracle.imaging.repository.ucm;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

import javax.naming.NamingException;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.DMSOperationRecorder;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.MachinePort;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.security.opss.CSFManager;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.i18n.locale.LocaleMessage;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceException;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.intradoc.IntradocClient;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientConfig;

public class UcmRequest {
    /**
     * Line separator used by dumpRequestOut when building its text.
     */
    static final String newLine = System.getProperty("line.separator");
    static final String lineSpacer = "  ";
    /**
     * Allows at most one forced keystore export per instance after a client failure; it is cleared
     * after that export or after a temporary keystore is deleted.
     */
    private boolean shouldFetchJksFile = true;
    /**
     * Bounds both the failover passes in makeServiceCall and the same-machine attempts in
     * makeServiceCallWithRetries.
     */
    private static final int RETRY_ATTEMPTS = 3;

    /**
     * Read from the environment once, at class load; if DOMAIN_HOME is unset, string concatenation
     * yields a path starting with "null".
     */
    private static final String JPS_CONFIG_DIR =
        System.getenv("DOMAIN_HOME") + "/config/fmwconfig";

    private final static IpmLogger logger = IpmLogger.getRepositoryLogger();
    private String serviceToCall;
    private String requestUser;
    private String requestTenant;
    private Map<String, String> serviceParams;
    private String fileToUpload;
    private TransferFile transferFileToUpload;
    private String fileContentName;
    private DataBinder dataBinder;
    private Connection.Details details;
    /**
     * Only values above -1 are applied as the client socket timeout, so the default -1 leaves the
     * client's own setting in place.
     */
    private int timeout = -1;

    private boolean useSSL;
    private String keystoreFile;
    private String keystorePassword;
    private String keystoreAlias;
    private String keystoreAliasPassword;
    // CSF specific properties for SSL based connection
    private String stripeName;
    private String keystoreName;
    private String aliasCsfKey;
    /**
     * Absolute path of a temporary keystore exported for connection id 0; the flag below tells
     * makeServiceCall to delete it after a successful call.
     */
    private String testJKSFileName = null;
    private boolean testJKSFileExists = false;
    
    /**
     * When both this and httpRequestUrl are set, the request goes straight to that URL with a user
     * and password context, and protocol selection is skipped.
     */
    private String httpRequestPassword;
    private String httpRequestUrl;
    /**
     * Each set is added to the request binder under its map key, so adding a second set with the
     * same name replaces the first.
     */
    private HashMap<String, DataResultSet> dataResultSets = new HashMap<String, DataResultSet>();
    private boolean forceEnglishUS = false;

    /**
     * When set, this overrides the cached or probed protocol; testPingServer sets it so that a
     * probe never starts probing again.
     */
    private RidcProtocol protocol = null;

    /**
     * Constructor to build a UCM service call to administer repository objects such as DDs or the accounts.
     *
     * @param connectionDetails
     * @param userName
     * @param tenant
     * @param serviceName
     * @param serviceParams
     */
    public UcmRequest(Connection.Details connectionDetails, String userName, String tenant,
                      String serviceName, Map<String, String> serviceParams) {
        this.details = connectionDetails;
        // default user is System Service User.
        if (userName != null) {
            this.requestUser = userName;
        } else {
            // The default user also selects the pooled-session path under JAXWS, and in Fusion
            // Apps mode it is rewritten there to an app id.
            this.requestUser = "IPM_SystemServiceUser";
        }
        this.requestTenant = tenant;

        //save configuration information for making the service call to UCM
        this.useSSL = Boolean.parseBoolean(connectionDetails.get("repository.useSSL"));
        if (this.useSSL) {
            // This is the credential-store key that resolveSslParameters later uses to look up the
            // alias name and password.
            this.aliasCsfKey = connectionDetails.get("repository.keystoreAlias");
        }
        this.httpRequestPassword = null;
        this.httpRequestUrl = null;

        this.serviceToCall = serviceName;
        this.serviceParams = serviceParams;
        // A tenant is passed as the tenantName service parameter; a caller's map is modified in
        // place, and a new map is created only when none was given.
        if (requestTenant != null) {
            if (this.serviceParams == null) {
                this.serviceParams = createServiceParams();
            }
            this.serviceParams.put("tenantName", requestTenant);
        }
    }

    /**
     * Factory method to create a UCM service call without the context of a particular user (e.g., DD sync)
     *
     * @param connectionDetails  From the imaging connection instance
     * @param serviceName        Name of UCM service
     * @param serviceParams      Service parameters to UCM service
     * @return Instance of UcmRequest
     */
    public static UcmRequest createRequestForAdmin(Connection.Details connectionDetails,
                                                   String serviceName,
                                                   Map<String, String> serviceParams) {
        // With no user and no tenant, the request runs as IPM_SystemServiceUser and gets no
        // tenantName parameter.
        return new UcmRequest(connectionDetails, null, null, serviceName, serviceParams);
    }

    /**
     * Factory method overload taking just the service name.
     *
     * @param connectionDetails
     * @param serviceName
     * @return
     */
    public static UcmRequest createRequestForAdmin(Connection.Details connectionDetails,
                                                   String serviceName) {
        return new UcmRequest(connectionDetails, null, null, serviceName, null);
    }

    /**
     * Factory method for creating an UcmRequest object to administer an UCM repository
     * item like DD or an account.
     * @param connectionDetails repository connection details
     * @param serviceName       the service name
     * @param serviceParams     service parameters
     * @param transferFileToUpload the transfer file to upload
     * @param fileContentName   file content name
     * @return UcmRequest
     */
    public static UcmRequest createRequestForAdmin(Connection.Details connectionDetails,
                                                   String serviceName,
                                                   Map<String, String> serviceParams,
                                                   TransferFile transferFileToUpload,
                                                   String fileContentName) {
        UcmRequest request = new UcmRequest(connectionDetails, null, null, serviceName,
                                            serviceParams);
        // The transfer file is sent only if fileContentName is also non-null; see the file
        // handling in makeOneServiceCall.
        request.transferFileToUpload = transferFileToUpload;
        request.fileContentName = fileContentName;
        return request;
    }

    /**
     * Factory method for creating an UcmRequest object to administer an UCM repository
     * object in the context of a contributor tenancy/account.
     *
     * @param connectionDetails
     * @param serviceName
     * @param serviceParams
     * @param tenant
     * @return
     */
    public static UcmRequest createRequestForAdminWithTenant(Connection.Details connectionDetails,
                                                             String serviceName,
                                                             Map<String, String> serviceParams,
                                                             String tenant) {
        return new UcmRequest(connectionDetails, null, tenant, serviceName, serviceParams);
    }

    /**
     * Helps create a service parameters map.
     */
    public static Map<String, String> createServiceParams() {
        return new HashMap<String, String>();
    }

    /**
     * Sets a data binder to be sent serialized with the UCM request.
     *
     * @param dataBinder
     */
    public void setDataBinder(DataBinder dataBinder) {
        this.dataBinder = dataBinder;
    }

    /**
     * Adds a result set to be sent with the UCM request.
     *
     * @param name
     * @param dataResultSet
     * @throws ImagingException
     */
    public void addResultSet(String name, DataResultSet dataResultSet) throws ImagingException {
        dataResultSets.put(name, dataResultSet);
    }

    /**
     * Method to make a service call to the UCM server.
     *
     * @return UcmResponse
     * @throws ImagingException
     * @throws ServiceException
     */
    public UcmResponse makeServiceCall() throws ImagingException, ServiceException {
        IdcClientManager manager = new IdcClientManager();
        MachinePort currentMachine = UcmConnectionCache.getInitialMachinePort(details);
        List<MachinePort> attempts = new ArrayList<MachinePort>();
        // Both the URL and the password are required for HTTP mode; with only one of them the
        // machine list is used.
        boolean isHttpRequest = this.httpRequestUrl != null && this.httpRequestPassword != null;
        UcmResponse response = null;
        int attemptedCount = 1;

        // Each machine not yet tried in the current pass gets one call; on an ImagingException the
        // next machine is fetched, and getting back one already in attempts means the pass is
        // over, so the list is cleared and the count checked. If the cache keeps returning a
        // single machine A, A fails at counts 1 and 2 with the list cleared each time, then fails
        // at count 3 and the exception is thrown, so A is tried three times.
        do {
            // HTTP requests, or a machine already tried in this pass, go through the same-machine
            // retry loop instead.
            if (isHttpRequest || attempts.contains(currentMachine)) {
                response =
                        makeServiceCallWithRetries(manager, currentMachine, this.timeout, isHttpRequest);
            } else {
                attempts.add(currentMachine);
                logger.log(Level.FINE,
                           "UCM request attempt " + attemptedCount + " with address " +
                           currentMachine.toString() + " started");
                try {
                    response = makeOneServiceCall(manager, currentMachine, this.timeout, isHttpRequest);
                } catch (ImagingException e) {
                    // try next machine
                    currentMachine = UcmConnectionCache.getNextMachinePort(details, attempts);
                    if (attempts.contains(currentMachine)) {
                        // last machine tried retry if we haven't exceeded max attempts
                        attempts.clear();
                        if (attemptedCount >= RETRY_ATTEMPTS) {
                            throw e;
                        }
                    }
                    // The count goes up on every failure, not once per pass, so with two machines
                    // the fourth failure is the last.
                    ++attemptedCount;
                }
                if (response != null) {
                    logger.log(Level.FINE,
                               "UCM request attempt " + attemptedCount + " with address " +
                               currentMachine.toString() + " succeeded");
                }
            }
        } while (response == null);

        // Delete the temp jks file if it was created
        if (testJKSFileExists) {
            deleteTestJKSFile();
        }

        return response;
    }

    /**
     * Retries a single machine up to RETRY_ATTEMPTS times, waiting between tries; only refused
     * connections are retried, and any other ImagingException is rethrown at once.
     */
    private UcmResponse makeServiceCallWithRetries(IdcClientManager manager,
                                                   MachinePort machinePort, int timeout,
                                                   boolean isHttpRequest) throws ImagingException,
                                                                                 ServiceException {
        UcmResponse response = null;
        int attemptedCount = 1;

        do {
            logger.log(Level.FINE,
                       "UCM request attempt " + attemptedCount + " with address " +
                       machinePort.toString() + " started");
            try {
                response = makeOneServiceCall(manager, machinePort, timeout, isHttpRequest);
            } catch (ImagingException e) {
                // if failed this must be the last machine tried retry if we haven't exceeded max attempts
                if ((attemptedCount >= RETRY_ATTEMPTS) || !isConnectionException(e.getCause())) {
                    throw e;
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException f) {
                    // An interrupted wait is logged and ignored, and the next try starts straight
                    // away.
                    ExceptionHandler.logAndIgnoreException(f);
                }
                ++attemptedCount;
            }
        } while (response == null);
        logger.log(Level.FINE,
                   "UCM request attempt " + attemptedCount + " with address " +
                   machinePort.toString() + " succeeded");
        return response;
    }

    /**
     * Performs one send to one machine: chooses the protocol, obtains a client (from a session
     * pool for JAXWS, new from the manager otherwise), fills the binder, sends it and wraps the
     * reply. Any failure clears the protocol cached for the machine, so the next call probes it
     * again.
     */
    private UcmResponse makeOneServiceCall(IdcClientManager manager, MachinePort machinePort,
                                           int timeout, boolean isHttpRequest) throws ImagingException,
                                                                                      ServiceException {

        // The timing event is stopped in the finally block, so every exit path closes it.
        TimingLogPoint logPoint = new TimingLogPoint();
        DMSOperationRecorder.startPhaseEvent(logPoint,
                                             DMSContainer.TABLENAME_IMAGING_UCMREQUEST,
                                             serviceToCall,
                                             false);
        UcmResponse response = null;
        RidcSessionPool sessionPool = null;
        RidcSession session = null;
        IdcContext idcContext = null;
        IdcClient callClient = null;
        // getRidcProtocol may send PING_SERVER probes here before the real request goes out.
        RidcProtocol currentRidcProtocol = (protocol != null)? protocol : getRidcProtocol(machinePort);

        try {
            String connectString =
                createConnectString(machinePort, isHttpRequest, httpRequestUrl, useSSL, currentRidcProtocol);
            
            if (currentRidcProtocol == RidcProtocol.JAXWS) {
                try {
                    // The two service users get pool managers keyed by user and connect string in
                    // a shared static map; any other user uses the current pool manager.
                    if (("IPM_SystemServiceUser".equals(requestUser)) || 
                        ("IPM_AgentServiceUser".equals(requestUser))) {
                        // This overwrites the requestUser field, so later attempts and
                        // dumpRequestOut on this instance see the app id.
                        if (ServerInfo.isFusionAppsMode()){
                            if (("IPM_SystemServiceUser".equals(requestUser))) {
                                requestUser = "FUSION_APPS_IPM_UCM_SYSTEM_APPID";
                            }
                            else if (("IPM_AgentServiceUser".equals(requestUser))){
                                requestUser = "FUSION_APPS_IPM_UCM_AGENT_APPID";
                            }                            
                        }

                        String sessionManagerKey = requestUser + "_" + connectString;
                        RidcSessionPoolManager sessionPoolManager = RidcSessionPoolManager.SESSION_POOL_MANAGERS.get(sessionManagerKey);
                        if (sessionPoolManager == null) {
                            // A new manager is created and registered under the key while the
                            // map's lock is held.
                            synchronized (RidcSessionPoolManager.SESSION_POOL_MANAGERS) {
                                sessionPoolManager = new RidcSessionPoolManager(requestUser);
                                RidcSessionPoolManager.SESSION_POOL_MANAGERS.put(sessionManagerKey, sessionPoolManager);
                            }
                        }
                        sessionPool = sessionPoolManager.getSessionPool(details, requestUser, connectString);                    
                   }
                    else {
                        sessionPool = RidcSessionPoolManager.getCurrent().getSessionPool(details,
                                                                                     requestUser,
                                                                                     connectString);
                    }
                    // The borrowed session is returned to its pool in the finally block.
                    session = sessionPool.getSession();
                } catch (NamingException e) {
                    e.printStackTrace();
                } catch (IdcClientException e) {
                    e.printStackTrace();
                }
                callClient = session.getIdcClient();
            } else {
                // For IDC and HTTP, each call gets a fresh client built from the connect string.
                callClient = manager.createClient(connectString);
            }

            callClient.getDataFactory().createResultSet();

            if ((timeout > -1)) {
                callClient.getConfig().setSocketTimeout(timeout);
            }

            // Keystore settings apply only to the IDC protocol; under JAXWS, SSL is expressed by
            // the https scheme in the connect string.
            if (useSSL && currentRidcProtocol == RidcProtocol.IDC) {
                // This runs on every SSL call, so credentials are re-read and the keystore file
                // may be exported again.
                resolveSslParameters();
                IntradocClient intradocClient = (IntradocClient)callClient;
                ((IntradocClientConfig)intradocClient.getConfig()).setKeystoreFile(this.keystoreFile);
                ((IntradocClientConfig)intradocClient.getConfig()).setKeystorePassword(this.keystorePassword);
                ((IntradocClientConfig)intradocClient.getConfig()).setKeystoreAlias(this.keystoreAlias);
                ((IntradocClientConfig)intradocClient.getConfig()).setKeystoreAliasPassword(this.keystoreAliasPassword);
            }

            DataBinder callBinder = callClient.createBinder();
            // The forced locale is put in before the locale info is added to the binder.
            if (forceEnglishUS) {
                callBinder.putLocal("UserLocale", "English-US");
            }
            DataObjectEncodingUtils.addLocaleInfo(callBinder);

            // Service parameters are copied in after the service name, including the tenantName
            // entry added by the constructor.
            callBinder.putLocal("IdcService", this.serviceToCall);
            if (this.serviceParams != null) {
                for (String key : this.serviceParams.keySet()) {
                    callBinder.putLocal(key, this.serviceParams.get(key));
                }
            }

            for (String nextName : dataResultSets.keySet()) {
                callBinder.addResultSet(nextName, dataResultSets.get(nextName));
            }

            // The extra binder is serialized as HDA text in UTF-8 and sent as the single local
            // value serializedBinder.
            if (dataBinder != null) {
                StringWriter sw = new StringWriter();
                HdaBinderSerializer binderSerializer =
                    new HdaBinderSerializer("UTF-8", callClient.getDataFactory());
                binderSerializer.serializeBinder(sw, dataBinder);
                callBinder.putLocal("serializedBinder", sw.toString());
            }

            // A transfer file takes precedence over a file path; neither is sent unless
            // fileContentName is set.
            if ((this.fileContentName != null) && (this.transferFileToUpload != null)) {
                callBinder.addFile(this.fileContentName, this.transferFileToUpload);
            } else if ((this.fileContentName != null) && (this.fileToUpload != null)) {
                File file = new File(this.fileToUpload);
                callBinder.addFile(this.fileContentName, file);
            }

            idcContext = null;
            // JAXWS uses the pooled session's context; HTTP mode adds the password; IDC sends only
            // the user name.
            if (currentRidcProtocol == RidcProtocol.JAXWS) {
                idcContext = session.getIdcContext();
            } else {
                if (isHttpRequest) {
                    idcContext = new IdcContext(this.requestUser, this.httpRequestPassword);
                } else {
                    idcContext = new IdcContext(this.requestUser);
                }
            }

            ServiceResponse ucmResponse = callClient.sendRequest(idcContext, callBinder);
            response = new UcmResponse(ucmResponse);

            // A negative status from the server counts as a failure: it is wrapped in a
            // UcmException inside an ImagingException, so makeServiceCall moves on to the next
            // machine.
            if (response.getStatusCode() < 0 ) {
                clearPreferredRidcProtocol(machinePort);
                throw new ImagingException(SessionContext.getUserLocale(),
                                           new UcmException(response.getStatusCode(),
                                                            response.getStatusMessage(),
                                                            response.getErrorStackTrace()),
                                           "TCM-00787", new String[0]);
            }

        } catch (IOException ex) {
            // An I/O failure is raised with the same message code as a negative status, so
            // makeServiceCall treats both the same way.
            clearPreferredRidcProtocol(machinePort);
            throw new ImagingException(SessionContext.getUserLocale(), ex, "TCM-00787", new String[0]);
        } catch (ServiceException ex) {
            // A ServiceException is rethrown unchanged; makeServiceCall does not catch it, so it
            // ends failover at once.
            throw ex;
        } catch (IdcClientException ex) {
            // For IDC over SSL, a failure either deletes the temporary keystore and stops further
            // exports, or forces one fresh export so the next attempt reads a new file.
            if (useSSL && currentRidcProtocol == RidcProtocol.IDC) {
                if (testJKSFileExists) {
                    deleteTestJKSFile();
                    testJKSFileExists = false;
                    shouldFetchJksFile = false;
                }
                if (shouldFetchJksFile) {
                    boolean forceFetch = true;
                    fetchJKSFile(forceFetch);
                    shouldFetchJksFile = false;
                }
            }
            clearPreferredRidcProtocol(machinePort);
            if (isHttpRequest) {
                logger.log(Level.FINE,
                           "UCM Connection Failure while messaging (" + this.httpRequestUrl + ")");
            } else {
                logger.log(Level.FINE, "UCM Connection Failure while messaging " + machinePort.toString());
            }
            LocaleMessage msg = null;
            // Failures while reading the locale message, including linkage errors, are logged and
            // ignored; a null message falls back to the exception's plain text.
            try {
                msg = ex.getLocaleMessage();
            } catch (NoClassDefFoundError ncfe) {
                ExceptionHandler.logAndIgnoreException(ncfe);
            } catch (NoSuchMethodError nsme) {
                ExceptionHandler.logAndIgnoreException(nsme);
            } catch (Exception e) {
                ExceptionHandler.logAndIgnoreException(e);
            }
            String localizedMessage = ex.getMessage();
            try {
                // The text is localized only when both a user locale and a locale message are
                // available.
                if (SessionContext.getUserLocale() != null && msg != null) {
                    localizedMessage = msg.getText(SessionContext.getUserLocale());
                }
            } catch (Exception e1) {
                ExceptionHandler.logAndIgnoreException(e1);
            }
            // The client exception becomes the cause, which isConnectionException inspects to
            // decide whether makeServiceCallWithRetries may retry.
            throw new ImagingException(SessionContext.getUserLocale(), ex, "TCM-00788",
                                       new String[] { localizedMessage });
        } finally {
            // The session is released only if both a pool and a session were obtained.
            if (sessionPool != null && 
                session != null) {
                sessionPool.release(session);
            }
            DMSOperationRecorder.stopPhaseEvent(logPoint);
        }
        return response;
    }

    private void deleteTestJKSFile() {
        if (ServerUtils.fileExists(testJKSFileName)) {
            ServerUtils.deleteFile(testJKSFileName);
        }
    }

    // Exports the keystore from CSF to a JKS file under the domain config directory
    private void fetchJKSFile(boolean forceFetch) {
        // The first alias gets the alias password and every other alias an empty one; for example,
        // three aliases give the passwords [alias password, "", ""].
        ArrayList<String> aliasNames =
            CSFManager.getAliasNames(this.keystoreAlias, this.stripeName, this.keystoreName,
                                     this.keystorePassword);
        String keystoreFileName = null;
        ArrayList<char[]> keyPwdArray = new ArrayList<char[]>(aliasNames.size());
        keyPwdArray.add(this.keystoreAliasPassword.toCharArray());
        for (int i = 1; i < aliasNames.size(); i++) {
            keyPwdArray.add("".toCharArray());
        }

        // Connection id 0 gets a uniquely named temporary file; any other id reuses a stable name,
        // for example id 5 gives "/imaging-keystore-5.jks".
        if (this.details.getConnectionId() == 0) {
            try {
                File outputFile =
                    TempFileManager.createTempFile("imaging-keystore-", ".jks", new File(JPS_CONFIG_DIR));
                keystoreFileName = "/" + outputFile.getName();
                testJKSFileName = outputFile.getAbsolutePath();
            } catch (IOException ioex) {
                // If the temp file cannot be created, a number from 10000 to 89999 is built
                // instead; for example, draws of 2 and 345 give 3*10000+345 = 30345.
                Random r = new Random();
                int randNo = ((1 + r.nextInt(8)) * 10000 + r.nextInt(10000));
                keystoreFileName = "/imaging-keystore-" + randNo + ".jks";
                testJKSFileName = JPS_CONFIG_DIR + "/imaging-keystore-" + randNo + ".jks";
            }
            // Marks the file for deletion by makeServiceCall or by the client-failure handling.
            testJKSFileExists = true;
        } else {
            keystoreFileName = "/imaging-keystore-" + this.details.getConnectionId() + ".jks";
        }

        this.keystoreFile = JPS_CONFIG_DIR + keystoreFileName;

        // Without forceFetch, an existing file is reused, except the temporary file for
        // connection id 0, which is always exported. The exported name is relative to
        // JPS_CONFIG_DIR, so it starts with a slash.
        if (!ServerUtils.fileExists(this.keystoreFile) || forceFetch ||
            this.details.getConnectionId() == 0) {
            CSFManager.exportJKSFile(stripeName, keystoreName, keystorePassword, aliasNames,
                                     keyPwdArray, keystoreFileName);
        }
    }

    /**
     * Fixes the stripe and keystore name, reads the keystore password from the credential stored
     * under that name, and reads the alias name and password from the credential stored under
     * aliasCsfKey. If either credential is missing, an ImagingException naming the missing key is
     * raised; otherwise the keystore file is exported as needed.
     */
    private void resolveSslParameters() throws ImagingException {
        this.stripeName = "system";
        this.keystoreName = "imagingkeystore";
        String keystoreCsfKey = this.keystoreName;
        
        PasswordCredential keyStoreCred = CSFManager.getCSFCredential(keystoreCsfKey);
        if (keyStoreCred == null) {
            throw new ImagingException(SessionContext.getUserLocale(),
                                       "TCM-09035", new String[] { keystoreCsfKey });
        }
        this.keystorePassword = new String(keyStoreCred.getPassword());

        // grab the key alias credential
        PasswordCredential aliasCred = CSFManager.getCSFCredential(aliasCsfKey);
        if (aliasCred == null) {
            throw new ImagingException(SessionContext.getUserLocale(),
                                       "TCM-09035", new String[] { aliasCsfKey });
        }
        this.keystoreAlias = aliasCred.getName();
        this.keystoreAliasPassword = new String(aliasCred.getPassword());

        // update the temp JKS file too
        boolean forceFetch = false;
        // Not forced, so an existing per-connection keystore file is reused as it is.
        fetchJKSFile(forceFetch);
    }

    private static enum RidcProtocol {
        JAXWS,
        HTTP, IDC };
    /**
     * Maps a machine authority to the protocol last found to work, shared by all instances; probes
     * add entries and any failed call removes them.
     */
    private static Map<String, RidcProtocol> ridcProtocol = new HashMap<String, RidcProtocol>();

    /**
     * Probes one machine with a copy of the details that has the secondaries removed, so failover
     * cannot move the probe to another machine. A response that has data counts as success, and
     * any Throwable is logged and reported as false.
     */
    private boolean testPingServer(MachinePort machinePort, RidcProtocol ridcProtocol) {
        try {
            logger.log(Level.FINEST, "UCM request attempt for address " + machinePort.toString() + " with protocol " + ridcProtocol);
            // Setup a new Details obj for this call
            Connection.Details copiedDetails = this.details.getDetailsCopy();
            copiedDetails.remove("repository.secondaries");
            copiedDetails.put("repository.machine", machinePort.getMachineName());
            copiedDetails.put("repository.port", Integer.toString(machinePort.getPort().intValue()));

            UcmRequest request = createRequestForAdmin(copiedDetails, "PING_SERVER");
            // Fixing the protocol keeps the probe's own makeOneServiceCall from probing again.
            request.setProtocol(ridcProtocol);
            UcmResponse response = request.makeServiceCall();
            if (response.hasData()) {
                logger.log(Level.FINEST, "UCM Connection successful for " + machinePort.toString() + " with protocol " + ridcProtocol);
                return true;
            }
        } catch (Throwable e) {
            ExceptionHandler.logAndIgnoreException(e);
        }
        logger.log(Level.FINEST, "UCM Connection Failed for " + machinePort.toString()  + " with protocol " + ridcProtocol);
        return false;
    }

    /**
     * Returns the cached protocol if present, otherwise tries JAXWS and then IDC; if neither probe
     * answers, IDC is returned without caching, so the next call probes again.
     */
    private RidcProtocol getRidcProtocol(MachinePort machinePort) {
        if (ridcProtocol.get(machinePort.getAuthority()) != null) {
            return ridcProtocol.get(machinePort.getAuthority());
        }
        if (testPingServer(machinePort, RidcProtocol.JAXWS)) {
            setPreferredRidcProtocol(machinePort, RidcProtocol.JAXWS);
            return RidcProtocol.JAXWS;
        } else if (testPingServer(machinePort, RidcProtocol.IDC)) {
            setPreferredRidcProtocol(machinePort, RidcProtocol.IDC);
            return RidcProtocol.IDC;
        }
        return RidcProtocol.IDC;
    }

    /**
     * Returns the protocol that was cached for the machine, or null if there was none.
     */
    private RidcProtocol clearPreferredRidcProtocol(MachinePort machinePort) {
        logger.log(Level.FINEST, "Clearing preferred protocol for machine " + machinePort.toString());
        return ridcProtocol.remove(machinePort.getAuthority());
    }

    private RidcProtocol setPreferredRidcProtocol(MachinePort machinePort, RidcProtocol workingProtocol) {
        logger.log(Level.FINEST, "Saving " + workingProtocol + " as preferred protocol for machine " + machinePort.toString());
        return ridcProtocol.put(machinePort.getAuthority(), workingProtocol);
    }

    public RidcProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(RidcProtocol protocol) {
        this.protocol = protocol;
    }

    private String createConnectString(MachinePort machinePort, boolean isHttpRequest,
                                       String httpRequestUrl, boolean useSSL, RidcProtocol ridcProtocol) {
        StringBuilder connectString = new StringBuilder();

        if (isHttpRequest) {
            connectString.append(httpRequestUrl);
        } else {
            if (ridcProtocol == RidcProtocol.JAXWS) {
                if (useSSL)
                    connectString.append("https://");
                else
                    connectString.append("http://");
                connectString.append(machinePort.getAuthority());
                connectString.append("/idcnativews");
            } 
            if (ridcProtocol == RidcProtocol.IDC) {
                if (useSSL)
                    connectString.append("idcs://");
                else
                    connectString.append("idc://");
                connectString.append(machinePort.getAuthority());
            }
        }
        return connectString.toString();
    }

    /**
     * Returns true only for the chain ImagingException, then its cause, then a ProtocolException,
     * then a ConnectException; a null at any level gives false.
     */
    private boolean isConnectionException(Throwable parentCause) {
        if (parentCause == null) {
            return false;
        }
        Throwable cause = parentCause.getCause();
        // go down one more level, becasue IDCClient gets wrapped strangely
        if (!(cause instanceof ProtocolException)) {
            return false;
        }
        Throwable nestedCause = cause.getCause();
        if (nestedCause == null || !(nestedCause instanceof ConnectException)) {
            return false;
        }
        return true;
    }

    /**
     * The value is applied as the client socket timeout; -1 or less leaves the client default.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setHttpRequestPassword(String password) {
        this.httpRequestPassword = password;
    }

    /**
     * Drops any query string, so ".../idcplg?a=1" becomes ".../idcplg"; a null URL throws a
     * NullPointerException.
     */
    public void setHttpRequestUrl(String requestUrl) {
        if (requestUrl.contains("?")) {
            this.httpRequestUrl = requestUrl.substring(0, requestUrl.indexOf("?"));
        } else {
            this.httpRequestUrl = requestUrl;
        }
    }

    /**
     * Only updates the field printed by dumpRequestOut; the tenantName service parameter is added
     * only by the constructor.
     */
    public void setTenant(String tenant) {
        this.requestTenant = tenant;
    }

    /**
     * Builds readable text from the service, user, tenant, parameters and an optional binder; the
     * client is used only for its data factory, and only when a binder is given.
     */
    String dumpRequestOut(IdcClient callClient, DataBinder binder) throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append("Service call: ").append(serviceToCall).append(newLine);
            sb.append("User: ").append(requestUser).append(newLine);
            sb.append("Tenant: ").append(requestTenant).append(newLine);
            if (serviceParams != null) {
                sb.append("Service Parameters: ").append(newLine);
                Iterator itServiceParams = serviceParams.entrySet().iterator();
                while (itServiceParams.hasNext()) {
                    Map.Entry pairs = (Map.Entry)itServiceParams.next();
                    sb.append(lineSpacer).append(pairs.getKey()).append(" = ");
                    sb.append(pairs.getValue()).append(newLine);
                }
            }
            if (binder != null) {
                StringWriter sw = new StringWriter();
                HdaBinderSerializer binderSerializer = new HdaBinderSerializer ("UTF-8", callClient.getDataFactory());
                binderSerializer.serializeBinder(sw, binder);
                sb.append("Serialized Binder: ").append(newLine);
                sb.append(lineSpacer).append(sw.toString()).append(newLine);
            }
            sb.append(newLine);
            return sb.toString();
    }

    /**
     * When true, each send sets UserLocale to English-US before the locale info is added.
     */
    public void setForceEnglishUS(boolean forceEnglishUS) {
        this.forceEnglishUS = forceEnglishUS;
    }
}
