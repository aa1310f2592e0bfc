/*
 * Runs general administrative queries against a storage system and turns each XML reply into a
 * flat string map. Every public query goes through execute, or executeWithExternalCreds when the
 * caller supplies credentials. That method builds a SAXResponseHandler from a tag, a field list, a
 * key builder and a handler type, runs the command on the system's connection and returns the
 * collected SystemResponseData. Most results are then flattened by processCommandData, which keeps
 * only the first returned object, while the config, VPD config and help queries merge every object
 * into one map. Most queries report a non-SUCCESS status as an "error" entry instead of throwing;
 * CommandFailedException is raised when running the command itself throws.
 */
package com.obtaren.core.cmds;

import static com.obtaren.core.common.util.CompressionUtils.handleCompressStatus;

import com.obtaren.core.common.Constants;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.communication.AdministratorCmd.CommandFailedException;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SAXResponseHandler.IKeyBuilder;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.MachineConfiguration;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.flatclient.SAXFlatClient.OBJECT_HANDLER_TYPE;

import java.util.HashMap;
import java.util.Map;

public class GeneralCommandsSAX implements IGeneralCommands {
	/**
	 * Field names requested from defs_get, mixing literal names with MachineConfiguration
	 * attribute names; the MAX_SLICES_ATT[1] entry is renamed to MAX_SLICES_ATT[0] after the reply
	 * is read.
	 */
	private static final String[] MACHINE_CONF_FIELDS = new String[] { "MAX_MGMT_NODES", "MAX_IF_NODES", "MAX_GW_NODES", "MAX_CACHE_NODES", "PARTITION_SIZE", "MANAGER_ID", "MGMT_BEG", "IF_BEG", "GW_BEG",
		"CACHE_BEG", MachineConfiguration.MAX_VOLUMES_ATT[1], MachineConfiguration.MAX_HOST_ATT[1],
		"MAX_CLUSTERS", "MAX_PORTS_IN_TARGET", "MAX_IP_INTERFACES", MachineConfiguration.MAX_LUNS_ATT[0], MachineConfiguration.MAX_LUNS_ATT[1], MachineConfiguration.MAX_SLICES_ATT[1],
		"MAX_MAPS", "MAX_CONS_GROUPS", MachineConfiguration.MAX_POOL_ATT[1], "MAX_REMOTE_VOLUMES", "MAX_GATEWAYS", "MAX_GATEWAYS", "MAX_EVENT_DESTINATIONS", "MAX_DEST_GROUPS", "MAX_EVENT_RULES",
		"MAX_REMOTE_TARGETS", "MAX_INTERFACES_IN_TARGET", "MAX_PORTS_IN_INTERFACE", "MAX_PORTS", "DEFAULT_MAP_NAME", "DEFAULT_POOL_NAME", "MAX_LDAP_SERVERS" };
	/**
	 * Each object returned by config_get and vpd_config_get carries one setting as a name field
	 * and a value field, and these pairs are folded into a single map.
	 */
	private static final String[] CONFIG_GET_DEF = new String[] { "name", "value" };
	/**
	 * Fields read per module type; type is used to pick the wanted module and is then dropped from
	 * the result.
	 */
	private static final String[] MODULE_DEF = new String[] { "type", "fc_port_count", "ethernet_port_count" }; 
	private static final String[] GET_TIME_ZONE_FIELDS = new String[] { "timezone", "time", "date" };
	private static final String[] VERSION_GET_FIELDS = new String[] { "build_label", "system_version", "version" };
	private static final String[] MACHINE_STATUS_FIELDS = new String[] { Constants.SYSTEM_STATUS_TAG[1] };
	private static final String[] AUTHENTICATE_FIELDS = new String[] { "user_group", "category", "global_domain_access", "domain_info" };
	private static final String[] GET_TIME_FIELDS = new String[] { "system_time" };
	private static final String[] HELP_FIELDS = new String[] { "name", "access_control" }; 
	private static final String HELP_OBJECT = "command";
	/**
	 * Only this exact response code counts as success; any other code, including null, is passed
	 * back as the value of the "error" entry.
	 */
	private static final String SUCCESS = "SUCCESS";	
	private static final String[] SYSTEM_PLATFORM_INFO_GET_FIELDS = new String[] { "build_customization", "is_sds" }; 
	/**
	 * Threshold for the SDS lookup in getMachineVersion: only systems at or above this version get
	 * SDS information added.
	 */
	private static final VersionRange.Version SDS_INITIAL_VERSION = new VersionRange.Version(
			VersionRange.VersionEnum.Version_11_5.asVersion());
	private static final String[] IDENTITY_GET_DEF = new String[] { "ilmt_identity_list", "ilmt_identity_filename" };
	
	private static final String IDENTITY_GET_TAG = "ilmt_identity";
	
	
	/**
	 * Shared singleton key builder used by the queries that read tagged multi-object replies.
	 */
	private IKeyBuilder kb = SimpleKeyBuilder.get();
	
	/**
	 * Runs one command and returns the handler's response data, or null when the handler could not
	 * be initialised for the given tag and fields. Compression status is handled after the run,
	 * and only when compression is enabled. Any exception from the connection is wrapped in
	 * CommandFailedException naming the command.
	 */
	private static SystemResponseData execute(SystemState system, String command, String tag, String[] arrFields, String[] subFields, IKeyBuilder keyBuilder, OBJECT_HANDLER_TYPE type) throws CommandFailedException 
	{
		boolean isCompress = system.isCompressEnabled();
		
		SAXResponseHandler handler = createSAXResponseHandler(system, tag, arrFields, subFields, keyBuilder, type);
		
		if (handler == null) {
			return null;
		}
		
		// Obtained from the handler before the run; this reference is returned afterwards, so it
		// must come from the same handler that is passed to the connection.
		SystemResponseData data = handler.getData();
		
		try {
			system.getSystemConnection().runAdminCommandH(command, isCompress, handler);
		} catch (Exception e) {
			throw new CommandFailedException("Couldn't run command: " + command, e);
		}
		
		if (isCompress) {
			handleCompressStatus(system, data);
		}
		
		return data; 
	}
	
	/**
	 * Same flow as execute, but the given username and password are passed to the connection's
	 * runAdminCommand together with the command, the compression flag and the handler.
	 */
	private static SystemResponseData executeWithExternalCreds(SystemState system, String username, String password, String command, String tag, String[] arrFields, String[] subFields, IKeyBuilder keyBuilder, OBJECT_HANDLER_TYPE type) throws CommandFailedException {
		boolean isCompress = system.isCompressEnabled();
		
		SAXResponseHandler handler = createSAXResponseHandler(system, tag, arrFields, subFields, keyBuilder, type);
		
		if (handler == null) {
			return null;
		}
		
		SystemResponseData data = handler.getData();
		
		try {			
			system.getSystemConnection().runAdminCommand(command, true, username, password, true, null, isCompress, handler);
		} catch (Exception e) {
			throw new CommandFailedException("Couldn't run command: " + command, e);
		}
		
		if (isCompress) {
			handleCompressStatus(system, data);
		}
		
		return data; 
	}
	
	/**
	 * Builds a fresh response container and handler for one run. init receives the handler type,
	 * the element tag and the field list and may refuse them, in which case null is returned and
	 * execute passes that null on to its caller. subFields are registered at level 2; every call
	 * in this class passes null for them.
	 */
	private static SAXResponseHandler createSAXResponseHandler(SystemState system, String tag, String[] arrFields, String[] subFields, IKeyBuilder keyBuilder, OBJECT_HANDLER_TYPE type) {
		SystemResponseData data = new SystemResponseData(true);
		boolean isCompress = system.isCompressEnabled();
		
		SAXResponseHandler handler = new SAXResponseHandler(keyBuilder, data, false, isCompress);
		
		if (!handler.init(type, tag, arrFields)) {
			return null;
		}
		
		handler.addRequiredFields(2, subFields);
		
		return handler;
	}
	
	public Map<String, String> getMachineConfiguration(SystemState system) throws CommandFailedException {
		SystemResponseData data = execute(system, "defs_get ", "sys_defs", MACHINE_CONF_FIELDS, null, kb, OBJECT_HANDLER_TYPE.MULTI);

		Map<String, String> confMap = processCommandData(data);

		// Callers find the slice limit under MAX_SLICES_ATT[0]; nothing changes if the reply lacks
		// the MAX_SLICES_ATT[1] key.
		replaceKey(MachineConfiguration.MAX_SLICES_ATT[1], MachineConfiguration.MAX_SLICES_ATT[0], confMap);

		return confMap;
	}
	
	public Map<String, String> getMachineConfig(SystemState system) throws CommandFailedException {
		// Systems with support10_1 are parsed with the MULTI handler, older ones with OLD.
		SystemResponseData data = execute(system, "config_get ", "config", CONFIG_GET_DEF, null, kb, system.support10_1 ? OBJECT_HANDLER_TYPE.MULTI : OBJECT_HANDLER_TYPE.OLD);
		
		if (data == null) {
			return new HashMap<>();
		}
		
		Map<String, String> confMap = new HashMap<>();
		
		String status = data.getCode();
		if (!SUCCESS.equals(status)) {
			confMap.put("error", status);
			return confMap;
		}

		Map<String, Map<String, String>> objects = data.getResponseAsObjects();
		if (objects.size() == 0) {
			return new HashMap<>();
		}
		
		// Objects missing either name or value are skipped, and if two objects carry the same name
		// the one met last in iteration wins.
		for (Map<String, String> m: objects.values()) {
			String name = m.get("name");
			String value = m.get("value");
			
			if (name != null && value != null) {
				confMap.put(name, value);
			}
		}
		
		String sender = confMap.get(Constants.DEFAULT_FROM_TAG[0]);
				
		// keep both key spellings of the sender and the system id filled with the same value
		if (sender == null) {
			// When neither spelling is present, DEFAULT_FROM_TAG[0] ends up mapped to null; the
			// system id below behaves the same way.
			sender = confMap.get(Constants.DEFAULT_FROM_TAG[1]);
			confMap.put(Constants.DEFAULT_FROM_TAG[0], sender);
		} else {
			confMap.put(Constants.DEFAULT_FROM_TAG[1], sender);
		}

		String systemId = confMap.get(Constants.SYSTEM_ID_TAG[0]);
		
		if (systemId == null) {
			
			systemId = confMap.get(Constants.SYSTEM_ID_TAG[1]);
			confMap.put(Constants.SYSTEM_ID_TAG[0], systemId);
			
		} else {
			confMap.put(Constants.SYSTEM_ID_TAG[1], systemId);
		}
		
		// The configured alternative name replaces whatever system_name the reply held.
		if (system.getSysConfig().isUseAlternativeName()) {
			confMap.put("system_name", system.getSysConfig().getAlternativeNameForSystem());
		}

		return confMap;
	}
	/**
	 * Returns the fields of the first object whose type is p9hw_interface, without type; an empty
	 * map when no object matches or the reply is empty, and only "error" when the status fails.
	 */
	public Map<String, String> getMachineModulesConfigurations(SystemState system) throws CommandFailedException {
		SystemResponseData data = execute(system, "module_type_list ", "module_type", MODULE_DEF, null, kb, OBJECT_HANDLER_TYPE.MULTI);
		
		if (data == null) {
			return new HashMap<>();
		}
		
		Map<String, String> confMap = null;	
		
		String status = data.getCode();
		if (!SUCCESS.equals(status)) {
			confMap = new HashMap<>();
			confMap.put("error", status);

			return confMap;
		}

		Map<String, Map<String, String>> objects = data.getResponseAsObjects();
		if (objects.size() == 0) {
			return new HashMap<>();
		}
		
		for (Map<String, String> m: objects.values()) {
			if ("p9hw_interface".equals(m.get("type"))) {
				confMap = m;
				// type is removed from the map that is returned, so the caller sees only the
				// remaining module fields.
				confMap.remove("type");
				break;
			}
		}
		
		if(confMap == null) {
			confMap = new HashMap<>();
		}

		return confMap;
	}
	
	public Map<String, String> getTimeZone(SystemState system) throws CommandFailedException {
		SystemResponseData data = execute(system, "time_list ", "time", GET_TIME_ZONE_FIELDS, null, kb, OBJECT_HANDLER_TYPE.MULTI);

		return processCommandData(data);
	}
	
	public Map<String, String> getMachineVersion(SystemState system) throws CommandFailedException {
		// version_get is read with no object tag as a single object, keyed by element name through
		// ValueKeyBuilder.
		SystemResponseData data = execute(system, "version_get ", null, VERSION_GET_FIELDS, null, ValueKeyBuilder.get(), OBJECT_HANDLER_TYPE.SINGLE);
		Map<String, String> confMap = processCommandData(data);
		
		// The rename makes the version available under "version", the key checked next.
		replaceKey("system_version", "version", confMap);
		
		if (confMap.get("version") != null) { // we got a valid version
			VersionRange.Version systemVersion = new VersionRange.Version(confMap.get("version"));
			// A compareTo result below 1 means the threshold is less than or equal to the system
			// version, so an exact 11.5 qualifies.
			if (SDS_INITIAL_VERSION.compareTo(systemVersion) < 1) {
				// system has version 11.5 or above
				if (system.isCheckedForSDS()) {
					confMap.put("is_sds", Boolean.toString(system.isSDS()));
				} else {
					// getSystemPlatformInfo strips any error entry, so a failed lookup adds
					// nothing to the version map.
					Map<String, String> systemPlatformInfo = getSystemPlatformInfo(system);
					
					confMap.putAll(systemPlatformInfo);
					
					system.setCheckedForSDS(true);
				}
			}
		}
		
		return confMap;
	}
	
	/**
	 * Returns the first counters object, reduced to the status field and with its key moved to the
	 * SYSTEM_STATUS_TAG[0] spelling.
	 */
	public Map<String, String> getMachineStatus(SystemState system) throws CommandFailedException {
		SystemResponseData data = execute(system, Constants.STATUS_GET[1], Constants.SYSTEM_COUNTERS_TAG[1], MACHINE_STATUS_FIELDS, null, kb, OBJECT_HANDLER_TYPE.MULTI);
		Map<String, String> confMap = processCommandData(data);
		
		replaceKey(Constants.SYSTEM_STATUS_TAG[1], Constants.SYSTEM_STATUS_TAG[0], confMap);
		
		return confMap;
	}
	
	/**
	 * similar to getMachineStatus() command, but don't give only specific field.
	 * retrieves all status fields.
	 * @param system
	 * @return
	 * @throws CommandFailedException
	 */
	public Map<String, String> getAllMachineStatus(SystemState system) throws CommandFailedException {
		// Passing null instead of MACHINE_STATUS_FIELDS is the only difference from
		// getMachineStatus.
		SystemResponseData data = execute(system, Constants.STATUS_GET[1], Constants.SYSTEM_COUNTERS_TAG[1], null, null, kb, OBJECT_HANDLER_TYPE.MULTI);
		Map<String, String> confMap = processCommandData(data);
		
		replaceKey(Constants.SYSTEM_STATUS_TAG[1], Constants.SYSTEM_STATUS_TAG[0], confMap);
		
		return confMap;
	}
	
	/**
	 * Flattens a response to one map: null data gives an empty map, a non-SUCCESS code gives a map
	 * whose only entry is "error" with that code, an empty reply gives an empty map, and otherwise
	 * the first object in the response's iteration order is returned and any further objects are
	 * dropped. Callers add or remove keys on the returned map.
	 */
	private static Map<String, String> processCommandData(SystemResponseData data) {
		if (data == null) {
			return new HashMap<>();
		}
		
		Map<String, String> confMap = null;	
		
		String status = data.getCode();
		if (!SUCCESS.equals(status)) {
			confMap = new HashMap<>();
			confMap.put("error", status);

			return confMap;
		}

		Map<String, Map<String, String>> objects = data.getResponseAsObjects();
		
		if (objects.size() == 0) {
			return new HashMap<>();
		}

		return objects.values().iterator().next();
	}
	
	/**
	 * Moves a value from key1 to key2, overwriting key2; when key1 is absent or maps to null
	 * nothing changes, so an existing key2 is kept.
	 */
	private void replaceKey(String key1, String key2, Map<String, String> map) {
		String value = map.remove(key1);

		if (value != null) {
			map.put(key2, value);
		}
	}

	/**
	 * Checks the given credentials through executeWithExternalCreds; unlike the two check methods
	 * below, a successful result gets no "error" entry.
	 */
	public static Map<String, String> authenticateUser(SystemState system, String username, String password) throws CommandFailedException {
		String command = "user_authenticate "; 

		SystemResponseData data = executeWithExternalCreds(system, username, password, command, null, AUTHENTICATE_FIELDS, null, UserAuthenticateKeyBuilder.get(), OBJECT_HANDLER_TYPE.SINGLE);
		
		return processCommandData(data);
	}

	
	@Override
	public Map<String, String> checkUserAuthentication(SystemState system, String lastUserName) throws CommandFailedException {
		String command = null;
		
		// With support10_2 the command carries no user or password and reads "user_authenticate
		// event=yes"; older systems embed the state's quoted credentials, adding event=yes only
		// with support10_1.
		if (system.support10_2) {
			command = "user_authenticate ".trim() + " " + "event=" + "yes";
		} else {
			String username = system.getUsername();

			command = "user_authenticate " + "user=" + Util.addQuoteToName(username) + " " + "password=" + Util.addQuoteToName(system.getPassword()) + (system.support10_1 ? " event=yes" : "");	
			
		}

		SystemResponseData data = execute(system, command, null, AUTHENTICATE_FIELDS, null, UserAuthenticateKeyBuilder.get(), OBJECT_HANDLER_TYPE.SINGLE);
		
		Map<String, String> confMap = processCommandData(data);
		
		// The result always has an "error" key afterwards: "none" when the status was SUCCESS or
		// no data came back, otherwise the status code.
		if (confMap.get("error") == null) {
			confMap.put("error", "none");
		}
		
		return confMap;
	}
	
	
	@Override
	public Map<String, String> checkSpecificUserAuthentication(SystemState system, String username, String password) throws CommandFailedException {
        // Checks the given credentials through the regular connection, with event=no in the
        // command.
        String command = "user_authenticate " + "user=" + Util.addQuoteToName(username)
		        + " " + "password=" + Util.addQuoteToName(password) + " " + "event=" + "no";
		
		SystemResponseData data = execute(system, command, null, AUTHENTICATE_FIELDS, null, UserAuthenticateKeyBuilder.get(), OBJECT_HANDLER_TYPE.SINGLE);
		
		Map<String, String> confMap = processCommandData(data);
		
		if (confMap.get("error") == null) {
			confMap.put("error", "none");
		}
		
		return confMap;
		
	}

	public Map<String, String> getMachineTime(SystemState system) throws CommandFailedException {
		SystemResponseData data = execute(system, "system_time_get ", null, GET_TIME_FIELDS, null, ValueKeyBuilder.get(), OBJECT_HANDLER_TYPE.MULTI);

		return processCommandData(data);
	}
	
	public Map<String, String> getCommandsAccessControl(SystemState system) throws CommandFailedException {
		Map<String, String> commandsAccessCtrl = new HashMap<>();
		
		// help returns one command object per command; each name is mapped to its access_control
		// value.
		SystemResponseData data = execute(system, "help", HELP_OBJECT, HELP_FIELDS, null, kb, OBJECT_HANDLER_TYPE.MULTI);
		
		// Unlike the other queries, a missing response is reported as an error entry rather than
		// as an empty map.
		if (data == null) {
			commandsAccessCtrl.put("error", "EMPTY_RESPONSE");
			
			return commandsAccessCtrl;
		}
		
		String status = data.getCode();
		if (!SUCCESS.equals(status)) {
			commandsAccessCtrl.put("error", status);

			return commandsAccessCtrl;
		}
		
		for (Map<String, String> command: data.getResponseAsObjects().values()) {
			String name = command.get("name");
			String roles = command.get("access_control");
			
			if (name != null && roles != null) {
				commandsAccessCtrl.put(name, roles);
			}
		}
		
		return commandsAccessCtrl;
	}
	
	public static Map<String, String> getLdapConf(SystemState system, String path) throws CommandFailedException  {
		// skip is the number of dot-separated path parts: a path of a.b.c gives 3, so
		// LdapKeyBuilder returns empty keys for levels 0 to 2. A new builder per call restarts its
		// servers numbering at 1.
		SystemResponseData data = execute(system, "conf_get path=" + path, null, null, null, new LdapKeyBuilder(path.split("\\.").length), OBJECT_HANDLER_TYPE.SINGLE);
		
		return processCommandData(data);
	}
	
	@Override
	public Map<String, String> getDesignateRobotUser(SystemState system) throws CommandFailedException{
		// Like getAllMachineStatus, no field list is passed.
		SystemResponseData data = execute(system, "designate_msm_user_get ", null, null, null, ValueKeyBuilder.get(), OBJECT_HANDLER_TYPE.MULTI);
		return processCommandData(data);
	}
	
	/**
	 * retrieves the information of the platform of a system is built on
	 * @param system
	 * @return a {@link Map} containing platform info keys/values
	 * @throws CommandFailedException
	 */
	public Map<String, String> getSystemPlatformInfo(SystemState system) throws CommandFailedException {
		SystemResponseData data = execute(system, "system_platform_info_get", null, SYSTEM_PLATFORM_INFO_GET_FIELDS, null, ValueKeyBuilder.get(), OBJECT_HANDLER_TYPE.SINGLE);
		
		Map<String, String> confMap = processCommandData(data);
		// Dropping "error" means a failed status yields an empty map, which getMachineVersion
		// merges without effect.
		confMap.remove("error");
		
		return confMap;
	}
	
	/**
	 * Same parsing as getMachineConfig, but without syncing the sender and system id key spellings
	 * or applying the alternative name.
	 */
	@Override
	public Map<String, String> getMachineVPDConfig(SystemState system) throws CommandFailedException {
		SystemResponseData data = execute(system, "vpd_config_get ", "config", CONFIG_GET_DEF, null, kb, system.support10_1 ? OBJECT_HANDLER_TYPE.MULTI : OBJECT_HANDLER_TYPE.OLD);
		
		if (data == null) {
			return new HashMap<>();
		}
		
		Map<String, String> confMap = new HashMap<>();
		
		String status = data.getCode();
		if (!SUCCESS.equals(status)) {
			confMap.put("error", status);
			return confMap;
		}

		Map<String, Map<String, String>> objects = data.getResponseAsObjects();
		if (objects.size() == 0) {
			return new HashMap<>();
		}
		
		for (Map<String, String> m: objects.values()) {
			String name = m.get("name");
			String value = m.get("value");
			
			if (name != null && value != null) {
				confMap.put(name, value);
			}
		}
		return confMap;
	}
	
	@Override
	public Map<String, String> getIdentityGet(SystemState system) throws CommandFailedException {
		SystemResponseData data = execute(system, "identity_get ", IDENTITY_GET_TAG, IDENTITY_GET_DEF, null, ValueKeyBuilder.get(), OBJECT_HANDLER_TYPE.SINGLE);
		
		Map<String, String> confMap = processCommandData(data);
		// A failed status leaves an empty map here, because the error map holds nothing but the
		// "error" key.
		confMap.remove("error");
		
		return confMap;
	}
	
}
