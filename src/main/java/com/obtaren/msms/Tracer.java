/*
 * Static factories pick a logger (Tracer's own, or the given class's) and a level and return an
 * Entry. The Entry collects text parts and at most one throwable until flush passes them to log4j
 * in one call.
 */
package com.obtaren.msms;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Builds one log entry piece by piece and writes it at flush, for example
 * Tracer.info(X.class).add("Connected.").add("manager", ip).flush() logs "Connected. manager=ip".
 * Nothing is written without flush.
 */
public class Tracer {

    private static final Logger log = Logger.getLogger(Tracer.class);

    private Tracer() {
    }

    public static Entry info() {
        return new Entry(log, Level.INFO);
    }

    public static Entry info(Class<?> c) {
        return new Entry(Logger.getLogger(c), Level.INFO);
    }

    public static Entry warn() {
        return new Entry(log, Level.WARN);
    }

    public static Entry warn(Class<?> c) {
        return new Entry(Logger.getLogger(c), Level.WARN);
    }

    public static Entry error() {
        return new Entry(log, Level.ERROR);
    }

    public static Entry error(Class<?> c) {
        return new Entry(Logger.getLogger(c), Level.ERROR);
    }

    public static Entry debug(Class<?> c) {
        return new Entry(Logger.getLogger(c), Level.DEBUG);
    }

    public static class Entry {
        private final Logger logger;
        private final Level level;
        private final StringBuilder text = new StringBuilder();
        private Throwable throwable;

        private Entry(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        public Entry add(String message) {
            return append(message);
        }

        /**
         * String concatenation writes a null value as the text null.
         */
        public Entry add(String key, Object value) {
            return append(key + "=" + value);
        }

        /**
         * The throwable is logged with the entry, stack trace included.
         */
        public Entry add(Throwable t) {
            // Only the last throwable added is kept.
            throwable = t;
            return this;
        }

        public void flush() {
            // The level check skips the log call when the logger would drop it, though the text is
            // already built by then. flush leaves the entry as it is, so a second flush logs the
            // same text again.
            if (logger.isEnabledFor(level)) {
                logger.log(level, text.toString(), throwable);
            }
        }

        private Entry append(String s) {
            // A single space separates parts and never leads the text.
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(s);
            return this;
        }
    }
}
