package com.obtaren.core.state;

import com.obtaren.core.MsmsException;
import com.obtaren.core.communication.SystemResponseData;

/**
 * Told of what happens to a monitored system.
 */
public interface ISystemStateChangeListener {

    /** the system's configuration (time, settings, serial, modules, name) was loaded */
    void systemStateChanged(SystemState system) throws MsmsException;

    /** a changes_get reply came in */
    void gotChanges(SystemState system, SystemResponseData changes) throws Exception;

    /** the monitoring user was authenticated and its permissions read */
    void userChanged(SystemState system);

    /** the system was disabled; stateChanged tells whether the reason is new */
    void disabled(SystemState system, boolean stateChanged, boolean forceResetToAllSystemsFrame);

    /** the system's status was reset, for the given reason */
    void resetStaus(SystemState system, String reason);

    /** the system's name, and so its id, changed */
    void clientConfigurationChanged(SystemState system, String machineId, String oldName, String newName);
}
