/*
 * Starts AddSystem.main in a separate JVM that uses this test's own java binary and classpath,
 * pointed at a StandIn system. Each test reads the merged output line by line until an expected
 * line appears, then ends the process. Trust settings for the StandIn's certificate are passed as
 * JVM properties, and the last test leaves them out on purpose.
 */
package com.obtaren.core.common.util;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.obtaren.core.state.StandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Back end started as a user starts it, AddSystem.main in its own process, on the stand-in.
 */
class AddSystemTest {

    /** Runs main, trusting the stand-in, until the system is loaded and returns what it printed. */
    private static List<String> runUntilLoaded(Map<String, String> env, String... args) throws Exception {
        // These -D options go before the main class name given in args, so the JVM reads them as
        // system properties and not as program arguments.
        List<String> trusting = new ArrayList<>(List.of("-Djavax.net.ssl.trustStore=" + StandIn.KEYS.resolve("backend-truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=stand-in"));
        trusting.addAll(List.of(args));
        // A line with ": loaded, version" marks that a system has been loaded.
        return runUntil(": loaded, version", env, trusting);
    }

    /** Runs main until a line holds the text and returns what it printed. */
    private static List<String> runUntil(String text, Map<String, String> env, List<String> args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(args);
        // stderr is merged into stdout so text from either stream can match.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process process = pb.start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // The method returns at the first line holding the text. readLine gives null only when
            // the process closes its output.
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                lines.add(line);
                if (line.contains(text)) {
                    return lines;
                }
            }
        } finally {
            // Destroying in finally ends the child JVM whether the text was found, the output
            // ended, or reading threw.
            process.destroy();
        }
        // The failure message includes everything printed. The return after fail is never reached
        // but the compiler requires it.
        fail("no line with " + text + ":\n" + String.join("\n", lines));
        return null;
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void monitorsTheSystemOfTheGivenAddress() throws Exception {
        try (StandIn standIn = new StandIn()) {
            List<String> lines = runUntilLoaded(Map.of(), AddSystem.class.getName(), standIn.address());
            // This exact header line must appear among the printed lines.
            assertTrue(lines.contains("System     Managements IPs"), String.join("\n", lines));
            assertTrue(has(lines, "LOADING -> LOADED"));
            assertTrue(has(lines, "Stand-in System: loaded, version 11.7.0, status Full Redundancy"));
        }
    }

    @Test
    void monitorsTheSystemsOfTheSystemsFile() throws Exception {
        // The systems file goes into a new temp directory, passed as XIV_HOME through the child's
        // environment, and readXMLconfig tells main to read it.
        Path home = Files.createTempDirectory("systems-home");
        Files.writeString(home.resolve("xiv-systems.xml"), "<systems><system><name value=\"lab\"/>"
                + "<management><ip value=\"127.0.0.1\"/></management><active value=\"1\"/><serial value=\"\"/></system></systems>");
        try (StandIn standIn = new StandIn()) {
            // the systems file's managers use port 7778; the code's simulator setting points them at the stand-in
            List<String> lines = runUntilLoaded(Map.of("XIV_HOME", home.toString()), "-DreadXMLconfig=true",
                    "-DTEST_IP_FOR_MACHINE_SIMULATOR=127.0.0.1~" + standIn.address(), AddSystem.class.getName());
            // The table row pairs the name from the file with its management IP.
            assertTrue(lines.contains("lab     127.0.0.1"), String.join("\n", lines));
            assertTrue(has(lines, "Stand-in System: loaded, version 11.7.0, status Full Redundancy"));
        }
    }

    @Test
    void showsACertificateErrorWithoutTheTrustStore() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // Without the trust properties the connection fails, so the test waits for the
            // certificate-error reason and then for an ERROR state change among the lines read.
            List<String> lines = runUntil("reason: Certificate Error", Map.of(), List.of(AddSystem.class.getName(), standIn.address()));
            assertTrue(has(lines, "-> ERROR"), String.join("\n", lines));
        }
    }
}
