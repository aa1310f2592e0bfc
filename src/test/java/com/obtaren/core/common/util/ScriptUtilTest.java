/*
 * Runs the ScriptUtil and FileUtil maintenance jobs, which start shell scripts and external tools,
 * against a fresh copy of stubs/msms_home set as MSMS_HOME for each test. Each test checks exit
 * status, captured output, and the files left in the home or its exported-files folder. The
 * previous MSMS_HOME is restored afterwards so other test classes see their own setting.
 */
package com.obtaren.core.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtaren.core.common.MSMSConf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the maintenance script jobs against a temporary copy of stubs/msms_home given as MSMS_HOME,
 * so nothing the scripts write is left under stubs/.
 */
public class ScriptUtilTest {

    @TempDir
    Path tmp;

    private Path home;
    private String oldHome;

    /**
     * Files.walk visits a directory before its contents, so each directory is created before
     * anything is copied into it.
     */
    @BeforeEach
    public void copyHome() throws Exception {
        Path stub = Paths.get("stubs/msms_home").toAbsolutePath();
        home = tmp.resolve("msms_home");
        try (Stream<Path> paths = Files.walk(stub)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The relative path goes through a String so it resolves against the target home.
                // COPY_ATTRIBUTES keeps the scripts' file permissions.
                Files.copy(p, home.resolve(stub.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // The earlier value is kept so restoreHome can put it back, or clear the property if there
        // was none.
        oldHome = System.getProperty(MSMSConf.MSMS_HOME);
        System.setProperty(MSMSConf.MSMS_HOME, home.toString());
    }

    @AfterEach
    public void restoreHome() {
        if (oldHome == null) {
            System.clearProperty(MSMSConf.MSMS_HOME);
        } else {
            System.setProperty(MSMSConf.MSMS_HOME, oldHome);
        }
    }

    @Test
    public void gatherLogsCopiesTheArchiveToTheExportedFilesDir() throws Exception {
        // gatherLogs returns only the archive's file name, which is looked up in the
        // exported-files folder.
        String name = FileUtil.gatherLogs();
        assertTrue(name.endsWith(".tar.gz"), name);
        File exported = new File(MSMSConf.getExportedFilesDir(), name);
        assertTrue(exported.length() > 0);
        Process list = new ProcessBuilder("tar", "-tzf", exported.getPath()).start();
        // Reading all of tar's output before waitFor keeps a full pipe from blocking tar.
        String entries = new String(list.getInputStream().readAllBytes());
        assertEquals(0, list.waitFor());
        assertTrue(entries.contains("logs/server.log"), entries);
    }

    @Test
    public void gatherLogsReturnsNullWithoutLogFileLine() throws Exception {
        // without a logs folder the script fails before printing log_file=
        Files.delete(home.resolve("server/logs/server.log"));
        Files.delete(home.resolve("server/logs"));
        assertNull(FileUtil.gatherLogs());
        // A failed gather leaves the exported-files folder empty.
        assertEquals(0, new File(MSMSConf.getExportedFilesDir()).list().length);
    }

    @Test
    public void getAuditLogPrintsTheAuditFileAndZipAuditLogExportsIt() throws Exception {
        Path audit = tmp.resolve("audit.log");
        Files.write(audit, "user admin logged in\nuser admin added system s1\n".getBytes());
        // getAuditLog returns the file's exact contents as its output, with exit status 0.
        ScriptUtil.ScriptResult result = ScriptUtil.getAuditLog(audit.toFile());
        assertEquals(0, result.getExitStatus());
        assertEquals("user admin logged in\nuser admin added system s1\n", result.getOutput());

        // The zip gets a fixed name in the exported-files folder, and its entry is named after the
        // audit file, with the same size.
        assertEquals("Audit.zip", FileUtil.zipAuditLog(audit.toString()));
        try (ZipFile zip = new ZipFile(new File(MSMSConf.getExportedFilesDir(), "Audit.zip"))) {
            assertEquals(audit.toFile().length(), zip.getEntry("audit.log").getSize());
        }

        // more output than a pipe holds is read whole
        Files.writeString(audit, "x".repeat(1 << 20));
        assertEquals(1 << 20, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ScriptUtil.getAuditLog(audit.toFile())).getOutput().length());
    }

    @Test
    public void importServerCertificateImportsAFileAndFailsOnAMissingOne() throws Exception {
        // keytool from the running JDK first creates a key pair in a PKCS12 store, then exports
        // its certificate to a file for the import.
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Path source = tmp.resolve("source.p12");
        Path cert = tmp.resolve("manager.crt");
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "m", "-keyalg", "RSA", "-dname", "CN=manager",
                "-keystore", source.toString(), "-storepass", "secret1").redirectErrorStream(true).start().waitFor());
        assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-alias", "m", "-keystore", source.toString(),
                "-storepass", "secret1", "-file", cert.toString()).redirectErrorStream(true).start().waitFor());

        // A successful import writes a non-empty manager.keystore under the home's server/conf.
        assertEquals(0, ScriptUtil.importServerCertificate(cert.toFile(), "secret1").getExitStatus());
        assertTrue(Files.size(home.resolve("server/conf/manager.keystore")) > 0);
        assertNotEquals(0, ScriptUtil.importServerCertificate(tmp.resolve("none.crt").toFile(), "secret1").getExitStatus());

        // the password is not among the script's arguments
        Files.writeString(home.resolve("admin/server/replace_manager_certificate_gui.sh"), "#!/bin/bash\necho \"$@\"\n");
        assertEquals(cert + "\n", ScriptUtil.importServerCertificate(cert.toFile(), "secret1").getOutput());
    }

    @Test
    public void upgradeServerListsAGoodContainerAndRejectsABadOne() throws Exception {
        // The good container is a tar holding a single server.jar. A successful upgradeServer
        // lists that entry in its output.
        Files.write(tmp.resolve("server.jar"), "new server".getBytes());
        Path good = tmp.resolve("upgrade.tar");
        assertEquals(0, new ProcessBuilder("tar", "-cf", good.toString(), "-C", tmp.toString(), "server.jar").start().waitFor());
        ScriptUtil.ScriptResult result = ScriptUtil.upgradeServer(good.toFile());
        assertEquals(0, result.getExitStatus());
        assertTrue(result.getOutput().contains("server.jar"), result.getOutput());

        Path bad = tmp.resolve("bad.tar");
        // A file that is not a tar archive makes upgradeServer return a non-zero exit status.
        Files.write(bad, "not an archive".getBytes());
        assertNotEquals(0, ScriptUtil.upgradeServer(bad.toFile()).getExitStatus());
    }
}
