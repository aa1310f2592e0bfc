package com.obtaren.core.communication.socket;

import com.obtaren.core.MsmsException;

/**
 * An exception that is thrown when some connection failure occurs.
 *
 */
public class MsmsConnectionFailureException extends MsmsException {

	private static final long serialVersionUID = 9170215775277428259L;

	public MsmsConnectionFailureException(String message, String connection){
		// Message and connection text go straight to the superclass.
		super(message,connection);
	}

	@Override
	public EXCEPTION_CODE getCode() {
		// Fixed code, so callers can tell connection failures apart from failed commands.
		return EXCEPTION_CODE.CONNECTION_FAILURE;
	}

}
