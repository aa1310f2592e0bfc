/*
 * Exercises XIVSystems reading a systems XML file that is built in code. It checks that the
 * READ_XML_CONFIG property gates reading, that clashing systems are skipped and managements
 * capped, and that the active index picks an IP. It also covers the printSystems table, iteration
 * while systems are added, and falling back to the last good copy when the file is damaged. The
 * property is set before each test and cleared after, so it never leaks to other test classes.
 */
package com.obtaren.core.state;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XIVSystemsTest {

    /**
     * alpha keeps three of its four managements; gamma reuses an address of alpha and delta repeats
     * its own, so both are skipped.
     */
    private static final String SYSTEMS_XML = "<systems>"
            + system("alpha", 2, "1300001", "127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.9")
            + system("beta", 1, "1300002", "127.0.0.4")
            + system("gamma", 1, "1300003", "127.0.0.5", "127.0.0.1")
            + system("delta", 1, "1300004", "127.0.0.6", "127.0.0.6")
            + "</systems>";

    @TempDir
    Path tmp;

    @BeforeEach
    public void readXmlConfig() {
        System.setProperty(XIVSystems.READ_XML_CONFIG, "true");
    }

    @AfterEach
    public void clearReadXmlConfig() {
        System.clearProperty(XIVSystems.READ_XML_CONFIG);
    }

    private static String system(String name, int active, String serial, String... ips) {
        StringBuilder sb = new StringBuilder("<system><name value=\"" + name + "\"/>");
        for (String ip : ips) {
            sb.append("<management><ip value=\"").append(ip).append("\"/></management>");
        }
        return sb.append("<active value=\"").append(active).append("\"/><serial value=\"").append(serial)
                .append("\"/></system>").toString();
    }

    private static List<String> names(XIVSystems systems) {
        List<String> names = new ArrayList<String>();
        // Iteration follows file order for the systems kept, and the list assertions depend on
        // that order.
        for (SystemConfigurationState s : systems) {
            names.add(s.getMachineName());
        }
        return names;
    }

    @Test
    public void buildsTheSystemsOfTheFileAndPrintsThem() throws Exception {
        Path file = Files.writeString(tmp.resolve("systems.xml"), SYSTEMS_XML);
        XIVSystems systems = new XIVSystems();

        // A false property makes the call return false and add nothing, even though the file is
        // valid.
        System.setProperty(XIVSystems.READ_XML_CONFIG, "false");
        assertFalse(systems.buildSystemsFromXML(file.toString()));
        assertEquals(0, systems.size());

        System.setProperty(XIVSystems.READ_XML_CONFIG, "true");
        assertTrue(systems.buildSystemsFromXML(file.toString()));
        assertEquals(List.of("alpha", "beta"), names(systems));
        SystemConfigurationState alpha = systems.iterator().next();
        assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.3" }, alpha.getMachineIPs());
        assertEquals(2, alpha.getActiveManager());
        assertEquals("127.0.0.2", alpha.getActiveMachineIP());
        assertEquals("1300001", alpha.getMachineSerial());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every printed line reach the buffer. The finally block restores
        // System.out, so a failure does not leave later output captured.
        System.setOut(new PrintStream(printed, true));
        try {
            systems.printSystems();
        } finally {
            System.setOut(out);
        }
        // The name column is padded to 8 characters: "System" gets two spaces, "alpha" three and
        // "beta" four. The IPs are joined with ", ".
        assertEquals(List.of("System  Managements IPs",
                "alpha   127.0.0.1, 127.0.0.2, 127.0.0.3",
                "beta    127.0.0.4"), printed.toString().lines().toList());
    }

    @Test
    public void addingWhileIteratingDoesNotDisturbTheIteration() throws Exception {
        XIVSystems systems = new XIVSystems();
        assertTrue(systems.buildSystemsFromXML(Files.writeString(tmp.resolve("systems.xml"), SYSTEMS_XML).toString()));
        List<String> seen = new ArrayList<String>();
        for (SystemConfigurationState s : systems) {
            seen.add(s.getMachineName());
            // Each pass adds a system, yet the loop sees only alpha and beta, so the iterator does
            // not see additions made during the loop. Two systems read plus two added gives 4.
            systems.addSystem(XIVSystems.instantiateConfiguration());
        }
        assertEquals(List.of("alpha", "beta"), seen);
        assertEquals(4, systems.size());
    }

    @Test
    public void aDamagedFileFallsBackToTheLastGoodCopy() throws Exception {
        Path file = Files.writeString(tmp.resolve("systems.xml"), SYSTEMS_XML);
        XIVSystems systems = new XIVSystems();
        assertTrue(systems.buildSystemsFromXML(file.toString()));
        // A successful read keeps a copy beside the file, named by appending ".lastGood.xml" to
        // the full file name.
        assertTrue(Files.exists(tmp.resolve("systems.xml.lastGood.xml")));

        // Truncated XML that cannot be parsed.
        Files.writeString(file, "<systems><system><name value=\"alpha\"/>");
        // twice: loading from the copy must not replace it with the damaged file
        for (int i = 0; i < 2; i++) {
            assertTrue(systems.buildSystemsFromXML(file.toString()));
            assertEquals(List.of("alpha", "beta"), names(systems));
        }
    }
}
