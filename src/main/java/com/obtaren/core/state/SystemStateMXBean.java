/*
 * Declares the management view of one monitored system as a JMX MXBean. The get and is methods are
 * exposed as attributes; the setter is exposed as writable, and the remaining methods, such as
 * remove, switchActiveManager and queryObjects, are invoked as operations.
 */
package com.obtaren.core.state;

public interface SystemStateMXBean {

    public boolean isFailedLoading();

    public boolean isDisabled(); 

    public String getManagerAddress();

    public String getSystemStatus();

    public long getUpdateLatency();

    public long getMillisSinceLastUpdate();

    public void remove();

    public String getSystemLastState();

    public String getUserDisplayMessageText();

    public String getMonitoringState();

    public String getSystemConnectionStatus();

    public String getMachineId();

    public long getLoadingStartTime();

    public long getLoadingEndTime();

    public long getLoadingInterval();

    public int getNGateways();

    /**
     * Returns the address monitor successfully connected to
     */
    public String getLastSuccessfulConnectionAddress();

	/**
	 * Queries objects of the given type.
	 * 
	 * @param type The type of object to query.
	 */
	public String queryObjects(String type);

    /**
     * Returns an array of a type nested in SystemState; as an MXBean attribute, its values must
     * map to JMX open types.
     */
    public SystemState.CommandFailure[] getCommandFailures();

    public void switchActiveManager();

	public int getActiveManager();

	public String getSessionId();

	public boolean isCompressionEnabled();

	public void setCompressionStatus(boolean newStatus);

}
