/*
 * Tests that MSMSConf.getConf serves the settings shipped on the classpath. It also tests that
 * saveCustomizedConf writes a customized file under MSMS_HOME whose entries then override the
 * common file. Because getConf caches, the tests clear its private static field by reflection so
 * each load reads the files again.
 */
package com.obtaren.core.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtaren.conf.Configuration;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * getConf caches what it loaded, so each test starts and ends with the cache cleared and without
 * MSMS_HOME.
 */
public class MSMSConfTest {

    @TempDir
    Path tmp;

    /**
     * Running both before and after each test keeps a cached configuration or an MSMS_HOME value
     * from leaking into another test class.
     */
    @BeforeEach
    @AfterEach
    public void clearCacheAndHome() throws Exception {
        System.clearProperty(MSMSConf.MSMS_HOME);
        // Setting the static "conf" field to null drops the cache, so the next getConf loads
        // again.
        Field conf = MSMSConf.class.getDeclaredField("conf");
        conf.setAccessible(true);
        conf.set(null, null);
    }

    @Test
    public void getConfGivesTheShippedSettings() {
        // With no MSMS_HOME set, these values come from the shipped resource.
        Configuration conf = MSMSConf.getConf();
        assertEquals("5", conf.getProperty("connect"));
        assertEquals(30, conf.getPropertyAsInt("command", 0));
        assertEquals(144, conf.getPropertyAsInt("maxMonitoredSystemsAllowed", 0));
        assertEquals("msms_robot", conf.getProperty("robotUser"));
    }

    @Test
    public void savedCustomizedSettingsUnderMsmsHomeOverrideTheCommonFile() throws Exception {
        // The home gets a copy of the shipped file under the common file name, so the common
        // settings are present for the customized ones to override.
        Path confDir = Files.createDirectories(tmp.resolve("server/conf"));
        try (InputStream in = MSMSConf.class.getResourceAsStream(MSMSConf.CONF_FILE)) {
            Files.copy(in, confDir.resolve(MSMSConf.CONF_FILE_NAME));
        }
        System.setProperty(MSMSConf.MSMS_HOME, tmp.toString());

        // the second save keeps what the first wrote
        assertTrue(MSMSConf.saveCustomizedConf("command", "45"));
        assertTrue(MSMSConf.saveCustomizedConf("connect", "7"));
        Properties saved = new Properties();
        // The customized file sits next to the common file and is read back in Java properties
        // format.
        try (InputStream in = Files.newInputStream(confDir.resolve(MSMSConf.CUSTOMIZED_CONF_FILE_NAME))) {
            saved.load(in);
        }
        assertEquals("45", saved.getProperty("command"));
        assertEquals("7", saved.getProperty("connect"));

        // Since the cache was empty, this load combines both files: the saved entries win, and
        // socket_so, which was never customized, still comes from the common file.
        Configuration conf = MSMSConf.getConf();
        assertEquals(45, conf.getPropertyAsInt("command", 0));
        assertEquals("7", conf.getProperty("connect"));
        assertEquals("60", conf.getProperty("socket_so"));
    }
}
