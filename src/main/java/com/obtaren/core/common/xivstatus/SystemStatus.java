package com.obtaren.core.common.xivstatus;

import com.obtaren.core.common.Constants;

/**
 * The states a storage system reports as its system_state.
 */
public abstract class SystemStatus {

    /**
     * [0] booting, [1] shutting down, [2] full redundancy, [3] maintenance, [4] rebuilding,
     * [5] redistributing, [6] and [8] a module phasing in or out (the data is redistributed),
     * [7] non redundant, [9] shell.
     */
    public static final String[] STATUS = {
        Constants.BAR_S_BOOTING,
        Constants.BAR_S_SHUTDOWN,
        Constants.MACHINE_STATE.FULL_REDUNDANCY.toString(),
        Constants.MACHINE_STATE.MAINTENANCE.toString(),
        Constants.MACHINE_STATE.REBUILDING.toString(),
        Constants.MACHINE_STATE.REDISTRIBUTING.toString(),
        ComponentStatus.STATUS_PHASE_IN,
        Constants.MACHINE_STATE.NON_REDUNDANT.toString(),
        ComponentStatus.STATUS_PHASE_OUT,
        Constants.MACHINE_STATE.SHELL.toString()
    };
}
