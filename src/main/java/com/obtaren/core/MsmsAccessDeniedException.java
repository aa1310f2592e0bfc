/*
 * A non-retrying access-denied error that reports ACCESS_DENIED as its code; the message-only
 * constructor sets ACCESS_DENIED as the status text that getMessage prefers.
 */
package com.obtaren.core;

public class MsmsAccessDeniedException extends MsmsNonRetryingError {
	public static final String ACCESS_DENIED = "Access Denied";
	private static final long serialVersionUID = 1L;

	public MsmsAccessDeniedException(String msg) {
		super(msg, ACCESS_DENIED);
	}

	/**
	 * No status text is stored here, so getMessage looks further down the cause chain.
	 */
	public MsmsAccessDeniedException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.ACCESS_DENIED;
	}

}
