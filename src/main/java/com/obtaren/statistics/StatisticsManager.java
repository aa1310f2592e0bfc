/*
 * Logs each monitored system's next change index at debug level, through one shared instance
 * created when the class loads.
 */
package com.obtaren.statistics;

import org.apache.log4j.Logger;

/**
 * Records the monitoring progress of the systems; for now, in the debug log.
 */
public class StatisticsManager {

    private static final Logger log = Logger.getLogger(StatisticsManager.class);

    private static final StatisticsManager instance = new StatisticsManager();

    private StatisticsManager() {
    }

    public static StatisticsManager getInstance() {
        return instance;
    }

    /**
     * A system's next change index moved to index.
     */
    public void updateSystemChangeIndex(String machineId, long index) {
        // The check skips building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("System " + machineId + ": next change index " + index);
        }
    }
}
