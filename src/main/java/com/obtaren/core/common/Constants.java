/*
 * Holds the fixed values the application shares: enums for machine state and change kinds,
 * property keys and file names, XML tag and attribute names, command strings, table column
 * positions, status texts, and the code sets that sort login failures. Most fields are
 * compile-time constant strings or numbers, which Java copies into every class that reads them, so
 * changing one means recompiling those classes. Some fields are computed once, when the interface
 * is first initialized, in textual order. These are the resource delimiter, the paths built from
 * it or from the user home lookup, the uppercased option text, the code sets and the access-denied
 * flag. Arrays and sets here are final references only, so their contents stay writable and are
 * shared by every reader.
 */
package com.obtaren.core.common;

import com.obtaren.core.common.util.EnvGlobals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains several constants one might need to know when using
 * the M and S systems.
 */
public interface Constants {
	
	/**
	 * Each constant carries a display text. toString returns that text rather than the constant
	 * name, so FULL_REDUNDANCY prints as "Full Redundancy", and getState maps the text back to the
	 * constant.
	 */
	public enum MACHINE_STATE {
		BOOTING("Booting"),
		MAINTENANCE("Maintenance"),
		FULL_REDUNDANCY("Full Redundancy"),
		REBUILDING("Rebuilding"),
		REDISTRIBUTING("Redistributing"),
		SHELL("Shell"),
		NON_REDUNDANT("Non Redundant");
		
		/**
		 * Set only by the constructor. getState compares against it, so if two constants had equal
		 * texts, getState could reach only the one declared first.
		 */
		private String desc;
		
		private MACHINE_STATE(String desc){
			this.desc = desc;
		}
		
		@Override
		public String toString() {
			return desc;
		}
		
		/**
		 * Scans the constants in declaration order and returns the first whose display text equals
		 * the argument, or null when none does. Matching is exact and case-sensitive, and it uses
		 * the display text, not the enum name. For example, "Booting" gives BOOTING, while
		 * "BOOTING" or a null argument gives null, so callers must handle a null result.
		 */
		public static MACHINE_STATE getState(String desc) {
			for (MACHINE_STATE s : values())
				if (s.desc.equals(desc))
					return s;
			return null;
		}
	}
	
	/**
	 * Ordinals follow declaration order, from ELEMENT_CHANGED at 0 to UNKNOWN at 5. Inserting or
	 * reordering constants shifts ordinal() and so changes any value stored or compared by
	 * ordinal. name() and valueOf depend only on the spelling.
	 */
	public static enum ChangeObjectType {

		ELEMENT_CHANGED, ELEMENT_ADDED, ELEMENT_REMOVED, NODE_CHANGED, ARRAY_ELEMENT_CHANGED, UNKNOWN;
	}
	
	public static final String NO_ERROR_CODE = "SUCCESS";
	
	//Application
	public final static String USER_VIEW = "User View";

	public final static String XIV_HOME = "XIV_HOME";
	
	public final static String XCLI_SYSTEM_PREFIX = "~~~";
	
	/**
	 * UPDATE_DIR passes this number to getUserXivHome, so the update directory depends on it.
	 * Because it is a compile-time constant, the value 11 is also copied into each class that
	 * reads it.
	 */
	public final static int GUI_VERSION = 11;

	/**
	 * Chosen once, when the interface is initialized. It is "/" when EnvGlobals.isJWSmode() is
	 * true at that moment and EnvGlobals.OS_DELIMITER otherwise. Later changes to that mode are
	 * not seen here. Because this is not a compile-time constant, reading it from another class
	 * triggers that initialization.
	 */
	public final static String RESOURCE_DELIMITER = EnvGlobals.isJWSmode() ? "/" : EnvGlobals.OS_DELIMITER;

	/**
	 * Built once at initialization from the user home path for GUI_VERSION, then "updates", then
	 * the OS delimiter. The result therefore ends with a separator, and a file name can be
	 * appended directly.
	 */
	public final static String UPDATE_DIR =
	    EnvGlobals.getUserXivHome(GUI_VERSION) +
	    "updates" + EnvGlobals.OS_DELIMITER;
	
	//Common file names
	public final static String PROPERTIES_DIR = "properties";
	/**
	 * Uses RESOURCE_DELIMITER, which is declared above. Interface fields initialize in textual
	 * order, so that value is already set here. With the "/" delimiter this reads
	 * "images/Hardware".
	 */
	public final static String HARDWARE_DIR = "images" + RESOURCE_DELIMITER + "Hardware";
	public final static String DYNAMIC_FILE = "xiv-general.properties";	
	public final static String COLUMNS_OLD_FORMAT_FILE = "xiv-columns.properties";
	public final static String COLUMNS_FILE = "xiv-columns-data.properties";
	public final static String MESSAGES_FILE = "xiv-msg.properties";
	public final static String TITLES_FILE = "xiv-titles.properties";
	public final static String VERSION_FILE = "xiv-version.properties";
	public final static String CONSTANTS_FILE = "xiv-constants.properties";
	public final static String SYSTEMS_FILE = "xiv-systems";
	public final static String DEMO_SYSTEMS_FILE = "xiv-demo-systems";
	public final static String LOG_CONF_FILE = "xiv.sm.log4j";
	
	public final static int XML_JDOM = 1;

	
	/** Property keys */
	public final static String ADMIN_PATH = "adminApp";
	public final static String NEW_UPDATES_SITE = "updatesSite";
	public final static String LIB_PATH = "libraryPath";
	public final static String GUI_MODE = "gui_mode";
	public final static String LAST_VIEW = "last_view";
	public final static String LAST_USER_TOP = "last_user_top";
	public final static String SUPPORT_LOGS_LOCAL_PATH = "support_logs_local_path";
	public final static String MULTI_RACK_MODE = "with_multi_racks";
	public final static String EMPTY_RACK_MODE = "with_empty_racks";
	public final static String EVENTS_MAX_TO_FETCH = "events_max_to_fetch";
	/**
	 * Numeric partner of the EVENTS_MAX_TO_FETCH key just above. The key is a property name, while
	 * this field holds the number ten thousand itself.
	 */
	public final static int DEFAULT_MAX_EVENTS_TO_FETCH = 10000;
	public final static String CURRENT_MACHINE = "machine";
	public final static String NO_MANAGER = "";
	/**
	 * Together with MTU_MIN, gives the bounds 1 and 4500. Whether a bound is inclusive depends on
	 * the comparison written where these are used.
	 */
	public final static int MTU_MAX = 4500;
	public final static int MTU_MIN = 1;
	public final static int CATEGORY_POOLS = 2;
	public final static String S_UTILIZATION = "utilization";
	public final static String S_DOCK = "dockMagnification";
	public final static String S_IOPS = "iopsWatch";
	public final static String S_TOOLBAR = "iconsWithTexts";
	public final static String S_POOL_USED_PERCENTAGE = "showUsedPercentage";
	public final static String S_SHOW_TIPS = "showTips";
	public final static String S_CHECK_FOR_UPDATES = "checkUpdatesInterval";
	
	/**
	 * Prefix for xml administrator response strings
	 */
	public final static String ASERVER_RESULT = "<aserver status=";
	/**
	 * Full closing tag with angle brackets. Most names further down are bare tag names without
	 * brackets.
	 */
	public final static String COMMAND_END = "</command>";
	/**
	 * Opening and closing tags of the "commands" tag - used for extraction as markers
	 */
	public final static String COMMANDS_ROOT_START = "<commands>";
	/**
	 * Together with COMMANDS_ROOT_START, these are exact literal texts. A literal search finds the
	 * opening tag only when it is written as <commands>, with no attributes or spaces inside the
	 * brackets.
	 */
	public final static String COMMANDS_ROOT_END = "</commands>";
	
	/**
	 * Configuration Management Constants
	 */
	
	// Common Tags
	public final static String TIME_TAG = "time";
	public final static String DATE_TAG = "date";
	public final static String TIMESTAMP_TAG = "timestamp";
	public final static String RETURN_TAG = "return";
	public final static String NAME_TAG = "name";
	
	// Expert To Xml Manager Constants
	public final static String DEF_TAG = "sys_defs";
	public final static String MODULE_TYPE_TAG = "module_type";
	public final static String FC_PORTS_P_MODULE_TAG = "fc_port_count";
	public final static String ISCSI_PORTS_P_MODULE_TAG = "ethernet_port_count";
	
	// Xml to Expert Manager Constants
	public final static String STATUS_TAG = "status";
	public final static String STATUS_MSG_TAG = "status_str";
	public final static String STATUS_CODE_TAG = "code";
	public final static String ERROR_TAG = "error";
	public final static String ADMINISTRATOR_TAG = "administrator";
	public final static String COMMAND_TAG = "command";
	public final static String TIMEZONE_TAG = "timezone";
	public final static String VOLUME_TAG = "volume";
	public final static String USER_TAG = "user";
	public final static String USER_GROUP_TAG = "user_group";
	/**
	 * An array of two names rather than one string; which name applies depends on the index the
	 * caller uses. final fixes only the array reference, so assigning to an element changes it for
	 * every reader. The same holds for each String[] field below.
	 */
	public final static String COUPLING_TAG[] = {"remote_mirror", "mirror"};
	public final static String PORT_TAG = "port";
	public final static String HOST_TAG = "host";
	public final static String HOST_ID_TAG = "host_id";
	public final static String HOST_CHAP_NAME_TAG = "iscsi_chap_name";
	public final static String HOST_CHAP_SECRET_TAG = "iscsi_chap_secret";
	public final static String CLUSTER_TAG = "cluster";
	public final static String CLUSTER_ID_TAG = "cluster_id";
	public final static String LUN_MAP_TAG = "map";
	public final static String LUN_MAP_INDEX_ATT = "map_id";
	public final static String LUN_TAG = "lun";
	public final static String BUILD_TAG = "build_label";
	/**
	 * VERSION_TAG has the same text as LDAP_VERSION_TAG, so code that compares only the string
	 * cannot tell which one a tag came from.
	 */
	public final static String VERSION_TAG = "version";
	public final static String SYS_VERSION_TAG = "system_version";
	public final static String SYSTEM_TIME_TAG = "system_time";
	/**
	 * Same text as TIMEZONE_TAG above.
	 */
	public final static String SYSTEM_TIME_ZONE_TAG = "timezone";
	public final static String CONFIG_TAG = "config";
	public final static String LDAP_CONFIG_TAG = "ldap_config";
	public final static String DEFAULT_MAP_TAG = "DEFAULT_MAP_NAME";
	public final static String DEFAULT_POOL_TAG = "DEFAULT_POOL_NAME";
	public final static String[] DEFAULT_FROM_TAG = 
			{"default_from_address", "email_sender_address"};
	/**
	 * "system_status" appears both at index 1 here and at index 0 of SYSTEM_STATUS_TAG. The same
	 * text is therefore reached through different indexes of the two arrays.
	 */
	public final static String SYSTEM_COUNTERS_TAG[] =  {"system_counters", "system_status"};
	public final static String ISCSI_NAME_TAG = "iscsi_name";
	public final static String SYSTEM_ID_TAG[] = {"machine_id", "system_id"};
	public final static String MACHINE_MODEL_TAG = "machine_model";
	public final static String MACHINE_TYPE_TAG = "machine_type";
	public final static String MACHINE_SERIAL_TAG = "machine_serial_number";
	public final static String DNS_PRIMARY_TAG = "dns_primary";
	public final static String DNS_SECONDARY_TAG = "dns_secondary";
	public final static String SYSTEM_NAME_TAG = "system_name";
	public final static String NTP_SERVER_TAG = "ntp_server";
	public final static String EMAIL_REPLY_TO_TAG = "email_reply_to_address";
	public final static String EMAIL_SUBJECT_FORMAT_TAG = "email_subject_format";
	public final static String USER_CAPACITY_CONSUMED_TAG = "consumed";
	public final static String MACHINE_UNIQUE_ID_TAG = "machine_unique_id";
	public final static String LDAP_VERSION_TAG = "version";
	public final static String LAST_CHANGE_TAG = "last_change_index";
	public final static String MACHINE_SESSION_TAG = "changes_session_id";
	public final static String CHANGES_TAG = "changes";
	public final static String CHANGE_TAG = "change_info";
	public final static String CHANGE_USER = "change_user";
	public final static String DATA_TAG = "data";
	/**
	 * Index 0 is the same text as SYSTEM_COUNTERS_TAG[1].
	 */
	public final static String SYSTEM_STATUS_TAG[] =  {"system_status", "system_state"};
	public final static String IOPS_SUM = "iops";
	public final static String LOCAL_TYPE_TAG[] = {"local_is_primary", "local_is_master"}; 
	/**
	 * Holds three names where the neighbouring arrays hold two, so index 2 exists only in this
	 * array.
	 */
	public final static String LOCAL_ID_TAG[] = {"local_volume_id", "local_peer_id", "local_volume_uid"}; 
	public final static String LOCAL_NAME_TAG[] = {"local_volume_name", "local_peer_name"};	
	public final static String REMOTE_NAME_TAG[] = {"remote_volume_name", "remote_peer_name"};
	public final static String REMOTE_OLVM_NAME_TAG = "related_vol_uid";
	public final static String PARENT_OBJECT_TYPE = "parentObjectType";
	public final static String PARENT_OBJECT_UID = "parentObjectId";	
	public final static String MIRROR_ROLE_TAG = "current_role";
	public final static String MIRROR_STATUS_TAG = "sync_state";
	public final static String MIRROR_PROGRESS_TAG = "sync_progress";
	public final static String COUPLING_TIME_LEFT_TAG = "estimated_sync_time";
	public final static String COUPLING_SIZE_LEFT_TAG = "size_to_synchronize";
	public final static String MIRROR_TYPE_TAG = "sync_type";
	public final static String MIRROR_OBJECT_TYPE_TAG = "mirror_object";
	public final static String COUPLING_OP_TAG = "operational";
	public final static String COUPLING_ERROR_TAG = "mirror_error";
	public final static String COUPLING_SCHEDULE_TAG = "schedule_name";
	public final static String COUPLING_RPO_TAG = "specified_rpo";	
	public final static String MIRROR_LAST_REPLICATED_TIME_TAG = "last_replicated_snapshot_time";
	public final static String MIRROR_LRS_EXISTS_TAG = "last_replicated_snapshot_exists";
	/**
	 * The four prefixes end with a hyphen, so appending a name gives, for example,
	 * last-replicated-vol1. A startsWith test with MIRROR_LRS_PREFIX fails on
	 * "standby-last-replicated-vol1", because the standby prefix comes first. A contains test,
	 * however, matches both.
	 */
	public final static String MIRROR_LRS_PREFIX = "last-replicated-";
	public final static String MIRROR_MRS_PREFIX = "most-recent-";
	public final static String MIRROR_STANDBY_LRS_PREFIX = "standby-last-replicated-";
	public final static String MIRROR_STANDBY_MRS_PREFIX = "standby-most-recent-";	
	public final static String USER_CAPACITY_SOFT_TAG = "soft";
	public final static String USED_CAPACITY_TAG = "used_capacity";
	/**
	 * Same text as USED_CAPACITY_MIB_ATTR further down.
	 */
	public final static String USED_CAPACITY_MIB = "used_capacity_MiB";
	
	// Attributes
	public final static String ID_ATT = "id";
	public final static String ADMIN_SERVER_ATT = "aserver";
	public final static String STATUS_ATT = "status";
	public final static String TYPE_ATT = "type";
	public final static String TIMEOUT_ATT = "timeout";
	public final static String SIZE_ATT = "size";
	public final static String CAPACITY_ATT = "capacity";
	public final static String NAME_ATT = "name";
	public final static String INDEX_ATT = "index";
	public final static String CATEGORY_ATT = "category";
	public final static String USER_GROUP_ATT = "user_group";
	public final static String GLOBAL_DOMAIN_ACCESS_ATT = "global_domain_access";
	public final static String DOMAIN_INFO_ATT = "domain_info";
	public final static String DOMAIN_UID_ATT = "domain_uid";
	public final static String GROUP_ATT = "group";
	public final static String GROUP_ID_ATT = "group_id";
	public final static String ADDRESS_ATT = "address";
	public final static String GLOBAL_DOMAIN_ATT = "global_domain";
	public final static String EMAIL_ADDRESS_ATT = "email_address";
	public final static String EMAIL_FROM_ATT = "from_address";
	public final static String EMAIL_SUBJECT_ATT = "subject_line";
	public final static String EMAIL_BODY_ATT = "email_body";
	public final static String ACCESS_ATT = "access_all";
	public final static String AREA_CODE_ATT = "area_code";
	public final static String PHONE_ATT = "number";
	public final static String SNMP_ATT = "snmp_manager";
	public final static String GATEWAYS_ATT = "gateways";
	public final static String PRIORITY_ATT = "priority";
	public final static String PORT_ATT = "port_name";
	public final static String VALUE_ATT = "value";
	public final static String KEY_ATT = "key";
	public final static String MASTER_NAME_ATT = "master_name";
	public final static String MASTER_ID_ATT = "master_id";
	public final static String CG_NAME_ATT = "cg_name";
	public final static String CG_ID_ATT = "cg_id";
	public final static String POOL_NAME_ATT = "pool_name";
	/**
	 * POOL_ID_ATT and POOL_ID_IN_CG_ATT are different spellings, "pool" and "pool_id". Choose the
	 * one that matches the element being read.
	 */
	public final static String POOL_ID_ATT = "pool";
	public final static String POOL_ID_IN_CG_ATT = "pool_id";
	public final static String CREATOR_ATT = "creator";
	public final static String CREATOR_CATEGORY_ATT = "creator_category";
	public final static String MIRRORED_ATT = "mirrored";
	public final static String SERIAL_ATT = "serial";
	/**
	 * The five CLONE_ arrays follow one layout: the clone or cs spelling is at index 0 and the
	 * snapshot or sg spelling is at index 1. Using the same index across them keeps the names
	 * consistent. CLONE_SET_NAME_ATT[1] equals SNAP_GROUP_NAME_ATT.
	 */
	public final static String[] CLONE_FROM_ATT = {"cloned_from", "snapshot_of"};
	public final static String[] CLONE_SET_NAME_ATT = {"cs_name", "sg_name"};
	public final static String[] CLONE_SET_FROM_ATT = {"cs_cloned_from", "sg_snapshot_of"};
	public final static String[] CLONE_SERIAL_ATT = {"clone_serial", "snapshot_serial"};
	public final static String DELETE_PRIORITY_ATT = "delete_priority";
	public final static String VOLUME_INTERNAL_ATT = "internal";
	public final static String VOLUME_LOCK_ATT = "locked";
	public final static String VOLUME_MODIFIED_ATT = "modified";
	public final static String SNAP_GROUP_NAME_ATT="sg_name";
    public final static String SNAP_FORMAT_ATT="snapshot_format";
	public final static String SNAP_FROM_UID_ATT = "snapshot_of_uid";
	public final static String USED_CAPACITY_MIB_ATTR = "used_capacity_MiB";
	public final static String WWNN_ATT = "wwn";
	public final static String[] CLONE_TIME_ATT = {"clone_time", "snapshot_time"};
	public final static String CLONE_TIME_ON_MASTER_ATT = "snapshot_time_on_master";
	public final static String SEVERITY_ATT = "severity";
	public final static String MIN_SEVERITY_ATT = "min_severity";
	public final static String CODE_ATT = "code";
	public final static String USER_NAME_ATT = "user_name";
	public final static String CODES_ATT = "codes";
	public final static String EVENT_OBJECT_TYPE_ATT = "object_type";
	public final static String EVENT_THRESHOLD_ATT = "thresholds";
	public final static String TSHOOT_ATT = "tshooting";
	public final static String DESTINATIONS_ATT = "dests";
	public final static String DESCRIPTION_ATT = "description";
	public final static String CHANGE_ID_ATT = "change_index";
	public final static String CHANGE_TYPE_ATT = "change_type";
	public final static String DOMAIN_CHANGE_ATT = "domain_change";
	public final static String OBJECT_ID_ATT = "element_id";
	/**
	 * Index 1 is the same text as CONTEXT_ATT.
	 */
	public final static String[] OBJECT_TYPE_ATT = {"notification_point_id", "context"};
	public final static String UID_ATT = "uid";
	public final static String CONTEXT_ATT = "context";
	public final static String EXPORTED_USERS_ATT = "exported_users";
	public final static String EXPORTED_DOMAIN_ASSOCIATION_ATT = "exported_domain_association";
	public final static String LUN_OF_MAP_ID_ATT = "volume_id";
	public final static String ESCALATION_RULE_ATT = "escalation_rule";
	public final static String ESCALATION_TIME_ATT =  "escalation_time";
	public final static String SNOOZE_TIME_ATT =  "snooze_time";
	
	// System Summary
	public final static String SYSTEMS_SUMMARY_MACHINE_ID = "machine_id";
	/**
	 * Same text as USER_GROUP_ATT. SYSTEMS_SUMMARY_HAS_GLOBAL_DOMAINS_ACCESS likewise equals
	 * GLOBAL_DOMAIN_ACCESS_ATT, and SYSTEMS_SUMMARY_STATUS equals STATUS_TAG.
	 */
	public final static String SYSTEMS_SUMMARY_USER_GROUP = "user_group";
	public final static String SYSTEMS_SUMMARY_USER_CATEGORY = "user_category";
	public final static String SYSTEMS_SUMMARY_USER_AUTH_STATUS = "user_auth_status";
	/**
	 * This value and the next two are the three auth status texts, matched by exact string
	 * comparison.
	 */
	public final static String SYSTEMS_SUMMARY_AUTH_STATUS_AUTHORIZED = "authorized";
	public final static String SYSTEMS_SUMMARY_AUTH_STATUS_FAILED_AUTHENTICATE = "failed_to_authenticate";
	public final static String SYSTEMS_SUMMARY_AUTH_STATUS_NOT_AUTHORIZED = "not_authorized";
	public final static String SYSTEMS_SUMMARY_HAS_DOMAINS = "has_domians";
	public final static String SYSTEMS_SUMMARY_DOMAINS = "domians";
	public final static String SYSTEMS_SUMMARY_HAS_GLOBAL_DOMAINS_ACCESS = "global_domain_access";
	public final static String SYSTEMS_SUMMARY_ACCESS_POLICY = "systems_summary_access_policy";
	public final static String SYSTEMS_SUMMARY_HOST_MANAGEMENT_POLICY = "systems_summary_host_management_policy";
	public final static String SYSTEMS_SUMMARY_STATUS_ACCESS_DENIED = "access_denied";
	public final static String SYSTEMS_SUMMARY_STATUS = "status";

	
	// LDAP resource attributes
	public final static String LDAP_FQDN_ATT = "fqdn";
	public final static String LDAP_ADDRESS_ATT = "address";
	public final static String LDAP_USER_NAME_ATTRIB_ATT = "user_name_attrib";
	public final static String LDAP_TYPE_ATT = "type";
	public final static String LDAP_EXPIRATION_DATE_ATT = "expiration_date";
	public final static String LDAP_HAS_CERTIFICATE_ATT = "has_certificate";
	public final static String LDAP_PORT_ATT = "port";
	public final static String LDAP_SECURE_PORT_ATT = "secure_port";
	
	/**
	 * Seven names, built from the LDAP attribute fields above, which must therefore be declared
	 * first.
	 */
	public final static String[] LDAP_ATTS_10_1 = {LDAP_FQDN_ATT, LDAP_TYPE_ATT,
		LDAP_ADDRESS_ATT, LDAP_EXPIRATION_DATE_ATT, LDAP_HAS_CERTIFICATE_ATT, LDAP_PORT_ATT, LDAP_SECURE_PORT_ATT};
	
	/**
	 * Eight names: the same order as LDAP_ATTS_10_1, with LDAP_USER_NAME_ATTRIB_ATT inserted at
	 * index 3. Every later name sits one position further on, so code that reads these arrays by
	 * position must use the array it was written for.
	 */
	public final static String[] LDAP_ATTS_10_2 = {LDAP_FQDN_ATT, LDAP_TYPE_ATT,
		LDAP_ADDRESS_ATT, LDAP_USER_NAME_ATTRIB_ATT, LDAP_EXPIRATION_DATE_ATT, LDAP_HAS_CERTIFICATE_ATT, LDAP_PORT_ATT, LDAP_SECURE_PORT_ATT};
	
	/**
	 * Error Status Id
	 */
	public final static String TOO_MANY_ADMINS_TEXT = "status value=\"0x6\"";
	
	public final static String MODULE_TYPE_INTERFACE = "p9hw_interface";
	/**
	 * VALUE_NONE_C and VALUE_NONE differ only in case. An equals check matches just one of them,
	 * while equalsIgnoreCase matches both.
	 */
	public final static String VALUE_YES = "yes";
	public final static String VALUE_NO = "no";
	public final static String VALUE_NONE_C = "None";
	public final static String VALUE_NONE = "none";
	public final static String ROLE_MASTER = "Master";
	public final static String TARGET_PROTOCOL_ATT = "scsi_type";
	public final static String TARGET_XIV_ATT = "xiv_target";
	public final static String TARGET_NAME_ATT = "target_name";
	public final static String TARGET_ID_ATT = "target_id";
	public final static String TARGET_ID_IN_PORT = "target";
	public final static String ACTIVE_ATT = "active";
	public final static String IS_LINK_ATT = "is_link_up";
	public final static String[] LINK_ATT = {"link", "connected"};
	
	public final static String PRINT_HEADER_ATT = "print-header"; 
	public final static String INTERNAL_SUPPORT = "xiv-mode";
	public final static String NO_WARNING_SUPPORT = "i-am-sure";
	public final static String LOGIN_USER = "user";
	/**
	 * The two entries equal PASSWORD_TAG and PASSWORD_VERIFY_TAG further down.
	 */
	public final static String[] LOGIN_PASSWORD = {"password", "password_verify"};
	public final static String GUI_ALLOW_MODE = "gui-mode";
	public final static String REMOTE_TARGET = "remote_target";
	/**
	 * This value and the command strings below end in a space, so an argument can be appended with
	 * a single separating space; for example, GUI_DATA_SET + "x=y" gives "gui_data_set x=y".
	 * DEFAULT_ADMIN_PASSWORD_CHECK and CUSTOM_EVENT have no trailing space.
	 */
	public final static String P10_PASSWORD_CHECK = "user_authenticate ";
	public final static String DEFAULT_ADMIN_PASSWORD_CHECK = "default_admin_password_check";
	public final static String GUI_DATA_SET = "gui_data_set ";
	public final static String VERSION_GET = "version_get ";
	public final static String CONFIG_GET = "config_get ";
	public final static String VPD_CONFIG_GET = "vpd_config_get ";
	public final static String DESIGNATE_MSM_USER_GET = "designate_msm_user_get ";
	public final static String DESIGNATE_MSM_USER_SET = "designate_msm_user_set ";
	public final static String IDENTITY_GET = "identity_get ";
	public final static String LDAP_MODE_GET = "ldap_mode_get ";
	public final static String CONFIGURATION_GET = "defs_get ";
	public final static String MACHINE_TIME_GET = "system_time_get ";
	public final static String MACHINE_TIME_ZONE_GET = "time_list ";
	public final static String MODULE_TYPE_GET = "module_type_list ";
	public final static String CUSTOM_EVENT = "custom_event";
	/**
	 * DESCRIPTION, SEVERITY and INTERNAL start with a space and end with "=". For example,
	 * CUSTOM_EVENT + DESCRIPTION + QUOTE + "abc" + QUOTE reads custom_event description="abc".
	 */
	public final static String DESCRIPTION = " description=";
	public final static String SEVERITY = " severity=";
	public final static String INTERNAL = " internal=";
	
	// Changed Objects Management Constants
	public final static String CHANGES_GET = "changes_get ";
    /**
     * This value and the next are response code texts compared as whole strings, unlike the
     * command strings, which carry a trailing space.
     */
    public final static String CHANGES_GET_OLD_CHANGE = "CHANGE_TOO_OLD";
    public final static String COMMAND_IS_NOT_VALID_IN_CURRENT_SYSTEM_STATE = "COMMAND_IS_NOT_VALID_IN_CURRENT_SYSTEM_STATE";
	
	// System status transitions
	public final static String[] STATUS_GET =  {"system_counters_get ", "system_status_get "};
	/**
	 * "help" has no trailing space, unlike the command strings above.
	 */
	public final static String ACCESS_CONTROL_GET = "help";
	public final static String ACCESS_CTRL_NAME_FIELD = "name";
	public final static String ACCESS_CTRL_READ_ONLY_FIELD = "read_only";
	public final static String ACCESS_CTRL_ACCESS_CTRL_FIELD = "access_control";
	
	public final static String LDAP_AUTHENTICATION_KEY = "Authentication";
	public final static String LDAP_UNREACHABLE_KEY = "Unreachable";
	
	// Constants used by request to aserver
	public final static String PASSWORD2_TAG = "password=";
	/**
	 * The request fragments here end with "=", so a value can be appended directly; for example,
	 * CHANGE_START_INDEX + 5 gives "index=5", and USER_ATT + "admin" gives "user=admin".
	 */
	public final static String CHANGE_START_INDEX = "index=";
	public final static String EVENT_FOR_USER_AUTH = "event=";
	public final static String USER_ATT = "user=";
	
	
	/**
	 * XMPNS notifications Constants
	 */
	public final static String XMPNS_KEY_PREFIX = "XMPNS: ";
	public final static String XMPNS_SYSTEM_PREFS_KEY = "sys_pref";
	/**
	 * Pairs are separated by ";" and a key from its value by "="; with these, min_sev and ttl
	 * entries would read min_sev=<v>;ttl=<v>. A value that contains ";" or "=" would split at the
	 * wrong place when parsed on these delimiters.
	 */
	public final static String XMPNS_KEY_VAL_PAIRS_DELIM = ";";
	public final static String XMPNS_KEY_VAL_DELIM = "=";
	public final static String XMPNS_KEY_OBFUSCATED = "obf";
	public final static String XMPNS_KEY_MIN_SEVERITY = "min_sev";
	public final static String XMPNS_KEY_TTL = "ttl";
	public final static String XMPNS_KEY_STATUS = "stat";
	
	// Tags for Access Policy & Host Management Policy
	public final static String ACCESS_POLICY_TAG = "access";
	public final static String HOST_MANAGEMENT_TAG = "host_management";
	
	/**
	 * A single double-quote character.
	 */
	public final static String QUOTE = "\"";
	
	public final static String CM_INIT = "undefined";
	
	public final static String CM_INIT_MSG = "Enter a name";
	
	/**
	 * portNoCols is the column count, and the portCol fields are positions 0 to 3. Every NoCols
	 * group below follows the same rule: the count equals the highest position plus one. Adding a
	 * column means adding its index and raising the count together.
	 */
	public final static int portNoCols = 4;
    public final static int portColName = 0;
    public final static int portColType = 1;
    public final static int portColIndex = 2;
    public final static int portColHost = 3;
    /**
     * Seven columns, at positions 0 to 6.
     */
    public final static int hostMappingNoCol = 7;
    public final static int hostMappingColMapId = 0;
    public final static int hostMappingColLun = 1;
    public final static int hostMappingColVolName = 2;
    public final static int hostMappingColSize = 3;	
    public final static int hostMappingColMaster = 4;	
    public final static int hostMappingColSerial = 5;
    public final static int hostMappingColLocked = 6;
	public final static String IP_INTERFACE_NO_GATEWAY = "0.0.0.0";
    /**
     * Positions 6 and 7 for the iSCSI port table, which has no count field here.
     */
    public final static int portISCSIColSpeed = 6;
    public final static int portISCSIColIndex = 7;
    /**
     * Thirteen columns, at positions 0 to 12.
     */
    public final static int portFCNoCols = 13;
    public final static int portFCColComponentID = 0;
    public final static int portFCColWWPN = 1;
    public final static int portFCColComponentStatus = 2;
    public final static int portFCColStatus = 3;
    public final static int portFCColEnable = 4;
    public final static int portFCColRateConfigured = 5;
    public final static int portFCColRateCurrent = 6;
    public final static int portFCColRateMax = 7;
    public final static int portFCColErrorCount = 8;
    public final static int portFCColLinkType = 9;
    public final static int portFCColRole = 10;
    public final static int portFCColInternalID = 11;
    public final static int portFCColIndex = 12;

    /**
     * Five columns. ComponentID and WWPN keep positions 0 and 1 as in the FC table, but Role and
     * InternalID move to 2 and 3 instead of 10 and 11, so constants from the two groups are not
     * interchangeable.
     */
    public final static int portRemoteFCNoCols = 5;
    public final static int portRemoteFCColComponentID = 0;
    public final static int portRemoteFCColWWPN = 1;
    public final static int portRemoteFCColRole = 2;
    public final static int portRemoteFCColInternalID = 3;
    public final static int portRemoteFCColIndex = 4;
    /**
     * The width key prefixes end in an underscore; appending a suffix such as 3 gives host_cw_3.
     */
    public final static String HOST_COLUMN_WIDTH = "host_cw_";
    public final static String MAP_COLUMN_WIDTH = "map_cw_";
    public final static int treeUserTableNoGroupCols = 2;
    public final static String USER_COLUMN_WIDTH = "user_cw_";
    public final static int treeSnapshotTableNoGroupCols = 4;
    public final static String SNAPSHOT_COLUMN_WIDTH = "snapshot_cw_";
    public final static int cgNoCols = 4;
    public final static int cgColName = 0;
    public final static int cgColIndex = 1;
    public final static int cgColPool = 2;
    public final static int cgColCreator = 3;
    /**
     * A single column, at position 0.
     */
    public final static int csNoCols = 1;
    public final static int csColName = 0;
    public final static int poolNoCols = 4;
    /**
     * The P10 layout keeps Name, Size and Free at positions 0 to 2 from the short layout. It then
     * places SoftSize at 3, where the short layout has poolColIndex, so the Index field differs: 3
     * in the short layout, 10 here.
     */
    public final static int poolP10NoCols = 11;
    public final static int poolColName = 0;
    public final static int poolColSize = 1;
    public final static int poolColFree = 2;
    public final static int poolColIndex = 3;
    public final static int poolP10ColSoftSize = 3;
    public final static int poolP10ColSoftFree = 4;
    public final static int poolP10ColSnapshotsSize = 5;
    public final static int poolP10ColSnapshotsUsed = 6;
    public final static int poolP10ColVolumesUsed = 7;
    public final static int poolP10ColLockBehavior = 8;
    public final static int poolP10ColCreator = 9;
    public final static int poolP10ColIndex = 10;
    /**
     * Twenty-one columns, at positions 0 to 20, including couplingColCreator and
     * couplingColLastSyncTime at the end.
     */
    public final static int couplingNoCols = 21;
    public final static int couplingColIndex = 0;
    public final static int couplingColType = 1;
    public final static int couplingColObjectType = 2;
    public final static int couplingColLocalType = 3;
    public final static int couplingColLocalIndex = 4;
    public final static int couplingColLocalName = 5;
    public final static int couplingColRemoteName = 6;
    public final static int couplingColStatus = 7;
    public final static int couplingColProgress = 8;
    public final static int couplingColScheduler = 9;
    public final static int couplingColRPO = 10;
    public final static int couplingColTimeLeft = 11;
    public final static int couplingColSizeLeft = 12;
    public final static int couplingColError = 13;
    public final static int couplingColActive = 14;
    public final static int couplingColLink = 15;
    public final static int couplingColOperational = 16;
    public final static int couplingColTargetIndex = 17;
    public final static int couplingColTargetName = 18;
	public final static int couplingColCreator = 19;
	public final static int couplingColLastSyncTime = 20;
    /**
     * Five columns, at positions 0 to 4.
     */
    public final static int couplingAsyncJobNoCols = 5;
    public final static int couplingAsyncJobColIndex = 0;
    public final static int couplingAsyncJobColCreateDate = 1;
    public final static int couplingAsyncJobColStartDate = 2;
    public final static int couplingAsyncJobColSize = 3;
    public final static int couplingAsyncJobColFinishDate = 4;
    public final static int scheduleNoCols = 4;
    public final static int scheduleColIndex = 0;
    public final static int scheduleColName = 1;
    public final static int scheduleColInterval = 2;
    public final static int scheduleColLastTick = 3;
    /**
     * Four columns, at positions 0 to 3.
     */
    public final static int scheduleIntervalNoCols = 4;
    public final static int scheduleIntervalColIndex = 0;
    public final static int scheduleIntervalColInterval = 1;
    public final static int scheduleIntervalColFormattedInterval = 2;
    public final static int scheduleIntervalColInterval4Display = 3;
	/**
	 * Fifteen columns, at positions 0 to 14. Many names repeat those in the coupling group, but
	 * the positions differ; for example, status is 4 here and 7 there.
	 */
	public final static int dmNoCols = 15;
    public final static int dmColIndex = 0;
    public final static int dmColLocalIndex = 1;
    public final static int dmColLocalName = 2;
    public final static int dmColRemoteLUN = 3;
    public final static int dmColStatus = 4;
    public final static int dmColProgress = 5;
    public final static int dmColTimeLeft = 6;
    public final static int dmColSizeLeft = 7;
    public final static int dmColType = 8;
    public final static int dmColActive = 9;
    public final static int dmColLink = 10;
    public final static int dmColOperational = 11;
    public final static int dmColTargetIndex = 12;
    public final static int dmColTargetName = 13;
    public final static int dmColCreator = 14;
    /**
     * Eight columns, with the index last at position 7.
     */
    public final static int ruleNoCols = 8;
    public final static int ruleColName = 0;
    public final static int ruleColMinSeverity = 1;
    public final static int ruleColEventCode = 2;
    public final static int ruleColDestinations = 3;
    public final static int ruleColEscalationRule = 4;
    public final static int ruleColEscalationTime = 5;
    public final static int ruleColSnoozeTime = 6;
    public final static int ruleColIndex = 7;
    /**
     * The gateway group has no count field of its own. The SMTP layout adds position 4 for a count
     * of 5, and the SMS layout adds positions 4 to 6 for a count of 7, both on top of the shared
     * positions 0 to 3.
     */
    public final static int gatewayColName = 0;
    public final static int gatewayColAddress = 1;
    public final static int gatewayColPriority = 2;
    public final static int gatewayColIndex = 3;
    public final static int gatewaySMTPNoCols = 5;
    public final static int gatewaySMTPColFromAddress = 4;
    public final static int gatewaySMSNoCols = 7;
    public final static int gatewaySMSColSubject = 4;
    public final static int gatewaySMSColBody = 5;
    public final static int gatewaySMSColGateways = 6;
    /**
     * Nine columns, at positions 0 to 8.
     */
    public final static int destinationNoCols = 9;
    public final static int destinationColName = 0;
    public final static int destinationColType = 1;
    public final static int destinationColAddress = 2;
    public final static int destinationColPhone = 3;
    public final static int destinationColSNMP = 4;
    public final static int destinationColAreaCode = 5;
    public final static int destinationColGateways = 6;
    public final static int destinationColUser = 7;
    public final static int destinationColIndex = 8;
    /**
     * Three columns, at positions 0 to 2.
     */
    public final static int destinationGrpNoCols = 3;
    public final static int destinationGrpColName = 0;
    public final static int destinationGrpColDestinations = 1;
    public final static int destinationGrpColIndex = 2;
    public final static String MAPPING_LUN_MODE = "mapping_mode";
    public final static String EVENT_COLUMN_SORT = "event_s_";
    /**
     * Seven columns, at positions 0 to 6.
     */
    public final static int targetNoCols = 7;
    public final static int targetColIndex = 0;
    public final static int targetColName = 1;
    public final static int targetColIScsiName = 2;
    public final static int targetColProtocol = 3;
    public final static int targetColType = 4;
    public final static int targetColConnected = 5;
    public final static int targetColMachineID = 6;
    /**
     * Seven columns, at positions 0 to 6.
     */
    public final static int targetPortsetNoCols = 7;
    public final static int targetPortsetColIndex = 0;
    public final static int targetPortsetColName = 1;
    public final static int targetPortsetColProtocol = 2;
    public final static int targetPortsetColTargetIndex = 3;
    public final static int targetPortsetColTargetName = 4;
    public final static int targetPortsetColPortsNum = 5;
    public final static int targetPortsetColPorts = 6;
	/**
	 * Fourteen columns, at positions 0 to 13. They line up one-to-one with SYSTEM_COLUMNS_NAMES
	 * below.
	 */
	public final static int systemNoCols = 14;
	public final static int systemColName = 0;
	public final static int systemColVersion = 1;
	public final static int systemColID = 2;
	public final static int systemColMachineTimeZone = 3;
	public final static int systemColiSCSI = 4;
	public final static int systemColEmailSender = 5;
	public final static int systemColDNSPrimary = 6;
	public final static int systemColDNSSecondary = 7;
	public final static int systemColFCPerInterfaceInPP = 8;
	public final static int systemColTimeZone = 9;
	public final static int systemColVersionFull = 10;
	public final static int systemColSystemID = 11;
	public final static int systemColSDS = 12;
	public final static int systemColSDSMachineUniqueId = 13;

	
	/**
	 * Parallel to the systemCol positions above, so SYSTEM_COLUMNS_NAMES[systemColDNSPrimary] is
	 * entry 6, "DNS Primary". "System Version" appears at both 1 and 10, so searching this array
	 * by header text finds position 1 first. Adding a header means adding its systemCol index and
	 * raising systemNoCols as well.
	 */
	public final static String SYSTEM_COLUMNS_NAMES[] = {
		"System Name",
		"System Version",
		"Machine ID",
		"System Time Zone",
		"iSCSI Name",
		"Email Sender Address",
		"DNS Primary",
		"DNS Secondary",
		"FC per Interface Module",
		"Time Zone", 
		"System Version", 
		"System ID",
		"Is SDS",
		"machine_unique_id"
	};
    /**
     * Same text as MIRRORED_OBJECT_TYPE_VOLUME.
     */
    public static final String MIRROR_SYNC_OBJECT_TYPE_VOL = "Volume";
	
    /**
     * Read as java.text or java.time patterns, MM is the month, mm is minutes, and HH is the hour
     * from 0 to 23. The LOG variant replaces the space with a dot and the colons with hyphens. The
     * STATS variant uses MMM, a month name whose text depends on the locale.
     */
    public final static String DATE_TIME_FORMAT="yyyy-MM-dd HH:mm:ss";
    public final static String DATE_TIME_FORMAT_LOG="yyyy-MM-dd.HH-mm-ss";
    public final static String DATE_TIME_FORMAT_STATS="dd MMM yyyy HH:mm:ss";
        
	// Default port to contact the proxy
	public final static int PROXY_PORT = 1080;
	
	public final static int REMOTE_SOCKET_PORT = 7778;
	
	/**
	 * TIMEOUT_COMMAND_TAG, below, has the same text as COMMAND_TAG.
	 */
	public final static String TIMEOUT_SOCKET_TAG = "connect";
	public final static String TIMEOUT_SO_SOCKET_TAG = "socket_so";
	public final static String TIMEOUT_COMMAND_TAG = "command";
	public final static String SOCKS4_USER_TAG = "proxyUser";

	/**
	 * Max time (in seconds) allowed for an execution 
	 */
	public final static long MAX_EXECUTION_TIME = 60;

	/**
	 * Max time to wait for slow machines
	 */
	public final static int WAIT_TIMEOUT = 2;
	
	/**
	 * Interval (in ms) for updating state (connected and status) to the GUI
	 */
	public final static long STATE_UPDATE_INTERVAL = 5000;
	
	/**
	 * Machine ATS possible values
	 */
	public final static String M_ATS_L1 = "J1";
	public final static String M_ATS_L2 = "J2";
	
	
	/**
	 * Machine state represented in the GUI (status bar)
	 */
	public final static String BAR_S_RUNNING= "Full Redundancy"; 
	/**
	 * This text, like BAR_S_RUNNING just above, equals the display text of a MACHINE_STATE
	 * constant, so getState on either returns BOOTING or FULL_REDUNDANCY. The other bar texts here
	 * match no state, so getState returns null for them.
	 */
	public final static String BAR_S_BOOTING = "Booting";
	public final static String BAR_S_SHUTDOWN = "Shutting Down";
	public final static String BAR_S_NO_COMM = "Communication Loss";
	public final static String BAR_S_AUTHENTICATION = "Authentication Failure";
	public final static String BAR_S_LDAP_UNREACHABLE = "LDAP Server Unreachable";
	public final static String BAR_S_NO_COMM_TRY = "Trying ... ";
	public final static String BAR_S_NO_COMM_DNS = "DNS Error";
	public final static String BAR_S_INCOMPATIBLE_VER = "Incompatible Version";
	public final static String BAR_S_NO_COMM_HOST = "Host Unreachable";
	public final static String BAR_S_NO_COMM_BAD_IP = "Connection Rejected";
	public final static String BAR_S_NO_COMM_ERROR = "Connection Error";
	public final static String CERTIFICATE_ERROR = "Certificate Error";
	public final static String BAR_S_SSL_ERROR = "SSL Error";
	
	/**
	 * Seven texts. CERTIFICATE_ERROR, BAR_S_AUTHENTICATION, BAR_S_LDAP_UNREACHABLE and
	 * BAR_S_INCOMPATIBLE_VER are not included, so a membership test for any of them finds nothing.
	 */
	public final static String[] CONNECTION_ERRORS = {BAR_S_NO_COMM_TRY,
		BAR_S_NO_COMM_DNS, BAR_S_NO_COMM_HOST, BAR_S_NO_COMM_BAD_IP,
		BAR_S_NO_COMM_ERROR, BAR_S_NO_COMM, BAR_S_SSL_ERROR};
	
	public final static String BAR_S_NO_P10 = "Unauthorized";
	
	/**
	 * System login response codes 
	 */
	public static final String SYSTEM_NO_USER =  "USER_NAME_DOES_NOT_EXIST";
	/**
	 * SYSTEM_NO_USER and SYSTEM_BAD_PASSWORD have the same texts as USER_NAME_DOES_NOT_EXIST and
	 * INCORRECT_PASSWORD further down. Both therefore match entries of NOT_AUTH_CODES.
	 */
	public static final String SYSTEM_BAD_PASSWORD = "INCORRECT_PASSWORD";
	public static final String SYSTEM_USER_NOT_SPECIFIED = "NO_USER_GIVEN";

	public static final String USER_NOT_AUTHENTICATED_BY_LDAP_SERVER = "USER_NOT_AUTHENTICATED_BY_LDAP_SERVER";
    public static final String LDAP_SERVER_UNREACHABLE = "LDAP_SERVER_UNREACHABLE";
    public static final String USER_HAS_NO_RECOGNIZED_ROLE = "USER_HAS_NO_RECOGNIZED_ROLE";
    public static final String USER_MISSING_GROUP_ATTRIBUTE = "USER_MISSING_GROUP_ATTRIBUTE";

    public static final String LOGIN_FAILURE_USER_FAILED_TO_LOGIN = "LOGIN_FAILURE_USER_FAILED_TO_LOGIN";
    public static final String LOGIN_FAILURE_USER_NOT_FOUND_IN_LDAP_SERVERS = "LOGIN_FAILURE_USER_NOT_FOUND_IN_LDAP_SERVERS";
    public static final String LOGIN_FAILURE_USER_HAS_NO_RECOGNIZED_ROLE = "LOGIN_FAILURE_USER_HAS_NO_RECOGNIZED_ROLE";

    public static final String LDAP_USER_CONFIG_ERROR = "LDAP_USER_CONFIG_ERROR";
    public static final String LDAP_GENERAL_AUTHENTICATION_ERROR = "LDAP_GENERAL_AUTHENTICATION_ERROR";

	public static final String UNKNOWN_USER = "Unknown User";
    public static final String USER_NAME_DOES_NOT_EXIST = "USER_NAME_DOES_NOT_EXIST";
    public static final String USER_NAME_DOES_NOT_EXIST_WITH_CASE = "User name does not exist";
    public static final String INVALID_PASSWORD = "Invalid Password";
    public static final String INCORRECT_PASSWORD = "INCORRECT_PASSWORD";
    public static final String NO_DESIGNATED_MSM_USER = "NO_DESIGNATED_MSM_USER";
    public static final String LOGIN_FAILURE_USER_NOT_AUTHENTICATED_BY_LDAP_SERVER = "LOGIN_FAILURE_USER_NOT_AUTHENTICATED_BY_LDAP_SERVER";
    /**
     * This longer message contains LOGIN_FAILURE_USER_FAILED_TO_LOGIN. A set lookup compares whole
     * strings and matches only this exact entry, whereas a contains test on the short code would
     * match this message as well.
     */
    public static final String LDAP_LOGIN_FAILURE_USER_FAILED_TO_LOGIN = "LDAP authentication failure: LOGIN_FAILURE_USER_FAILED_TO_LOGIN";

    public static final String USER_UNRECOGNIZED_CONSULT_LDAP_SERVER = "USER_UNRECOGNIZED_CONSULT_LDAP_SERVER";

	public static final String SYSTEM_BAD_DELIVERY = "BAD_RC_FROM_ASERVER";
	
	/**
	 * BAR_S_NO_USER and BAR_S_BAD_PASSWORD have the same texts as UNKNOWN_USER and
	 * INVALID_PASSWORD, so both are members of NOT_AUTH_CODES.
	 */
	public final static String BAR_S_NO_USER = "Unknown User";
	public final static String BAR_S_BAD_PASSWORD = "Invalid Password";

    /**
     * Mapping from LDAP error codes returned from aserver to readable
     * error strings we want to display to the customer.
     */
    public static final String[] LDAP_ERROR_CONSTANTS =
                           {LDAP_SERVER_UNREACHABLE,
                            USER_HAS_NO_RECOGNIZED_ROLE,
                            USER_MISSING_GROUP_ATTRIBUTE,
                            USER_NOT_AUTHENTICATED_BY_LDAP_SERVER,
							LOGIN_FAILURE_USER_FAILED_TO_LOGIN};

    /**
     * Parallel to LDAP_ERROR_CONSTANTS, entry by entry; both arrays hold five entries. Index 0
     * maps LDAP_SERVER_UNREACHABLE to "LDAP Server Unreachable", and indexes 1 to 4 all map to
     * "Authentication Failure". Adding a code to one array without adding a text to the other at
     * the same index breaks the pairing.
     */
    public static final String[] LDAP_ERROR_BAR_STRINGS =
                           {BAR_S_LDAP_UNREACHABLE,
                            BAR_S_AUTHENTICATION,
                            BAR_S_AUTHENTICATION,
                            BAR_S_AUTHENTICATION,
                            BAR_S_AUTHENTICATION};
                            																					
    /**
     * Five codes in a mutable HashSet. LDAP_SERVER_UNREACHABLE is also in
     * NOT_AUTH_CODES_TO_RETRY_ON_VER_11_4_AND_ABOVE and in LDAP_ERROR_CONSTANTS.
     */
    public static final Set<String> CODES_TO_RETURN = new HashSet<String>(
            Arrays.asList(LDAP_SERVER_UNREACHABLE,
                          LOGIN_FAILURE_USER_NOT_FOUND_IN_LDAP_SERVERS,
                          LOGIN_FAILURE_USER_HAS_NO_RECOGNIZED_ROLE,
                          LDAP_USER_CONFIG_ERROR,
                          LDAP_GENERAL_AUTHENTICATION_ERROR));

    /**
     * Twelve distinct texts in a mutable HashSet. contains compares exactly and is case-sensitive,
     * so "User name does not exist" matches, while "user name does not exist" does not.
     */
    public static final Set<String> NOT_AUTH_CODES = new HashSet<String>(
            Arrays.asList(LOGIN_FAILURE_USER_NOT_AUTHENTICATED_BY_LDAP_SERVER,
                          USER_HAS_NO_RECOGNIZED_ROLE,
                          USER_MISSING_GROUP_ATTRIBUTE,
                          USER_NOT_AUTHENTICATED_BY_LDAP_SERVER,
                          LOGIN_FAILURE_USER_FAILED_TO_LOGIN,
                          LDAP_LOGIN_FAILURE_USER_FAILED_TO_LOGIN,
                          UNKNOWN_USER,
                          USER_NAME_DOES_NOT_EXIST,
                          USER_NAME_DOES_NOT_EXIST_WITH_CASE,
                          INVALID_PASSWORD,
                          INCORRECT_PASSWORD,
                          NO_DESIGNATED_MSM_USER));

    /**
     * The two entries here are not in NOT_AUTH_CODES, while the single entry of the set below is.
     * The two retry sets share no entry.
     */
    public static final Set<String> NOT_AUTH_CODES_TO_RETRY_ON_VER_11_4_AND_ABOVE = new HashSet<String>(
            Arrays.asList(LDAP_SERVER_UNREACHABLE,
                          LDAP_GENERAL_AUTHENTICATION_ERROR));

    public static final Set<String> NOT_AUTH_CODES_TO_RETRY_ON_VER_BELOW_11_4 = new HashSet<String>(
            Arrays.asList(LOGIN_FAILURE_USER_FAILED_TO_LOGIN));
    
    
    /**
     *  PM Views modes
    */
    public static final int MODE_READ = 1;

	/**
	 * User Groups Management
	 */
    public final static int LUNS_TABLE_FULL = 1;
    /**
     * Full label, with CONSUMED_CAPACITY_SHORT below as its shorter form.
     */
    public final static String CONSUMED_CAPACITY = "Consumed Capacity";
    public final static String CONSUMED_CAPACITY_SHORT = "Consumed C.";

    /**
     * Time Related Constants
     */
    public final static long MILLISECONDS_IN_SECOND = 1000;
    /**
     * These values are long, so the products are computed in long arithmetic:
     * MILLISECONDS_IN_MINUTE is 60000, and MILLISECONDS_IN_HOUR is 3,600,000.
     */
    public final static long MILLISECONDS_IN_MINUTE = 60 * MILLISECONDS_IN_SECOND;
    public final static long MILLISECONDS_IN_HOUR = 60 * MILLISECONDS_IN_MINUTE;
    public final static long SECONDS_IN_MINUTE = 60;
    public final static long SECONDS_IN_HOUR = 60 * SECONDS_IN_MINUTE;
    public final static long SECONDS_IN_DAY = 24 * SECONDS_IN_HOUR;
    /**
     * This value is 86,400,000. Thirty days is 2,592,000,000 milliseconds, which exceeds the int
     * maximum of 2,147,483,647. Multiply by this long, not by an int copy, to avoid overflow.
     */
    public final static long MILLISECONDS_IN_DAY = 24 * MILLISECONDS_IN_HOUR;
    
    /**
     * Log related constants
     */
    public final static String LOG_DEFAULT_SYSTEM = "Main";
    /**
     * Differs from DATE_TIME_FORMAT_LOG: this pattern puts an underscore between date and time,
     * where that one uses a dot.
     */
    public final static String LOG_DEFAULT_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
    /**
     * One hundred, in MB as the name states.
     */
    public final static int LOG_MIN_DIR_SIZE_MB = 100;
    
    /**
     * Substitutions for XML validity checks
     */
    public final static String XML_QUOTATION_MARK = "&quot;";
    /**
     * When escaping text, replace "&" with XML_AMPERSANT before the other entities. Doing it later
     * turns the "&" of an already written "&lt;" into "&amp;lt;".
     */
    public final static String XML_AMPERSANT = "&amp;";
    /**
     * Together with XML_QUOTATION_MARK and XML_AMPERSANT, these cover the five characters ", &, ',
     * < and >. For example, escaping "a<b" with XML_LT gives "a&lt;b".
     */
    public final static String XML_APOS = "&apos;";
    public final static String XML_LT = "&lt;";
    public final static String XML_GT = "&gt;";

    /**
     * Control Type
     */
    public final static String TREE_CONTROL = "Tree Control";
    
    /**
     * Common Systems Summary tags (only tags with values Only),
     * Those tags also tags that appear in System summary right 
     * hand side tag cloud label and tooltip.
     * Each CS system summary implementation will have to decide how
     * to display the information and what other tags to display.
     */
    public final static String CS_NAME_GUI = "System Name (GUI)";
    /**
     * Several CS_ labels equal SYSTEM_COLUMNS_NAMES entries. CS_NAME, CS_FULL_VERSION,
     * CS_SYSTEM_SERIAL, CS_TIME_ZONE and CS_SYSTEM_SDS match positions 0, 1, 11, 9 and 12.
     */
    public final static String CS_NAME = "System Name";
    public static final String CS_MACHINE_ID = "Machine ID";
    public static final String CS_ISCSI_NAME = "iSCSI Name";
    public final static String CS_SENDER_EMAIL = "Email Sender Address";
    public final static String CS_DNS_PRIMARY = "DNS Primary";
    public final static String CS_DNS_SECONDARY = "DNS Secondary";
    public final static String CS_FC_PER_IF_IN_PP = "FC per Interface Module";
    public final static String CS_FULL_VERSION = "System Version";
    public final static String CS_NTP_SERVER = "NTP Server";
    public final static String CS_EMAIL_REPLY_TO = "Email Reply To Address";
    public final static String CS_EMAIL_SUBJECT_FORMAT = "Email Subject Format";
    public final static String CS_TIME_ZONE = "Time Zone";
    public final static String CS_SYSTEM_SERIAL = "System ID";
    public static final String CS_SOFT_CAPACITY = "Soft Capacity";
    
    // Change Id tag as received by aserver
    public final static String XPATH_LAST_CHANGE_INDEX = "/command/administrator/command/last_change_index/@value";
    /**
     * These paths and the ones on either side of them each select the value attribute under
     * /command/administrator/command. The element names are written out rather than taken from
     * LAST_CHANGE_TAG, MACHINE_SESSION_TAG, STATUS_CODE_TAG, STATUS_MSG_TAG and STATUS_TAG, so
     * renaming one of those tags leaves these paths unchanged.
     */
    public final static String XPATH_MACHINE_SESSION_ID = "/command/administrator/command/changes_session_id/@value";
    public final static String XPATH_RESPONSE_CODE = "/command/administrator/command/code/@value";
    public final static String XPATH_RESPONSE_STATUS_STR = "/command/administrator/command/status_str/@value";
    public final static String XPATH_RESPONSE_STATUS = "/command/administrator/command/status/@value";
    
	// Standard user parameters
	public final static String USER_NAME = "_username";
	/**
	 * The user parameter keys start with an underscore.
	 */
	public final static String USER_PASSWORD = "_user_password";
    public final static String IS_QUERY = "_is_query";
    
	// Parameters passed to requester by managers
    public final static String[] CHANGES_DATA_KEYS = {Constants.MACHINE_SESSION_TAG,
		Constants.LAST_CHANGE_TAG};
	/**
	 * Same text as CHANGE_ID_ATT. CHANGES_DATA_KEYS, just above, lists the session tag first and
	 * the last-change tag second.
	 */
	public final static String CHANGE_INDEX = "change_index";
        
        public final static String ALERTING_HARDWARE = "alerting_hardware";
        public final static String MSMS_ID_BACKUP_ENTRY = "msms_backup_id_attr";
        public final static String SSD_CACHING = "ssd_caching";
        public final static String SSD_CACHE_DEFAULT_ATT = "use_ssd_caching_default";
        public final static String ENCRYPTION ="encryption";
        public static final String SEARCH_ENABLED = "searchEnabled";
        
       public static final String MACHINE_SIMULATOR_IN_USE = "MACHINE_SIMULATOR_IN_USE";
       
        public static final String COMPRESSION = "compress-output";
        public static final String COMPRESSION_TYPE = "base64";
        /**
         * Not a compile-time constant. It is computed at initialization by toUpperCase(), which
         * follows the default locale's case rules, and gives "UNRECOGNIZED OPTIONS" in common
         * locales.
         */
        public static final String BAD_OPTION = "Unrecognized options".toUpperCase();
        public static final String ALERT_GENERIC_FAULT = "ALERT_GENERIC_FAULT";
        public static final String ALERT_OK = "ALERT_OK";
        public static final String ALERT_FAULT_CODE_FIELD = "fault_code";
        
        // session_user_change rest methods
        public static final String USER_DEFINE_ACTION = "user_define";
        public static final String USER_UPDATE_ACTION = "user_update";
        
        public static final String PASSWORD_TAG = "password";
        public static final String PASSWORD_VERIFY_TAG = "password_verify";
        
        public static final String STORAGE_ADMIN_CATEGORY = "storageadmin";
        public static final String STORAGE_INTEGRATION_ADMIN_CATEGORY = "storageintegrationadmin";
        /**
         * Starts empty, and only the reference is final, so any code can add categories to this
         * shared HashSet.
         */
        public static final Set<String> ACCESS_DENIED_CATEGORIES = 
            new HashSet<String>();
        /**
         * Computed once at initialization, when ACCESS_DENIED_CATEGORIES is still empty, so it
         * holds false. Adding categories to the set later does not change this boolean.
         */
        public static final boolean SHOULD_CHECK_FOR_ACCESS_DENIED = !Constants.ACCESS_DENIED_CATEGORIES.isEmpty();
        public static final String VALUE_OK = "OK";
        public static final String SECURITY_ADMIN_CATEGORY = "securityadmin";
        public static final String READ_ONLY_CATEGORY = "readonly";
        public static final String XIV_DEVELOPMENT_CATEGORY = "xiv_development";
        
        // power up resume time formats
        public static final String DATE_TIME_FORMAT_1 = "MM/dd/yyyy";
		public static final String DATE_TIME_FORMAT_2 = "yyyy-MM-dd HH:mm";
        /**
         * Holds DATE_TIME_FORMAT, DATE_TIME_FORMAT_1 and DATE_TIME_FORMAT_2, in that order. Those
         * fields are declared above, so they are set when this array is built.
         */
        public static final String[] SYSTEM_DATE_TIME_FORMAT = new String[]{DATE_TIME_FORMAT, DATE_TIME_FORMAT_1, DATE_TIME_FORMAT_2};

        // boolean parameters
        public static final String TRUE = "true";
        public static final String FALSE = "false";
        public static final String RETRY_IF_AUTH_FAILED = "retry-if-auth-failed";
        
        public static final String MSMS_BIN_DIR = "bin";
        public static final String VERSION_FILE_NAME = "version.properties";
        public static final String CUSTOM_PROPERTIES_FILE_NAME = "custom.properties";
        public static final String MS_VERSION = "ms_version"; 
        public static final String CROSS_SYSTEM = "CROSS_SYSTEM";
        public static final String MSMS_SYSTEMS = "MSMS_SYSTEMS";
        public static final String CG_UNAVAILABLE = "~CG_UNAVAILABLE~";
        public static final String SYSTEM_UNKNOWN =  "~SYSTEM_UNKNOWN~";
        public static final String N_A = "N/A";
		public static final String EMPTY = "";
        public static final String YES = "yes";
        public static final String NO = "no";
        
        public static final String USE_SYSTEM_ID_AS_PERSISTENT_ID_PROPERTY = "use_system_id_as_persistent_id";
        public static final String IGNORE_SYSTEM_VERSION_FOR_CSCG_PROPERTY = "cscg_ignore_system_version";
        public static final String DO_NOT_SKIP_NON_MONITORED_SYSTEM_FOR_CSCG_PROPERTY = "cscg_do_not_skip_non_monitored_system";
        
        /**
         * Cross System Replication internal constants, not showed to customer.
         */
        // volume/cg level values
        public static final String UNKNOWN = "Unknown";
        public static final String COMPROMISED = "Compromised";
        public static final String SYNCHRONIZING = "Synchronizing";
        public static final String SYNCHRONIZED = "Synchronized";
        public static final String INACTIVE = "Inactive";
        public static final String OPERATIONAL = "Operational";
        public static final String RPO_OK = "RPO OK";
        public static final String UNLINKED_STANDBY = "Unlinked Standby";
        // sys status values
        public static final String CONNECTED = "Connected";
        public static final String DISCONNECTED = "Disconnected";
        public static final String INITIALIZING = "Initializing";
        public static final String DEGRADED = "Degraded";
        /**
         * ROLE_CONFLICT has a space in "Role Conflict", while the MIRRORING_ROLE_CONFLICT_ values
         * use underscores, so equals between them is always false.
         */
        public static final String ROLE_CONFLICT = "Role Conflict";
        public static final String INACTIVE_STANDBY = "Inactive Standby";
        public static final String MIRROR_CONFIGURATON_ERROR = "Configuration_Error";
        public static final String MIRROR_IS_STANDBY_ERROR = "Mirror_is_Standby";
        public static final String NO_ERROR = "No_Error";
        /**
         * PARTIAL and SUSPENDED here are capitalised words, unlike the lowercase transformation
         * states further down.
         */
        public static final String THREE_WAY_STATUS_PARTIAL = "Partial";
        public static final String SYSTEM_STATUS_SUSPENDED = "Suspended";
        
        // supported xMirror object types
        public static final String MIRRORED_OBJECT_TYPE_VOLUME = "Volume";        
        public static final String MIRRORED_OBJECT_TYPE_CG = "CG";
        
        // Mirroring roles
        public static final String XMIRROR_ROLE_MASTER = "Master";
        public static final String XMIRROR_ROLE_SMASTER = "SMaster";
        public static final String XMIRROR_ROLE_SLAVE = "Slave";
        
        // roles errors as returned from central DC for fan out links and for regular links
        public static final String MIRRORING_ROLE_CONFLICT_3_MASTERS = "Role_Conflict_3_Masters";
        /**
         * The role conflict codes differ only in their count-and-role suffix and are compared as
         * whole strings.
         */
        public static final String MIRRORING_ROLE_CONFLICT_2_MASTERS = "Role_Conflict_2_Masters";
        public static final String MIRRORING_ROLE_CONFLICT_2_SMASTERS = "Role_Conflict_2_SMasters";
        public static final String MIRRORING_ROLE_CONFLICT_2_SLAVES = "Role_Conflict_2_Slaves";
        
        // parameter names as defined in the services .conf file
        public static final String MANAGED_VOLUMES_UPDATE_INTERVAL_PARAM = "managedVolumesUpdateIntervalInSeconds";
        public static final String MANAGED_VOLUMES_GUI_RELOAD_INTERVAL_PARAM = "managedVolumesGuiReloadIntervalInSeconds";

        // transformation states
        public static final String TRANSFORMATION_FAILED = "failed";
        public static final String TRANSFORMATION_SUSPENDED = "suspended";
        public static final String TRANSFORMATION_RUNNING = "running";
        public static final String TRANSFORMATION_PENDING = "pending";

        
        /**
         * Each capacity key ends in _MiB, and USED_CAPACITY_MIB uses the same suffix.
         */
        public static final String HARD_SIZE_CAPACITY = "hard_size_MiB";
		public static final String SOFT_SIZE_CAPACITY = "soft_size_MiB";
		public static final String USED_BY_VOLS = "used_by_volumes_MiB";
		public static final String USED_BY_SNAPSHOTS = "used_by_snapshots_MiB";
		
		public static final String COMPRESSION_CATEGORY = "compression";
		public static final String COMPRESSION_SAVING_MIB = "saving_MiB";
		public static final String COMPRESSION_RECOMMENDATION_THRESHOLD_NO = "compresstimate_recommendation_level_no";
		/**
		 * Key names and their numbers sit side by side: 25 under the "no" key and 70 under the
		 * "reconsider" key.
		 */
		public static final int COMPRESSION_RECOMMENDATION_THRESHOLD_NO_VALUE = 25;
		public static final String COMPRESSION_RECOMMENDATION_THRESHOLD_RECONSIDER = "compresstimate_recommendation_level_reconsider";
		public static final int COMPRESSION_RECOMMENDATION_THRESHOLD_RECONSIDER_VALUE = 70;
		
		/** system platform info review **/
		public static final String SYSTEM_PLATFORM_INFO_GET = "system_platform_info_get";
		public static final String BUILD_CUSTOMIZATION_TAG = "build_customization";
		// SDS
		public static final String IS_SDS_TAG = "is_sds";
		public static final String CS_SYSTEM_SDS = "Is SDS";
		public static final String IS_SDS = "IS_SDS";
		public static final String SDS_MACHINE_UNIQUE_ID = "machine_unique_id";
		
		public static final String MSMS_UID = "msms_uid";
		
		public static final String COMPRESSED = "compressed";
		
		/**
		 * Compression
		 */
		public final static double TEMPORARY_VOLUME_FACTOR = 1000d;
		
		/**
		 * An enum nested in an interface is implicitly static. valueOf accepts only the exact
		 * constant names, such as "LEASED_FIXED", and ordinals run from 0 to 2 in declaration
		 * order.
		 */
		public enum LicenseType {
			PERPETUAL,
			LEASED_FIXED,
			LEASED_PER_USE;
		}
		
		/**
		 * Consumed capacity report changed reason
		 */
		public enum CapacityChangeReason {
			/**
			 * Ordinals run from 0 to 3 in declaration order. Reordering the constants changes any
			 * value stored or compared by ordinal.
			 */
			SYSTEM_ADD, SYSTEM_REMOVE, MODULES_ADD, MODULES_REMOVE;
		}
		
}
