/*
 * A checked failure of one command exchange that also tells the caller, through shouldStop,
 * whether to drop the connection instead of reusing it.
 */
package com.obtaren.msms;

/**
 * Sending a command or reading its reply failed on the network.
 */
public class NetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean shouldStop;

    /**
     * @param shouldStop true when the connection cannot be used again (for example an SSL error)
     */
    public NetworkException(String message, boolean shouldStop) {
        super(message);
        this.shouldStop = shouldStop;
    }

    public boolean shouldStop() {
        return shouldStop;
    }
}
