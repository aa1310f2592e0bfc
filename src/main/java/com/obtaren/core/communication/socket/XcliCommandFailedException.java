package com.obtaren.core.communication.socket;

import com.obtaren.core.MsmsException;

/**
 * This exception is thrown when a Xiv CLI command failed. It means that we managed to establish connection to Xiv but 
 * the command failed according to the status code returned on the response object.
 * 
 *
 */
public class XcliCommandFailedException extends MsmsException {

	private static final long serialVersionUID = 1936047150598540338L;

	/**
	 * With no status given, "Command Failed" is used as the status string.
	 */
	public XcliCommandFailedException(String message){
		super(message,"Command Failed");
	}
	public XcliCommandFailedException(String message,String statusString){
		super(message,statusString);
	}

	@Override
	public EXCEPTION_CODE getCode() {
		// Fixed code for a command that reached the system but returned a failure status.
		return EXCEPTION_CODE.XCLI_COMMAND_FAILED;
	}

}
