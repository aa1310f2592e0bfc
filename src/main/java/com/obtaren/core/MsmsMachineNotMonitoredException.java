/*
 * A retryable error (PROBLEM transition) for requests naming unmonitored machines, with the
 * addresses in the detail message and a fixed status text.
 */
package com.obtaren.core;

import java.util.Arrays;

/**
 * Thrown when a machine is not monitored.
 *
 */
public class MsmsMachineNotMonitoredException extends MsmsException {
	private static final long serialVersionUID = 1L;

	public MsmsMachineNotMonitoredException(String... addresses) {
		super("Machine " + Arrays.toString(addresses) + " is not monitored by the mishmash.", "Machine not monitored.");
	}

	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.MACHINE_NOT_MONITORED;
	}

}
