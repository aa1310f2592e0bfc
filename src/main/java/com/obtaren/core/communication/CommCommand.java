/*
 * Runs a command delegate against a system, retrying on failure. On each CommandFailedException
 * the system may switch to its next manager connection, and the exception's cause can end the
 * retries or force another try. Each new try waits twice as long as the previous one. When every
 * try fails, the system is moved to a disabled state and any UnrecoverableNetworkProblemException
 * in the cause chain is rethrown; otherwise null is returned.
 */
package com.obtaren.core.communication;

import com.obtaren.core.Retry;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.MonitoringState;
import com.obtaren.core.state.SystemState;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class CommCommand <ReturnType>{
	private ICommand<ReturnType> delegate;

	protected static final long RETRY_DELAY = 1000;

	protected CommCommand(ICommand<ReturnType> delegate) {
		this.delegate = delegate;
	}

	public ReturnType doIt(final SystemState system) throws UnrecoverableNetworkProblemException {
		try
		{
			final int nRetries = getNRetrys(system);
			return new Retry<ReturnType>(nRetries) {
				public ReturnType call() throws Exception {
					try
					{
						return delegate.call(system);
					}catch (AdministratorCmd.CommandFailedException e) {
						switchActiveConnectionAfterSecondTry(system);
						decideOnRetryPolicyAccordingToException(e);
						getLogger().info("Retrying call to system. " + (e != null ? e.getMessage() : ""));
						if (getLogger().isDebugEnabled())
							getLogger().debug("Retrying call to system",e);
						throw new TryAgain(e);
					}
				};

				
				private void switchActiveConnectionAfterSecondTry(final SystemState system) {
					// With the default single retry, the connection switches after every failure.
					// With two or more retries, a failure on try 0 keeps the current connection.
					if (getCurrentTry() != 0 || nRetries < 2)
						system.getSysConfig().increaseActiveManagerCyclically();
				};

				protected long getDelay(int retry) {
					// Retry 0 waits 500, retry 1 waits 1000 and retry 2 waits 2000.
					return 500 * (1 << retry);
				}
			}. doIt();
		} catch (Retry.FailedException e) {
			getLogger().warn("FailedException | command failed |" + this + " | for system "
					+ system.getMachineName(), e);
			system.moveToDisableState(e.getMessage(), MonitoringState.Transition.PROBLEM);
			Throwable t = e.getCause();
			Set<Throwable> excps = new HashSet<Throwable>();
			// The set of visited causes stops the walk if the cause chain loops back on itself.
			for (; t != null && !excps.contains(t) ; t = t.getCause()) {
				excps.add(t);
				if ( t instanceof UnrecoverableNetworkProblemException)
					throw (UnrecoverableNetworkProblemException)t;
			} 

		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			getLogger().warn("InterruptedException | command interrupted | " + this + " | for system "
					+ system.getMachineName(), e);
			system.moveToDisableState(e.getMessage(), MonitoringState.Transition.PROBLEM);
		}
		return null;
	}

	protected void decideOnRetryPolicyAccordingToException(AdministratorCmd.CommandFailedException e) throws Retry.TryAgain, Retry.FailedException {
		// An unrecoverable network cause ends retrying at once, and a RetryChangesGetException
		// cause forces a retry. For any other cause this returns, and the caller throws TryAgain.
		if (e.getCause() != null && e.getCause() instanceof UnrecoverableNetworkProblemException)
			throw new Retry.FailedException((UnrecoverableNetworkProblemException)e.getCause());
		
		if (e.getCause() != null && e.getCause() instanceof RetryChangesGetException)
			throw new Retry.TryAgain(e.getCause());
	}

	abstract protected Logger getLogger();

	protected int getNRetrys(SystemState system) {
		return 1;
	}

	public static interface ICommand<ReturnType> {
		ReturnType call(SystemState system) throws AdministratorCmd.CommandFailedException;
	}	
}
