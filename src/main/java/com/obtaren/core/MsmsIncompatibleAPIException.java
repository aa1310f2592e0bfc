/*
 * A non-retrying error for client and server RMI API mismatches, carrying the server's version,
 * its API and whether it is standalone so the caller can react.
 */
package com.obtaren.core;

/**
 * This exception is thrown when there is an incompatibility between client and server regarding the RMI API
 *
 */
public class MsmsIncompatibleAPIException extends MsmsNonRetryingError {

	public static final String INCOMPATIBLE_API = "Incompatible API";
	/**
	 * These three fields are set only by the four-argument constructor; the cause constructor
	 * leaves them null and false.
	 */
	private String version;
	private String api;
	private boolean isStandAlone;
	private static final long serialVersionUID = 1L;

	public MsmsIncompatibleAPIException(String msg, String version, boolean isStandAlone, String api) {
		super(msg, INCOMPATIBLE_API);
		this.version = version;
		this.isStandAlone = isStandAlone;
		this.api = api;
	}

	public MsmsIncompatibleAPIException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.INCOMPATIBLE_API;
	}
	public String getServerVersion(){
		return version;
	}
	
	public String getServerRMIApi(){
		return api;
	}
	
	public boolean isStandAlone() {
		return isStandAlone;
	}

}
