/*
 * Splits and joins keys whose parts are separated by "~", and machine names from ids separated by
 * ":"; every method is static and stateless.
 */
package com.obtaren.msms;

public class ParsingUtils {

    private static final String KEY_SEPARATOR = "~";

    public static String getSystemIdFromSystemData(String systemDataKey) {
        // Returns the second "~" part, so "a~b~c" gives "b"; a key without "~" throws.
        return systemDataKey.split(KEY_SEPARATOR)[1];
    }

    public static String getObjectTypeFromObjectName(String objectName) {
        // Keeps text before the first "~"; with none, indexOf gives -1 and substring throws.
        return objectName.substring(0, objectName.indexOf(KEY_SEPARATOR));
    }

    public static String getSystemSummaryEntryName(String objectName, String viewDescrpt) {
        return viewDescrpt + KEY_SEPARATOR + objectName;
    }

    public static String getObjectNameFromFullObjectName(String fullObjectName) {
        // With no "~", indexOf gives -1, so the whole name is returned.
        return fullObjectName.substring(fullObjectName.indexOf(KEY_SEPARATOR) + 1);
    }

    public static String getSystemNameFromObjectName(String objectName) {
        return objectName.substring(0, objectName.indexOf(KEY_SEPARATOR));
    }

    public static String getSystemNameFromNestedObjectKey(String key) {
        // Drops the first part, then keeps the next, so "x~sys~obj" gives "sys".
        return getSystemNameFromObjectName(getObjectNameFromFullObjectName(key));
    }

    public static String getSecondMachineFromConnectivityKey(String key) {
        return key.substring(key.lastIndexOf(KEY_SEPARATOR) + 1);
    }

    public static String getMachineName(String systemId) {
        if (systemId == null) {
            return "Unknown";
        }
        String[] splitted = systemId.split(":");
        // "host:80" gives "host".
        return splitted != null && splitted.length > 0 ? splitted[0] : "Unknown";
    }

}
