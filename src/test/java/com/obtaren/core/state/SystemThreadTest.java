/*
 * Builds a SystemThread over a fresh configuration, with hooks that give fixed credentials and do
 * nothing on system death or status refresh, so no manager or connection is involved. One test
 * makes a state listener throw on the first disable and checks that a second disable still reports
 * a change. The other checks that an interrupted getChanges returns the single permit of the
 * loadMonitor semaphore.
 */
package com.obtaren.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.Test;

/**
 * A system's thread disabling it when getting its changes fails.
 */
class SystemThreadTest {

    private final SystemThread thread = new SystemThread(new SystemConfigurationState(), "test") {
        protected SystemsManager getSystemsManager() {
            return null;
        }

        protected String getUsername() {
            return "user";
        }

        protected String getUserPassword() {
            return "pw";
        }

        protected String getAccessCode() {
            return null;
        }

        protected boolean _shouldFailWithSslError() {
            return false;
        }

        protected void handleSystemDeath() {
        }

        protected void refreshSystemStatus() {
        }
    };

    @Test
    void aFailedDisableDoesNotStopTheNextAndEachNewReasonIsAChange() throws Exception {
        List<Boolean> stateChanged = new ArrayList<>();
        thread.getSystem().addStateChangeListener(new MonitoredSystemsManagerTest.Events() {
            public void disabled(SystemState system, boolean changed, boolean forceResetToAllSystemsFrame) {
                stateChanged.add(changed);
                // Throwing only on the first event models a listener that fails once. The
                // exception leaves moveToDisableState, as assertThrows expects, and the listener
                // is still registered for the second disable.
                if (stateChanged.size() == 1) {
                    throw new IllegalStateException("already removed");
                }
            }
        });
        assertThrows(IllegalStateException.class, () -> thread.moveToDisableState("Maintenance", MonitoringState.Transition.PROBLEM));
        // the change index is -1 after a disable, so getting the changes fails and disables again
        thread.processChangesGetOnce();
        // The second disable has a different reason than "Maintenance", so it reports changed as
        // true even though the system was already disabled.
        assertEquals(List.of(true, true), stateChanged);
    }

    @Test
    void anInterruptedFetchLeavesOneFetchAtATime() throws Exception {
        // With the interrupt flag already set, the first interruptible wait inside getChanges
        // throws at once.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, thread.getSystem()::getChanges);
        // The semaphore is private, hence reflection. One available permit means the interrupted
        // fetch neither kept nor lost the permit, so a later fetch can still start.
        Field permits = SystemState.class.getDeclaredField("loadMonitor");
        permits.setAccessible(true);
        assertEquals(1, ((Semaphore) permits.get(thread.getSystem())).availablePermits());
    }
}
