/*
 * Static helpers for string checks, padding, XML escaping, quoting, counting and time zone text.
 * The class cannot be instantiated and holds no state apart from its logger.
 */
package com.obtaren.core.common.util;

import com.obtaren.core.common.Constants;

import org.apache.log4j.Logger;

/**
 * Small string helpers shared by the back end.
 */
public class Util {

	public final static Logger log = Logger.getLogger(Util.class);

	private Util() {
	}

	/**
	 * True for null or "". The text is not trimmed.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True for a dotted IPv4 address: four decimal parts, each 0 to 255.
	 */
	public static boolean isValidIP(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			return false;
		}
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends ch until the text is size characters long; longer text is returned as it is.
	 */
	public static String addFollowingChar(String s, int size, String ch) {
		// A null s throws here. ch may be longer than one character, so the result can exceed
		// size: s "ab", size 5 and ch "xy" give "abxy", then "abxyxy".
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < size) {
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Escapes the XML special characters, "&" first so that the other entities are not escaped twice.
	 */
	public static String convertStringToSupportXMLSpecialChars(String s) {
		return s.replace("&", Constants.XML_AMPERSANT)
				.replace("\"", Constants.XML_QUOTATION_MARK)
				.replace("'", Constants.XML_APOS)
				.replace("<", Constants.XML_LT)
				.replace(">", Constants.XML_GT);
	}

	/**
	 * Wraps the value in double quotes, so that the command line parser (CommandObject) reads it
	 * whole, spaces included.
	 */
	public static String addQuoteToName(String name) {
		return "\"" + name + "\"";
	}

	/**
	 * Counts the non-overlapping occurrences of s in line.
	 */
	public static int countStringInLine(String line, String s) {
		// The search resumes after the end of each match, so "aaaa" searched for "aa" counts 2,
		// not 3.
		int count = 0;
		int pos = line.indexOf(s);
		while (pos >= 0) {
			count++;
			pos = line.indexOf(s, pos + s.length());
		}
		return count;
	}

	/**
	 * An offset from GMT in milliseconds as "GMT+hhmm", for example 7200000 gives "GMT+0200" and
	 * -19800000 gives "GMT-0530".
	 */
	public static String convertRawOffsetToTimeZone(long rawOffset) {
		// Minutes are taken from the absolute value so the sign is printed once. The -19800000 of
		// the example gives 330 minutes; 330 / 60 = 5 and 330 % 60 = 30 print as "05" and "30".
		// Leftover seconds are dropped by the integer division.
		long minutes = Math.abs(rawOffset) / Constants.MILLISECONDS_IN_MINUTE;
		return String.format("GMT%s%02d%02d", rawOffset < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}
}
