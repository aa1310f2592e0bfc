package com.obtaren.core.communication;

/**
 * How reading a storage system's reply ended.
 */
public enum ResponseErrors {
    /** a valid reply, delivered */
    OK,
    /** the reply holds no aserver status */
    NO_STATUS,
    /** the aserver status is not DELIVERY_SUCCESSFUL */
    BAD_STATUS,
    /** the reply is not valid XML */
    INVALID_XML
}
