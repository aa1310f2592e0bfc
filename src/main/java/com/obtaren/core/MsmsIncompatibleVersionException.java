/*
 * A non-retrying version-mismatch error; the message-only form sets INCOMPATIBLE_VERSION as the
 * status text that getMessage returns.
 */
package com.obtaren.core;

public class MsmsIncompatibleVersionException extends MsmsNonRetryingError {

	public static final String INCOMPATIBLE_VERSION = "Incompatible Version";
	private static final long serialVersionUID = 1L;

	public MsmsIncompatibleVersionException(String msg) {
		super(msg, INCOMPATIBLE_VERSION);
	}

	public MsmsIncompatibleVersionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.INCOMPATIBLE_VERSION;
	}

}
