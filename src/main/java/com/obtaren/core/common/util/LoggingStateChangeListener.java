/*
 * Implements every listener callback by writing one info line to its own logger, built from the
 * system's getters. It keeps no state and does nothing else, so one instance can be added to any
 * number of systems.
 */
package com.obtaren.core.common.util;

import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.ISystemStateChangeListener;
import com.obtaren.core.state.SystemState;

import org.apache.log4j.Logger;

/**
 * Reports each event of the monitored systems through the log.
 */
public class LoggingStateChangeListener implements ISystemStateChangeListener {

	private static final Logger log = Logger.getLogger(LoggingStateChangeListener.class);

	public void systemStateChanged(SystemState system) {
		log.info(system.getMachineName() + ": configuration loaded, version " + system.getSystemVersion() + ", status "
				+ system.getUserDisplayMessageText());
	}

	public void gotChanges(SystemState system, SystemResponseData changes) {
		// Reads the size of the change list and the last index from the reply, so changes and its
		// change list must not be null.
		log.info(system.getMachineName() + ": got " + changes.getChangeObjects().size() + " changes, last index "
				+ changes.getChangeIndex() + ", status " + system.getSystemStatus());
	}

	public void userChanged(SystemState system) {
		log.info(system.getMachineName() + ": user " + system.getUsername() + " authenticated, category "
				+ system.getUserCategory() + ", group " + system.getUserGroup());
	}

	public void disabled(SystemState system, boolean stateChanged, boolean forceResetToAllSystemsFrame) {
		// Neither flag is used. The reason logged is the system's last state, not a value passed
		// in.
		log.info(system.getMachineName() + ": disabled (" + system.getState() + "), reason: " + system.getSystemLastState());
	}

	public void resetStaus(SystemState system, String reason) {
		log.info(system.getMachineName() + ": status reset, reason: " + reason);
	}

	public void clientConfigurationChanged(SystemState system, String machineId, String oldName, String newName) {
		// Logs the id and the names as passed, rather than reading them from system.
		log.info("System " + machineId + " renamed from " + oldName + " to " + newName);
	}
}
