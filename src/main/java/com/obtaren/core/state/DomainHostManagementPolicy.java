package com.obtaren.core.state;

/**
 * Possible domain hosts management policy values
 */
public enum DomainHostManagementPolicy {
	/**
	 * Host management policy of a domain.
	 */
	BASIC,
	EXTENDED
}
