/*
 * Parses a response listing per-user push notification preferences into SystemResponseData objects
 * keyed by username. At depth 1, a "key" element names the user through a value prefixed "XMPNS:
 * ", and a "value" element carries a semicolon-separated preference string that parseXmpnsPrefs
 * validates. Two flags record that each half was accepted, and they are cleared only when a
 * depth-0 element starts. endElement adds the current username and preferences whenever a depth-1
 * element closes with both flags set.
 */
package com.obtaren.core.communication;

import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Response handler for push notification user preferences. This response may have several
 * username->XMPNS preferences
 */
public class PushNotificationPreferencesSAXResponseHandler extends SAXResponseHandler
        implements ISAXEventHandler {


    /**
     * Matched by its display text, ignoring case.
     */
    public static enum PushServiceStatus {
        ENABLED("Enabled"), DISABLED("Disabled"), PENDING("Pending"), NOT_DEFINED("Not defined");

        private String statusString;

        PushServiceStatus(String statusString) {
            this.statusString = statusString;
        }

        @Override
        public String toString() {
            return statusString;
        }

        /**
         * Returns NOT_DEFINED alike for null, for unknown text and for the text "Not defined";
         * parseXmpnsPrefs treats all three as invalid.
         */
        public static PushServiceStatus getEnum(String value) throws IllegalArgumentException {
            if (value == null) {
                return NOT_DEFINED;
            }
            for (PushServiceStatus v : values()) {
                if (value.equalsIgnoreCase(v.statusString)) {
                    return v;
                }
            }
            return NOT_DEFINED;
        }
    };

    public static enum MinimumSeverity {
        MAJOR("Major"), CRITICAL("Critical"), NOT_DEFINED("Not Defined");

        private String severityString;

        MinimumSeverity(String severityString) {
            this.severityString = severityString;
        }

        @Override
        public String toString() {
            return severityString;
        }

        /**
         * Follows the same rule as PushServiceStatus.getEnum: null or unknown text gives
         * NOT_DEFINED, which parseXmpnsPrefs rejects.
         */
        public static MinimumSeverity getEnum(String value) throws IllegalArgumentException {
            if (value == null) {
                return NOT_DEFINED;
            }
            for (MinimumSeverity v : values()) {
                if (value.equalsIgnoreCase(v.severityString)) {
                    return v;
                }
            }
            return NOT_DEFINED;
        }
    };

    private Map<String, String> userPreferencesObject; // Key - specific userPreferences value (obf,
                                                       // stat, ...).
                                                       // Object value - specific userParam value
                                                       // (true, true,...)
    private String username;
    private boolean prefsWereSet;
    private boolean usernameWasSet;

    public PushNotificationPreferencesSAXResponseHandler(SystemResponseData data,
            boolean isCompress) {
        super(null, data, false, isCompress);
        this.init(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE, null, null, this);
    }

    public boolean startElement(IElementHandler elementHandler, int level, String elementName,
            Map<String, String> atts) {
        if (level == 0) {
            prefsWereSet = false;
            usernameWasSet = false;
        }

        if (level == 1) {
            if (elementName.equalsIgnoreCase("key")) {
                String rawUserName = atts.get("value");
                // For "XMPNS: u1" the username is "u1". A missing prefix, or nothing after it,
                // returns false and leaves usernameWasSet as it was.
                if (rawUserName == null || !rawUserName.startsWith("XMPNS: ")) {
                    return false;
                }
                username = rawUserName.substring("XMPNS: ".length());
                if (username.isEmpty()) {
                    return false;
                }
                usernameWasSet = true;
            } else if (elementName.equalsIgnoreCase("value")) {
                String xmpnsPrefsStr = atts.get("value");
                // A missing attribute or any invalid preference string makes userPreferencesObject
                // null and leaves prefsWereSet unchanged.
                userPreferencesObject = xmpnsPrefsStr == null ? null : parseXmpnsPrefs(xmpnsPrefsStr);
                if (userPreferencesObject == null) {
                    return false;
                }
                prefsWereSet = true;
            } else if (prefsWereSet && usernameWasSet) {
                return true;
            }
        }
        return true;
    }

    /**
     * Accepts "obf=false;stat=Enabled;min_sev=Major;ttl=1234567890123" as a four-entry map,
     * keeping keys and values in the case received. Each segment must split on "=" into exactly
     * two parts, so "ttl=" or "a=b=c" fails the whole string. Unknown keys are skipped without
     * being stored, and a repeated key overwrites the earlier value. Null is returned unless all
     * four known keys appeared with valid values.
     */
    private Map<String, String> parseXmpnsPrefs(String xmpnsPrefs) {
        Map<String, String> result = new HashMap<String, String>();
        String[] keyValuePairs = xmpnsPrefs.split(";");

        boolean isObfuscatedValSet = false;
        boolean isServiceStatusValSet = false;
        boolean isMinSevValSet = false;
        boolean isTTLValSet = false;

        for (int i = 0; i < keyValuePairs.length; i++) {

            String[] keyValue = keyValuePairs[i].split("=");
            if (keyValue.length != 2) {
                return null;
            }
            String key = keyValue[0];
            String value = keyValue[1];
            if (key.equalsIgnoreCase("obf")) {
                // obf accepts only true or false, in any case.
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                    return null;
                }
                result.put(key, value);
                isObfuscatedValSet = true;
            } else if (key.equalsIgnoreCase("stat")) {
                if (PushServiceStatus.getEnum(value).equals(PushServiceStatus.NOT_DEFINED)) {
                    return null;
                }
                result.put(key, value);
                isServiceStatusValSet = true;
            } else if (key.equalsIgnoreCase("min_sev")) {
                if (MinimumSeverity.getEnum(value).equals(MinimumSeverity.NOT_DEFINED)) {
                    return null;
                }
                result.put(key, value);
                isMinSevValSet = true;
            } else if (key.equalsIgnoreCase("ttl")) {
                // Only the length is checked, so any 13 characters pass, digits or not.
                if (value.length() != VALID_TTL_NUM_OF_DIGITIS) {
                    return null;
                }
                result.put(key, value);
                isTTLValSet = true;
            }
        }

        if (isObfuscatedValSet && isServiceStatusValSet && isMinSevValSet && isTTLValSet) {
            return result;
        } else {
            return null;
        }
    }

    private static final int VALID_TTL_NUM_OF_DIGITIS = 13;


    public void endElement(IElementHandler elementHandler, int level, String elementName) {
        // Runs at the end of every depth-1 element, including the end of the "key" element.
        if (level == 1 && usernameWasSet && prefsWereSet) {
            getData().addObject(username, userPreferencesObject);
        }
    }
}
