package com.obtaren.core.state;

/**
 * Possible domain access policy values
 */
public enum DomainAccessPolicy {
	/**
	 * Access policy of a domain.
	 */
	OPEN,
	CLOSED
}
