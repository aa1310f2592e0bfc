/*
 * Holds one Properties table that every load merges into and every getter reads. Loading a file or
 * class path resource, and saving to a file, report failure by logging and returning false instead
 * of throwing. The typed getters all go through getProperty, so a value from setProperty or a
 * later load is seen by them at once. A getter called before any load sees only values set by
 * setProperty, and otherwise returns its default.
 */
package com.obtaren.conf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings read from properties files. Each load adds to the settings already held, and a setting
 * loaded later replaces one of the same name.
 */
public class Configuration {

    private static final Logger log = Logger.getLogger(Configuration.class);

    /**
     * Shared by all loads. Properties.load adds keys and replaces existing ones but never clears,
     * so a second file loaded over a first keeps the first file's keys that the second lacks.
     */
    private final Properties properties = new Properties();

    /**
     * @return false when the file could not be read (the failure is logged)
     */
    public boolean loadPropertiesFromFile(String path) {
        // Try-with-resources closes the stream on success and on failure; any exception, a missing
        // file included, ends in the catch.
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
            return true;
        } catch (Exception e) {
            log.error("Couldn't load the configuration file " + path + ". Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Loads a class path resource, for example "/conf/msms_conf.properties".
     * @return false when the resource is missing or could not be read (the failure is logged)
     */
    public boolean loadPropertiesAsResource(String path) {
        // With a leading slash the resource is looked up from the class path root.
        // getResourceAsStream returns null rather than throwing when nothing is found, hence the
        // check below.
        try (InputStream in = Configuration.class.getResourceAsStream(path)) {
            if (in == null) {
                log.error("Couldn't find the configuration resource " + path);
                return false;
            }
            properties.load(in);
            return true;
        } catch (Exception e) {
            log.error("Couldn't load the configuration resource " + path + ". Error: " + e.getMessage());
            return false;
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * A missing or non-numeric value gives the default.
     */
    public int getPropertyAsInt(String key, int defaultValue) {
        // Goes through the long parser, so trimming and the warning for bad text are shared; for
        // example " 42 " gives 42.
        return (int) getPropertyAsLong(key, defaultValue);
    }

    /**
     * A missing or non-numeric value gives the default.
     */
    public long getPropertyAsLong(String key, long defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Trimming allows spaces around the number, so "30 " gives 30; a decimal such as "1.5"
            // is not a long and gives the default.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            log.warn("Setting " + key + " is not a number: " + value + ". Using " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * A missing value gives the default; otherwise only "true", in any letter case, is true.
     */
    public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // Boolean.parseBoolean gives false for anything but "true", so "yes" or "1" give false,
        // not the default.
        return Boolean.parseBoolean(value.trim());
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * @return false when the file could not be written (the failure is logged)
     */
    public boolean savePropertiesToFile(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // Writes every key now held, including those added by setProperty; the try block
            // closes the stream afterwards.
            properties.store(out, null);
            return true;
        } catch (Exception e) {
            log.error("Couldn't save the configuration file " + path + ". Error: " + e.getMessage());
            return false;
        }
    }
}
