/*
 * Keeps the client's view of one monitored remote system: its version, configuration properties,
 * status text, session, change index, user rights and authentication state. It fills that state by
 * sending commands through AdministratorCmd and ChangesManager. fetchVersionFromSystem reads the
 * version, updateUserPermissions reads the user's category and domains, and load reads
 * configuration and status; getChanges then polls incremental changes from the stored change index
 * and passes them to listeners and the changes store. Failures go through setLoadingFailure and
 * moveToDisableState, which reset the version and the change index, close connections and tell
 * listeners, so polling refuses to continue until a reload. MonitoringState tracks the monitoring
 * state, and the inner AuthData records authentication errors so that calls can fail before
 * contacting the system.
 */
package com.obtaren.core.state;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsAccessDeniedException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsIncompatibleVersionException;
import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.changes.ChangesManager;
import com.obtaren.core.common.CompressionConf;
import com.obtaren.core.common.Constants;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.EnvGlobals;
import com.obtaren.core.common.util.TimeStampedData;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.common.xivstatus.SystemStatus;
import com.obtaren.core.communication.AdministratorCmd;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.SocketSessionCmds;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.VersionRange.VersionEnum;
import com.obtaren.msms.MishmashMapResponseSAXHandler;
import com.obtaren.msms.Tracer;
import com.obtaren.statistics.StatisticsManager;
import com.obtaren.xml.XMLBuilder;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the credentials, the systems manager and the reauthentication policy, and are
 * built through the static generator. Listeners and monitors registered here are called while the
 * lock on their own collection is held.
 */
public abstract class SystemState implements IUserCredentialsProvider, SystemStateMXBean {

    public static final String NO_CONNECTION = "no connection";
	public static final int MIN_DISABLED_TIME = 7000;
    /**
     * Read once at class load from disconnectedSystemDataGraceTimeInSeconds, in seconds, with a
     * default of 3600. isDisconnectedSystemInGraceTime multiplies it by 1000, so the default
     * allows 3,600,000 ms since the last successful poll.
     */
    private static final int SYSTEM_GRACE_TIME;
    /**
     * Held in milliseconds: ReauthMSMSUserIntervalInSeconds times 1000, so 60 gives 60000. The
     * default 0 makes isEnoughTimePassedSinceAuthentication always answer false.
     */
    private static long REAUTH_MSMS_USER_INTERVAL;

    static {
        // A value that is not an integer makes Integer.parseInt throw during class initialization,
        // so the class then fails to load at all.
        String sysGraceTimeAsString = MSMSConf.getConf()
                .getProperty("disconnectedSystemDataGraceTimeInSeconds", "3600");
        SYSTEM_GRACE_TIME = Integer.parseInt(sysGraceTimeAsString);
        REAUTH_MSMS_USER_INTERVAL = MSMSConf.getConf().getPropertyAsLong("ReauthMSMSUserIntervalInSeconds", 0) * 1000;
    }

    public static final String IS_AUTH_ATT = "is-auth";
    public static final String NOT_AUTH_REASON_ATT = "not-auth-reasone";
    public static final String AUTHENTICATOR_ID_ATT = "authenticator-id";
    public static final String AUTH_ELEMENT = "auth-data";
    /**
     * The order matches the three values AuthData.encodeAuthData writes: the authorized flag, the
     * error, then the authenticator id.
     */
    public static final String[] AUTH_ELEMENT_ATTS = new String[]{ IS_AUTH_ATT, NOT_AUTH_REASON_ATT, AUTHENTICATOR_ID_ATT };
    private static final Logger log = Logger.getLogger(SystemState.class);
    /**
     * Used only to name the parameter in the error messages that
     * initChangesGetBeforeRetrySleepTimes logs.
     */
    public static final String CHANGES_GET_BEFORE_RETRY_SLEEP_TIMES_PARAM = "changes-get-before-retry-sleep-times";
    public static final String CHANGES_GET_BEFORE_RETRY_SLEEP_TIMES;
    /**
     * Read at class load and changeable later through setRetryIfAuthFailed. While it is false,
     * isRetryAuth rejects every code and get-changes never retries after an authentication error.
     */
    public static boolean RETRY_IF_AUTH_FAILED = MSMSConf.getConf().getPropertyAsBoolean(
            "retry-if-auth-failed", false);

    // ordinal [1,] to sleep time
    public static int[] changesGetBeforeRetrySleepTimes = new int[0];

    public static final String SYSTEM_TYPE_GEN2 = "System9-3-6-3";
    public static final int EVENTS_BUNCH_SIZE = 300;
    private static final String GREENWICH_TIME_ZONE = "GMT+0000";

    static {
        // Static initializers run in textual order. The empty sleep array above is created first
        // and is then replaced here, and log is already set at its earlier declaration, which
        // initChangesGetBeforeRetrySleepTimes needs. Moving this block above either field would
        // break that. The default "3000,8000" yields two retry sleeps.
        CHANGES_GET_BEFORE_RETRY_SLEEP_TIMES = MSMSConf.getConf().getProperty("changes-get-before-retry-sleep-times", "3000,8000");
        initChangesGetBeforeRetrySleepTimes();
    }

    /**
     * Turns the comma-separated setting into changesGetBeforeRetrySleepTimes, keeping only
     * positive integers in their order. The first pass writes 0 for a bad entry and counts the
     * good ones. The second copies the non-zero entries into an array of exactly that size.
     * Example: "3000, x,-5,8000" logs two errors and yields {3000, 8000}. A null or empty setting
     * returns at once and leaves the empty array, so get-changes makes a single attempt.
     */
    private static void initChangesGetBeforeRetrySleepTimes() {
        if (CHANGES_GET_BEFORE_RETRY_SLEEP_TIMES == null || CHANGES_GET_BEFORE_RETRY_SLEEP_TIMES.isEmpty()) {
            return;
        }

        String[] times = CHANGES_GET_BEFORE_RETRY_SLEEP_TIMES.split(",");
        int numOfCorrectValues = 0;
        int[] changesGetBeforeRetrySleepTimesTemp = new int[times.length];
        for (int i=0 ; i<times.length ; i++) {
            changesGetBeforeRetrySleepTimesTemp[i]=0;
            String timeAsString = times[i].trim();
            try {
                int timeAsInt = Integer.parseInt(timeAsString);
                if (timeAsInt > 0) {
                    changesGetBeforeRetrySleepTimesTemp[i] = timeAsInt;
                    numOfCorrectValues++;
                }
                else {
                    log.error("Parameter " + CHANGES_GET_BEFORE_RETRY_SLEEP_TIMES_PARAM + " should be coma-separated positive integers. It contains non-positive integer " + timeAsString + ".");
                }
            } catch (NumberFormatException e) {
                log.error("Parameter " + CHANGES_GET_BEFORE_RETRY_SLEEP_TIMES_PARAM + " should be coma-separated positive integers. It contains non-integer " + timeAsString + ".");
            }
        }
        changesGetBeforeRetrySleepTimes = new int[numOfCorrectValues];
        int currSleepInd = 0;
        for (int i=0 ; i<changesGetBeforeRetrySleepTimesTemp.length ; i++) {
            if (changesGetBeforeRetrySleepTimesTemp[i] > 0) {
                changesGetBeforeRetrySleepTimes[currSleepInd] = changesGetBeforeRetrySleepTimesTemp[i];
                currSleepInd++;
            }
        }
    }

    /**
     * Thrown by getChangesSynched when no response arrives or the return code is neither an
     * authentication nor a reload code. The message is either a return code passed on as is or
     * "Communication Loss".
     */
    public class BadXivResponseException extends Exception {

        private static final long serialVersionUID = 142927420404450291L;

        public BadXivResponseException(String message) {
            super(message);
        }

    }

    /**
     * Signals that the change index can't be used: it is negative, too old, or the command is not
     * valid in the system's current state. The caller should reload rather than poll again.
     */
    public class FailedGettingChangesException extends Exception {
        private static final long serialVersionUID = 2920513284608108700L;

        public FailedGettingChangesException(String msg) {
            super(msg);
        }

    }

    public boolean isFailedLoading() {
        return failedToLoad;
    }

    /**
     * Clears the recorded certificate errors and closes the connections in one step; with no
     * holder, nothing happens.
     */
    public void resetCertificateError() {
        if (certificateErrorHolder != null) {
            certificateErrorHolder.reset();
            systemConnections.closeConnections();
        }
    }

    /**
     * The same holder is handed to SystemConnections in the constructor, so errors recorded on the
     * connection side show up here.
     */
    public boolean isCertificateProblem() {
        if (certificateErrorHolder != null) {
            return !certificateErrorHolder.isEmpty();
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when there is no holder, so callers must handle both.
     */
    public List<CertificateErrorHolder.CertificateError> getCertificateProblem() {
        if (certificateErrorHolder == null) {
            return null;
        }
        return certificateErrorHolder.getCertificates();
    }

    // time the system was last moved to the disabled state
    private long timeWasDisabled = 0;

    /**
     * Records a failed command with the time and the last error. Ordering, equality and hash use
     * only the command text, so the TreeSet in failures keeps one entry per command. removeFailure
     * can find an entry with a key whose date and message are null.
     */
    public static class CommandFailure implements Serializable, Comparable<CommandFailure> {
        private static final long serialVersionUID = 1L;

        private String command;

        private Date lastExecuted;

        private String message;



		public String getCommand() {
			return command;
		}

		public void setCommand(final String command) {
			this.command = command;
		}

		public Date getLastExecuted() {
			return lastExecuted;
		}

		public void setLastExecuted(final Date lastExecuted) {
			this.lastExecuted = lastExecuted;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(final String message) {
			this.message = message;
		}

        public CommandFailure(final String command, final Date lastExecuted, final String message) {
            this.command = command;
            this.lastExecuted = lastExecuted;
			this.message = message;
        }

        @Override
        public int compareTo(CommandFailure other) {
            // Sorting by command text gives getCommandFailures its alphabetical order.
            return command.compareTo(other.command);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CommandFailure)) {
                return false;
            }
            // Consistent with compareTo and hashCode: only the command decides equality.
            return command == ((CommandFailure) other).command || command.equals(((CommandFailure) other).command);
        }

        @Override
        public int hashCode() {
            return command != null ? command.hashCode() : 0;
        }
    }

    private VersionEnum systemVersion = null;

    public static final String DEFAULT_MAP_NAME = "Default";
    private static final String DEFAULT_POOL_NAME = "---";
    private static final String IGNORE_UNKNOWN_VERSIONS = "ignoreUnknownVersions";
    private static final String IGNORE_UNRECOGNIZED_COMMANDS = "ignoreUnrecognizedCommands";

    private long systemTime = 0;
    private long timeGap = 0;
    /**
     * A TreeSet ordered by command. getCommandFailures, addFailure and removeFailure lock on the
     * set itself, while getFailures hands out the live set.
     */
    private Set<CommandFailure> failures = new TreeSet<CommandFailure>();

    /**
     * These flags are set by fetchVersionFromSystem from the parsed version numbers. When
     * authentication fails there, support10_1 is forced to true.
     */
    @Deprecated
    public boolean support10_0_0_c = false;
    @Deprecated
    public boolean support10_0_1 = false;
    @Deprecated
    public boolean support10_1 = false;
    @Deprecated
    public boolean support10_2 = false;
    @Deprecated
    public boolean support10_2_1 = false;

    /**
     * Guarded by its own monitor for add, remove and every fire method, so each listener callback
     * runs while that lock is held.
     */
    private Set<ISystemStateChangeListener> stateChangeListeners = new HashSet<ISystemStateChangeListener>();

    public void addStateChangeListener(ISystemStateChangeListener l) {
        synchronized (stateChangeListeners) {
            stateChangeListeners.add(l);
        }
    }

    public void removeStateChangeListener(ISystemStateChangeListener l) {
        synchronized (stateChangeListeners) {
            stateChangeListeners.remove(l);
        }
    }

    public void addMonitor(IMonitor m) {
        synchronized (monitors) {
            monitors.add(m);
        }
    }

    public void removeMonitor(IMonitor m) {
        synchronized (monitors) {
            monitors.remove(m);
        }
    }

    /**
     * Public and mutable, starting at -1; nothing here reads or changes it.
     */
    public int s_volumeIndex = -1;
    /**
     * -1 means there is no valid change index. getChangesSynched refuses to poll while it is
     * negative, and moveToDisableState sets it back to -1.
     */
    private long s_nextChange = -1;
    private String s_sessionID = null;
    /**
     * The display text of the last state or error. setS_lastState also marks the user unauthorized
     * when the text is an authentication code.
     */
    private String s_lastState = "";
    /**
     * Indexed by the Constants.systemCol* positions and sized by systemNoCols. getSystemProperty
     * checks the length before reading.
     */
    private String[] s_systemProperties = new String[Constants.systemNoCols];
    /**
     * Empty means the status is unknown. handleNotWorkingStatus then reloads it, and still treats
     * a remaining empty value as booting.
     */
    private String s_systemStatus = "";
    private String s_previousUserCategory = "";
    private String s_userCategory = "";
    private String s_userGroup = "";
    /**
     * Stays true unless the login reply carries global_domain_access with a value other than yes.
     */
    private boolean s_globalDomainAccess = true;
    private boolean s_hasDomains = false;
    /**
     * Rebuilt on each successful login; getUserDomains returns this live set.
     */
    private Set<String> s_domains = new HashSet<String>();
    private DomainAccessPolicy domainAccessPolicy;
    private DomainHostManagementPolicy domainHostManagementPolicy;
    private String s_unclearEventsChangeIndex = "";
    private SystemConfigurationState sysConfig;
    private boolean failedToLoad = false;
    /**
     * Makes handleCaseUserNotAuthorized notify monitors only once. fetchVersionFromSystem and
     * resetAuthData clear it.
     */
    private boolean wasNotAuthorizedUserHandled = false;
    private CertificateErrorHolder certificateErrorHolder = new CertificateErrorHolder();
    private AuthData authData = new AuthData();
    private boolean ldapModeActive;


    public void setCheckedForSDS(boolean checkedForSDS) {
        this.checkedForSDS = checkedForSDS;
    }

    public boolean isCheckedForSDS() {
        return checkedForSDS;
    }

    /**
     * Null until updateAdminDefaultPasswordStatus runs, then true or false.
     */
    private Boolean usingAdminDefaultPassword = null;
    private String softwarePID;
    private boolean checkedForSDS = false;

    /**
     * Starts from the global compression setting. isCompressEnabled passes the whole time-stamped
     * value to CompressionConf, which decides whether compression applies.
     */
    private TimeStampedData<Boolean> isCompressionEnabled = new TimeStampedData<Boolean>(CompressionConf.instance()
        .isGlobalCompressionEnabled());

    /**
     * Subclass factory reached through the static generator; generate builds a concrete state for
     * one configuration.
     */
    public static abstract class SystemStateBuilder {
        protected abstract SystemState generate(SystemConfigurationState sysConfig);
    }

    /**
     * must inject the generator
     */
    public static SystemStateBuilder generator = null;

    /**
     * Order matters here. sysConfig must be set before SystemConnections is built from it, and
     * certificateErrorHolder already exists from its field initializer. Field initializers run
     * before this body, so the null initializer of systemConnections is overwritten by the
     * assignment here. The version starts as "0" and the machine time zone as GMT+0000 until the
     * system is read.
     */
    protected SystemState(SystemConfigurationState sysConfig) {
        this.sysConfig = sysConfig;
        resetSystemVersion();
        resetSystemTimeZone();
        systemConnections = new SystemConnections(sysConfig, getSystemsManager(), certificateErrorHolder);
    }

    /**
     * Both compression getters and both setters are aliases over the same time-stamped value.
     */
    public boolean isCompressEnabled() {
        return CompressionConf.instance().isCompressionEnabled(isCompressionEnabled);
    }

    public void setCompressEnabled(boolean isEnabled) {
        isCompressionEnabled.setData(isEnabled);
    }

    public boolean isCompressionEnabled() {
        return isCompressEnabled();
    }

    public void setCompressionStatus(boolean newStatus) {
        setCompressEnabled(newStatus);
    }

    private SystemConnections systemConnections = null;
    /**
     * Built during field initialization with a reference to this object. isLoaded, isDisabled,
     * isDisconnected, isSuspended and isLoading all read its state.
     */
    private MonitoringState monitoringState = new MonitoringState(this);

    public void changeConnectionState(MonitoringState.Transition t) {
        monitoringState.transition(t);
    }

    public String getUserDisplayMessageText() {
        return monitoringState.getStatus();
    }

    public SocketSessionCmds getSystemConnection() {
        return systemConnections.getSystemConnection();
    }

    public Certificate[] getConnectionCertificate() {
        return systemConnections.getUsedCertificate();
    }

    /**
     * Falls back to s_lastState when the connection layer reports no status text, whether null or
     * empty.
     */
    public String getSystemConnectionStatus() {
        String status = systemConnections.getSystemConnectionStatus();
        if (status == null || status.isEmpty()) {
            return getS_lastState();
        }
        return status;
    }

    public SystemConfigurationState getSysConfig() {
        return sysConfig;
    }

    public void closeConnections() {
        systemConnections.closeConnections();
    }

    public String getManagerAddress() {
        return systemConnections.getManagerAddress();
    }



    private void fireClientConfigurationChanged(final String machineId, final String oldName, final String newName) {
        synchronized (stateChangeListeners) {
			for (ISystemStateChangeListener l : stateChangeListeners) {
                l.clientConfigurationChanged(this, machineId, oldName, newName);
            }
        }
    }

    public long getNextChange() {
        return s_nextChange;
    }

    public String getSessionID() {
        return s_sessionID;
    }

    public String getSessionId() {
        return getSessionID();
    }

    /**
     * Only the current category is cleared; s_previousUserCategory and the group keep their
     * values.
     */
    public void clearUserCategory() {
        this.s_userCategory = "";
    }

    public String getUserCategory() {
        return s_userCategory;
    }

    public String getUserGroup() {
        return s_userGroup;
    }

    public String getSystemStatus() {
        return s_systemStatus;
    }



    public String getSystemLastState() {
        return getS_lastState();
    }

    public String getMachineName() {
        return sysConfig.getMachineName();
    }

    public String getMachineSerial() {
        return sysConfig.getMachineSerial();
    }
    
	/**
	 * Parses the text that fetchVersionFromSystem stored. An empty or missing value reads as
	 * false.
	 */
	public boolean isSDS() {
    	return Boolean.valueOf(getSystemIsSDS());
    }

	/**
	 * True only when fetchSoftwarePIDFromSystem found a non-empty PID. That method clears the PID
	 * first and reads it only on 11.6.0.b or later.
	 */
	public boolean isAccelerateOnGen3() {
		return !Util.isEmpty(getSoftwarePID());
	}

    public String getSDSMachineUniqueId() {
    	return getSystemProperty(13);
    }

    public VersionEnum getSystemVersionEnum() {
        return systemVersion;
    }

    public String getSystemVersion() {
        return s_systemProperties[Constants.systemColVersion];
    }

    /**
     * Never returns null: an index past the end of the array, or an unset slot, gives the empty
     * string.
     */
    public String getSystemProperty(int i) {
        // check for old schemes in DB
        return s_systemProperties.length > i && s_systemProperties[i] != null ? s_systemProperties[i] : "";
    }

    /**
     * Written without the lock on this that setInitialChangeIndex takes. moveToDisableState uses
     * it to set -1.
     */
    public void setNextChange(long nextChange) {
        this.s_nextChange = nextChange;
    }

    /**
     * Moves the change index only backwards, or sets it when unset. A non-positive argument is
     * ignored. A positive one replaces s_nextChange when that is at most 0 or larger than the
     * argument, and it is then reported to the statistics manager. Example: with the index at 500,
     * 300 gives 300, while 700 keeps 500. When the index is -1, any positive value is taken.
     */
    public long setInitialChangeIndex(long changeIndex) {
        if (changeIndex <= 0) {
            return s_nextChange;
        }
        synchronized (this) {
            if (s_nextChange <= 0 || changeIndex < s_nextChange) {
                this.s_nextChange = changeIndex;
                StatisticsManager.getInstance().updateSystemChangeIndex(sysConfig.getMachineId(), changeIndex);
            }
        }
        return s_nextChange;
    }

    public void setSessionID(String sessionID) {
        s_sessionID = sessionID;
    }

    /**
     * The machine time zone and the time zone live in two separate slots of the property array;
     * reset clears both.
     */
    public void setSystemTimeZone(String systemTimeZone) {
        s_systemProperties[Constants.systemColMachineTimeZone] = systemTimeZone;
    }

    public void setTimeZone(String timeZone) {
        s_systemProperties[Constants.systemColTimeZone] = timeZone;
    }

    /**
     * Gets the version from the system.
     */

    public VersionEnum fetchVersionFromSystem() throws MsmsException, UnrecoverableNetworkProblemException {
        // Fails early when AuthData already holds a dumped or other-system error. Otherwise it
        // sends version_get, turns an error code into an authentication, as-is or communication
        // failure, and stores the full and short version, the SDS flag and the support flags
        // before resolving the enum. Any MsmsException caught below sets s_lastState and calls
        // setLoadingFailure, which disables the system. The finally block records the command
        // outcome every time, with a null map when no request was sent.
        long time = System.currentTimeMillis();
        Map<String, String> confMap = null;
        try {
            String authError = authData.shallFailWithAuthError();
            if ( authError != null ) {
                log.error("This system shall fail on authentication - fail it without sending the request. error: " + authError);
                // treat the system as supported until authentication passes and the version is known
                support10_1 = true;
                // set the auth error again so the display shows the correct error
                authData.setLastAuthError(authError);

                throw new MsmsAUthenticationFailureException("Authentication failure: " + authError, authError);
            }
            // reset error - if it fails on authentication again, it will be set by the launch command
            authData.setLastAuthError(null);
            // we don't know if the the user is authorized or not - reset the handling flag
            wasNotAuthorizedUserHandled = false;
            if (log.isDebugEnabled()) {
                log.debug("before excecuting getting version: " + (System.currentTimeMillis() - time) + "ms");
            }

            // A null map means no usable reply and is reported as Communication Loss. The map's
            // error key is checked before any version field is read.
            confMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this, "version_get ");
            if (log.isDebugEnabled()) {
                log.debug("after executing getting version: " + (System.currentTimeMillis() - time) + "ms");
            }
            if (confMap == null) {
                throw new MsmsException("Failed getting machine version for |" + getSysConfig().getActiveMachineIP() + "|", "Communication Loss");
            }
            // Resets system version in case of failure in getting the version
            resetSystemVersion();
            // Only capture the error here
            String versionCode = confMap.get("error");
            // An error code has three outcomes. An authentication code is stored in AuthData and
            // thrown as an authentication failure. A code listed to be returned as is becomes the
            // exception's reason. Anything else is logged and reported as Communication Loss.
            if (versionCode != null) {
                if (isAuthenticationError(versionCode)) {
                    log.error("Authentication Failure : " + versionCode);
                    // treat the system as supported until authentication passes and the version is known
                    support10_1 = true;
                    authData.setLastAuthError(versionCode);
                    throw new MsmsAUthenticationFailureException("Authentication failure: " + versionCode, versionCode);
                }

                if (isReturnCodeAsIs(versionCode)) {
                    throw new MsmsException("System version is NULL.", versionCode);
                }

                log.error("Failed to get version. error:" + versionCode);
                throw new MsmsException("System version is NULL.", "Communication Loss");
            }

            setS_lastState("");
            // The full string keeps any prefix and suffix. getVersionFromFullVersion cuts it down
            // to the numeric part stored under systemColVersion.
            s_systemProperties[Constants.systemColVersionFull] = confMap.get("version");

            if (s_systemProperties[Constants.systemColVersionFull] != null) {
                s_systemProperties[Constants.systemColVersion] = getVersionFromFullVersion(s_systemProperties[Constants.systemColVersionFull]);
            } else {
                s_systemProperties[Constants.systemColVersion] = null;
            }

            // Reached when the reply had no version key, so the short version was set to null.
            if (getSystemVersion() == null) {
                resetSystemVersion();
                throw new MsmsException("System version is NULL.", "Communication Loss");
            }

            // Note: all other properties from version get are ignored
            s_systemProperties[12] = Boolean.toString(isSDS(confMap));

            // Example: "10.2.1" gives {10,2,1}, so support10_0_1, support10_1, support10_2 and
            // support10_2_1 are all true and support10_0_0_c is false. "10.0" gives {10,0,0}, and
            // only support10_0_0_c is true.
            int[] versionParts = getVersionParts(this.getSystemVersion());
            this.support10_0_0_c = this.getSystemVersion().equals("10.0") || this.getSystemVersion().equals("10.0.0.a")
                    || this.getSystemVersion().equals("10.0.0.b") || this.getSystemVersion().equals("10.0.0.c");
            this.support10_0_1 = versionParts[0] > 10 || (versionParts[0] == 10 && versionParts[1] > 0)
                    || (versionParts[0] == 10 && versionParts[1] == 0 && versionParts[2] >= 1);
            this.support10_1 = versionParts[0] > 10 || versionParts[0] == 10 && versionParts[1] >= 1;
            this.support10_2 = versionParts[0] > 10 || (versionParts[0] == 10 && versionParts[1] >= 2);
            this.support10_2_1 = versionParts[0] > 10 || (versionParts[0] == 10 && (versionParts[1] > 2 || versionParts[1] == 2 && versionParts[2] >= 1));

            log.debug("getSystemVersion() = " + this.getSystemVersion() + ", " + "support10_0_0_c? " + this.support10_0_0_c + ", "
                    + "support10_0_1? " + this.support10_0_1 + ", " + "support10_1? " + this.support10_1 + ", support10_2? "
                    + this.support10_2 + ", support10_2_1? " + this.support10_2_1);

            // The result is an exact enum match, the first constant that shares the major and
            // minor prefix, or Version_Unknown; it is never null.
            systemVersion = getVersionByString(getSystemVersion(), versionParts);

            // Unknown and future versions are rejected unless ignoreUnknownVersions is set to true
            // in the configuration.
            if (isUnknowVersion()) {
                throw new MsmsIncompatibleVersionException(getSystemVersion());
            }
            return systemVersion;
        } catch (MsmsException e) {
            // Make sure to always set some display message
            String connectionErr = systemConnections.getSystemConnectionStatus();
            // The connection layer's status text, when there is one, is preferred over the
            // exception message for display.
            setS_lastState(connectionErr == null || connectionErr.isEmpty() ? e.getMessage() : connectionErr);
            this.setLoadingFailure(e);
            throw e;
        } finally {
            // Runs even after the early authentication failure, when confMap is still null.
            AdministratorCmd.recordCommandSuccessOrFailure(this, "version_get ", confMap);
            log.debug("total time for getting version: " + (System.currentTimeMillis() - time) + "ms");
        }
    }

	private boolean isSDS(final Map<String, String> confMap) {
		return Boolean.valueOf(confMap.get("is_sds"));
	}

	private boolean isUnknowVersion() {
        // getVersionByString never returns null, so systemVersion is set when
        // fetchVersionFromSystem calls this. isGen2 and isGen3 check isSupportingVersion first,
        // which is false for null.
        return (systemVersion == VersionEnum.Version_Unknown || systemVersion.isFutureVersion()) && !ignoreUnknownAndFutureVersions();
    }

    private static boolean ignoreUnknownAndFutureVersions() {
        return MSMSConf.getConf().getProperty(IGNORE_UNKNOWN_VERSIONS, "false").equalsIgnoreCase("true");
    }

    /**
     * Reads the configuration on every call instead of caching the value.
     */
    public static boolean ignoreUnrecognizedCommands() {
        return MSMSConf.getConf().getProperty(IGNORE_UNRECOGNIZED_COMMANDS, "false").equalsIgnoreCase("true");
    }

    private static boolean isAuthenticationError(String errorCode) {
        if (errorCode == null) {
            return false;
        }
        // A null code is never an authentication error, so callers can pass a missing error key
        // straight in.
        return Constants.NOT_AUTH_CODES.contains(errorCode);
    }

    // returned error codes can be listed as a return code to return as is.
    // in this case, setLoadingFailure is called with this reason and the tooltip shall display the
    // proper tool-tip according to the error code
    private static boolean isReturnCodeAsIs(String errorCode) {
        if (errorCode == null) {
            return false;
        }
        return Constants.CODES_TO_RETURN.contains(errorCode);
    }

    // returned error codes can be listed as a return error code to retry the
    // authentication
    private boolean isRetryAuth(String errorCode) {
        if (errorCode == null) {
            return false;
        }
        if (!RETRY_IF_AUTH_FAILED) {
            return false;
        }

        // Which codes count as temporary depends on whether the system is 11.4 or later. The
        // version enum has to be known before changes are polled.
        boolean post11_4_system = getSystemVersionEnum().isHigherOrEquals(VersionEnum.Version_11_4);
        if (post11_4_system) {
            return Constants.NOT_AUTH_CODES_TO_RETRY_ON_VER_11_4_AND_ABOVE.contains(errorCode);
        } else {
            return Constants.NOT_AUTH_CODES_TO_RETRY_ON_VER_BELOW_11_4.contains(errorCode);
        }
    }

    /**
     * Tries an exact match first: "11.6.0.b" looks up Version_11_6_0_b. When there is no such
     * constant, the fallback builds "Version_11_6" from the parts and returns the first constant,
     * in declaration order, whose name starts with it. With a single part such as {11}, the prefix
     * is "Version_11". If nothing matches, the error is logged and Version_Unknown is returned.
     */
    public static VersionEnum getVersionByString(final String verStr, int[] versionParts) {
        try {
            return Enum.valueOf(VersionEnum.class, "Version_" + verStr.replace(".", "_"));
        } catch (Exception e) {
            // In case the enum of the full version is not found
            String verPrefix = "Version_" + (versionParts.length > 1 ? versionParts[0] + "_" + versionParts[1] : versionParts[0]);
            // Compare with all enum names by the major and minor version prefix.
            // Careful: a prefix may match more than one enum name
            for (VersionEnum version : VersionEnum.values()) {
                if (version.name().startsWith(verPrefix)) {
                    log.debug("Version enum search using " + version + ". system version string = " + verStr);
                    return version;
                }
            }

            log.error("Could not find version " + verStr, e);
            return VersionEnum.Version_Unknown;
        }
    }

    /**
     * Only the future-version check decides here. Unlike isUnknowVersion, a version that resolves
     * to Version_Unknown is not rejected for that reason alone.
     */
    public static boolean isSupportedVersion(final String fullVersionString) {
        String version = getVersionFromFullVersion(fullVersionString);
        int[] versionParts = getVersionParts(version);
        VersionEnum systemVersion = getVersionByString(version, versionParts);
        return !systemVersion.isFutureVersion();
    }

    /**
     * Strips the fixed prefix, then everything from the first '-' on. Example: "XIV_SYS-11.5.1-p2"
     * becomes "11.5.1", and "10.2" stays "10.2". A '-' at position 0 is kept, because only pos > 0
     * cuts.
     */
    public static String getVersionFromFullVersion(final String fullVersion) {
        String version = fullVersion;
        if (fullVersion.startsWith("XIV_SYS-")) {
            version = fullVersion.substring("XIV_SYS-".length());
        }

        int pos = version.indexOf('-');
        if (pos > 0) {
            version = version.substring(0, pos);
        }
        return version;
    }

    /**
     * Stores the new name and, when it differs from the old one, renames the open connection's
     * manager to the machine id. Listeners hear of the change only outside JWS mode. oldMachineId
     * is passed on to them and not compared.
     */
    public void systemNameChanged(String oldMachineId, String newName) {
        String oldName = getMachineName();
        getSysConfig().setMachineName(newName);
        if (!oldName.equals(newName)) {
            // change it
            getSystemConnection().setManagerName(getMachineId());
        }
        getSysConfig().setMachineName(newName);
        if (!EnvGlobals.isJWSmode()) {
            fireClientConfigurationChanged(oldMachineId, oldName, newName);
        }
    }

    /**
     * With a null reply, the first try throws and leaves the time zone empty; the early return
     * then skips the date check. The parse only logs a warning when the reported date and time do
     * not fit yyyy-MM-dd HH:mm:ss.
     */
    private void loadTimeZone() throws UnrecoverableNetworkProblemException {
        Map<String, String> confMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this, "time_list ");
        try {
            setTimeZone(confMap.get("timezone"));
        } catch (Exception e) {
            log.debug("Error loading time zone. Using default. Error: " + e.getMessage());
            setTimeZone("");
        }
        if (confMap == null) {
            return;
        }

        final String fullSystemTime = confMap.get("date") + ' ' + confMap.get("time");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            dateFormatter.parse(fullSystemTime);
        } catch (ParseException e) {
            log.warn("couldn't parse system time with timezone", e);
        }
    }

    /**
     * The old machine id is taken before anything changes, so configureSystemName can pass it on.
     * Time and time zone load first. The config_get map then feeds the serial, model, type and GMT
     * offset. Module types follow and may throw on an error reply. Finally the name is applied,
     * everything is logged and listeners are told.
     */
    private void loadSystemConfigurationState() throws MsmsException, UnrecoverableNetworkProblemException {
        String oldMachineId = getMachineId();

        configureSystemTime();
        loadTimeZone();
        Map<String, String> confMap = configureSystemGeneralProperties();
        configureMachineSerial(confMap);
        configureMachineModel(confMap);
        configureMachineType(confMap);

        calcTimeZoneDiffFromGMT(confMap);
        loadModuleTypes();
        configureSystemName(oldMachineId);
        printSystemConfigurationState();

        fireSystemStateChanged();
    }

    /**
     * system_time is divided by 1000, and timeGap is the local clock minus that value, which is
     * logged later as how far the client runs ahead. A missing or non-numeric value is logged and
     * recorded as a failed command, and systemTime and timeGap keep their earlier values.
     */
    private void configureSystemTime() throws UnrecoverableNetworkProblemException {
        Map<String, String> confMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this, "system_time_get ");
        try {
            this.systemTime = Long.parseLong(confMap.get("system_time")) / 1000;
            this.timeGap = (System.currentTimeMillis() - this.systemTime);
            AdministratorCmd.recordCommandSuccessOrFailure(this, "system_time_get ", confMap);
        } catch (Exception e) {
            AdministratorCmd.recordCommandSuccessOrFailure(this, "system_time_get ", null);
            log.warn("Error loading system time of " + sysConfig.getMachineName() + ". Error: " + e.getMessage());
        }
    }

    /**
     * The sender slot gets a placeholder before the request. A reply without that key overwrites
     * it with null. Only an exception, such as one from a null map, keeps the placeholder and the
     * earlier values of the other slots. The map is returned, possibly null, for the configure
     * methods that follow.
     */
    private Map<String, String> configureSystemGeneralProperties() throws UnrecoverableNetworkProblemException {
        s_systemProperties[Constants.systemColEmailSender] = "support@mail.example";
        Map<String, String> confMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this, "config_get ");
        try {
            s_systemProperties[Constants.systemColEmailSender] = confMap.get(Constants.DEFAULT_FROM_TAG[0]);
            s_systemProperties[Constants.systemColID] = confMap.get(Constants.SYSTEM_ID_TAG[1]);
            s_systemProperties[Constants.systemColiSCSI] = confMap.get("iscsi_name");
            s_systemProperties[Constants.systemColName] = confMap.get("system_name");
            s_systemProperties[Constants.systemColDNSPrimary] = confMap.get("dns_primary");
            s_systemProperties[Constants.systemColDNSSecondary] = confMap.get("dns_secondary");
            s_systemProperties[13] = confMap.get("machine_unique_id");
        } catch (Exception e) {
            log.warn("Error loading default from address of " + sysConfig.getMachineName() + ". Error: " + e.getMessage());
        }
        return confMap;
    }

    /**
     * Each configure method catches its own failure. A null map therefore only logs and leaves
     * that field as it was, and the rest of the load goes on.
     */
    private void configureMachineType(Map<String, String> confMap) {
        try {
            sysConfig.setMachineType(confMap.get("machine_type"));
        } catch (Exception e) {
            log.info("Couldn't load machine type of " + sysConfig.getMachineName() + ". Error: " + e.getMessage());
        }
    }

    private void configureMachineModel(Map<String, String> confMap) {
        try {
            sysConfig.setMachineModel(confMap.get("machine_model"));
        } catch (Exception e) {
            log.info("Couldn't load machine model of " + sysConfig.getMachineName() + ". Error: " + e.getMessage());
        }
    }

    private void configureMachineSerial(Map<String, String> confMap) {
        try {
            sysConfig.setMachineSerial(confMap.get("machine_serial_number"));
            s_systemProperties[Constants.systemColSystemID] = confMap.get("machine_serial_number");
        } catch (Exception e) {
            log.info("Couldn't load machine serial of " + sysConfig.getMachineName() + ". Error: " + e.getMessage());
        }
    }

    /**
     * The reported timezone is read as seconds, and its sign is flipped to make the raw offset:
     * "-7200" becomes 7,200,000 ms. If it is missing or not a number, the JVM's default raw offset
     * is used instead. GMT+0000 is set first, so the slot has a value before the conversion is
     * tried.
     */
    private void calcTimeZoneDiffFromGMT(Map<String, String> confMap) {
        setSystemTimeZone(GREENWICH_TIME_ZONE);
        try {
            setSystemTimeZone(Util.convertRawOffsetToTimeZone((-1) * Long.parseLong(confMap.get("timezone")) * 1000));
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Error loading system time zone. Using default. Error: " + e.getMessage());
            }
            setSystemTimeZone(Util.convertRawOffsetToTimeZone(TimeZone.getDefault().getRawOffset()));
        }
    }

    /**
     * Uses the system name when it is non-empty, otherwise the system id.
     */
    private void configureSystemName(String oldMachineId) {
        String newName = s_systemProperties[s_systemProperties[Constants.systemColName].length() > 0 ? Constants.systemColName : Constants.systemColID];
        systemNameChanged(oldMachineId, newName);
    }

    /**
     * A reply map with exactly one entry is treated as an error-only reply and rejects the system
     * as incompatible.
     */
    private void loadModuleTypes() throws UnrecoverableNetworkProblemException, MsmsIncompatibleVersionException {
        Map<String, String> confMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this, "module_type_list ");
        if (confMap.size() == 1) {
            log.error("Error loading module config variables of " + sysConfig.getMachineName() + ". Error: " + confMap.get("error"));
            throw new MsmsIncompatibleVersionException("Problems with system " + sysConfig.getMachineName() + ". Error: "
                    + confMap.get("error"));
        }
        s_systemProperties[Constants.systemColFCPerInterfaceInPP] = confMap.get("fc_port_count");
    }

    private void fireSystemStateChanged() throws MsmsException {
        synchronized (stateChangeListeners) {
            for (ISystemStateChangeListener l : stateChangeListeners) {
                l.systemStateChanged(this);
            }
        }
    }

    /**
     * Only LOADED counts; LOADING and every other state give false.
     */
    public boolean isLoaded() {
        return monitoringState.getState().equals(MonitoringState.State.LOADED);
    }

    private void printSystemConfigurationState() {
        log.info("------------- System Name: " + sysConfig.getMachineName());
        log.info("Time:  SYSTEM_TIME=" + this.systemTime);
        log.info("Time Gap (Gui is quicker by \"" + this.timeGap + "\" MS = TIME_GAP)");
        log.info("Default Map Name:  DEFAULT_MAP_NAME=" + DEFAULT_MAP_NAME);
        log.info("Default Pool Name:  DEFAULT_POOL_NAME=" + DEFAULT_POOL_NAME);
        for (int i = 0; i < Constants.systemNoCols; i++) {
            log.info(Constants.SYSTEM_COLUMNS_NAMES[i] + "=" + s_systemProperties[i]);
        }
    }

    /**
     * Both the short and the full version become "0". The constructor, a failed version_get and
     * moveToDisableState all leave this value behind.
     */
    private void resetSystemVersion() {
        s_systemProperties[Constants.systemColVersion] = s_systemProperties[Constants.systemColVersionFull] = "0";
    }

    private void resetSystemTimeZone() {
        setSystemTimeZone(GREENWICH_TIME_ZONE);
    }


    private void loadStatus() throws UnrecoverableNetworkProblemException {
        Map<String, String> confMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this,
                Constants.STATUS_GET[0]);
        updateStatus(confMap);
    }

    /**
     * Fills configuration and status after the version is known. Any exception, including the
     * removal check after the configuration phase, is passed to setLoadingFailure and makes the
     * method return false.
     */
    public boolean load() {
        try {
            log.debug(sysConfig.getMachineName() + ": Going to load system state objects");
            loadSystemConfigurationState();
            // Checked after the configuration phase, so a system removed in the meantime stops
            // before its status is loaded.
            if (isRemoved()) {
                throw new MsmsException("monitoring stopped during loading", "Communication Loss");
            }
            confLoad();
            return true;
        } catch (Exception e) {
            log.info("while loading initial system configuration", e);
            this.setLoadingFailure(e);
            return false;
        }
    }

    /**
     * On success the monitoring state gets LOADING_PROGRESS twice: once in
     * loadSomeMoreMachineConfig and once here.
     */
    private boolean confLoad() {
        if (log.isDebugEnabled()) {
            log.debug("Configuration loaded");
        }
        if (!loadSomeMoreMachineConfig()) {
            return false;
        }
        monitoringState.transition(MonitoringState.Transition.LOADING_PROGRESS);
        log.info("After loading " + sysConfig.getMachineName() +
                ": Heap Total/Free Size: " + Runtime.getRuntime().totalMemory() + ", " + Runtime.getRuntime().freeMemory());
        return true;
    }

    /**
     * A failure is absorbed here: it moves the monitoring state to PROBLEM and returns false
     * instead of throwing.
     */
    private boolean loadSomeMoreMachineConfig() {
        try {
            loadStatus();
            monitoringState.transition(MonitoringState.Transition.LOADING_PROGRESS);
            return true;
        } catch (Exception e1) {
            log.error("Failed to load more machine config", e1);
            monitoringState.transition(MonitoringState.Transition.PROBLEM);
            return false;
        }
    }

    @Deprecated
    public void setLoadingFailure(final Throwable t, final MonitoringState.Transition error) {
        setLoadingFailure(t);
    }

    /**
     * Clears the status with the current s_lastState as the reason, then disables the system. An
     * MsmsException supplies its own transition, and any other Throwable maps to PROBLEM. Callers
     * set s_lastState first when they want a particular reason to be displayed.
     */
    public void setLoadingFailure(final Throwable t) {
        resetSystemStatus(getS_lastState());
        MonitoringState.Transition error = MonitoringState.Transition.PROBLEM;
        if (MsmsException.class.isAssignableFrom(t.getClass())) {
            error = ((MsmsException) t).getTransition();
        }
        moveToDisableState(getS_lastState(), error);
    }

    /**
     * A single permit, so getChanges calls run one at a time.
     */
    private Semaphore loadMonitor = new Semaphore(1);
    /**
     * Stays 0 until the first successful getChanges; previousUpdateTime holds the poll before that
     * one.
     */
    private long recentUpdateTime = 0;
    private long previousUpdateTime = 0;
    private List<IMonitor> monitors = new ArrayList<IMonitor>();
    private boolean isRoboChanged = false;
    private long timeInitialized;
    private long timeAdded;

    private SocketSessionCmds lastSuccessfulConnection;

    /**
     * ERROR and PROBLEM count as disconnected; SUSPENDED does not.
     */
    public boolean isDisconnected() {
        MonitoringState.State st = monitoringState.getState();
        return st == MonitoringState.State.ERROR || st == MonitoringState.State.PROBLEM;
    }

    public boolean isSuspended() {
        return monitoringState.getState() == MonitoringState.State.SUSPENDED;
    }

    public boolean setRoboChanged() {
        isRoboChanged = true;
        return true;
    }

    /**
     * Read-and-clear: returns whether setRoboChanged was called since the last read, then resets
     * the flag.
     */
    public boolean isRoboChanged() {
        boolean roboChanged = isRoboChanged;
        isRoboChanged = false;
        return roboChanged;
    }

    public boolean isUserAuthorized() {
        return authData.isUserAuthorized();
    }

    /**
     * Returns false when the interval is off (at most 0) or no failure time is recorded. Otherwise
     * it is true once more than the interval has passed since AuthData last stamped a time.
     * setLastAuthError stamps the time even when it clears with null, so clearing also restarts
     * this count.
     */
    public boolean isEnoughTimePassedSinceAuthentication() {
        if (REAUTH_MSMS_USER_INTERVAL <= 0) {
            return false;
        }
        long notAuthTime = authData.getLastFailedToAuthenticateTime();

        if (notAuthTime <= 0) {
            return false;
        }

        return System.currentTimeMillis() - notAuthTime > REAUTH_MSMS_USER_INTERVAL;
    }

    private boolean removed = false;

    /**
     * Every state other than LOADED and LOADING counts as disabled, including SUSPENDED.
     */
    public boolean isDisabled() {
        return monitoringState.getState() != MonitoringState.State.LOADED
            && monitoringState.getState() != MonitoringState.State.LOADING;
    }

    public void setTimeAdded(long timeAdded) {
        this.timeAdded = timeAdded;
    }

    public long getTimeAdded() {
        return this.timeAdded;
    }

    public void setTimeInitialized(long timeOfInit) {
        this.timeInitialized = timeOfInit;
    }

    public long getTimeInitialized() {
        return this.timeInitialized;
    }

    /**
     * Waits for the single permit, throwing InterruptedException if interrupted while waiting,
     * then polls. The update times move only on success. An exception skips setRecentUpdateTime,
     * but the finally block still returns the permit.
     */
    public void getChanges() throws FailedGettingChangesException, InterruptedException, BadXivResponseException,
            UnrecoverableNetworkProblemException, MsmsAUthenticationFailureException {
        loadMonitor.acquire();
        try {
            getChangesSynched();
            setRecentUpdateTime(System.currentTimeMillis());
        } finally {
            loadMonitor.release();
        }
    }

    /**
     * Non-null only from just before listeners get a batch until that batch is stored.
     */
    private SystemResponseData lastChangesData;

    public SystemResponseData getLastChangesData() {
        return lastChangesData;
    }

    /**
     * Checks for an early authentication failure and a valid index, then asks ChangesManager for
     * changes, retrying temporary authentication codes with the configured sleeps. A code other
     * than SUCCESS ends in an authentication failure, a reload request or a
     * BadXivResponseException. A non-empty batch is processed, may get a dummy domain change, is
     * passed to listeners and is stored. An empty batch ends the call.
     */
    private void getChangesSynched() throws FailedGettingChangesException, BadXivResponseException,
            UnrecoverableNetworkProblemException, MsmsAUthenticationFailureException, InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug(sysConfig.getMachineName() + ": In get changes. Next change index = " + getNextChange());
        }

        // before we want to try to fetch the changes, we want to
        // make sure that the system shall not fail with auth error
        String error = authData.shallFailWithAuthError();
        if ( error != null ) {
            log.error("This system shall fail on authentication - fail it without sending the request. error: " + error);
            throw new MsmsAUthenticationFailureException("Authentication failure: " + error, error);
        }

        // A negative index comes from startup or from moveToDisableState; the caller has to reload
        // to get a new one.
        if (getNextChange() < 0) {
            log.warn("The change index is negative - start reload.");
            throw new FailedGettingChangesException("Communication Loss");
        }

        if (log.isDebugEnabled()) {
            log.debug(sysConfig.getMachineName() + ": Going to get changes ...");
        }

        // The index used for this request, kept only for the log lines.
        long changesId = getNextChange();
        SystemResponseData systemData = null;
        Collection<ChangeObject> changes = null;
        // the get changes is retried on auth errors that may be temporary
        boolean retryAuthDueToPossibleTempProblem = true;
        int authTryNum = 1;
        // authTryNum counts requests, and a retry is allowed while authTryNum is at most the
        // number of sleep times. With the default {3000, 8000}: request 1 fails and sleeps 3000,
        // request 2 fails and sleeps 8000, request 3 fails with authTryNum 3, so there is no retry
        // and the code is handled below. An empty sleep list allows one request only.
        while (retryAuthDueToPossibleTempProblem) {
            retryAuthDueToPossibleTempProblem = false;    // not expecting an internal problem

            // A null response means a lost connection, not an authentication problem, and it is
            // never retried.
            systemData = ChangesManager.getChangesAsResponseData(this);
            if (systemData == null) {
                if (log.isDebugEnabled()) {
                    log.debug(sysConfig.getMachineName() + ": Couldn't get changes");
                }
                throw new BadXivResponseException("Communication Loss");
            }
            changes = systemData.getChangeObjects();

            String returnedCode = systemData.getCode();
            if (!"SUCCESS".equals(returnedCode)) {
                if (log.isDebugEnabled()) {
                    log.debug(sysConfig.getMachineName() + ": Get changes returned with code: " + returnedCode + " change_index_used:" + changesId);
                }
                // should the call for the changes retried in case of auth error
                retryAuthDueToPossibleTempProblem = isRetryAuth(returnedCode);
                retryAuthDueToPossibleTempProblem &= authTryNum <= changesGetBeforeRetrySleepTimes.length;
                if (retryAuthDueToPossibleTempProblem) {
                    // authTryNum starts at 1, so index authTryNum-1 picks the sleep for this
                    // attempt.
                    int sleepTime = changesGetBeforeRetrySleepTimes[authTryNum-1];
                    log.warn(sysConfig.getMachineName() + ": Auth error - get changes try " + authTryNum + " failed. Returned with code: " + returnedCode + " change_index_used:" + changesId + ". Going to sleep for " + sleepTime + " miliseconds.");
                    authTryNum++;

                    // sleep before retry
                    try {
                        // An interrupt during this sleep is logged and ends the retries.
                        Thread.currentThread().sleep(sleepTime);
                    } catch (InterruptedException e) {
                        log.error(sysConfig.getMachineName() + ": Auth error - get changes failed while sleeping between retries caused by auth error.", e);
                        throw e;
                    }

                    continue;
                }

                log.error(sysConfig.getMachineName() + ": Get changes returned with code: " + returnedCode + " change_index_used:" + changesId);
                // Order of checks: authentication codes first, then the two reload codes, then
                // codes passed on as is. Anything else becomes Communication Loss.
                if (isAuthenticationError(returnedCode)) {
                    if (log.isDebugEnabled()) {
                        log.debug(sysConfig.getMachineName() + ": Auth error - get changes try " + authTryNum + " failed. Returned with code: " + returnedCode + " change_index_used:" + changesId + ".");
                    }
                    throw new MsmsAUthenticationFailureException("Authentication failure: " + returnedCode, returnedCode);
                } else if (returnedCode.equals("CHANGE_TOO_OLD")
                    || returnedCode.equals("COMMAND_IS_NOT_VALID_IN_CURRENT_SYSTEM_STATE")) {
                    log.info(sysConfig.getMachineName() + ": Going to reload lists... ");
                    log.warn("TriggerReload The code" + returnedCode);
                    throw new FailedGettingChangesException("Communication Loss");
                } else if (isReturnCodeAsIs(returnedCode)) {
                    throw new BadXivResponseException(returnedCode);
                }

                throw new BadXivResponseException("Communication Loss");
            }
        }

        // log when a retry after an auth error succeeded
        if (authTryNum > 1) {
            log.info(sysConfig.getMachineName() + ": Auth passed during get changes on try number " + authTryNum + ".");
        }

        // Reached only after a SUCCESS reply, because every other way out of the loop throws.
        if (changes.size() > 0) {
            if (log.isDebugEnabled()) {
                log.debug(sysConfig.getMachineName() + ": Going to process " + changes.size() + " changes ...");
            }
            // only in case there are changes, we want to process them
            try {
                // A RuntimeException from processing is logged as an error. The listeners are
                // still notified and the changes are still stored.
                ChangesManager.processChanges(this, changes);
            } catch (RuntimeException re) {
                log.error("while processing changes: " + re.getMessage(), re);
            }
            // The flag is cleared before the dummy change is added, so one domain change produces
            // one dummy entry. It is checked only when the batch is non-empty.
            if (isNeedToRefreshUponUserDomainChange()) {
                // add dummy change
                // set dummy = true so it doesn't process the change
                setNeedToRefreshUponUserDomainChange(false);
                Map<String, String> dummyChangeData = new HashMap<String, String>();
                dummyChangeData.put("context", "exported_users");
                // Carries the batch's change index. The final true marks it as the dummy that the
                // comment above says is not processed.
                ChangeObject changeObject = new ChangeObject(systemData.getChangeIndex(),
                    Constants.ChangeObjectType.ELEMENT_CHANGED.name(), "exported_domain_association", "dummyObjectId",
                    dummyChangeData, true);

                systemData.getChangeObjects().add(changeObject);
            }
            // Set before the listeners run, so they can read the batch through getLastChangesData.
            lastChangesData = systemData;

            // A listener failure disables the system but does not stop the batch from being
            // stored.
            try {
                fireChangesGotten(systemData);
            } catch (Exception e) {
                log.error("Failed to fire changes", e);
                this.setLoadingFailure(e);
            }

            // Stored under the machine id after the listeners ran, even when one of them failed.
            ChangesManager.storeChangesToChangesDB(getMachineId(), systemData);
            lastChangesData = null;
        }
    }

    /**
     * Read and written under the lock on this by its accessor pair.
     */
    private boolean needToRefreshUponUserDomainChange = false;

    public synchronized boolean isNeedToRefreshUponUserDomainChange() {
        return needToRefreshUponUserDomainChange;
    }

    public synchronized void setNeedToRefreshUponUserDomainChange(boolean needToRefreshUponUserDomainChange) {
        this.needToRefreshUponUserDomainChange = needToRefreshUponUserDomainChange;
    }


    protected abstract SystemsManager getSystemsManager();

    protected void stopMonitoring(final Iterable<SystemThread> systems) {
        fireStopMonitoring(systems);
    }

    /**
     * Copies the monitors into an array before calling them; the lock on monitors is still held
     * while each removeSystem runs.
     */
    private void fireStopMonitoring(final Iterable<SystemThread> systems) {
        synchronized (monitors) {
            IMonitor[] mns = new IMonitor[monitors.size()];
            mns = monitors.toArray(mns);
            for (IMonitor m : mns) {
                m.removeSystem(systems);
            }
        }
    }

    private void fireChangesGotten(SystemResponseData changesData) throws Exception {
        synchronized (stateChangeListeners) {
            for (ISystemStateChangeListener l : stateChangeListeners) {
                l.gotChanges(this, changesData);
            }
        }
    }

    /**
     * Sends user_authenticate unless AuthData already says the call should fail. On the error
     * "none", it stores the previous and new category and the group, rejects categories listed as
     * access denied, reads global domain access and collects domains, then tells listeners even
     * when nothing changed. Other codes split as in fetchVersionFromSystem into authentication,
     * as-is and Communication Loss, and each is also written to s_lastState.
     */
    public void updateUserPermissions() throws MsmsException, UnrecoverableNetworkProblemException {
        // will determine if we shall fail with auth error without sending the command.
        // if we do determine an auth error, we skip sending the login command
        // and throw an auth exception instead.
        String error = authData.shallFailWithAuthError();
        if ( error != null ) {
            authData.setLastAuthError(error);
            setS_lastState(error);

            log.error("This system shall fail on authentication - fail it without sending the request. error: " + error);
            throw new MsmsAUthenticationFailureException("Authentication failure: ", error);
        }

        Map<String, String> loginMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this,
                "user_authenticate ");

        // An empty map is handled like no reply at all.
        if ((loginMap == null) || (loginMap.size() == 0)) {
            // something went wrong
            Tracer.error().add("Failed authenticate - the login map is null.").flush();
            setS_lastState("Communication Loss");
            throw new MsmsException("Failed to get category.", "Communication Loss");
        }

        // The reply is expected to carry an error key; "none" means the login succeeded.
        String loginCode = loginMap.get("error");
        if (loginCode.equals("none")) {
            s_previousUserCategory = s_userCategory;
            s_userCategory = loginMap.get("category");
            s_userGroup = loginMap.get("user_group");

            // The category is stored before this check, so getUserCategory shows the denied
            // category after the exception.
            if (isAccessDeniedForCategory(s_userCategory)) {
                setS_lastState("access_denied");
                throw new MsmsAccessDeniedException("Access Denied for user category " + s_userCategory);
            }

            // A missing key means global access; only a present value other than "yes" turns it
            // off.
            s_globalDomainAccess = !loginMap.containsKey("global_domain_access")
                    || loginMap.get("global_domain_access").equals("yes");
            // Rebuilt from scratch so domains from an earlier login do not linger. For example,
            // keys a.domain_uid and b.domain_uid with different values give two domains and
            // s_hasDomains true.
            s_domains.clear();
            for (String key : loginMap.keySet()) {
                if (key.endsWith("domain_uid")) {
                    s_domains.add(loginMap.get(key));
                }
            }

            s_hasDomains = !s_domains.isEmpty();

            // fire it in any case, not only when the user changed
            fireUserChanged();
        } else {
            log.warn("Login failed! Error: " + loginCode);

            if (isAuthenticationError(loginCode)) {
                authData.setLastAuthError(loginCode);
                setS_lastState(loginCode);
                throw new MsmsAUthenticationFailureException("Authentication failure: ", loginCode);
            }

            if (isReturnCodeAsIs(loginCode)) {
                setS_lastState(loginCode);
                throw new MsmsException("System version is NULL.", loginCode);
            }

            setS_lastState("Communication Loss");
            throw new MsmsException("Failed to get category.", "Communication Loss");
        }
    }

    /**
     * The category list matters only while SHOULD_CHECK_FOR_ACCESS_DENIED is on.
     */
    public static boolean isAccessDeniedForCategory(final String category) {
        return Constants.SHOULD_CHECK_FOR_ACCESS_DENIED && Constants.ACCESS_DENIED_CATEGORIES.contains(category);
    }

    private void fireUserChanged() {
        synchronized (stateChangeListeners) {
            for (ISystemStateChangeListener l : stateChangeListeners) {
                l.userChanged(this);
            }
        }
    }

    public boolean isLastErrorConnectionError() {
        for (String state : Constants.CONNECTION_ERRORS) {
            if (state.equals(getS_lastState())) {
                return true;
            }
        }
        return false;
    }

    protected abstract boolean shouldReAuthenticate();

    /**
     * Returns true when the status allows monitoring to go on. The status is reloaded first when
     * it is empty or is one of the booting and shutting-down entries. An empty status or STATUS[0]
     * disables the system with reason Booting, and STATUS[1] with Shutting Down, both as PROBLEM;
     * both cases return false.
     */
    public boolean handleNotWorkingStatus() throws UnrecoverableNetworkProblemException {
        log.debug(getManagerAddress() + ": Check Manager Status ...");
        if (isSystemBootingOrShuttingDown() || getSystemStatus().isEmpty()) {
            // refresh the status while the system is booting, shutting down or the status is unknown
            if (log.isDebugEnabled()) {
                log.debug(getManagerAddress() + ": Updating status (capacities, manager status, etc.)");
            }
            loadStatus();
        }

        if (log.isDebugEnabled()) {
            log.debug(getManagerAddress() + ": Machine status = " + s_systemStatus);
        }
        if (s_systemStatus.isEmpty() || SystemStatus.STATUS[0].equals(s_systemStatus)) {
            if (log.isDebugEnabled()) {
                log.debug(getManagerAddress() + ": Manager Status Warming Up (Booting)");
            }
            resetSystemStatus("Booting");
            moveToDisableState("Booting", MonitoringState.Transition.PROBLEM);
        } else if (SystemStatus.STATUS[1].equals(s_systemStatus)) {
            if (log.isDebugEnabled()) {
                log.debug(getManagerAddress() + ": Manager Status Shutting Down");
            }
            resetSystemStatus("Shutting Down");
            moveToDisableState("Shutting Down", MonitoringState.Transition.PROBLEM);
        } else {
            return true;
        }
        return false;
    }

    public void moveToDisableState(String i_reason, final MonitoringState.Transition error) {
        this.moveToDisableState(i_reason, false, error);
    }

    /**
     * Backdates the disable time so that reloading becomes possible after ms more milliseconds,
     * capped at MIN_DISABLED_TIME. Example: with ms 2000, timeWasDisabled becomes now minus 5000,
     * so isEnoughTimePassedSinceDisabled turns true after just over 2000 ms. With 9000 the value
     * is capped to 7000, which makes it true at once. With 0 the full 7000 ms wait applies.
     */
    public void setReloadingDelay(long ms) {
        if (ms > SystemState.MIN_DISABLED_TIME) {
            ms = SystemState.MIN_DISABLED_TIME;
        }
        this.timeWasDisabled = System.currentTimeMillis() - (SystemState.MIN_DISABLED_TIME - ms);
    }

    /**
     * A disable time of 0 means never disabled, or reset since; that counts as enough time at
     * once.
     */
    public boolean isEnoughTimePassedSinceDisabled() {
        if (this.timeWasDisabled == 0) {
            return true;
        }
        return System.currentTimeMillis() - this.timeWasDisabled > MIN_DISABLED_TIME;
    }

    /**
     * Moves the system to the disabled state and resets its connections and version.
     *
     * @param i_reason -
     *            The reason for its disabling/warming/shutting-down.
     */
    public void moveToDisableState(String i_reason, boolean forceResetToAllSystemsFrame, final MonitoringState.Transition error) {
        // Stamps the disable time and applies the transition. It drops the change index to -1 so
        // polling refuses until a reload, resets the version to "0" and closes the connections.
        // s_lastState and the status change only when the reason is new, and listeners always
        // receive disabled together with that flag.
        log.info(getMachineName() + ": Going to initialize system for reason - " + i_reason + ", last state = "
            + getSystemLastState());

        this.timeWasDisabled = System.currentTimeMillis();

		// The transition comes first, so listeners called at the end already see the new
		// monitoring state.
		changeConnectionState(error);
        setNextChange(-1);

        resetSystemVersion();

        closeConnections();

        // Compared before the old reason is replaced, so listeners can tell whether the displayed
        // reason is new.
        boolean stateChanged = !getS_lastState().equals(i_reason);
        if (stateChanged) {
            log.info(getMachineName() + ": Reason changed (old: " + getS_lastState() + ", new: " + i_reason + ") - Reset.");
            setS_lastState(i_reason);

            // Reset Manager status
            resetSystemStatus(i_reason);
        }
        fireDisabled(stateChanged, forceResetToAllSystemsFrame);
    }

    private void fireDisabled(boolean stateChanged, boolean forceResetToAllSystemsFrame) {
        synchronized (stateChangeListeners) {
            for (ISystemStateChangeListener l : stateChangeListeners) {
                l.disabled(this, stateChanged, forceResetToAllSystemsFrame);
            }
        }
    }

    /**
     * Clears the session, both time-zone slots and the disable time, so
     * isEnoughTimePassedSinceDisabled is true at once. The version, change index and auth data are
     * left as they are.
     */
    public void reset() {
        if (log.isDebugEnabled()) {
            log.debug(sysConfig.getMachineName() + ": Going to reset system state objects");
        }

        s_sessionID = null;
        resetSystemTimeZone();
        setTimeZone("");
        timeWasDisabled = 0;
    }

    public boolean isSystemBootingOrShuttingDown() {
        return SystemStatus.STATUS[0].equals(s_systemStatus)
            || SystemStatus.STATUS[1].equals(s_systemStatus);
    }

    /**
     * Checks four fixed entries of SystemStatus.STATUS, ignoring case.
     */
    public boolean isRebuildingOrDistributing() {
        String st = getSystemStatus();
        int[] states = new int[] {4, 6, 5, 8};
        for (int i : states) {
            if (SystemStatus.STATUS[i].equalsIgnoreCase(st)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null map clears the status to empty. Otherwise the old status is compared with the new one
     * before it is overwritten, so the check sees the transition.
     */
    public synchronized void updateStatus(Map<String, String> statusMap) {
        if (statusMap == null) {
            Tracer.warn(SystemState.class).add("update status called with null").flush();
            s_systemStatus = "";
            return;
        }

        String new_status = statusMap.get(Constants.SYSTEM_STATUS_TAG[0]);

        // Example: MAINTENANCE to BOOTING triggers reInit. A status that maps to no MACHINE_STATE,
        // on either side, never does.
        if (isStatusChangeNeedsReInit(s_systemStatus, new_status)) {
            if (log.isDebugEnabled()) {
                log.debug("Machine " + getMachineId() + " needs re-init since it transitioned from " + s_systemStatus + " to " + new_status);
            }
            reInit();
        }

        s_systemStatus = new_status;
        if (log.isDebugEnabled()) {
            log.debug("System status: " + s_systemStatus);
        }
    }

    /**
     * Sends SUSPEND and then RESUME to the monitoring state, in that order.
     */
    public void reInit() {
        changeConnectionState(MonitoringState.Transition.SUSPEND);
        changeConnectionState(MonitoringState.Transition.RESUME);
    }

    /**
     * Only leaving MAINTENANCE for one of the five listed states counts.
     */
    private boolean isStatusChangeNeedsReInit(String old_status, String new_status) {
        Constants.MACHINE_STATE old_state = Constants.MACHINE_STATE.getState(old_status);
        Constants.MACHINE_STATE new_state = Constants.MACHINE_STATE.getState(new_status);

        if ((old_state == null) || (new_state == null)) {
            return false;
        }

        return ((old_state.equals(Constants.MACHINE_STATE.MAINTENANCE)) && ((new_state
            .equals(Constants.MACHINE_STATE.BOOTING))
            || (new_state.equals(Constants.MACHINE_STATE.FULL_REDUNDANCY))
            || (new_state.equals(Constants.MACHINE_STATE.REBUILDING))
            || (new_state.equals(Constants.MACHINE_STATE.REDISTRIBUTING)) || (new_state
            .equals(Constants.MACHINE_STATE.NON_REDUNDANT))));
    }

    /**
     * Listeners are told before the status is cleared, so getSystemStatus still shows the old
     * value to them.
     */
    public synchronized void resetSystemStatus(final String reason) {
        if (log.isDebugEnabled()) {
            log.debug(getMachineName() + ": Going to reset bar status and manager status");
        }
        fireResetStatus(reason);
        s_systemStatus = "";
    }

    private void fireResetStatus(final String reason) {
        synchronized (stateChangeListeners) {
            for (ISystemStateChangeListener l : stateChangeListeners) {
                l.resetStaus(this, reason);
            }
        }
    }

    public String toString() {
        return getMachineName() + " " + getSystemVersion();
    }

    /**
     * False while no version enum is set (null).
     */
    public boolean isSupportingVersion(final VersionEnum v) {
        return systemVersion != null && systemVersion.isHigherOrEquals(v);
    }

    /**
     * Gen3 means 11.0 or later and not unknown or future, unless those are ignored. Gen2 means
     * 10.0 or later but not Gen3, under the same unknown check.
     */
    public boolean isGen2() {
        return isSupportingVersion(VersionEnum.Version_10_0) && !isGen3() && !isUnknowVersion();
    }

    public boolean isGen3() {
        return isSupportingVersion(VersionEnum.Version_11_0) && !isUnknowVersion();
    }

    /**
     * Shifts the last time into previousUpdateTime, so getUpdateLatency is the gap between the
     * last two successful polls. After the first poll it equals that timestamp, because the
     * previous value is 0.
     */
    public void setRecentUpdateTime(long time) {
        previousUpdateTime = recentUpdateTime;
        recentUpdateTime = time;
    }

    /**
     * Compares the milliseconds since the last poll with the grace time in milliseconds. Before
     * any poll, recentUpdateTime is 0, so the elapsed time is the whole clock value; with the
     * default grace time the answer is then false.
     */
    public boolean isDisconnectedSystemInGraceTime() {
        return getMillisSinceLastUpdate() <= SYSTEM_GRACE_TIME * 1000;
    }

    public boolean isSystemDataInvalid() {
        return recentUpdateTime == 0;
    }

    public long getRecentUpdateTime() {
        return recentUpdateTime;
    }

    public long getMillisSinceLastUpdate() {
        return System.currentTimeMillis() - recentUpdateTime;
    }

    public long getUpdateLatency() {
        return recentUpdateTime - previousUpdateTime;
    }

    public String getMachineId() {
        return sysConfig.getMachineId();
    }

    public String generateIdWithName(String oldName) {
        return sysConfig.generateIdWithName(oldName);
    }

    public long getLoadingStartTime() {
        return getTimeAdded();
    }

    public long getLoadingEndTime() {
        return getTimeInitialized();
    }

    /**
     * Ends minus starts, from the values given to setTimeInitialized and setTimeAdded.
     */
    public long getLoadingInterval() {
        return getLoadingEndTime() - getLoadingStartTime();
    }

    public int getNGateways() {
        return sysConfig.getMachineIPsCount();
    }

    /**
     * The flag is set before monitoring stops, so a load that is still running sees isRemoved and
     * aborts.
     */
    public void remove() {
        setRemoved(true);
        stopMonitoring(Collections.singleton(getSystemsManager().getSystemThread(getMachineId())));
    }

    @Deprecated
    public String get_lastError() {
        return getS_lastState();
    }

    public void setLastSuccessfulConnection(SocketSessionCmds lastSuccessfulConnection) {
        this.lastSuccessfulConnection = lastSuccessfulConnection;
    }

    public String getLastSuccessfulConnectionAddress() {
        if (lastSuccessfulConnection != null) {
            String adrs = lastSuccessfulConnection.getAddress();
            return adrs != null ? adrs : "";
        }
        return "";
    }

    public void setRemoved(boolean b) {
        removed = b;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Matches only when the last state is exactly this text.
     */
    public boolean isIncompatibleVersion() {
        return "Incompatible Version".equals(get_lastError());
    }

    public Set<CommandFailure> getFailures() {
        return failures;
    }

    public CommandFailure[] getCommandFailures() {
        synchronized (failures) {
            return failures.toArray(new CommandFailure[0]);
        }
    }

    /**
     * If the command already has an entry, the TreeSet keeps the existing one, so its time and
     * message are not refreshed.
     */
    public void addFailure(String command) {
        synchronized (failures) {
            this.failures.add(new CommandFailure(command, new Date(), get_lastError()));
        }
    }

    /**
     * Matches by command only; the null date and message in the key play no part.
     */
    public void removeFailure(String command) {
        synchronized (failures) {
            this.failures.remove(new CommandFailure(command, null, null));
        }
    }

    public void switchActiveManager() {
        sysConfig.increaseActiveManagerCyclically();
    }

    public int getActiveManager() {
        return sysConfig.getActiveManager();
    }

    public MonitoringState.State getState() {
        return monitoringState.getState();
    }

    public String getMonitoringState() {
        return getState().toString();
    }

    /**
     * Runs <type>_list on the system; an error, of the command or of the connection, comes back
     * as the text.
     */
    public String queryObjects(String type) {
        // The handler and the command use the same compression flag, and init must run before the
        // command fills the handler.
        MishmashMapResponseSAXHandler handler = new MishmashMapResponseSAXHandler(false, isCompressEnabled());
        handler.init();
        try {
            getSystemConnection().runAdminCommandH(type + "_list", isCompressEnabled(), handler);
        } catch (Exception e) {
            return e.toString();
        }
        return handler.getMishmashResponse().toString();
    }

    public boolean isInPermanentErrorState() {
        return monitoringState.getState() == MonitoringState.State.ERROR;
    }

    /**
     * Logs only on an actual change. After the value is stored, an authentication code seen while
     * the user counts as authorized is recorded in AuthData, which makes isUserAuthorized false. A
     * non-authentication state never clears an existing auth error.
     */
    public void setS_lastState(String s_lastState) {
        if (this.s_lastState == null || !this.s_lastState.equals(s_lastState)) {
            log.info("Set the system status. status:" + s_lastState + " machine:" + this.getMachineId());
        }
        this.s_lastState = s_lastState;

        // mark the user as not authorized when the new state is an authentication error
        if (isUserAuthorized() && isAuthenticationError(s_lastState)) {
            log.info("Mark the user as not authorized. er:" + s_lastState);
            authData.setLastAuthError(s_lastState);
        }
    }

    public String getS_lastState() {
        return s_lastState;
    }

    public boolean isLoading() {
        return monitoringState.getState().equals(MonitoringState.State.LOADING);
    }

    public String getSystemVersionFull() {
        return s_systemProperties[Constants.systemColVersionFull];
    }

    public abstract String getUsername();

    public abstract String getPassword();

    public void setUnclearEventsChangeIndex(String s_unclearEventsChangeIndex) {
        this.s_unclearEventsChangeIndex = s_unclearEventsChangeIndex;
    }

    public String getUnclearEventsChangeIndex() {
        return s_unclearEventsChangeIndex;
    }

    /**
     * Fills up to three numbers, one from each dot-terminated piece. Missing parts stay 0, and
     * text after the third dot is dropped.
     */
    public static int[] getVersionParts(String version) {
        int[] versionParts = new int[3];
        int i;
        for (i = 0; i < 3; ++i) {
            int pos = version.indexOf(".");
            if (pos < 0) {
                break;
            }
            versionParts[i] = Integer.parseInt(version.substring(0, pos));
            version = version.substring(pos + 1);
        }
        // All three parts came from dot-terminated pieces. For example, "11.6.0.b" gives {11,6,0}
        // and the trailing "b" is ignored.
        if (i == 3) {
            return versionParts;
        }
        // The last piece has no dot: "10.1" gives {10,1,0}, and "10.0.2" gives {10,0,2}. "10.1a"
        // fails to parse, loses its last character and gives 1. If that fails too, the part stays
        // 0.
        try {
            versionParts[i] = Integer.parseInt(version);
        } catch (Exception e1) {
            try {
                versionParts[i] = Integer.parseInt(version.substring(0, version.length() - 1));
            } catch (Exception e2) {

            }
        }
        return versionParts;
    }

    private boolean diskCapacityRecalculationNeeded = false;
    private boolean isInvalidChangeCategory;

    public synchronized boolean getDiskCapacityRecalculationNeeded() {
        return diskCapacityRecalculationNeeded;
    }

    public synchronized void setDiskCapacityRecalculationNeeded(boolean diskCapacityRecalculationNeeded) {
        this.diskCapacityRecalculationNeeded = diskCapacityRecalculationNeeded;
    }

    private Map<String, Integer> temperatureThresholds = new HashMap<String, Integer>();
    /**
     * Only validateDesignatedUser sets it, and only to true, when the robot user matches the
     * designated one.
     */
    private boolean designatedUserConfigured = false;

    public boolean isDesignatedUserConfigured() {
        return designatedUserConfigured;
    }

    public void setInvalidChangeCategory(final boolean isInvalidChangeCategory) {
        this.isInvalidChangeCategory = isInvalidChangeCategory;
    }

    public boolean isInvalidChangeCategory() {
        return this.isInvalidChangeCategory;
    }

    private boolean isUpnAndDomains = false;

    public void setUpnAndDomains(boolean isUpn) {
        this.isUpnAndDomains = isUpn;
    }

    public boolean isUpnAndDomains() {
        return isUpnAndDomains;
    }

    public void setOtherAuthError(final String error) {
        authData.setOtherAuthError(error);
    }

    public void setDumpedInfo(final String error, final String authenticatorId) {
        authData.setDumpedData(error, authenticatorId);
    }

    /**
     * Monitors are told only when the id really changes, and they receive the old id; the new one
     * is available through getAuthenticatorId.
     */
    public void updateAuthenticatorId(final String authenticatorId) {
        String old = authData.setAuthenticatorId(authenticatorId);
        if (authenticatorId.equals(old)) {
            return;
        }

         synchronized(monitors) {
             for (IMonitor monitor : monitors) {
                 monitor.updateAuthenticatorId(this, old);
             }
         }
    }

    public String getAuthenticatorId() {
        return authData.getAuthenticatorId();
    }

    /**
     * Notifies monitors at most once while the user stays unauthorized. The flag is set under the
     * lock on this, so concurrent callers notify only once, and fetchVersionFromSystem and
     * resetAuthData clear it. Nothing is sent while the user counts as authorized. Monitors are
     * called outside that lock but inside the one on monitors.
     */
    public void handleCaseUserNotAuthorized() {
        synchronized(this) {
            if (wasNotAuthorizedUserHandled || this.isUserAuthorized()) {
                return;
            }
            wasNotAuthorizedUserHandled = true;
        }
         synchronized(monitors) {
             for (IMonitor monitor : monitors) {
                 monitor.systemNotAuthorized(this, getS_lastState(), authData.isFromDump(), !authData.isFromOtherSystem());
             }
         }
    }

    /**
     * reset drops the dumped and other-system errors and zeroes the failure time.
     * setLastAuthError(null) then marks the user authorized again and stamps the current time, so
     * the failure time ends up as now rather than 0.
     */
    public void resetAuthData() {
        authData.reset();
        authData.setLastAuthError(null);
        wasNotAuthorizedUserHandled = false;
    }

    public void encodeAuthData(XMLBuilder xmlBuilder) {
        authData.encodeAuthData(xmlBuilder);
    }

    /**
     * Every method locks the AuthData instance. lastAuthError alone decides isUserAuthorized,
     * while the dumped and other-system errors decide whether calls fail before contacting the
     * system.
     */
    class AuthData {
        private String dumpedAuthError = null;
        private String authenticatorId = null;
        private String otherAuthError = null;
        private String lastAuthError = null;
        private long lastFailedToAuthenticate = 0;

        /**
         * Only a non-empty authentication code is kept as the dumped error, and any other value
         * leaves the earlier one in place. The authenticator id is replaced every time, even with
         * null.
         */
        public synchronized void setDumpedData(final String error, final String authenticatorId) {
            if (error != null && !error.isEmpty() && isAuthenticationError(error)) {
                dumpedAuthError = error;
            }
            this.authenticatorId = authenticatorId;
        }

        /**
         * A null argument means authorized. The failure time is stamped either way, and
         * isEnoughTimePassedSinceAuthentication reads it.
         */
        public synchronized void setLastAuthError(final String lastAuthError) {
            this.lastAuthError = lastAuthError;
            this.lastFailedToAuthenticate = System.currentTimeMillis();
        }

        public synchronized long getLastFailedToAuthenticateTime() {
            return lastFailedToAuthenticate;
        }


        public synchronized boolean isUserAuthorized() {
            return lastAuthError == null;
        }

        public synchronized boolean isFromDump() {
            return dumpedAuthError != null;
        }

        public synchronized boolean isFromOtherSystem() {
            return otherAuthError != null;
        }

        public synchronized void setOtherAuthError(String error) {
            otherAuthError = error;
        }

        public synchronized void reset() {
            dumpedAuthError = null;
            otherAuthError = null;
            lastFailedToAuthenticate = 0;
        }

        /**
         * The dumped error wins over the other-system error, and null lets the call go ahead.
         * lastAuthError plays no part here.
         */
        public synchronized String shallFailWithAuthError() {
            if (dumpedAuthError != null) {
                return dumpedAuthError;
            }
            if (otherAuthError != null) {
                return otherAuthError;
            }
            return null;
        }

        public synchronized String setAuthenticatorId(String authenticatorId) {
            String old = this.authenticatorId;
            this.authenticatorId = authenticatorId;
            return old;
        }

        public synchronized String getAuthenticatorId() {
            return authenticatorId;
        }

        /**
         * Writes one auth-data element. The error attribute is filled only while the user is
         * unauthorized, and missing values become empty strings, so all three attributes are
         * always written.
         */
        public synchronized void encodeAuthData(XMLBuilder xmlBuilder) {
            String isAuth = Boolean.toString(isUserAuthorized());
            String error = null;
            if (!isUserAuthorized()) {
                error = lastAuthError;
            }
            String[] authElementAttsValues = new String[3];
            authElementAttsValues[0] = isAuth;
            authElementAttsValues[1] = error == null ? "" : error;
            authElementAttsValues[2] = authenticatorId == null ? "" : authenticatorId;
            xmlBuilder.startAndCloseElement(AUTH_ELEMENT, AUTH_ELEMENT_ATTS, authElementAttsValues);
        }
    }

    public void setSystemVersion(VersionEnum version) {
        this.systemVersion = version;
    }

    public static void setRetryIfAuthFailed(boolean retryIfAuthFailed) {
        RETRY_IF_AUTH_FAILED = retryIfAuthFailed;
    }

    public boolean hasDomains() {
        return s_hasDomains;
    }

    public boolean hasGlobalDomainAccess() {
        return s_globalDomainAccess;
    }

    public Set<String> getUserDomains() {
        return s_domains;
    }

    public synchronized DomainAccessPolicy getDomainAccessPolicy() {
        return domainAccessPolicy;
    }

    public synchronized void setDomainAccessPolicy(DomainAccessPolicy domainAccessPolicy) {
        this.domainAccessPolicy = domainAccessPolicy;
    }

    public DomainHostManagementPolicy getDomainHostManagementPolicy() {
        return domainHostManagementPolicy;
    }

    public void setDomainHostManagementPolicy(DomainHostManagementPolicy domainHostManagementPolicy) {
        this.domainHostManagementPolicy = domainHostManagementPolicy;
    }

	/**
	 * Reads the designated user. A null reply, or any error other than NO_DESIGNATED_MSM_USER,
	 * disables the system with ERROR and fails as Communication Loss; NO_DESIGNATED_MSM_USER fails
	 * with that code and does not call moveToDisableState here. When robotUser is given and
	 * differs, only 11.6 and later systems fail, and older ones just log. Any MsmsException caught
	 * below updates s_lastState and runs setLoadingFailure.
	 */
	public void validateDesignatedUser(final String robotUser) throws MsmsAUthenticationFailureException, UnrecoverableNetworkProblemException {
		try {
			Map<String, String> response = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this, "designate_msm_user_get ");
			if (response == null) {
				log.error(String.format("designate_msm_user_get failed and returned NULL response (%s)", getMachineName()));
				// Clears the auth error before disabling, so this failure reads as a connection
				// problem rather than an authentication one.
				authData.setLastAuthError(null);
				this.moveToDisableState("designate_msm_user_get failed and returned NULL", MonitoringState.Transition.ERROR);
				throw new MsmsAUthenticationFailureException("designate_msm_user_get failed and returned NULL", "Communication Loss");
			}

			String error = response.get("error");
			if (error != null) {
				if (error.equals("NO_DESIGNATED_MSM_USER")) {
					log.error(String.format("MSM user is not designated on a system (%s)", error));
					authData.setLastAuthError(error);
					throw new MsmsAUthenticationFailureException("Authentication failure: " + error, error);
				}

				log.error(String.format("designate_msm_user_get failed and returned (%s)",error));
				authData.setLastAuthError(error);
				this.moveToDisableState("designate_msm_user_get failed", MonitoringState.Transition.ERROR);
				throw new MsmsAUthenticationFailureException("designate_msm_user_get failed", "Communication Loss");
			}

                // A reply without a name gives null here, so any non-null robotUser then counts as
                // different.
                String designatedUser = response.get("name");

                if (robotUser != null) {
                    if (!robotUser.equals(designatedUser)) {
                        log.error(String.format("Designated user differs from robot user - [designated=%s, robot=%s]", designatedUser, robotUser));
                        if(isSupportingVersion(VersionEnum.Version_11_6)) {
								// Lock system on different user robot
								error = "NO_DESIGNATED_MSM_USER";
								authData.setLastAuthError(error);
								throw new MsmsAUthenticationFailureException("Authentication failure: " + error, error);
							}
						} else {
							designatedUserConfigured = true;
						}
					}
				} catch (MsmsException e) {
			String connectionErr = systemConnections.getSystemConnectionStatus();
			setS_lastState(connectionErr == null || connectionErr.isEmpty() ? e.getMessage() : connectionErr);
			this.setLoadingFailure(e);
			throw e;
        }
    }

    public void setTemperatureThresholds(Map<String, Integer> temperatureThresholds) {
        this.temperatureThresholds = temperatureThresholds;
    }

    public Map<String, Integer> getTemperatureThresholds() {
        return this.temperatureThresholds;
    }

    public void updateLdapMode(boolean active) {
        ldapModeActive = active;
    }

    public boolean isLdapModeActive() {
        return ldapModeActive;
    }

	/**
	 * Text that fetchVersionFromSystem writes as "true" or "false"; empty before that.
	 */
	public String getSystemIsSDS() {
    	return getSystemProperty(12);
    }

	/**
	 * Set to false first, so a null reply leaves it false. Otherwise it is true unless the error
	 * key holds an authentication code; a reply with no error key gives true, because a null code
	 * is not an authentication error.
	 */
	public void updateAdminDefaultPasswordStatus() throws UnrecoverableNetworkProblemException {
		usingAdminDefaultPassword = false;
		final Map<String, String> confMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this, "default_admin_password_check");
		if (confMap != null) {
			final String errorCode = confMap.get("error");
			usingAdminDefaultPassword = !isAuthenticationError(errorCode);
		}
	}

	public Boolean getUsingAdminDefaultPassword() {
		return usingAdminDefaultPassword;
	}

	/**
	 * True for systems flagged as SDS, or when a software PID was read.
	 */
	public boolean isLicensingSupported() {
		return isSDS() || isAccelerateOnGen3();
	}

	public String getSoftwarePID() {
		return softwarePID;
	}

	public void setSoftwarePID(String softwarePID) {
		this.softwarePID = softwarePID;
	}

	/**
	 * Cleared first, so older systems and failed reads report no PID and isAccelerateOnGen3 is
	 * false. A null reply throws inside the try and is only logged.
	 */
	public void fetchSoftwarePIDFromSystem() throws UnrecoverableNetworkProblemException {
		setSoftwarePID(null);
		// Software PID is available only from version 11.6.0.b
		if (!isSupportingVersion(VersionEnum.Version_11_6_0_b)) {
			return;
		}

		Map<String, String> confMap = AdministratorCmd.getInstance().launchGetDataAsMapCommand(this,
				"vpd_config_get ");
		
		try {
			setSoftwarePID(confMap.get("system_info.sys_extra_5"));
		} catch (Exception e) {
			log.warn("Error loading software PID from address of " + sysConfig.getMachineName() + ". Error: " + e.getMessage());
		}
	}

}
