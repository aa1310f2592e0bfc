/*
 * Implements SystemsManager with no systems. Lookups, removals and additions return null, counts
 * return zero and waiting returns at once. Only the credentials provider supplies real values.
 */
package com.obtaren.core.state;

import com.obtaren.core.MsmsException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Dummy class implementation
 */
public class DummySystemsManager extends SystemsManager{

	@Override
	public Iterator<SystemThread> iterator() {
		// Returns null rather than an empty iterator, so code that loops over this manager must
		// handle null.
		return null;
	}

	@Override
	public void waitForSystemUpdate(boolean waitForAll, String... systemIds)throws InterruptedException {

	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public SystemState remove(String name) {
		return null;
	}

	@Override
	public SystemState remove(SystemThread st) {
		return null;
	}

	@Override
	public List<String> getSystemsIds(String ignoreSystem) {
		return null;
	}

	@Override
	public int getSystemsAmount() {
		return 0;
	}

	@Override
	public Collection<SystemThread> getSystemThread(String systemName, SystemState ignoreSystem){
		return null;
	}

	@Override
	public SystemThread getSystemThread(String systemName) {
		return null;
	}

	@Override
	public SystemState getSystem(String systemName) {
		return null;
	}

	@Override
	public XIVSystems getSysConfs() {
		return null;
	}

	@Override
	protected IUserCredentialsProvider getCred() {
		// Each call builds a new provider that returns a fixed username, password and access code,
		// and never asks a connection to fail with an SSL error.
		return new IUserCredentialsProvider() {
			
			@Override
			public boolean _shouldFailWithSslError() {
				return false;
			}
			
			@Override
			public String getUsername() {
				return "xiv_msms";
			}
			
			@Override
			public String getPassword() {
				return "<password>";
			}

			@Override
			public String getAccessCode() {
				return "<access-code>";
			}
		};
	}

	@Override
	public SystemThread addSystem(SystemConfigurationState oneSystem,
			ISystemStateChangeListener l) throws MsmsException {
		return null;
	}
}
