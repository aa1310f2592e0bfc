/*
 * Keeps one SystemThread per monitored system and runs each system's monitor loop on its own Java
 * thread. addSystem checks the limit and adds the thread under the list lock, registers the state
 * as an MBean and starts the loop. remove undoes this: it takes the thread off the list, marks it
 * removed, stops its loop, unregisters it, closes its connections and drops its configuration.
 * Lookups iterate over a copy of the list, so they may run while systems come and go. Each loop
 * steps its system through START, LOADED, PROBLEM and ERROR by calling SystemState.
 */
package com.obtaren.core.state;

import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsExceededMonitoredSystemsLimitException;
import com.obtaren.core.changes.ChangesManager;
import com.obtaren.core.cmds.SimpleKeyBuilder;
import com.obtaren.core.common.Constants;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.XIVProperties;
import com.obtaren.core.communication.AdministratorCmd;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.management.JMException;
import javax.management.ObjectName;

import org.jdom.Document;

/**
 * The systems manager of Back end: one MonitoredSystemThread per monitored system, each running
 * the monitor loop in its own thread. It is also the monitor of its systems, so a system that
 * removes itself is stopped here.
 */
public class MonitoredSystemsManager extends SystemsManager implements IMonitor {

	/**
	 * Name of the systems file under the systems path (XIVSystems adds ".xml").
	 */
	public static final String SYSTEMS_FILE = "xiv-systems";

	/**
	 * Guarded by its own monitor for every read and write. Iteration always goes over a copy made
	 * under that lock.
	 */
	private final List<SystemThread> threads = new ArrayList<SystemThread>();
	/**
	 * Filled by initFromPersistent; a configuration is deleted when its system is refused or
	 * removed.
	 */
	private final XIVSystems sysConfs = new XIVSystems();
	/**
	 * Given only to the systems read from the systems file; other callers of addSystem pass their
	 * own listener.
	 */
	private final ISystemStateChangeListener listener;

	/**
	 * @param listener
	 *            - given to the systems read by initFromPersistent
	 */
	public MonitoredSystemsManager(ISystemStateChangeListener listener) {
		// The listener may be null, and addSystem then adds none.
		this.listener = listener;
		// changes follow the SAX path, with the key builder the SAX command set uses for lists
		ChangesManager.setSAXBaseKeyBuilder(SimpleKeyBuilder.get());
	}

	/**
	 * The robot user of the settings (robotUser, robotPassword, robotAccessCode), read on each call.
	 */
	@Override
	protected IUserCredentialsProvider getCred() {
		// Each getter calls MSMSConf.getConf() when it is used, rather than keeping the value.
		return new IUserCredentialsProvider() {

			public String getUsername() {
				return MSMSConf.getConf().getProperty("robotUser");
			}

			public String getPassword() {
				return MSMSConf.getConf().getProperty("robotPassword");
			}

			public String getAccessCode() {
				// The empty default sends a missing access code as "", while a missing user or
				// password gives null.
				return MSMSConf.getConf().getProperty("robotAccessCode", "");
			}

			// Always false: this provider never asks a connection to fail with an SSL error.
			public boolean _shouldFailWithSslError() {
				return false;
			}
		};
	}

	/**
	 * Builds the systems of the systems file (only with -DreadXMLconfig=true) and monitors each. A
	 * system refused by the limit is dropped from the list.
	 */
	@Override
	public void initFromPersistent() {
		// Fills sysConfs in place from the systems file.
		XIVProperties.buildSystems(XIVProperties.getInstance().getSystemsPath(), SYSTEMS_FILE, sysConfs);
		// Copied first, because the loop below deletes refused systems from sysConfs and would
		// otherwise change the collection it iterates.
		List<SystemConfigurationState> configs = new ArrayList<SystemConfigurationState>();
		for (SystemConfigurationState config : sysConfs) {
			configs.add(config);
		}
		for (SystemConfigurationState config : configs) {
			try {
				// Once the limit is reached, every remaining system throws and is dropped. If the
				// limit were 2 and the file held 3 systems, the third would be deleted from
				// sysConfs.
				addSystem(config, listener);
			} catch (MsmsException e) {
				log.error(e.getMessage() + " " + config.getMachineName() + " is not monitored.");
				sysConfs.deleteSystem(config.getMachineId());
			}
		}
	}

	@Override
	public SystemThread addSystem(SystemConfigurationState config, ISystemStateChangeListener stateChangeListener)
			throws MsmsException {
		MonitoredSystemThread thread;
		// The check and the add share one lock, so two concurrent calls cannot both pass the check
		// and exceed the limit.
		synchronized (threads) {
			if (threads.size() >= MsmsExceededMonitoredSystemsLimitException.MAX_MONITORED_SYSTEMS_ALLOWED) {
				throw new MsmsExceededMonitoredSystemsLimitException(config.getMachineIPs());
			}
			// Building the thread object builds its SystemState but starts nothing yet.
			thread = new MonitoredSystemThread(config);
			threads.add(thread);
		}
		if (stateChangeListener != null) {
			thread.getSystem().addStateChangeListener(stateChangeListener);
		}
		// The manager becomes the system's monitor before the loop starts, so calls back from the
		// first load already reach it.
		thread.getSystem().addMonitor(this);
		// Registered before start, so the MBean exists from the first round. A failed registration
		// is only logged, and the system is still monitored.
		thread.register();
		thread.start();
		return thread;
	}

	@Override
	public int getSystemsAmount() {
		return size();
	}

	@Override
	public int size() {
		synchronized (threads) {
			return threads.size();
		}
	}

	@Override
	public Iterator<SystemThread> iterator() {
		synchronized (threads) {
			// The copy is made under the lock, so the for-each loops of this class never meet a
			// ConcurrentModificationException. They may still see a system that was removed just
			// after the copy.
			return new ArrayList<SystemThread>(threads).iterator();
		}
	}

	/**
	 * The ids of all systems but ignoreSystem.
	 */
	@Override
	public List<String> getSystemsIds(String ignoreSystem) {
		List<String> ids = new ArrayList<String>();
		for (SystemThread thread : this) {
			// A null ignoreSystem matches no id, so every id is returned.
			if (!thread.getSystem().getMachineId().equals(ignoreSystem)) {
				ids.add(thread.getSystem().getMachineId());
			}
		}
		return ids;
	}

	@Override
	public SystemState getSystem(String systemId) {
		SystemThread thread = getSystemThread(systemId);
		return thread == null ? null : thread.getSystem();
	}

	@Override
	public SystemThread getSystemThread(String systemId) {
		for (SystemThread thread : this) {
			if (thread.getSystem().getMachineId().equals(systemId)) {
				return thread;
			}
		}
		return null;
	}

	/**
	 * The threads of the systems, but ignoreSystem, that have the ip as a manager address or
	 * monitor it.
	 */
	@Override
	public Collection<SystemThread> getSystemThread(String ip, SystemState ignoreSystem) {
		List<SystemThread> found = new ArrayList<SystemThread>();
		for (SystemThread thread : this) {
			// ignoreSystem is compared by identity, so a null one excludes nothing.
			if (thread.getSystem() != ignoreSystem && (Arrays.asList(thread.getSysConfig().getMachineIPs()).contains(ip)
					|| thread.getMonitoredIps().contains(ip))) {
				found.add(thread);
			}
		}
		return found;
	}

	/**
	 * Waits for the next changes round of the given systems (by id; all systems when none is
	 * given): of each of them when waitForAll, else of the first one to finish.
	 */
	@Override
	public void waitForSystemUpdate(boolean waitForAll, String... systemIds) throws InterruptedException {
		List<SystemThread> targets = new ArrayList<SystemThread>();
		for (SystemThread thread : this) {
			// No ids means every system. Unknown ids are ignored, so when none match, the method
			// returns at once without waiting.
			if (systemIds.length == 0 || Arrays.asList(systemIds).contains(thread.getSystem().getMachineId())) {
				targets.add(thread);
			}
		}
		if (targets.isEmpty()) {
			return;
		}
		// The count is one per target when waiting for all, else one. Three targets give a count
		// of 3 with waitForAll and 1 without.
		CountDownLatch latch = new CountDownLatch(waitForAll ? targets.size() : 1);
		for (SystemThread thread : targets) {
			thread.addWaiter(latch);
		}
		// There is no timeout: this returns only when the count reaches zero or the waiting thread
		// is interrupted.
		latch.await();
	}

	/**
	 * Stops the system's monitor loop, closes its connections and drops its configuration.
	 */
	@Override
	public SystemState remove(SystemThread thread) {
		// Only the first remove of a thread does the rest; a second call finds it gone and returns
		// null.
		synchronized (threads) {
			if (!threads.remove(thread)) {
				return null;
			}
		}
		// The state is marked removed first. Then the loop flag is cleared and the thread
		// interrupted, which cuts short its wait between rounds.
		thread.getSystem().setRemoved(true);
		((MonitoredSystemThread) thread).stop();
		((MonitoredSystemThread) thread).unregister();
		// run also calls closeConnections once its loop exits, which covers a round still in
		// progress when this call came.
		thread.closeConnections();
		// Deleted by id, so the configuration leaves sysConfs along with the thread.
		sysConfs.deleteSystem(thread.getSystem().getMachineId());
		log.info("Stopped monitoring " + thread.getSystem().getMachineId());
		return thread.getSystem();
	}

	@Override
	public SystemState remove(String systemId) {
		SystemThread thread = getSystemThread(systemId);
		return thread == null ? null : remove(thread);
	}

	@Override
	public XIVSystems getSysConfs() {
		return sysConfs;
	}

	public void removeSystem(Iterable<SystemThread> iter) {
		for (SystemThread thread : iter) {
			// Null entries are skipped, and remove passes over threads that are already gone.
			if (thread != null) {
				remove(thread);
			}
		}
	}

	public void updateAuthenticatorId(SystemState sys, String oldAuthenticatorId) {
		// Only logs; the id change is not otherwise acted on here.
		log.info(sys.getMachineId() + ": authenticator id changed from " + oldAuthenticatorId + " to " + sys.getAuthenticatorId());
	}

	public void systemNotAuthorized(SystemState sys, String reason, boolean isFatal, boolean isNotified) {
		// Only logs, at warn level; isFatal and isNotified are not used.
		log.warn(sys.getMachineId() + ": the robot user is not authorized: " + reason);
	}

	/**
	 * One system's SystemThread and its monitor loop. An inner class, so that its manager is known
	 * while SystemThread's constructor builds the SystemState, which asks for it.
	 */
	class MonitoredSystemThread extends SystemThread implements Runnable {

		/**
		 * The Java thread that runs this object's run. It is made in the constructor and started
		 * only by start().
		 */
		private final Thread thread;
		/**
		 * Volatile, so the false that stop writes on the caller's thread is seen by the loop.
		 */
		private volatile boolean running = true;
		/**
		 * Set by register and read by unregister; it stays null if the name could not be built.
		 */
		private ObjectName objectName;

		MonitoredSystemThread(SystemConfigurationState config) {
			super(config, "monitor " + config.getMachineName());
			// Named like the name given to super, "monitor " plus the machine name, which is what
			// thread dumps show.
			thread = new Thread(this, "monitor " + config.getMachineName());
		}

		void start() {
			thread.start();
		}

		/**
		 * Registers the system's state with the platform MBean server, under its id at adding.
		 */
		void register() {
			try {
				// ObjectName.quote lets ids containing characters such as ':' or ',' form a valid
				// name.
				objectName = new ObjectName("com.obtaren.core.state:type=SystemState,id=" + ObjectName.quote(systemState.getMachineId()));
				// A failure here is logged and monitoring goes on.
				ManagementFactory.getPlatformMBeanServer().registerMBean(systemState, objectName);
			} catch (JMException e) {
				log.error(systemState.getMachineId() + ": could not register with JMX", e);
			}
		}

		void unregister() {
			try {
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
			} catch (JMException e) {
				log.error(systemState.getMachineId() + ": could not unregister from JMX", e);
			}
		}

		void stop() {
			// The flag ends the loop at its next check, and the interrupt cuts short the wait
			// between rounds.
			running = false;
			thread.interrupt();
		}

		/**
		 * Every Constants.STATE_UPDATE_INTERVAL ms: loads a system in START, reloads one in PROBLEM
		 * after its disabled time and one in ERROR only after the re-authentication interval, and
		 * gets the changes of a loaded one that is neither booting nor shutting down.
		 */
		public void run() {
			while (running) {
				try {
					// One round. A failure here never ends the loop; only stop() does.
					monitorOnce();
				} catch (UnrecoverableNetworkProblemException e) {
					log.error(systemState.getMachineName() + ": unrecoverable network problem", e);
					// Moves the system to ERROR, where later rounds wait for the re-authentication
					// interval before reloading.
					handleSystemDeath();
				} catch (RuntimeException e) {
					log.error(systemState.getMachineName() + ": monitoring failed", e);
					// Any other runtime failure is stored as the loading failure, and the loop
					// goes on to its next round.
					systemState.setLoadingFailure(e);
				}
				try {
					// The wait between rounds. An interrupt from stop() cuts it short, and the
					// while check then ends the loop.
					doStuffDuringStateUpdateInterval(Constants.STATE_UPDATE_INTERVAL);
				} catch (InterruptedException e) {
					// stop() interrupts; the loop ends at its check
				}
			}
			// Runs once the loop has ended, on the monitor thread itself.
			closeConnections();
		}

		private void monitorOnce() throws UnrecoverableNetworkProblemException {
			switch (systemState.getState()) {
			case START:
				loadSystem();
				break;
			case PROBLEM:
				// In PROBLEM nothing happens until the disabled time has passed. RESET is applied
				// before loadSystem, whose START_LOADING follows it.
				if (systemState.isEnoughTimePassedSinceDisabled()) {
					systemState.changeConnectionState(MonitoringState.Transition.RESET);
					loadSystem();
				}
				break;
			case ERROR:
				// Called in every ERROR round before the time check, so the not-authorized case is
				// handled while the reload is still held back.
				systemState.handleCaseUserNotAuthorized();
				if (systemState.isEnoughTimePassedSinceAuthentication()) {
					systemState.changeConnectionState(MonitoringState.Transition.RESET);
					loadSystem();
				}
				break;
			case LOADED:
				// Changes are fetched only when handleNotWorkingStatus returns true. Per the run
				// doc, it is false while the system is booting or shutting down.
				if (systemState.handleNotWorkingStatus()) {
					processChangesGetOnce();
				}
				break;
			default:
				// LOADING, SUSPENDED and NO_PASSWORD wait
			}
		}

		/**
		 * Loads the system from START to LOADED. The start index of the changes is the
		 * last_change_index of the system before load, so no change made while loading is lost.
		 */
		private void loadSystem() throws UnrecoverableNetworkProblemException {
			// Each load starts with reset, then START_LOADING, and records when loading began.
			systemState.reset();
			systemState.changeConnectionState(MonitoringState.Transition.START_LOADING);
			systemState.setTimeAdded(System.currentTimeMillis());
			try {
				// The steps run in order: version, permissions, the designated user check against
				// the robot user, the software id, and the admin password status. The first
				// MsmsException stops the rest.
				systemState.fetchVersionFromSystem();
				systemState.updateUserPermissions();
				systemState.validateDesignatedUser(getUsername());
				systemState.fetchSoftwarePIDFromSystem();
				systemState.updateAdminDefaultPasswordStatus();
				SystemResponseData data = new SystemResponseData(false);
				// STATUS_GET[1] runs as a raw admin command whose Document gives the change index.
				// setNextChange makes the first changes_get start from that index.
				data.setGeneralSystemData((Document) systemState.getSystemConnection().runAdminCommand(Constants.STATUS_GET[1]));
				systemState.setNextChange(data.getChangeIndex());
			} catch (MsmsException e) {
				log.error(systemState.getMachineName() + ": loading failed: " + e.getMessage());
				// the version check disables the system itself, the other steps leave it loading
				if (!systemState.isDisabled()) {
					// A disabled system already holds its reason, so only one still enabled
					// records this failure.
					systemState.setLoadingFailure(e);
				}
				return;
			}
			// When load returns false, the system stays where load left it and never gets
			// LOADING_FINISHED.
			if (!systemState.load()) {
				return;
			}
			// Reached only after a full load: loading is marked finished, the time is recorded,
			// and this connection is kept as the last good one.
			systemState.changeConnectionState(MonitoringState.Transition.LOADING_FINISHED);
			systemState.setTimeInitialized(System.currentTimeMillis());
			systemState.setLastSuccessfulConnection(systemState.getSystemConnection());
			log.info(systemState.getMachineName() + ": loaded, version " + systemState.getSystemVersion() + ", status "
					+ systemState.getSystemStatus());
		}

		protected SystemsManager getSystemsManager() {
			// The outer instance, usable even during super's constructor, because an inner class
			// receives it before super runs.
			return MonitoredSystemsManager.this;
		}

		protected String getUsername() {
			// Goes through getCred on every call, so the robot settings are read again each time.
			return getCred().getUsername();
		}

		protected String getUserPassword() {
			return getCred().getPassword();
		}

		protected String getAccessCode() {
			return getCred().getAccessCode();
		}

		protected boolean _shouldFailWithSslError() {
			return getCred()._shouldFailWithSslError();
		}

		/**
		 * A problem retrying does not mend (such as an untrusted certificate): the system stays in
		 * ERROR with the connection status as the reason.
		 */
		protected void handleSystemDeath() {
			// The status of the current connection is stored as the reason, and the ERROR
			// transition disables the system.
			moveToDisableState(systemState.getSystemConnectionStatus(), MonitoringState.Transition.ERROR);
		}

		/**
		 * Reads the system's status again.
		 */
		protected void refreshSystemStatus() throws Exception {
			// STATUS_GET[0] goes through the map form of the admin command, unlike loading, which
			// reads STATUS_GET[1] as a Document.
			systemState.updateStatus(AdministratorCmd.getInstance().launchGetDataAsMapCommand(systemState, Constants.STATUS_GET[0]));
		}
	}
}
