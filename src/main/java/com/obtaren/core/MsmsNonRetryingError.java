package com.obtaren.core;

import com.obtaren.core.state.MonitoringState;

/**
 * An error that is not retried; it moves the monitoring state to ERROR.
 *
 */
public class MsmsNonRetryingError extends MsmsException {
	private static final long serialVersionUID = -4844970117330557877L;

	public MsmsNonRetryingError(String msg, Throwable cause) {
		// There is no status message here, so getMessage looks to a nested MsmsException cause or
		// uses msg.
		super(msg, null, cause);
	}
	public MsmsNonRetryingError(String msg, String description) {
		super(msg, description);
	}

	/**
	 * ERROR replaces the default PROBLEM transition for failures that are not retried.
	 */
	@Override
	public MonitoringState.Transition getTransition() {
		return MonitoringState.Transition.ERROR;
	}
	
	/**
	 * Subclasses shown here override this with their specific code.
	 */
	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.NON_RETRYING;
	}


}
