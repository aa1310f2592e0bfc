package com.obtaren.core.state;

import com.obtaren.core.common.Constants;
import com.obtaren.core.common.util.Util;

import org.apache.log4j.Logger;

/**
 * Connection settings for one system: up to three manager IPs and ports, with the active manager
 * numbered from 1.
 */
public class SystemConfigurationState {
	private static final Logger log = Logger.getLogger(SystemConfigurationState.class);
	
	/**
	 * Both flags are read once, when the class loads; a later property change has no effect.
	 */
	private static final boolean USE_NAME_IN_ID = System.getProperty("use_name_in_id","true").equalsIgnoreCase("true") ? true : false;
	private static final boolean USE_ADD_HOST_AS_NAME_IN_ID = System.getProperty("use_host_as_name_in_id", "false").equalsIgnoreCase("true") ? true : false;
	
	private String machineName;
	private String machineSerial;
	/**
	 * Unset entries are "" rather than null.
	 */
	private String[] machineIPs = new String[3];
	private int listenPorts[] = new int[3];
	private int activeManager; //1 based 1,2,3

	private String machineModel;

	private String machineType;
	
	public SystemConfigurationState(){
		machineName = "";
		machineSerial = "";
		activeManager = 1;
		for (int i=0; i < machineIPs.length; i++){
			machineIPs[i] = "";
			// Default port for every manager slot.
			listenPorts[i] = Constants.REMOTE_SOCKET_PORT;
		}
	}
	
	public synchronized void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public synchronized void setMachineSerial(String machineSerial) {
		this.machineSerial = machineSerial;
	}
		
	public synchronized void setActiveManager(int activeManager) {
		this.activeManager = activeManager;
	}

	public synchronized void setMachineIP(int index, String machineIP) {
		// The index is 0 to 2; anything else throws ArrayIndexOutOfBoundsException.
		this.machineIPs[index] = machineIP;
	}	
	
	public synchronized void setListenPort(int index, int listenPort) {
		this.listenPorts[index] = listenPort;
	}
	
	public synchronized String getMachineName() {
		return machineName;
	}

	public synchronized String getMachineSerial() {
		return machineSerial;
	}

	public synchronized String getMachineIP(int index) {
		return machineIPs[index];
	}
	public synchronized int getListenPort(int index) {
		return listenPorts[index];
	}

	public synchronized String[] getMachineIPs() {
		// Returns the internal array itself, not a copy.
		return machineIPs;
	}
	
	/**
	 * Counts only the leading non-empty IPs. For {"a", "", "c"} the count is 1.
	 */
	public synchronized int getMachineIPsCount() {
		int counter = 0;
		for (int i=0; i < machineIPs.length; i++){
			if (!machineIPs[i].equals("")){
				counter++;
			}
			else {
				break;
			}
		}
		return counter;
	}

	public synchronized String getActiveMachineIP() {
		// Converts the 1-based active manager to a 0-based index.
		return getMachineIP(getActiveManager()-1);//return the IP of the current active manager
	}
	public synchronized int getActiveManager() {
		return activeManager;
	}
	
	public String toString() { 
		String toStr = getMachineName();
		for (int i=0; i < 3; i++){
			toStr += ("," + getMachineIP(i));
		}
		toStr += ("," + getActiveManager());
		return toStr;
	}
	
	/**
	 * this function returns the system's id determined by some logic
	 */
	public synchronized String getMachineId(){
		return generateIdWithName(getMachineName());
	}
	
	/**
	 * this method generates the id of the system based on the machine name passed as arguemnt
	 * instead the method which makes the same start with the machine name of the system itself.
	 * @param name
	 */
	public synchronized String generateIdWithName(String name){
		StringBuilder sb = new StringBuilder();
		
		// if we shouldn't use the machine name, and the serial is empty, then the id
		// is the machine name
		if (USE_NAME_IN_ID){
			// With the name, the id looks like "box:123:T:M". A null type or model shows as
			// "null", which initFromDump reads back as null.
			sb.append(name).append(':');
		}
		else
		{
			//SPECIAL CASE when machine serial is empty
			if (Util.isEmpty(getMachineSerial())){
				return name;
			}
		}
		
		sb.append(getMachineSerial()).append(':')
		.append(getMachineType()).append(':')
		.append(getMachineModel());
		
		return sb.toString();
	}
	
	/**
	 * initialize system configuration fields from machine id dump
	 */
	public synchronized void initFromDump(String machineId){
		if (machineId == null || machineId.isEmpty()){
			return ;
		}
		
		// split drops trailing empty parts, so "n:s::" gives two parts and is ignored.
		String[] parts = machineId.split(":");
		
		// 3 parts for serial, type, model
		// 4 parts for name:serial:type:model
		if (parts.length == 3){
			handleParts(getValue(parts[0]), getValue(parts[1]),getValue(parts[2]));
		}
		else if(parts.length == 4){
			String name = getValue(parts[0]);
			// A "null" name leaves every field as it was.
			if (name == null)return;
			setMachineName(name);
			handleParts(getValue(parts[1]), getValue(parts[2]),getValue(parts[3]));
		}
		
		return ;
	}

	private void handleParts(String serial, String type, String model) {
		if (serial != null)
			setMachineSerial(serial);
		if (type != null)
			setMachineType(type);
		if (model != null)
			setMachineModel(model);
	}

	private String getValue(String value) {
		// "null" marks an unset value, and the matching field is left as it is.
		if (value == null || "null".equals(value))
			return null;
		return value;
	}

	public Object getMachineType() {
		return this.machineType;
	}

	public Object getMachineModel() {
		return this.machineModel;
	}
	
	public synchronized void setMachineModel(String model) {
		this.machineModel = model;
	}

	public synchronized void setMachineType(String type) {
		this.machineType = type;
	}
	
	public synchronized void increaseActiveManagerCyclically() {
		int n = getMachineIPsCount();
		if (n == 0)return; // no managers
		// Cycles over the counted IPs: with n=3 it goes 1→2→3→1. If the value is out of range it
		// wraps, so 3 with n=2 gives 2.
		activeManager = (activeManager % n) + 1;
		log.info("changing active manager to : " + activeManager + " , which is: " + machineIPs[activeManager -1]);
	}
	
	public synchronized void setFirstManagerActive(){
		activeManager = 1;
	}
	
	public synchronized String getAlternativeNameForSystem() {
		return machineIPs[0];
	}
	
	public boolean isUseAlternativeName(){
		return USE_ADD_HOST_AS_NAME_IN_ID;
	}

}
