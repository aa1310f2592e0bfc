/*
 * Runs MonitoredSystemsManager and its per-system monitor threads against a StandIn storage
 * system. Systems are added through AddSystem, and the tests poll with await until a state is
 * reached. The StandIn's values are then changed to drive status changes, reloads, failures and
 * authentication errors. Events counts systemStateChanged calls as loads and records the state at
 * each disabled call, so a test can tell a reset reload from one after a problem. After each test
 * every system is removed and SystemsChanges is cleared, since every StandIn reports the same
 * machine id.
 */
package com.obtaren.core.state;

import static com.obtaren.core.state.StandIn.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtaren.core.MsmsExceededMonitoredSystemsLimitException;
import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.changes.SystemsChanges;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.AddSystem;
import com.obtaren.core.communication.SystemResponseData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The systems manager and the monitor loop of its systems, against the storage-system stand-in.
 */
class MonitoredSystemsManagerTest {

    /** Counts the loads and records the monitoring state at each disable. */
    static class Events implements ISystemStateChangeListener {
        /**
         * Counted across the whole test; the first load after adding a system makes it 1.
         */
        final AtomicInteger loads = new AtomicInteger();
        /**
         * A copy-on-write list, because disables are recorded on the monitor threads while the
         * test thread reads the list.
         */
        final List<MonitoringState.State> disables = new CopyOnWriteArrayList<>();

        public void systemStateChanged(SystemState system) {
            loads.incrementAndGet();
        }

        public void gotChanges(SystemState system, SystemResponseData changes) {
        }

        public void userChanged(SystemState system) {
        }

        public void disabled(SystemState system, boolean stateChanged, boolean forceResetToAllSystemsFrame) {
            // The state is read at the moment of the disable: START for a reset, PROBLEM after a
            // failed connection.
            disables.add(system.getState());
        }

        public void resetStaus(SystemState system, String reason) {
        }

        public void clientConfigurationChanged(SystemState system, String machineId, String oldName, String newName) {
        }
    }

    private final Events events = new Events();
    private final MonitoredSystemsManager manager = new MonitoredSystemsManager(events);

    @AfterEach
    void removeAll() {
        for (SystemThread thread : manager) {
            manager.remove(thread);
        }
        // every stand-in has the same machine id, and the kept changes outlive the system
        SystemsChanges.instance().clearAll();
    }

    /**
     * Adds a system by its StandIn address and waits up to 15 seconds for the first load.
     */
    private SystemState add(StandIn standIn) throws Exception {
        SystemState system = AddSystem.addSystem(new String[] { standIn.address() }, events, manager).getSystem();
        await("LOADED", 15000, system::isLoaded);
        return system;
    }

    @Test
    void loadsFollowsChangesAndStopsOnRemove() throws Exception {
        try (StandIn standIn = new StandIn()) {
            SystemState system = add(standIn);
            String id = system.getMachineId();
            assertEquals("Stand-in System", system.getMachineName());
            assertEquals("11.7.0", system.getSystemVersion());
            assertEquals("Full Redundancy", system.getSystemStatus());
            // A null filter returns the ids of all the systems, which here is just this one.
            assertEquals(List.of(id), manager.getSystemsIds(null));
            assertEquals("Stand-in System", manager.getSysConfs().getSystem(id).getMachineName());

            standIn.set("system_state", "Maintenance");
            await("the status change", 15000, () -> "Maintenance".equals(system.getSystemStatus()));
            // Waiting for the update makes sure the change is stored before it is looked up.
            manager.waitForSystemUpdate(true, system.getMachineId()); // the round that set it has stored it
            // Changes kept since index 0, read for the user msms_robot. The newest is last.
            List<ChangeObject> kept = SystemsChanges.instance().getSystemChanges("msms_robot", id, 0, null).getChangeObjects();
            assertEquals("Maintenance", kept.get(kept.size() - 1).getData().get("system_state"));

            // the system removes itself through its monitor, the manager
            system.remove();
            assertEquals(0, manager.size());
            assertEquals(null, manager.getSystem(id));
            assertEquals(0, manager.getSysConfs().size());
        }
    }

    @Test
    void followsChangesWithCompression() throws Exception {
        try (StandIn standIn = new StandIn()) {
            SystemState system = add(standIn);
            // From now on the changes arrive compressed. The update waited for below applies the
            // setting before the index is taken.
            system.setCompressionStatus(true);
            manager.waitForSystemUpdate(true, system.getMachineId());
            // Only changes from this index onward are returned, so the first one kept is the
            // Rebuilding change.
            long before = system.getNextChange();
            standIn.set("system_state", "Rebuilding");
            await("the status change", 15000, () -> "Rebuilding".equals(system.getSystemStatus()));
            manager.waitForSystemUpdate(true, system.getMachineId()); // the round that set it has stored it
            List<ChangeObject> kept = SystemsChanges.instance().getSystemChanges("msms_robot", system.getMachineId(), before, null).getChangeObjects();
            assertEquals("Rebuilding", kept.get(0).getData().get("system_state"));
            assertTrue(system.isCompressEnabled());
        }
    }

    @Test
    void reloadsAfterAProblemOnceTheDisabledTimePassed() throws Exception {
        try (StandIn standIn = new StandIn()) {
            SystemState system = add(standIn);
            // Stopping the StandIn makes the next connection attempt fail.
            standIn.stop();
            // setReloadingDelay shortens the wait after each disable to the next round
            await("Connection Rejected", 25000, () -> {
                // Resetting the delay inside the poll keeps each later disable from waiting long
                // before the next round.
                system.setReloadingDelay(0);
                // the status is set at the failed connect, the state at the disable that follows
                return "Connection Rejected".equals(system.getSystemConnectionStatus())
                        && system.getState() == MonitoringState.State.PROBLEM;
            });
            // Restarting on the same port lets the kept address connect again.
            standIn.start(standIn.port);
            await("the reload", 15000, () -> {
                system.setReloadingDelay(0);
                return system.isLoaded();
            });
            // One load when the system was added and one after the reload.
            assertEquals(2, events.loads.get());
        }
    }

    @Test
    void doesNotRetryAfterAnAuthenticationError() throws Exception {
        AtomicInteger notAuthorized = new AtomicInteger();
        // The property is saved so the finally block can put it back for the other tests.
        String password = MSMSConf.getConf().getProperty("robotPassword");
        MSMSConf.getConf().setProperty("robotPassword", "wrong");
        try (StandIn standIn = new StandIn()) {
            SystemState system = AddSystem.addSystem(new String[] { standIn.address() }, events, manager).getSystem();
            system.addMonitor(new IMonitor() {
                public void removeSystem(Iterable<SystemThread> iter) {
                }

                public void updateAuthenticatorId(SystemState sys, String oldAuthenticatorId) {
                }

                public void systemNotAuthorized(SystemState sys, String reason, boolean isFatal, boolean isNotified) {
                    notAuthorized.incrementAndGet();
                }
            });
            await("ERROR", 15000, () -> system.getState() == MonitoringState.State.ERROR);
            assertEquals("INCORRECT_PASSWORD", system.getUserDisplayMessageText());
            // the round that tells the monitors is the one that would retry
            await("the monitors told", 10000, () -> notAuthorized.get() == 1);
            MSMSConf.getConf().setProperty("robotPassword", password);
            int disables = events.disables.size();
            // A second with the right password restored: no new disable, still ERROR and one
            // notification, so no retry happened.
            Thread.sleep(1000);
            assertEquals(disables, events.disables.size());
            assertEquals(MonitoringState.State.ERROR, system.getState());
            assertEquals(1, notAuthorized.get());
        } finally {
            MSMSConf.getConf().setProperty("robotPassword", password);
        }
    }

    @Test
    void reloadsOnANewSessionAndOnChangeTooOld() throws Exception {
        try (StandIn standIn = new StandIn()) {
            SystemState system = add(standIn);
            // The StandIn keeps only one change, so two changes between rounds cannot be served.
            standIn.set("changes_kept", "1");

            // right after a round: the session of the system differs from the one held
            manager.waitForSystemUpdate(true, system.getMachineId());
            // A session id that differs from the system's own makes the next round reload, which
            // gives load 2.
            system.setSessionID("an earlier session");
            await("the reload on the new session", 20000, () -> events.loads.get() == 2 && system.isLoaded());

            // two changes before the next round, and the stand-in keeps one: CHANGE_TOO_OLD
            manager.waitForSystemUpdate(true, system.getMachineId());
            standIn.set("system_state", "Non Redundant");
            Thread.sleep(500);
            // The two changes are 500 ms apart, and both fall before the next round.
            standIn.set("system_state", "Full Redundancy");
            await("the reload on CHANGE_TOO_OLD", 20000, () -> events.loads.get() == 3 && system.isLoaded());
            // both reloads came from RESET, not from a problem
            assertEquals(List.of(MonitoringState.State.START, MonitoringState.State.START), events.disables);
        }
    }

    @Test
    void refusesASystemPastTheLimit() throws Exception {
        int limit = MsmsExceededMonitoredSystemsLimitException.MAX_MONITORED_SYSTEMS_ALLOWED;
        // The limit is a static field, lowered to 1 and restored in finally.
        MsmsExceededMonitoredSystemsLimitException.MAX_MONITORED_SYSTEMS_ALLOWED = 1;
        try {
            // Nothing listens on port 1, yet the system is still added and counts toward the
            // limit.
            AddSystem.addSystem(new String[] { "127.0.0.1:1" }, events, manager);
            assertThrows(MsmsExceededMonitoredSystemsLimitException.class,
                    () -> AddSystem.addSystem(new String[] { "127.0.0.2:1" }, events, manager));
            assertEquals(1, manager.size());
            assertEquals(1, manager.getSysConfs().size());
        } finally {
            MsmsExceededMonitoredSystemsLimitException.MAX_MONITORED_SYSTEMS_ALLOWED = limit;
        }
    }
}
