package com.obtaren.core.state;

import com.obtaren.core.common.util.EnvGlobals;
import com.obtaren.core.communication.socket.SocketSessionCmds;
import com.obtaren.msms.Tracer;

import java.security.cert.Certificate;

/**
 * Holds at most one session per system and moves between manager IPs when a session is not active.
 */
public class SystemConnections {
	
	private SocketSessionCmds systemConnection = null;
	private SystemConfigurationState sysConfig = null;
	private String connectionStatus = "";
	private SystemsManager systemManager = null;
	private String managerAddress = null;
	private CertificateErrorHolder certificateErrorHolder=null; 
	
	public SystemConnections(SystemConfigurationState sysConfig, SystemsManager systemManager, CertificateErrorHolder ce) {
		this.sysConfig = sysConfig;
		this.systemManager = systemManager;
		// Every new holder starts from manager 1.
		sysConfig.setFirstManagerActive();
		// Taken once from IP slot 0 and used only in log text; later IP changes do not update it.
		managerAddress = calcManagerAddress();
		this.certificateErrorHolder = ce;
	}

	private String calcManagerAddress() {
		return this.sysConfig.getMachineIP(0);

	}
	
	/**
	 * this function will return the certificate used currently for the connections
	 * returns null if no connection set
	 */
	public Certificate[] getUsedCertificate(){
		if (systemConnection == null){
			return null;
		}
		else
		{
			return systemConnection.getUsedCertificate();
		}
		
	}

	/**
	 * Get the connection to the system.
	 * The method iterates over the manager ip's to find an active one, starting with the currently active one.
	 * It stops on a certificate error. If no active connection found, returns the last tried one.
	 */
	public synchronized SocketSessionCmds getSystemConnection() {
		long time = System.currentTimeMillis();

		try {
			if(systemConnection != null && systemConnection.isActiveSession()) {
				return systemConnection;
			}
			
			// Tries each counted manager at most once. With no IPs it returns the current
			// connection, which may be null or inactive.
			for(int i=0; i<this.sysConfig.getMachineIPsCount();i++) {
				Tracer.info(SocketSessionCmds.class).add("Init the connection (null or not-active).").add("id",this.sysConfig.getActiveManager() -1).flush();
				// initSocketForSpecifiedManager also stores the new session in systemConnection.
				systemConnection = initSocketForSpecifiedManager(this.sysConfig.getActiveManager() - 1) ;
				if(systemConnection.isActiveSession()) {
					connectionStatus="";
					Tracer.debug(SocketSessionCmds.class).add("Return a connection after init.").add("active",this.sysConfig.getActiveManager() -1).flush();
					return systemConnection;
				}
				Tracer.warn(SocketSessionCmds.class).add("The connection is not active.").add("active",this.sysConfig.getActiveManager() -1).flush();
				connectionStatus = systemConnection.getConnectionStatus();
				if ("Certificate Error".equals(connectionStatus)){
					// Stops without advancing, so the next call tries the same manager again.
					break;
				}
				this.sysConfig.increaseActiveManagerCyclically();
			}
			Tracer.error(SocketSessionCmds.class).add("No active connection found - return the next connection.").add("id",this.sysConfig.getActiveManager() -1).flush();
			return systemConnection;
		}
		finally {
			// Runs on every return path and logs how long the lookup took.
			Tracer.debug(SystemConnections.class).add("getting connection for system.").add("machine-id",getMachineId()).add("duration",System.currentTimeMillis()-time).flush();			
		}
	}

	/**
	 * This method initializes a new SocketSessionCmds, based on the configuration
	 * @param activeManager
	 */
	private SocketSessionCmds initSocketForSpecifiedManager(int activeManager) {
		systemConnection = newSocketSessionCmds(systemManager, sysConfig.getMachineIP(activeManager), sysConfig.getListenPort(activeManager), false,getMachineId(),systemManager.getCred(), certificateErrorHolder);			
		return systemConnection;
	}

	/**
	 * Constructs a new socket session command object for the given parameters. The command object is used to talk
	 * with a managed machine.
	 * @param sysMgr The parent systems manager
	 * @param ip The ip of the remote machine
	 * @param port The remote machine's port 
	 * @param isCLI Whether to communicate in xCLi or XML format. Pass 'true' for xCLI
	 * @param machineId The machine ID
	 * @param creds The credentials for the remote machine
	 * @param ce The holder of certificate errors
	 * @return The generated socket session command object
	 */
	public static SocketSessionCmds newSocketSessionCmds(final SystemsManager sysMgr,String ip,int port, boolean isCLI, String machineId,final IUserCredentialsProvider creds, CertificateErrorHolder ce) {
		// this is for debugging purposes, in order for the developer to be able to change the IP of a machine we have
		// introduced this property 
		String orig_ip = ip;
		int orig_port = port;
		String testIpForMsSimulator = System.getProperty("TEST_IP_FOR_MACHINE_SIMULATOR");
		// Format is "prefix~host" or "prefix~host:port". Only IPs starting with prefix are
		// redirected. A port that is not a number throws NumberFormatException.
		if (testIpForMsSimulator != null && testIpForMsSimulator.length() > 0){
			String[] arr = testIpForMsSimulator.split("~");
			if (arr.length == 2 && arr[0] != null && arr[1] != null && ip.startsWith(arr[0]) && arr[1].length() > 0){
				String[] machineSimulatorIpParts = arr[1].split(":");
				ip = machineSimulatorIpParts[0];
				if (machineSimulatorIpParts.length > 1){
					port = Integer.valueOf(machineSimulatorIpParts[1]);
				}
				Tracer.info(SystemConnections.class).add("TEST_IP_FOR_MACHINE_SIMULATOR property holds ip - change the orig ip.").add("old_ip",orig_ip).add("new",ip).add("old_port",orig_port).add("new",port).flush();
			}
		}
		
		return new SocketSessionCmds(ip,port, isCLI, machineId, ce){
			@Override
			protected int getConnectWaitTime() {
				if ((EnvGlobals.isWindowsOS) && (!EnvGlobals.isWin7OS) && (sysMgr.getSystemsAmount() > 8))
					return super.getConnectWaitTime() + 1000*(12 + sysMgr.getSystemsAmount()); // if there are more than 8, each additional system is adding another second
				else
					return super.getConnectWaitTime();
			}
			
			@Override
			protected String getPassword() {
				// The provider is asked on each call, so credential changes reach live sessions.
				return creds.getPassword();
			}
			
			@Override
			public String getUsername() {
				return creds.getUsername();
			}
			
			@Override
			protected boolean _triggerSslException() {
				return creds._shouldFailWithSslError();
			}
			
		};
	}
		
	public String getSystemConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * close all the connections of this object.
	 * The method is made synchronized with the getSystemConnection() in order to avoid a case where
	 * a connection will be closed while in use by the getSystemConnection()
	 *
	 */
	public synchronized void closeConnections() {
	    Tracer.info(SystemConnections.class).add("Going to close connection ...").add("machine-id",getMachineId()).flush();
		if(systemConnection == null) {
			return;
		}
		closeConnection(systemConnection);
		systemConnection=null;
	}

	private synchronized void closeConnection(SocketSessionCmds connection) {
		Tracer.info(SystemConnections.class).add("Going to close connection.").flush();
		// An inactive session is not closed; only its status is kept.
		if(!connection.isActiveSession()) {
			connectionStatus = connection.getConnectionStatus();
			return;
		}
		try {
			int waitCounter = 0;
			// Waits at most 20 × 100 ms (about 2 s) for the session to become free, then closes it
			// anyway.
			while (!connection.isInstanceFree() ){
				if (++waitCounter > 20){
					break;
				}
				else
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Interruption is logged and ends the wait; the session is closed at once.
						Tracer.error(SystemConnections.class).add("interupted").add("manager", this.managerAddress).add(e).flush();
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			connection.close();
		} catch (Exception e) {
			// Close failures are logged only, so closeConnections still clears the field.
			Tracer.error(SystemConnections.class).add("Problem closing the connections.").add("manager", this.managerAddress).add(e).flush();
		}

	}

	public String getMachineId() {
		return this.sysConfig.getMachineId();
	}

	public String getManagerAddress() {
		return this.managerAddress;
	}
}
