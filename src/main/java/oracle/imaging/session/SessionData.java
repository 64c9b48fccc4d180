package oracle.imaging.session;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.MachinePort;
import oracle.imaging.common.PreferenceItem;

/**
 * The state of one signed-in caller: user, groups and roles, locale, the last uploaded file,
 * the repository sessions opened for it and what it has cached. A service call locks the
 * session for its whole length, so calls sharing one session run one after the other.
 */
public class SessionData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A file uploaded by the caller, known to later calls of the same session by its token.
     */
    public static class UploadFile implements Serializable {
        private static final long serialVersionUID = 1L;
        private final File file;
        private final String fileName;
        /**
         * A random UUID per upload, fixed at construction; a later call reaches the file only by
         * presenting this token.
         */
        private final String token = UUID.randomUUID().toString();

        /**
         * @param file the server-side copy of the upload
         * @param fileName the caller's name of the file
         */
        public UploadFile(File file, String fileName) {
            this.file = file;
            this.fileName = fileName;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return fileName;
        }

        public String getToken() {
            return token;
        }
    }

    private final Locale locale;
    /**
     * Reentrant, so nested operations on the same thread lock again without blocking; each lock
     * needs its own unlock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /** nesting depth of the service operations running on this session */
    private int operationCount;
    private boolean logoutOnExit;
    private boolean agent;
    private boolean t2p;
    private SecurityMember user;
    private List<SecurityMember> groups = new ArrayList<SecurityMember>();
    private List<SecurityMember> roles = new ArrayList<SecurityMember>();
    private UploadFile uploadFile;
    private String systemGUID;
    private final Map<PreferenceItem.Key, String> userPreferences = new ConcurrentHashMap<PreferenceItem.Key, String>();
    private final Map<Long, Document.Permissions> documentPermissionsCache = new ConcurrentHashMap<Long, Document.Permissions>();
    /** repository managers connected for this session, by repository key; not kept across serialization */
    private transient Map<String, Object> repositoryData;
    /**
     * Not serialized: a deserialized session starts with no remembered machines.
     */
    private transient Map<Long, MachinePort> stickyUcmMachinePorts;

    public SessionData(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    // -- service operation framing -------------------------------------------------------------

    /** Waits until no other thread runs an operation on this session, then holds it. */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        // Unlocking from a thread that holds no lock is ignored instead of throwing
        // IllegalMonitorStateException.
        if (lock.isHeldByCurrentThread())
            lock.unlock();
    }

    public synchronized void enteringServiceOperation() {
        operationCount++;
    }

    /** @return the nesting depth left after this exit; 0 when the outermost operation ends */
    public synchronized int exitingServiceOperation() {
        // Never drops below 0: an extra exit returns 0 again.
        if (operationCount > 0)
            operationCount--;
        return operationCount;
    }

    public boolean getLogoutOnExit() {
        return logoutOnExit;
    }

    public void setLogoutOnExit(boolean logoutOnExit) {
        this.logoutOnExit = logoutOnExit;
    }

    // -- caller ---------------------------------------------------------------------------------

    public boolean isAgent() {
        return agent;
    }

    public void setAgent(boolean agent) {
        this.agent = agent;
    }

    /** @return true while the session runs a test-to-production (T2P) copy or paste */
    public boolean isT2P() {
        return t2p;
    }

    public void setT2P(boolean t2p) {
        this.t2p = t2p;
    }

    public SecurityMember getUser() {
        return user;
    }

    public void setUser(SecurityMember user) {
        this.user = user;
    }

    public List<SecurityMember> getGroups() {
        return groups;
    }

    public void setGroups(List<SecurityMember> groups) {
        // Null is stored as an empty list, so getGroups never returns null; a given list is kept,
        // not copied.
        this.groups = groups == null ? new ArrayList<SecurityMember>() : groups;
    }

    public List<SecurityMember> getRoles() {
        return roles;
    }

    public void setRoles(List<SecurityMember> roles) {
        this.roles = roles == null ? new ArrayList<SecurityMember>() : roles;
    }

    /**
     * Tells whether a call that reaches out to a separately deployed agent (looked up in JNDI)
     * runs against live agents, or whether the work is done in this process instead. In this
     * deployment the agents run in-process unless the system property
     * {@code ipm.liveRun.<class name>.<method>}, or else {@code ipm.liveRun}, is "true".
     *
     * @param caller the class making the call
     * @param methodName the method making the call
     */
    public boolean isLiveRun(Class<?> caller, String methodName) {
        // The method-specific property wins, and the general one is only its default. For caller
        // SessionData and method "load" the key is
        // "ipm.liveRun.oracle.imaging.session.SessionData.load". Any value other than "true", in
        // any letter case, means false.
        return Boolean.parseBoolean(System.getProperty("ipm.liveRun." + caller.getName() + "." + methodName,
                                                       System.getProperty("ipm.liveRun", "false")));
    }

    // -- uploaded file --------------------------------------------------------------------------

    /** Keeps the upload for later calls; an earlier upload not yet used is deleted. */
    public synchronized void setUploadFile(UploadFile uploadFile) {
        // Setting the same upload again keeps its file.
        if (this.uploadFile != null && this.uploadFile != uploadFile)
            deleteUploadFile();
        this.uploadFile = uploadFile;
    }

    /** @return the upload with the given token, or null if this session holds no such upload */
    public synchronized UploadFile getUploadFile(String token) {
        // A null token never matches, so it yields null.
        if (uploadFile != null && uploadFile.getToken().equals(token))
            return uploadFile;
        return null;
    }

    /** Deletes the file of the current upload and forgets it. */
    public synchronized void deleteUploadFile() {
        if (uploadFile != null) {
            // The file is deleted before the upload is forgotten; a file that could not be deleted
            // is still forgotten.
            uploadFile.getFile().delete();
            uploadFile = null;
        }
    }

    // -- session caches -------------------------------------------------------------------------

    public synchronized Map<String, Object> getRepositoryData() {
        // Created lazily because transient fields come back null after deserialization.
        if (repositoryData == null)
            repositoryData = new ConcurrentHashMap<String, Object>();
        return repositoryData;
    }

    synchronized Map<Long, MachinePort> getStickyUcmMachinePorts() {
        if (stickyUcmMachinePorts == null)
            stickyUcmMachinePorts = new ConcurrentHashMap<Long, MachinePort>();
        return stickyUcmMachinePorts;
    }

    /** @return the user preference values read or written in this session */
    public Map<PreferenceItem.Key, String> getUserPreferences() {
        return userPreferences;
    }

    public String getSystemGUID() {
        return systemGUID;
    }

    public void setSystemGUID(String systemGUID) {
        this.systemGUID = systemGUID;
    }

    public Document.Permissions getDocumentPermissionsFromCache(Application application) {
        return documentPermissionsCache.get(application.getId());
    }

    public void setApplicationDocumentPermissionsCache(Application application, Document.Permissions permissions) {
        // A null value removes the entry, since a ConcurrentHashMap cannot hold nulls; entries are
        // keyed by the application id.
        if (permissions == null)
            documentPermissionsCache.remove(application.getId());
        else
            documentPermissionsCache.put(application.getId(), permissions);
    }
}
