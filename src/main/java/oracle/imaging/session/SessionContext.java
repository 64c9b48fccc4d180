package oracle.imaging.session;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.imaging.SecurityMember;
import oracle.imaging.common.MachinePort;

/**
 * Access to the session bound to the calling thread. Service entry points bind the caller's
 * SessionData here (getThreadLocal().set) and unbind it again on exit.
 */
public class SessionContext {
    /**
     * One binding per thread. A pooled thread keeps its last binding until it is unbound, so every
     * bind needs its matching unbind.
     */
    private static final ThreadLocal<SessionData> threadSession = new ThreadLocal<SessionData>();

    private SessionContext() {
    }

    public static ThreadLocal<SessionData> getThreadLocal() {
        return threadSession;
    }

    /** @return the session bound to this thread, or null */
    public static SessionData getSessionData() {
        return threadSession.get();
    }

    public static boolean hasSession() {
        return threadSession.get() != null;
    }

    /** @return the locale of the current session, or the default locale with no session */
    public static Locale getUserLocale() {
        SessionData sessionData = threadSession.get();
        Locale locale = sessionData == null ? null : sessionData.getLocale();
        // A session without a locale also falls back to the JVM default.
        return locale == null ? Locale.getDefault() : locale;
    }

    /** @return the user of the current session, or null with no session */
    public static SecurityMember getUser() {
        SessionData sessionData = threadSession.get();
        return sessionData == null ? null : sessionData.getUser();
    }

    /** @return the groups of the current session user; empty with no session */
    public static List<SecurityMember> getUserGroups() {
        SessionData sessionData = threadSession.get();
        // The session's own list is returned, not a copy.
        return sessionData == null ? Collections.<SecurityMember>emptyList() : sessionData.getGroups();
    }

    /**
     * @return the content server machine this session last used for the connection, or null
     */
    public static MachinePort getStickyUcmMachinePort(long connectionId) {
        SessionData sessionData = threadSession.get();
        return sessionData == null ? null : sessionData.getStickyUcmMachinePorts().get(connectionId);
    }

    /** Remembers in the current session the content server machine used for the connection. */
    public static void setStickyUcmMachinePort(long connectionId, MachinePort machinePort) {
        SessionData sessionData = threadSession.get();
        if (sessionData != null) {
            // A null port removes the entry, since a ConcurrentHashMap cannot hold null values;
            // with no session the call does nothing.
            if (machinePort == null)
                sessionData.getStickyUcmMachinePorts().remove(connectionId);
            else
                sessionData.getStickyUcmMachinePorts().put(connectionId, machinePort);
        }
    }
}
