package com.obtaren.core.state;

import static com.obtaren.core.state.StandIn.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtaren.core.common.util.AddSystem;
import com.obtaren.core.communication.AdministratorCmd;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.Test;

/**
 * Each monitored system, reached over JMX as an operator does, against the storage-system stand-in.
 */
class SystemStateMXBeanTest {

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    private Object invoke(ObjectName name, String operation, Object... args) throws Exception {
        // Every operation called here takes either nothing or one String, so the signature is
        // derived from the argument count alone. An operation with any other parameter type would
        // not be matched.
        return server.invoke(name, operation, args, args.length == 0 ? new String[0] : new String[] { String.class.getName() });
    }

    @Test
    void registeredWithItsAttributesAndOperationsUntilRemoved() throws Exception {
        MonitoredSystemsManager manager = new MonitoredSystemsManager(null);
        try (StandIn standIn = new StandIn()) {
            SystemState system = AddSystem.addSystem(new String[] { standIn.address(), standIn.address() }, null, manager)
                    .getSystem();
            // The machine id is quoted because an ObjectName value may not hold some characters
            // unquoted.
            ObjectName name = new ObjectName("com.obtaren.core.state:type=SystemState,id=" + ObjectName.quote(system.getMachineId()));
            assertTrue(server.isRegistered(name));
            // Allows loading up to 15 s; the attributes below describe the loaded system.
            await("LOADED", 15000, system::isLoaded);

            assertEquals("LOADED", server.getAttribute(name, "MonitoringState"));
            assertEquals("Full Redundancy", server.getAttribute(name, "SystemStatus"));
            assertEquals("127.0.0.1", server.getAttribute(name, "LastSuccessfulConnectionAddress"));
            assertEquals(2, server.getAttribute(name, "NGateways"));
            assertTrue((Long) server.getAttribute(name, "LoadingEndTime") >= (Long) server.getAttribute(name, "LoadingStartTime"));
            assertEquals("127.0.0.1", server.getAttribute(name, "ManagerAddress"));
            assertEquals(system.getMachineId(), server.getAttribute(name, "MachineId"));
            manager.waitForSystemUpdate(true, system.getMachineId());
            assertNotNull(server.getAttribute(name, "SessionId"));
            AdministratorCmd.getInstance().launchGetDataAsMapCommand(system, "no_such_command");
            CompositeData[] failures = (CompositeData[]) server.getAttribute(name, "CommandFailures");
            assertEquals("no_such_command", failures[0].get("command"));

            String pools = (String) invoke(name, "queryObjects", "pool");
            assertTrue(pools.contains("pool_a") && pools.contains("pool_b"), pools);
            String unknown = (String) invoke(name, "queryObjects", "no_such_type");
            assertTrue(unknown.contains("UNRECOGNIZED_COMMAND"), unknown);

            server.setAttribute(name, new Attribute("CompressionStatus", true));
            assertEquals(true, server.getAttribute(name, "CompressionEnabled"));
            assertEquals(pools, invoke(name, "queryObjects", "pool"));

            // Management indices start at 1.
            assertEquals(1, server.getAttribute(name, "ActiveManager"));
            invoke(name, "switchActiveManager");
            assertEquals(2, server.getAttribute(name, "ActiveManager"));

            invoke(name, "remove");
            assertFalse(server.isRegistered(name));
            assertEquals(0, manager.size());
        }
    }
}
