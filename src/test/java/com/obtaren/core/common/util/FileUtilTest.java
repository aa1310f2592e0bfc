/*
 * Tests that FileUtil and EnvGlobals reads release their file handles, by counting the open
 * descriptors of the process, and that listing a folder that does not exist gives an empty list.
 */
package com.obtaren.core.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading the server's files.
 */
class FileUtilTest {

    @TempDir
    Path tmp;

    /**
     * Counts entries in /proc/self/fd, so this check runs only on Linux. The list stream is closed
     * so it does not add to the count itself.
     */
    private static long openFiles() throws Exception {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.count();
        }
    }

    @Test
    void readsCloseTheirFilesAndAMissingFolderListsNothing() throws Exception {
        Path file = Files.writeString(tmp.resolve("a.properties"), "k=v\n");
        long open = openFiles();
        // Each round does two reads, 100 in all. A leak of one handle per read would exceed the
        // open + 50 bound.
        for (int i = 0; i < 50; i++) {
            assertEquals("k=v\n", FileUtil.getFileContent(file.toFile()));
            Properties p = new Properties();
            EnvGlobals.loadPropertiesByPath(p, file.toString());
            assertEquals("v", p.getProperty("k"));
        }
        assertTrue(openFiles() < open + 50, "files left open");
        // A missing folder yields an empty list and no exception.
        assertEquals(List.of(), FileUtil.getLastFilesModified(tmp.resolve("none").toString(), "a", 3));
    }
}
