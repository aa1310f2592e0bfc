package com.obtaren.core.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * A class used to encapsulate a version string for example 2.3.2
 * This object enables the comparison of 2 version strings
 * 
 *
 */
public class VersionString implements Comparable<VersionString> {
    private final static Logger log = Logger.getLogger(VersionString.class);
    
    private static String separatorSign = "\\.";
    private String originalStr = null;
    private boolean isValidString = true;
    
    List<Integer> parsedVersion = new ArrayList<Integer>();
    
    /**
     * An empty version string is parsed as version 0
     * @param versionStr - string of version
     */
    public VersionString(String versionStr) {
	originalStr = versionStr;
	// Empty input parses as [0], so it compares equal to "0" and "0.0".
	if (Util.isEmpty(versionStr)) {
	    parsedVersion.add(0);
	    return;
	}
	// e.g. "4.1.d" becomes "4.1.4" before splitting.
	versionStr = handleVersionWithNonDigitSuffix(versionStr);
	String[] parts = versionStr.split(separatorSign);
	try {
	    for (String part : parts) {
		parsedVersion.add(Integer.parseInt(part));
	    }
	} catch (Exception e) {
	    log.info(e.getMessage(), e);
	    parsedVersion.clear();
	    parsedVersion.add(0);
	    isValidString = false;
	}
    }

    /**
     * Replace lower case character at the end of version string by a digit
     * i.e : will change 4.1.d to 4.1.4
     * @param versionStr
     */
    private String handleVersionWithNonDigitSuffix(String versionStr) {
	// Applies only when the last part is a single lower-case letter after dot-separated numbers,
	// or the letter alone. 'a' maps to 1 and 'z' to 26.
	if (versionStr.matches("(\\d+\\.)*[a-z]")) {
	    char lastChar = versionStr.charAt(versionStr.length()-1);
	    int charAsInt = lastChar - 'a' + 1;
	    versionStr = versionStr.substring(0, versionStr.length() - 1) + charAsInt;
	}
	return versionStr;
    }
    
    public boolean isValidString() {
	return isValidString;
    }

    public int compareTo(VersionString that) {
	int thisVersionParts = parsedVersion.size();
	int thatVersionParts = that.parsedVersion.size();
	int maxNumberOfParts = Math.max(thisVersionParts, thatVersionParts);
	
	for (int partIndex = 0; partIndex < maxNumberOfParts; partIndex++) {
	    // Missing parts count as 0, so "2.3" equals "2.3.0" and is lower than "2.3.1".
	    Integer thisValue = partIndex < thisVersionParts ? parsedVersion.get(partIndex) : 0;
	    Integer thatValue = partIndex < thatVersionParts ? that.parsedVersion.get(partIndex) : 0;
	    if (!thisValue.equals(thatValue)) {
		return thisValue.compareTo(thatValue);
	    }
	}
	
	return 0;
    }

    @Override
    public String toString() {
    	// Returns the text as given, e.g. "4.1.d", not the converted parts.
    	return originalStr;
    }
}
