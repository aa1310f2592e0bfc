/*
 * Callbacks for a monitor: removing systems, following a change of authenticator id, and reporting
 * refused authorization.
 */
package com.obtaren.core.state;

public interface IMonitor {
		 void removeSystem(Iterable<SystemThread> iter);
	     void updateAuthenticatorId(SystemState sys, String oldAuthenticatorId);
	     public void systemNotAuthorized(SystemState sys, String reason, boolean isFatal,boolean isNotified);
}
