/*
 * Abstract per-system worker that owns one SystemState, built in the constructor as an anonymous
 * subclass. That subclass forwards its credential, manager, SSL-failure and reauthentication hooks
 * back to this object's abstract methods. processChangesGetOnce runs one change fetch and maps
 * each failure to a disable transition. It then releases every latch registered through addWaiter.
 * The class also keeps a list of monitored IPs and a previous id.
 */
package com.obtaren.core.state;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public abstract class SystemThread {

    private static final Logger log = Logger.getLogger(SystemThread.class);
    
    public SystemState systemState = null;
    private SystemConfigurationState sysConfig = null;
    private boolean disabledInProgress = false;
    /**
     * Guarded by synchronizing on this set; each latch is counted down once, after the fetch that
     * follows its registration, and then dropped.
     */
    private Set<CountDownLatch> waiters = new HashSet<CountDownLatch>();
    private List<String> monitoredIPs = new LinkedList<String>();
    /**
     * One-shot flag: set by setNeedForReauthentication, then read and reset by
     * checkNeedForReauthenticationAndClear.
     */
    private boolean needReAuthentication = false;    
    private String previousId = null;
        
    public SystemThread(SystemConfigurationState oneSystemConfig, String processName) {
        this.sysConfig = oneSystemConfig;
        systemState = generateSystemState(oneSystemConfig);
    }

    public boolean checkNeedForReauthenticationAndClear() {
        // The return value is taken before the finally runs, so the caller gets the old value and
        // the flag is false afterwards; e.g. after setNeedForReauthentication, the first call
        // returns true and the second returns false.
        try{return needReAuthentication;}finally{needReAuthentication=false;}
    }    

    public void setNeedForReauthentication() {
        this.needReAuthentication = true;
    }
    

    private SystemState generateSystemState(
            SystemConfigurationState oneSystemConfig) {
     // Each hook calls the enclosing thread at call time, so subclass overrides take effect;
     // shouldReAuthenticate consumes the reauthentication flag, so one request yields at most one
     // true.
     return new SystemState(oneSystemConfig) {
               
         public String getPassword() {
            return SystemThread.this.getUserPassword();
        }

        protected boolean shouldReAuthenticate() {
            return SystemThread.this.checkNeedForReauthenticationAndClear();
        }

        public String getUsername() {
            return SystemThread.this.getUsername();
        }

        protected SystemsManager getSystemsManager() {
            return SystemThread.this.getSystemsManager();
        }

        public boolean _shouldFailWithSslError() {
            return SystemThread.this._shouldFailWithSslError();
        }

        public String getAccessCode() {
            return SystemThread.this.getAccessCode();
        }   
        
     };
    }


    protected abstract SystemsManager getSystemsManager();
    
    protected abstract String getUsername();

    protected abstract String getUserPassword();
    
    protected abstract String getAccessCode();

    protected abstract boolean _shouldFailWithSslError();


    public SystemConfigurationState getSysConfig() {
        return sysConfig;
    }

    public SystemState getSystem() {
        return systemState;
    }

    public void closeConnections() {
        systemState.closeConnections();
    }

    public void moveToDisableState() {
        // Uses the same reason and transition as the catch-all branch of processChangesGet.
        moveToDisableState("Communication Loss", MonitoringState.Transition.PROBLEM);
    }
    
    public void moveToDisableState(String reason, MonitoringState.Transition transition) {
        // Flag checked by the exception handler so it does not re-enter this method.
        disabledInProgress = true;
        try {
            if(log.isDebugEnabled()) {log.debug(systemState.getManagerAddress() + ": Moving to disable state ... ");}
            systemState.moveToDisableState(reason, transition);
        } finally {
            // Cleared in finally so that a disable that throws does not block later failures from
            // disabling the system.
            disabledInProgress = false;
        }
    }   

    public void processChangesGetOnce() throws UnrecoverableNetworkProblemException {
        // We need to synchronize so that we know the waiters are always informed of the success/failure
        // of the current get-changes process (and not of the one before that or the one after that).
        synchronized (waiters) {
            try {
                processChangesGet();
            } finally {
                // This try-finally is merely so that the waiters will be informed of the success/failure of processing changes.

                for (CountDownLatch latch : new HashSet<CountDownLatch>(waiters)) {
                    waiters.remove(latch);
                    latch.countDown();
                }
            }
        }
    }
    private void processChangesGet() throws UnrecoverableNetworkProblemException {
        try {
            // Specific exceptions are caught before the catch-all. Only
            // UnrecoverableNetworkProblemException is rethrown, after disabling with ERROR.
            // Failed-changes exceptions lead to RESET, authentication failures to ERROR, and bad
            // responses and anything else to PROBLEM; all of these are swallowed.
            systemState.getChanges();
        } catch (UnrecoverableNetworkProblemException unpe) {
            // A null reason makes the handler use the current connection status text instead.
            dealWithExceptionInProcessingChanges(unpe, MonitoringState.Transition.ERROR, null);
            throw unpe;
        } catch (SystemState.FailedGettingChangesException fgce) {
            dealWithExceptionInProcessingChanges(fgce, MonitoringState.Transition.RESET, fgce.getMessage());
        } catch (MsmsAUthenticationFailureException e1) {
            dealWithExceptionInProcessingChanges(e1, MonitoringState.Transition.ERROR, e1.getMessage());
        } catch (SystemState.BadXivResponseException e) {
            dealWithExceptionInProcessingChanges(e, MonitoringState.Transition.PROBLEM, e.getMessage());
        } catch (Exception e) {
            dealWithExceptionInProcessingChanges(e, MonitoringState.Transition.PROBLEM, "Communication Loss");
        }
    }

    private void dealWithExceptionInProcessingChanges(Exception e, MonitoringState.Transition t, String reason) {

        // Logged first so that the original cause is recorded even if disabling fails.
        log.error("Failed process changes-get address:" + systemState.getMachineName(), e);

        // Move the system to the disable state. The system may already have been
        // removed, in which case this throws and the exception is only logged.
        if (!disabledInProgress) {
            try {
                // Example: an unrecoverable network error passes a null reason, so
                // systemState.getSystemConnectionStatus() becomes the disable reason.
                moveToDisableState((reason == null ? systemState.getSystemConnectionStatus() : reason), t);
            } catch (Exception e2) {
                log.error("Caught an exception in 'moveToDisableState' while handling another exception in the SystemThread.run method!!", e2);
            }
        }
    }

    public void addWaiter(CountDownLatch latch) {
        // Uses the same lock as processChangesGetOnce, so a latch added during a fetch waits for
        // the next fetch.
        synchronized (waiters) {
            waiters.add(latch);
        }
    }

    protected void doStuffDuringStateUpdateInterval(long interval) throws InterruptedException {
        // The default implementation only sleeps for interval milliseconds; an interrupt
        // propagates to the caller.
        Thread.sleep(interval);
    }
    
    protected abstract void handleSystemDeath();

    protected abstract void refreshSystemStatus() throws Exception;

    /**
     * Returns a copy of the monitored IPs.
     */
    public List<String> getMonitoredIps() {
        // Returns a copy, so changes by callers do not reach the internal list.
        List<String> l = new LinkedList<String>();
        l.addAll(monitoredIPs);
        return l;
    }
    
    /**
     * Clears the monitored IPs.
     */
    public void resetMonitoredIps() {
        monitoredIPs.clear();
    }

    public void addMonitoredIPs(List<String> other) {
        if(other!=null) {
            // A null list is ignored; duplicates are kept.
            monitoredIPs.addAll(other);
        }
    }
    public void addMonitoredIP(String ip) {
            // No null or duplicate check is made.
            monitoredIPs.add(ip);
    }        

    public String getPreviousId() {
        return previousId;
    }

    public void setPreviousId(String id) {
        previousId = id;
    }

}
