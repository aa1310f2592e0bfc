/*
 * Classifies the context string of a changes_get object: it is the status object when it matches a
 * tag in Constants.SYSTEM_COUNTERS_TAG, and other otherwise.
 */
package com.obtaren.core.common.xivstatus;

import com.obtaren.core.common.Constants;

/**
 * Sorts the objects of a changes_get reply by their context.
 */
public class ChangesStructure {

    public enum ObjectType {
        /** the system status object (Constants.SYSTEM_COUNTERS_TAG) */
        STATUS,
        /** any other object, or no context */
        OTHER
    }

    private ChangesStructure() {
    }

    public static ObjectType getObjectType(String context) {
        for (String tag : Constants.SYSTEM_COUNTERS_TAG) {
            // Calling equals on the tag gives false for a null context, so a null context falls
            // through to OTHER.
            if (tag.equals(context)) {
                return ObjectType.STATUS;
            }
        }
        return ObjectType.OTHER;
    }
}
