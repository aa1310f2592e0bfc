/*
 * String labels for component states, kept as shared constants: one group names lifecycle states
 * such as failed, ready, phasing in or out, initializing and multiple, and a second group names
 * on, active and passive.
 */
package com.obtaren.core.common.xivstatus;

public abstract class ComponentStatus {

	public static final String STATUS_FAILED     		= "Failed";
	public static final String STATUS_READY      		= "Ready";
	public static final String STATUS_PHASE_IN 	 		= "Phasing In";
	public static final String STATUS_PHASE_OUT  		= "Phasing Out";
	public static final String STATUS_INITIALIZING 		= "Initializing";
	public static final String STATUS_MULTIPLE    		= "Multiple";
	
	public static final String STATUS_ON     	 	= "On";
	public static final String STATUS_ACTIVE 		= "Active";
	public static final String STATUS_PASSIVE 		= "Passive";
	
	
}
