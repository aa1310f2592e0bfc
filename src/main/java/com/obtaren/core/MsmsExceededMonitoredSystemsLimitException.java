/*
 * Signals that adding systems would pass the configured limit on monitored systems, reporting that
 * limit as its only description argument.
 */
package com.obtaren.core;

import java.util.Arrays;

import com.obtaren.core.common.MSMSConf;

public class MsmsExceededMonitoredSystemsLimitException extends MsmsException {
    private static final long serialVersionUID = 1L;
    /**
     * Read once at class load from "maxMonitoredSystemsAllowed", defaulting to 144; later changes
     * to the configuration do not update it.
     */
    public static int MAX_MONITORED_SYSTEMS_ALLOWED = MSMSConf.getConf().getPropertyAsInt("maxMonitoredSystemsAllowed", 144);

    public MsmsExceededMonitoredSystemsLimitException(String... addresses) {
        // The detail message lists the rejected addresses, while the status text, which getMessage
        // returns, only states the limit.
        super("MSMS reached its " + MAX_MONITORED_SYSTEMS_ALLOWED + " monitored systems limit. Cannot add system "+ Arrays.toString(addresses),
                "MSMS reached its " + MAX_MONITORED_SYSTEMS_ALLOWED + " monitored systems limit.");
    }

    @Override
    public EXCEPTION_CODE getCode() {
        return EXCEPTION_CODE.EXCEEDED_MONITORED_SYSTEMS;
    }

    @Override
    public String[] getArgs() {
        return new String[]{MAX_MONITORED_SYSTEMS_ALLOWED + ""};
    }

}
