/*
 * A non-retrying SSL handshake error reporting SSL_HANDSHAKE_ERROR; the no-argument form keeps an
 * empty detail message, so getMessage returns ERROR_MSG.
 */
package com.obtaren.core;

public class MsmsHandshakeException extends MsmsNonRetryingError {
	public static final String ERROR_MSG = "SSL Handshake error";
	private static final long serialVersionUID = 1L;

	public MsmsHandshakeException() {
		super("", ERROR_MSG);
	}

	public MsmsHandshakeException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.SSL_HANDSHAKE_ERROR;
	}

}
