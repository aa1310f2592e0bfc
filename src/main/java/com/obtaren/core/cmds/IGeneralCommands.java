package com.obtaren.core.cmds;

import com.obtaren.core.communication.AdministratorCmd.CommandFailedException;
import com.obtaren.core.state.SystemState;

import java.util.Map;

/**
 * Commands that read system information into string maps. A non-SUCCESS status is returned under
 * the "error" key rather than thrown.
 */
public interface IGeneralCommands {
	public Map<String, String> getMachineConfiguration(SystemState system) throws CommandFailedException; 
	
	public Map<String, String> getMachineConfig(SystemState system) throws CommandFailedException;
	
	public Map<String, String> getMachineModulesConfigurations(SystemState system) throws CommandFailedException;
	
	public Map<String, String> getTimeZone(SystemState system) throws CommandFailedException;
	
	public Map<String, String> getMachineVersion(SystemState system) throws CommandFailedException;
	
	public Map<String, String> getMachineStatus(SystemState system) throws CommandFailedException;
	
	/**
	 * Checks the session's credentials; on success the map holds error="none".
	 */
	public Map<String, String> checkUserAuthentication(SystemState system, String lastUserName) throws CommandFailedException;
	
	/**
	 * Checks the given credentials; on success the map holds error="none".
	 */
	public Map<String, String> checkSpecificUserAuthentication(SystemState system, String username, String password) throws CommandFailedException;
	
	public Map<String, String> getMachineTime(SystemState system) throws CommandFailedException;

	public Map<String, String> getCommandsAccessControl(SystemState system) throws CommandFailedException;
	
	public Map<String, String> getDesignateRobotUser(SystemState system) throws CommandFailedException;
	
	/**
	 * retrieves the information of the platform of a system is built on
	 * @param system
	 * @return a {@link Map} containing platform info keys/values
	 * @throws CommandFailedException
	 */
	public Map<String, String> getSystemPlatformInfo(SystemState system) throws CommandFailedException;
	
	/**
	 * retrieves the ILMT identity list and identity file name
	 * @param system
	 * @return a {@link Map} containing identity keys/values
	 * @throws CommandFailedException
	 */
	public Map<String, String> getIdentityGet(SystemState system) throws CommandFailedException;
	
	/**
	 * retrieves Machine VPD configuration
	 * @param system
	 * @return a {@link Map} containing VPD config names/values
	 * @throws CommandFailedException
	 */
	public Map<String, String> getMachineVPDConfig(SystemState system) throws CommandFailedException;
}
