package com.obtaren.core.state;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the storage-system stand-in (stubs/storage/StorageSystem.java) for a test, on a free
 * loopback port, with its own copy of the shipped description file. All stand-ins of a test run
 * share one key pair, so the one trust store set here serves them all.
 */
public class StandIn implements AutoCloseable {

    public static final Path KEYS;
    static {
        try {
            KEYS = Files.createTempDirectory("stand-in-keys");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", KEYS.resolve("backend-truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    public final Path file;
    public int port;
    private Process process;

    public StandIn() throws IOException {
        file = Files.createTempFile("stand-in", ".properties");
        // Each instance edits only its own copy, so the shipped file stays unchanged. The source
        // path is relative, so tests must run with the project root as the working directory.
        Files.copy(Path.of("stubs/storage/system.properties"), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        start(0);
    }

    /** Starts it on the port (0: a free one) and waits for its READY line. */
    public void start(int onPort) throws IOException {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/storage/StorageSystem.java", "--file", file.toString(), "--host", "127.0.0.1",
                "--port", Integer.toString(onPort), "--dir", KEYS.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("READY port=")) {
                // Splitting "READY port=40123 truststore=... storepass=..." on a space or '='
                // gives "READY", "port", "40123", ..., so element 2 is the port.
                port = Integer.parseInt(line.split("[ =]")[2]);
                Thread drain = new Thread(() -> out.lines().count());
                drain.setDaemon(true);
                drain.start();
                return;
            }
        }
        // Reached only when the output closed without a READY line, that is, when the child exited
        // before listening.
        fail("the stand-in did not start");
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    /** Sets one key of its description file; the stand-in reads the file again. */
    public void set(String key, String value) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.startsWith(key + "=")) {
                lines.add(line);
            }
        }
        lines.add(key + "=" + value);
        Files.write(file, lines);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waiting for exit frees the port, so start can be called again with the old port and
        // address() stays valid.
        process.waitFor();
    }

    @Override
    public void close() throws Exception {
        stop();
        // KEYS is kept, since other instances in this JVM still use it.
        Files.deleteIfExists(file);
    }

    /** Polls the condition every 100 ms and fails after the timeout. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline, so a condition that already holds returns
        // at once even with a timeout of 0. Because of the 100 ms sleep, the failure can come up
        // to one interval after the timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
