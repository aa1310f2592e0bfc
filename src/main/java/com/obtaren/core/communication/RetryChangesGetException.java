/*
 * Exception that wraps a message and a cause, and reports RETRY_CHANGES_GET from getCode so
 * callers can tell a changes_get retry apart from other MsmsException codes.
 */
package com.obtaren.core.communication;

import com.obtaren.core.MsmsException;

/**
 * Signals that a changes_get command should be retried.
 */
public class RetryChangesGetException extends MsmsException {

    private static final long serialVersionUID = 1L;

    public RetryChangesGetException(String message, Throwable e) {
        super(message, e);
    }

    @Override
    public EXCEPTION_CODE getCode() {
        return EXCEPTION_CODE.RETRY_CHANGES_GET;
    }
}
