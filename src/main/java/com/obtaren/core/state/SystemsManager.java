package com.obtaren.core.state;

import com.obtaren.core.MsmsException;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Registry of the SystemThreads, one per monitored system. Iterating it yields the threads.
 */
public abstract class SystemsManager implements Iterable<SystemThread>,
		ISystemsList {

	public final static Logger log = Logger.getLogger(SystemsManager.class);

	protected abstract IUserCredentialsProvider getCred();

	/**
	 * @return number of systems
	 */
	public abstract int getSystemsAmount();

	/**
	 * Returns the id of each system, according to the given filter.
	 */
	public abstract List<String> getSystemsIds(String filter);

	public abstract SystemThread addSystem(SystemConfigurationState config,
			ISystemStateChangeListener stateChangeListener)
			throws MsmsException;

	/**
	 * @param systemId
	 *            - the system to return
	 * @return the SystemState corresponding to input parameter systemId
	 */
	public abstract SystemState getSystem(String systemId);

	public abstract SystemThread getSystemThread(String systemId);

	public abstract Collection<SystemThread> getSystemThread(
			String ipInRelevantPool, SystemState self);

	/**
	 * Refresh the systems manager after all the merges were done
	 */
	protected void refreshAfterMerge() {
	}

	public abstract void waitForSystemUpdate(boolean waitForAll,
			String... systemIds) throws InterruptedException;

	public abstract int size();

	/**
	 * Removal is offered both by thread and by system id; each returns a SystemState.
	 */
	public abstract SystemState remove(SystemThread thread);

	public abstract SystemState remove(String systemId);

	public abstract XIVSystems getSysConfs();

	/**
	 * No-op by default, so subclasses without persistence need not override it.
	 */
	public void initFromPersistent() {
	}

}
