/*
 * Runs administrative commands over a system's connection and turns each XML reply into a flat
 * string-to-string map. Most public queries follow one pattern: send a fixed command text through
 * runAdminCommand, and wrap anything thrown in CommandFailedException. Then read the command
 * element's return code, and store an "error" entry when it is nonzero. Otherwise, copy chosen
 * values from the "return" element into the map. The support10_1 and support10_2 flags on
 * SystemState pick which element names, attribute names or command options are used. Parse
 * failures after a good return code are logged rather than thrown, so a caller can receive a
 * partly filled map.
 */
package com.obtaren.core.cmds;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.Constants;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.communication.AdministratorCmd.CommandFailedException;
import com.obtaren.core.communication.ObjectsManager;
import com.obtaren.core.state.MachineConfiguration;
import com.obtaren.core.state.SystemState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The only field is the shared logger, so one instance can serve any number of SystemState
 * objects, and all per-call data lives in local maps.
 */
public class GeneralCommandsJDOM implements IGeneralCommands {
    private static final Logger log = Logger.getLogger(GeneralCommandsJDOM.class);

    @Override
    public Map<String, String> getMachineConfiguration(SystemState system) throws CommandFailedException {
        if (log.isDebugEnabled())
            log.debug("Going to get Machine Configuration");
        // Callers get this map even when nothing is read: it holds only an "error" entry on a
        // nonzero return code, and it stays empty when the connection returns no document.
        Map<String, String> confMap = new HashMap<>();
        String command = "defs_get ";
        Object myDoc = null;
        try {
            // Any exception from the connection, checked or not, becomes a CommandFailedException
            // carrying the command text, so callers deal with a single failure type.
            myDoc = system.getSystemConnection().runAdminCommand(command);
        } catch (Exception e) {
            throw new CommandFailedException("Couldn't run command: " + command, e);
        }
        // A null reply is not treated as an error here; the method simply returns the empty map.
        if (myDoc != null) {
            Object commandElement = XMLMachine.getCommandElement(myDoc);
            int rc = XMLMachine.getXMLrc(commandElement);
            // A return code of 0 means success; any other value returns at once with the reply's
            // message under "error", so no configuration keys ever appear alongside it.
            if (rc != 0) {
                confMap.put("error", XMLMachine.getXMLmsg(commandElement));
                return confMap;
            }
            // The values live in the sys_defs child of the return element; the null check below
            // covers a reply where sys_defs is absent, leaving the map empty.
            Object returnElement = XMLMachine.getXmlparser().getFirstChildElement(
                    XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return"), "sys_defs");
            if (returnElement != null)
                try {
                    // Most entries are keyed by the same name as the attribute read from sys_defs.
                    // All puts share one try, so a failing read stops the rest while keeping the
                    // entries already stored.
                    confMap.put("MAX_MGMT_NODES",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_MGMT_NODES"));

                    confMap.put("MAX_IF_NODES",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_IF_NODES"));
                    confMap.put("MAX_GW_NODES",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_GW_NODES"));
                    confMap.put("MAX_CACHE_NODES",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_CACHE_NODES"));
                    confMap.put("PARTITION_SIZE",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "PARTITION_SIZE"));
                    confMap.put("MANAGER_ID",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MANAGER_ID"));
                    confMap.put("MGMT_BEG",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MGMT_BEG"));
                    confMap.put("IF_BEG", XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "IF_BEG"));
                    confMap.put("GW_BEG", XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "GW_BEG"));
                    confMap.put("CACHE_BEG",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "CACHE_BEG"));

                    // These keys come from MachineConfiguration arrays, and index 1 serves both as
                    // the attribute name that is read and as the map key.
                    confMap.put(MachineConfiguration.MAX_VOLUMES_ATT[1],
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement,
                                    MachineConfiguration.MAX_VOLUMES_ATT[1]));
                    confMap.put(MachineConfiguration.MAX_HOST_ATT[1],
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement,
                                    MachineConfiguration.MAX_HOST_ATT[1]));
                    confMap.put("MAX_CLUSTERS",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_CLUSTERS"));
                    confMap.put("MAX_PORTS_IN_TARGET",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_PORTS_IN_TARGET"));
                    confMap.put("MAX_IP_INTERFACES",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_IP_INTERFACES"));
                    // support10_1 chooses which name in MAX_LUNS_ATT is both read and used as the
                    // key: index 1 when the flag is set, index 0 otherwise.
                    confMap.put(MachineConfiguration.MAX_LUNS_ATT[(system.support10_1 ? 1 : 0)],
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement,
                                    MachineConfiguration.MAX_LUNS_ATT[(system.support10_1 ? 1 : 0)]));
                    // The attribute is read under the name at index 1 of MAX_SLICES_ATT but stored
                    // under the name at index 0, so callers look it up by the index-0 name.
                    confMap.put(MachineConfiguration.MAX_SLICES_ATT[0],
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement,
                                    MachineConfiguration.MAX_SLICES_ATT[1]));
                    confMap.put("MAX_MAPS", XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_MAPS"));
                    confMap.put("MAX_CONS_GROUPS",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_CONS_GROUPS"));
                    confMap.put(MachineConfiguration.MAX_POOL_ATT[1],
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement,
                                    MachineConfiguration.MAX_POOL_ATT[1]));
                    confMap.put("MAX_REMOTE_VOLUMES",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_REMOTE_VOLUMES"));
                    confMap.put("MAX_GATEWAYS",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_GATEWAYS"));
                    confMap.put("MAX_GATEWAYS",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_GATEWAYS"));
                    confMap.put("MAX_EVENT_DESTINATIONS",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_EVENT_DESTINATIONS"));
                    confMap.put("MAX_DEST_GROUPS",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_DEST_GROUPS"));
                    confMap.put("MAX_EVENT_RULES",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_EVENT_RULES"));
                    confMap.put("MAX_REMOTE_TARGETS",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_REMOTE_TARGETS"));
                    confMap.put("MAX_INTERFACES_IN_TARGET",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_INTERFACES_IN_TARGET"));
                    confMap.put("MAX_PORTS_IN_INTERFACE",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_PORTS_IN_INTERFACE"));
                    confMap.put("MAX_PORTS", XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_PORTS"));

                    // Default names are carried as strings like the limits; the map does no type
                    // conversion, so callers parse the numeric limits themselves.
                    confMap.put("DEFAULT_MAP_NAME",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "DEFAULT_MAP_NAME"));
                    confMap.put("DEFAULT_POOL_NAME",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "DEFAULT_POOL_NAME"));
                    // MAX_LDAP_SERVERS is requested only when support10_1 is set; otherwise the
                    // key is absent from the map.
                    if (system.support10_1)
                        confMap.put("MAX_LDAP_SERVERS",
                                XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "MAX_LDAP_SERVERS"));
                } catch (Exception e) {
                    // Logged at error level, unlike the debug-level parse messages of the other
                    // queries; entries stored before the failure stay in the returned map.
                    log.error("Error parsing machine configuration: " + e.getMessage());
                }
            if (log.isDebugEnabled())
                log.debug("After loading configuration variables");
        }
        return confMap;
    }

    @Override
    public Map<String, String> getMachineConfig(SystemState system) throws CommandFailedException {
        if (log.isDebugEnabled())
            log.debug("Going to get Machine Config variables");
        // Declared as HashMap because putMachinePropertiesInMap takes that concrete type.
        HashMap<String, String> confMap = new HashMap<>();
        String command = "config_get ";
        Object myDoc = null;
        try {
            myDoc = system.getSystemConnection().runAdminCommand(command);
        } catch (Exception e) {
            throw new CommandFailedException("Couldn't run command: " + command, e);
        }
        if (myDoc != null) {
            Object commandElement = XMLMachine.getCommandElement(myDoc);
            int rc = XMLMachine.getXMLrc(commandElement);
            if (rc != 0) {
                confMap.put("error", XMLMachine.getXMLmsg(commandElement));
                return confMap;
            }
            // Unlike defs_get, the properties here are direct children of return and are gathered
            // generically instead of by a fixed list of keys.
            Object returnElement = XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return");
            if (returnElement != null)
                try {
                    // The "config" tag matters only when support10_1 is set; the other layout
                    // reads every child of return by its own element name.
                    putMachinePropertiesInMap(returnElement, confMap, system, "config");
                    // The index-0 name wins when both are present. For example, if the reply has
                    // only the index-1 name with value X, the lookup falls back to it and X is
                    // then written under both names.
                    String sender = confMap.get(Constants.DEFAULT_FROM_TAG[0]);
                    if (sender == null)
                        sender = confMap.get(Constants.DEFAULT_FROM_TAG[1]);
                    String systemId = confMap.get(Constants.SYSTEM_ID_TAG[0]);
                    if (systemId == null)
                        systemId = confMap.get(Constants.SYSTEM_ID_TAG[1]);
                    // Writing all four keys lets callers use either name; if neither name was in
                    // the reply, all four keys map to null.
                    confMap.put(Constants.DEFAULT_FROM_TAG[0], sender);
                    confMap.put(Constants.SYSTEM_ID_TAG[0], systemId);
                    confMap.put(Constants.DEFAULT_FROM_TAG[1], sender);
                    confMap.put(Constants.SYSTEM_ID_TAG[1], systemId);
                    try {
                        confMap.put("machine_serial_number", confMap.get("machine_serial_number"));
                    } catch (Exception e) {
                        log.info("No machine serial in config variables: " + e.getMessage());
                    }
                } catch (Exception e) {
                    if (log.isDebugEnabled())
                        log.debug("Error parsing config variables: " + e.getMessage());
                }
            if (log.isDebugEnabled())
                log.debug("After loading config variables");
        }
        return confMap;
    }

    @Override
    public Map<String, String> getMachineModulesConfigurations(SystemState system) throws CommandFailedException {
        if (log.isDebugEnabled())
            log.debug(system.getMachineName() + ": Going to get Machine Module Configuration");
        Map<String, String> confMap = new HashMap<>();
        String command = "module_type_list ";
        Object myDoc = null;
        try {
            myDoc = system.getSystemConnection().runAdminCommand(command);
        } catch (Exception e) {
            throw new CommandFailedException("Couldn't run command: " + command, e);
        }
        if (myDoc != null) {
            Object commandElement = XMLMachine.getCommandElement(myDoc);
            int rc = XMLMachine.getXMLrc(commandElement);
            if (rc != 0) {
                confMap.put("error", XMLMachine.getXMLmsg(commandElement));
                return confMap;
            }
            // Each module_type child of return is checked in turn; if several match, the counts
            // from the later ones overwrite those from earlier ones.
            List moduleTypeElements = XMLMachine.getXmlparser().getAllSonElements(
                    XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return"), "module_type");
            for (int i = 0; i < moduleTypeElements.size(); i++) {
                if (XMLMachine.getXmlparser().getElementSonValueAtt(moduleTypeElements.get(i), "type")
                        .equals("p9hw_interface"))
                    try {
                        // Both counts share one try, so a failure on the second read leaves
                        // fc_port_count set without ethernet_port_count.
                        confMap.put("fc_port_count", XMLMachine.getXmlparser()
                                .getElementSonValueAtt(moduleTypeElements.get(i), "fc_port_count"));
                        confMap.put("ethernet_port_count",
                                XMLMachine.getXmlparser().getElementSonValueAtt(moduleTypeElements.get(i),
                                        "ethernet_port_count"));
                    } catch (Exception e) {
                        if (log.isDebugEnabled())
                            log.debug("Error parsing machine module configuration: " + e.getMessage());
                    }
            }
            if (log.isDebugEnabled())
                log.debug("After loading module configuration variables");
        }
        return confMap;
    }

    @Override
    public Map<String, String> getTimeZone(SystemState system) throws CommandFailedException {
        if (log.isDebugEnabled())
            log.debug("Going to get Machine Time Zone");
        Map<String, String> confMap = new HashMap<>();
        String command = "time_list ";
        Object myDoc = null;
        try {
            myDoc = system.getSystemConnection().runAdminCommand(command);
        } catch (Exception e) {
            throw new CommandFailedException("Couldn't run command: " + command, e);
        }
        if (myDoc != null) {
            Object commandElement = XMLMachine.getCommandElement(myDoc);
            int rc = XMLMachine.getXMLrc(commandElement);
            if (rc != 0) {
                confMap.put("error", XMLMachine.getXMLmsg(commandElement));
                return confMap;
            }
            Object returnElement = XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return");
            if (returnElement != null) {
                // The fields are nested one level deeper, under return and then time; timezone,
                // time and date are copied as raw strings with no parsing or conversion.
                Object timeElement = XMLMachine.getXmlparser().getFirstChildElement(returnElement, "time");
                if (timeElement != null)
                    try {
                        confMap.put("timezone",
                                XMLMachine.getXmlparser().getElementSonValueAtt(timeElement, "timezone"));
                        confMap.put("time", XMLMachine.getXmlparser().getElementSonValueAtt(timeElement, "time"));
                        confMap.put("date", XMLMachine.getXmlparser().getElementSonValueAtt(timeElement, "date"));
                    } catch (Exception e) {
                        if (log.isDebugEnabled())
                            log.debug("Error parsing system time zone: " + e.getMessage());
                    }
            }
            if (log.isDebugEnabled())
                log.debug("After loading system time zone");
        }
        return confMap;
    }

    @Override
    public Map<String, String> getMachineVersion(SystemState system) throws CommandFailedException {
        if (log.isDebugEnabled())
            log.debug("Going to get Machine Version");
        Map<String, String> confMap = new HashMap<>();
        String command = "version_get ";
        Object myDoc = null;
        try {
            myDoc = system.getSystemConnection().runAdminCommand(command);
        } catch (MsmsException me) {
            throw new CommandFailedException(me.getStatusString(), me);
        } catch (Exception e) {
            throw new CommandFailedException("couldn't run admin command", e);
        }
        if (myDoc != null) {
            Object commandElement = XMLMachine.getCommandElement(myDoc);
            int rc = XMLMachine.getXMLrc(commandElement);
            if (rc != 0) {
                // This query stores the reply's code under "error", where the configuration
                // queries store its message.
                confMap.put("error", XMLMachine.getXMLcode(commandElement));
                return confMap;
            }
            Object returnElement = XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return");
            if (returnElement != null) {
                // The version fields may sit in a child "version" element or on return itself; the
                // helper below picks which one to read from.
                Object versionElement = getVersionElementFromReturnElement(returnElement);
                try {
                    String systemVersion = getVersionFromVersionElement(versionElement);
                    confMap.put("version", systemVersion);
                    // build_label is always read from return, even when the version came from a
                    // child element.
                    confMap.put("build_label",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "build_label"));
                } catch (Exception e) {
                    if (log.isDebugEnabled())
                        log.debug("Error parsing version number: " + e.getMessage());
                }
            }
            if (log.isDebugEnabled())
                log.debug("After loading system version");
        }
        // Reaching here with an empty map means there was no document, no return element, or a
        // failure before the first put. This is the only query in the class that throws in that
        // case instead of returning the empty map.
        if (confMap.isEmpty())
            throw new CommandFailedException("couldn't get configuration");
        return confMap;
    }

    @Override
    public Map<String, String> getMachineStatus(SystemState system) throws CommandFailedException {
        if (log.isDebugEnabled())
            log.debug("Going to get Machine Status (Counters)");
        Map<String, String> countersMap = new HashMap<>();
        // The command text is the second entry of STATUS_GET.
        String command = Constants.STATUS_GET[1];
        Object myDoc = null;
        try {
            myDoc = system.getSystemConnection().runAdminCommand(command);
        } catch (Exception e) {
            throw new CommandFailedException("Couldn't run command: " + command, e);
        }
        if (myDoc != null) {
            Object commandElement = XMLMachine.getCommandElement(myDoc);
            int rc = XMLMachine.getXMLrc(commandElement);
            if (rc != 0) {
                // There is no early return here; the else branch is what keeps the error map from
                // being replaced.
                countersMap.put("error", XMLMachine.getXMLmsg(commandElement));
            } else {
                Object returnElement = XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return");
                Object systemCounters = XMLMachine.getXmlparser().getFirstChildElement(returnElement, Constants.SYSTEM_COUNTERS_TAG[1]);
                // The map built above is discarded, and the one ObjectsManager.getStatus builds
                // from the element named by SYSTEM_COUNTERS_TAG[1] is returned instead.
                countersMap = ObjectsManager.getStatus(system, systemCounters);
                if (log.isDebugEnabled())
                    log.debug("After loading machine status counters");
            }
        }
        return countersMap;
    }

    @Override
    public Map<String, String> checkUserAuthentication(SystemState system, String lastUserName) throws CommandFailedException {
        if (log.isDebugEnabled())
            log.debug("Going to check user authentication and get Login Info");
        String command = null;
        if (system.support10_2) {
            // With support10_2 no user or password is sent. trim drops the trailing space before
            // one is added back, giving "user_authenticate event=yes".
            command = "user_authenticate ".trim() + " " + "event=" + "yes";
        } else {
            String username = system.getUsername();
            // Otherwise the stored username and password are each passed through
            // Util.addQuoteToName, and " event=yes" is appended only when support10_1 is set.
            command = "user_authenticate user=" + Util.addQuoteToName(username) + " " + "password="
                    + Util.addQuoteToName(system.getPassword()) + (system.support10_1 ? " event=yes" : "");
        }
        return getUserAuthenticateCommandResponse(system, command);
    }

    /**
     * Shared by both authentication checks, it returns a map whose "error" entry is always set:
     * the reply code on failure, "none" on success, or BAD_RC_FROM_ASERVER when no document came
     * back.
     */
    private Map<String, String> getUserAuthenticateCommandResponse(SystemState system, String command) throws CommandFailedException {
        Object myDoc = null;
        try {
            myDoc = system.getSystemConnection().runAdminCommand(command);
        } catch (Exception e) {
            // the command text may carry a password, so it is kept out of the message
            throw new CommandFailedException("Couldn't run command: user_authenticate", e);
        }
        Map<String, String> loginMap = new HashMap<>();
        if (myDoc != null) {
            Object commandElement = XMLMachine.getCommandElement(myDoc);
            int rc = XMLMachine.getXMLrc(commandElement);
            if (rc != 0) {
                loginMap.put("error", XMLMachine.getXMLcode(commandElement));
                return loginMap;
            }
            // "none" is stored before parsing, so a later parse failure still reports success,
            // with category or user_group missing.
            loginMap.put("error", "none");
            Object returnElement = XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return");
            if (returnElement != null)
                try {
                    String category = XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "category");
                    loginMap.put("category", category);
                    String group = XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "user_group");
                    loginMap.put("user_group", group);
                } catch (Exception e) {
                    log.error("failed to update user list and current user category/group", e);
                }
            if (log.isDebugEnabled())
                log.debug("After checking user authentication");
        } else {
            loginMap.put("error", "BAD_RC_FROM_ASERVER");
        }
        return loginMap;
    }

    @Override
    public Map<String, String> checkSpecificUserAuthentication(SystemState system, String username, String password) throws CommandFailedException {
        String command = "user_authenticate user=" + Util.addQuoteToName(username) + " " + "password=" + Util.addQuoteToName(password) + " " + "event=" + "no";
        return getUserAuthenticateCommandResponse(system, command);
    }

    @Override
    public Map<String, String> getMachineTime(SystemState system) throws CommandFailedException {
        if (log.isDebugEnabled())
            log.debug("Going to get Machine Time");
        Map<String, String> confMap = new HashMap<>();
        String command = "system_time_get ";
        Object myDoc = null;
        try {
            myDoc = system.getSystemConnection().runAdminCommand(command);
        } catch (Exception e) {
            throw new CommandFailedException("Couldn't run command: " + command, e);
        }
        if (myDoc != null) {
            Object commandElement = XMLMachine.getCommandElement(myDoc);
            int rc = XMLMachine.getXMLrc(commandElement);
            if (rc != 0) {
                confMap.put("error", XMLMachine.getXMLmsg(commandElement));
                return confMap;
            }
            Object returnElement = XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return");
            if (returnElement != null) {
                try {
                    // system_time is copied as a raw string; if the read fails, the map is
                    // returned empty without an error entry.
                    confMap.put("system_time",
                            XMLMachine.getXmlparser().getElementSonValueAtt(returnElement, "system_time"));
                } catch (Exception e) {
                    if (log.isDebugEnabled())
                        log.debug("Error parsing system time number: " + e.getMessage());
                }
            }
            if (log.isDebugEnabled())
                log.debug("After loading system time");
        }
        return confMap;
    }

    // When "version" carries a value attribute, the return element itself holds the version fields.
    private Object getVersionElementFromReturnElement(Object returnElement) {
        Object versionElement = XMLMachine.getXmlparser().getFirstChildElement(returnElement, "version");
        String versionValue = XMLMachine.getXmlparser().getElementAttributeValue(versionElement, "value");
        if (versionValue != null)
            versionElement = returnElement;
        return versionElement;
    }

    /**
     * Prefers the "version" value and falls back to "system_version"; the warning is logged
     * whenever the first name yields null, even if the fallback then succeeds.
     */
    private String getVersionFromVersionElement(Object versionElement) {
        String systemVersion = XMLMachine.getXmlparser().getElementSonValueAtt(versionElement, "version");
        if (systemVersion == null) {
            systemVersion = XMLMachine.getXmlparser().getElementSonValueAtt(versionElement, "system_version");
            log.warn("no version found in xml: " + versionElement);
        }
        return systemVersion;
    }

    /**
     * Copies name/value pairs into the map, overwriting any existing key. With support10_1, each
     * child named tag supplies both its key and its value through getElementSonValueAtt.
     * Otherwise, every child of returnElement contributes its element name as the key and its
     * "value" attribute as the value.
     */
    private static void putMachinePropertiesInMap(Object returnElement, HashMap<String, String> map, SystemState system, String tag) {
        if (system.support10_1) {
            List<?> configList = XMLMachine.getXmlparser().getAllSonElements(returnElement, tag);
            for (Object elem : configList) {
                String propertyTag = XMLMachine.getXmlparser().getElementSonValueAtt(elem, "name");
                String propertyValue = XMLMachine.getXmlparser().getElementSonValueAtt(elem, "value");
                map.put(propertyTag, propertyValue);
            }
        } else {
            List<?> allSonElements = XMLMachine.getXmlparser().getAllSonElements(returnElement);
            for (Object elem : allSonElements) {
                String propertyTag = XMLMachine.getXmlparser().getElementName(elem);
                String propertyValue = XMLMachine.getXmlparser().getElementAttributeValue(elem, "value");
                map.put(propertyTag, propertyValue);
            }
        }
    }

    @Override
    public Map<String, String> getCommandsAccessControl(SystemState system) throws CommandFailedException {
        // Returns null rather than a map, so callers must check for null before use.
        return null;
    }

    @Override
    public Map<String, String> getDesignateRobotUser(SystemState system) throws CommandFailedException {
        // Also returns null, so callers must check for null as with the access-control query.
        return null;
    }

    @Override
    public Map<String, String> getSystemPlatformInfo(SystemState system) throws CommandFailedException {
        // Always throws, so callers must expect CommandFailedException from this query with this
        // implementation.
        throw new CommandFailedException("Not implemented for JDOM");
    }

    @Override
    public Map<String, String> getMachineVPDConfig(SystemState system) throws CommandFailedException {
        // Always throws with the same message as the platform-info query.
        throw new CommandFailedException("Not implemented for JDOM");
    }


    @Override
    public Map<String, String> getIdentityGet(SystemState system) throws CommandFailedException {
        // Always throws, so identity data cannot be obtained through this implementation.
        throw new CommandFailedException("Not implemented for JDOM");
    }
}
