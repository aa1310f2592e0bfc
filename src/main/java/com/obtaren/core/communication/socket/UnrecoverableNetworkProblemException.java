/*
 * A checked wrapper around an MsmsException that reuses the cause's message, so logging it shows
 * the original text.
 */
package com.obtaren.core.communication.socket;

import com.obtaren.core.MsmsException;

/**
 * A network problem that retrying will not mend (for example a certificate or SSL error). It
 * stops the retries of a command; the problem itself is the cause.
 */
public class UnrecoverableNetworkProblemException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnrecoverableNetworkProblemException(MsmsException cause) {
        // A null cause throws here, since its message is read before super runs.
        super(cause.getMessage(), cause);
    }
}
