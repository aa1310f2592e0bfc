/*
 * Collects written bytes in a buffer and turns them into one log entry per flush at the level
 * given at construction. The write methods only buffer, flush decodes, clears and logs, and close
 * is just a final flush.
 */
package com.obtaren.core.common.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An output stream that writes to a logger: what was written is logged, one entry at each flush,
 * without its line end. A flush with nothing but a line end logs nothing.
 */
public class LoggingOutputStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		buffer.write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}

	@Override
	public synchronized void flush() {
		// Decoded with the platform default charset. The buffer is cleared at once, so each entry
		// holds only what was written since the last flush.
		String text = buffer.toString();
		buffer.reset();
		int end = text.length();
		// Strips only trailing line ends: "a\r\n" logs "a", and "a\nb\n" logs "a\nb" as one entry.
		// A lone "\n" leaves end at 0 and logs nothing.
		while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
			end--;
		}
		if (end > 0) {
			logger.log(level, text.substring(0, end));
		}
	}

	@Override
	public void close() {
		flush();
	}
}
