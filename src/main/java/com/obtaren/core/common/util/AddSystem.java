/*
 * Turns manager address strings into a SystemConfigurationState, registers it with a
 * SystemsManager to get its SystemThread, then records the configuration in the manager's system
 * configurations. The path runs getComms, then createSystemConfigurationState, then
 * createSystemThread. addSystemFromDump also initialises the state from a dump id before it is
 * registered. main drives the same path from the command line.
 */
package com.obtaren.core.common.util;

import com.obtaren.core.MsmsException;
import com.obtaren.core.state.ISystemStateChangeListener;
import com.obtaren.core.state.MonitoredSystemsManager;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemThread;
import com.obtaren.core.state.SystemsManager;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 
 * Adds systems to the systems manager by their manager addresses.
 *
 */
public class AddSystem
{
    /**
     * Equality and hash both use the "ip:port" text, so two entries with the same host text and
     * port are equal even if built separately.
     */
    static class CommInfo {
        public String ip;
        public int port;
        
        public CommInfo(String address, int port) {
            ip = address;
            this.port = port;
        }
        
        public String toString() {
            return ip + ":" + port;
        }
        
        public boolean equals(Object o) {
            return o != null && this.toString().equals(o.toString());
        }
        public int hashCode() {
            return toString().hashCode();
        }        
    }
    
    /**
     * MachineCommunicationInfo splits each address into host and port, and Integer.parseInt throws
     * NumberFormatException when the port part is null or not a number.
     */
    static CommInfo[] getComms(String[] addresses) {
        CommInfo[] comms = new CommInfo[addresses.length];
        
        for (int i = 0; i < addresses.length; i++) {
            String address = MachineCommunicationInfo.getMachineFromAddress(addresses[i]);
            String port = MachineCommunicationInfo.getPortFromAddress(addresses[i]);
            comms[i] = new CommInfo(address, Integer.parseInt(port));
        }
        return comms;
    }
    
	private static final Logger log = Logger.getLogger(AddSystem.class);
    
    private static SystemConfigurationState createSystemConfigurationState(String[] addresses) {
        CommInfo[] comms = getComms(addresses);
        
        SystemConfigurationState sysConfig = new SystemConfigurationState();
        // index advances only for kept entries, so slots stay contiguous; addresses with hosts a,
        // "" and c fill slot 0 with a and slot 1 with c.
        int index = 0;
        for (int i = 0; i < comms.length; i++)
        {
            if (comms[i].ip == null || comms[i].ip.length() == 0) {
                continue;
            }
            sysConfig.setMachineIP(index, comms[i].ip);
            // A port of zero or less leaves that slot's listen port unset.
            if (comms[i].port > 0) {
                sysConfig.setListenPort(index, comms[i].port);
            }
            index++;
        }
        // The name comes from the first address even when its host was skipped, and an empty array
        // throws ArrayIndexOutOfBoundsException here.
        sysConfig.setMachineName(comms[0].ip);
        
        sysConfig.setFirstManagerActive();
        
        return sysConfig;
    }
    
    private static SystemThread createSystemThread(SystemConfigurationState sysConfig, ISystemStateChangeListener listener, SystemsManager sysmng) throws MsmsException {
        SystemThread systemThread =null;
        try {
            systemThread = sysmng.addSystem(sysConfig, listener);
        }catch (MsmsException me) {
            throw me;
        }
        // Runs only after addSystem returns, so when it throws MsmsException the configuration is
        // not recorded.
        sysmng.getSysConfs().addSystem(sysConfig);
        
        return systemThread;
    }
    
    public static SystemThread addSystemFromDump(String[] addresses,ISystemStateChangeListener listener, SystemsManager sysmng, String id) throws MsmsException {
	      log.info("Going to add system from dump with manager addresses: " + Arrays.toString(addresses));
	        SystemConfigurationState sysConfig = createSystemConfigurationState(addresses);
	        // Applied after the addresses are set and before registration, so the registered
	        // system already carries the dump id.
	        sysConfig.initFromDump(id);
	        
	        return createSystemThread(sysConfig, listener, sysmng);
	}
	/**
	 * Adds a system configured with the given manager addresses and returns the system thread
	 * created for it by the systems manager.
	 */
	public static SystemThread addSystem(String[] addresses,ISystemStateChangeListener listener, SystemsManager sysmng) throws MsmsException {
	    log.info("Going to add system with manager addresses: " + Arrays.toString(addresses));
	    SystemConfigurationState sysConfig = createSystemConfigurationState(addresses);
	    
        return createSystemThread(sysConfig, listener, sysmng);
	}

	/**
	 * Starts monitoring: the system of the given manager addresses ("host:port", up to three), or
	 * with none the systems of the systems file. Prints the systems table, then runs until the
	 * process is stopped.
	 */
	public static void main(String[] args) throws MsmsException, InterruptedException
	{
	    // The same listener goes to the manager and to any system added here, so both report state
	    // changes the same way.
	    ISystemStateChangeListener listener = new LoggingStateChangeListener();
	    SystemsManager sysmng = new MonitoredSystemsManager(listener);
	    if (args.length > 0) {
	        addSystem(args, listener, sysmng);
	    } else {
	        sysmng.initFromPersistent();
	    }
	    sysmng.getSysConfs().printSystems();
	    // runs until stopped, also when no system is left
	    Thread.currentThread().join();
	}
}
