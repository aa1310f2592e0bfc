/*
 * Base exception carrying a detail message, a user-facing status message and an EXCEPTION_CODE
 * that defaults to GENERAL_ERROR. getMessage is replaced so callers see the most specific status
 * text found along a chain of nested MsmsExceptions. Subclasses override getCode, getTransition
 * and getArgs to classify the failure for monitoring and for building descriptions.
 */
package com.obtaren.core;

import com.obtaren.core.common.util.Util;
import com.obtaren.core.state.MonitoringState;

/**
 * Basic XIV exception
 *
 */
public class MsmsException extends Exception {
	private static final long serialVersionUID = 1L;
	private String statusMsg;
	private EXCEPTION_CODE exception;

	/**
	 * Returned by getCode; several subclasses return a fixed constant instead of the value passed
	 * to these constructors.
	 */
	public enum EXCEPTION_CODE {
		AUTHENTICATION_FAILURE,
		CERTIFICATE_GET_NOT_AUTHORIZED,
		CERTIFICATE_REMOVE_NOT_AUTHORIZED,
		CERTIFICATE_ACCEPT_NOT_AUTHORIZED,
		CERTIFICATE_IMPORT_NOT_AUTHORIZED,
		SMTP_GET_NOT_AUTHORIZED,
		SMTP_SET_NOT_AUTHORIZED,
		SEND_EMAIL_NOT_AUTHORIZED,
		UPLOAD_FILE_NOT_AUTHORIZED,
		GATHER_LOGS_NOT_AUTHORIZED,
		GENERATE_CAPACITY_REPORTS_NOT_AUTHORIZED,
		INVALIDATE_ALL_AUTH_SESSIONS_NOT_AUTHORIZED,
		REAUTHORUIZE_SYSTEM_NOT_AUTHORIZED,
		UPDATE_USER_NOT_AUTHORIZED,
		REMOVE_ALL_SYSTEMS_NOT_AUTHORIZED,
		REMOVE_SYSTEM_NOT_AUTHORIZED,
		SUSPEND_ALL_SYSTEMS_NOT_AUTHORIZED,
		SUSPEND_SYSTEM_NOT_AUTHORIZED,
		RESUME_ALL_SYSTEMS_NOT_AUTHORIZED,
		RESUME_SYSTEM_NOT_AUTHORIZED,
		SET_SERVER_ADMIN_CREDENTIALS_NOT_AUTHORIZED,
		SET_SERVER_ROBOT_CREDENTIALS_NOT_AUTHORIZED,
		SET_SERVER_ROBOT_DOMAIN_NAME_NOT_AUTHORIZED,
		FAILED_TO_AUTH_USER_AGAINST_SERVER,
		UPGRADE_SERVER_NOT_AUTHORIZED,
		EXCEEDED_MONITORED_SYSTEMS,
		INCOMPATIBLE_VERSION,
		ACCESS_DENIED,
		INCOMPATIBLE_API,
		MACHINE_NOT_MONITORED,
		NON_RETRYING,
		COMMAND_FAILED,
		DB,
		ACTION_FAILED,
		MACHINES_SUPPLIER,
		ADMINISTRATION_NOT_SUPPORTED,
		CONNECTION_FAILURE,
		INVALID_SYSTEM_STATE,
		ROBOT_NOT_AUTHENTICATED,
		ROBOT_NOT_SET,
		OPERATION_FORBIDDEN,
		REQUEST_LIMIT_REACHED,
		NO_REMOTE_SERVER_CONFIGURED,
		REMOTE_SERVER_UNAVAILABLE,
		REMOTE_SERVER_BUSY,
		RETRY_CHANGES_GET,
		TRY_AGAIN,
		XCLI_COMMAND_FAILED,
		GENERAL_ERROR,
		NOT_AUTHORIZED,
		USER_NOT_VALID,
		PW_NOT_VALID,
		PW_NOT_CHANGED,
		SMTP_ERROR,
		TOO_OLD_SERVER,
		INCOMPATIBLE_CONSOLIDATED_REQUEST_TYPE,
		NO_SYSTEMS_FOR_CAPACITY_REPORT,
		REPORT_GENERATION_FILE_FAILED,
		SSL_HANDSHAKE_ERROR
	}

	public MsmsException(String msg, String statusMsg) {
		this(msg, statusMsg, EXCEPTION_CODE.GENERAL_ERROR);
	}

	public MsmsException(String msg, String statusMsg, Throwable cause) {
		this(msg, statusMsg, cause, EXCEPTION_CODE.GENERAL_ERROR);
	}

	public MsmsException(String msg, Throwable cause) {
		this(msg, cause, EXCEPTION_CODE.GENERAL_ERROR);
	}

	public MsmsException(String msg, String statusMsg, EXCEPTION_CODE code) {
		super(msg);
		this.statusMsg = statusMsg;
		this.exception = code;
	}

	public MsmsException(String msg, String statusMsg, Throwable cause, EXCEPTION_CODE code) {
		super(msg, cause);
		this.statusMsg = statusMsg;
		this.exception = code;
	}

	/**
	 * statusMsg stays null, so digForMessage skips this level and looks at the cause.
	 */
	public MsmsException(String msg, Throwable cause, EXCEPTION_CODE code) {
		super(msg, cause);
		this.exception = code;
	}

	public String getMessage() {
		return digForMessage();
	}


	/**
	 * Walks the chain of nested MsmsExceptions and returns the first non empty status message.
	 * @return the first non empty status message, or the exception message if there is none
	 */
	private String digForMessage() {
		// Example: A with null status caused by B with status "X" yields "X"; if neither has a
		// status, A's own detail message is returned.
		for (Throwable current = this; current != null; current = current.getCause()) {
			if ((current instanceof MsmsException)) {
				String status = ((MsmsException) current).getStatusString();
				if (!Util.isEmpty(status)) {
					return status;
				}
			} else {
				// The walk stops at the first cause that is not an MsmsException, so status text
				// below a foreign exception is never reached.
				break;
			}
		}
		// This is the detail message of this exception, not of any exception visited in the chain.
		return super.getMessage();
	}

	public String getStatusString() {
		return this.statusMsg;
	}

	/**
	 * The default PROBLEM transition; MsmsNonRetryingError overrides it with ERROR.
	 */
	public MonitoringState.Transition getTransition() {
		return MonitoringState.Transition.PROBLEM;
	}

	public EXCEPTION_CODE getCode() {
		return exception;
	}

	/**
	 * Arguments for the description of the exception.
	 */
	public String[] getArgs(){
		// An empty array means the description takes no arguments.
		return new String[0];
	}
}
