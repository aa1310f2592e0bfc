package com.obtaren.core.state;

/**
 * Possible appadmin entity instance capabilities 
 */
public enum AppadminCapabilities {
	/**
	 * Capability level of an appadmin entity instance.
	 */
	BASIC,
	ADVANCED
}
