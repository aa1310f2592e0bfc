/*
 * Extracts the system status of a change into a one-entry map keyed by SYSTEM_STATUS_TAG[0]. A
 * change that has a data map supplies the value stored in that map under SYSTEM_STATUS_TAG[1].
 * Otherwise its object data is passed to the second overload, which reads the value from XML.
 */
package com.obtaren.core.communication;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.common.Constants;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.state.SystemState;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ObjectsManager {

    private final static Logger log = Logger.getLogger(ObjectsManager.class);

    @SuppressWarnings("unchecked")
    public static HashMap<String, String> getStatus(SystemState system, ChangeObject change) {
        if (change.getData() != null) {
            HashMap<String, String> statusMap = new HashMap<String, String>();
            statusMap.put(Constants.SYSTEM_STATUS_TAG[0], change.getData().get(Constants.SYSTEM_STATUS_TAG[1]));
            return statusMap;
        } else {
            return getStatus(system, change.getObjectData());
        }
    }


    /**
     * A null status gives null. If the XML read throws, the error is logged and the map is
     * returned empty instead of the exception propagating.
     */
    public static HashMap<String, String> getStatus(SystemState system, Object status) {
        if (status == null) {
            return null;
        }

        HashMap<String, String> statusMap = new HashMap<String, String>();
        try {
            statusMap.put(Constants.SYSTEM_STATUS_TAG[0],
                    XMLMachine.getXmlparser().getElementSonValueAtt(status, Constants.SYSTEM_STATUS_TAG[1]));
        } catch (Exception e) {
            log.error("Couldn't get all status info from XML, probably due to an old Administrator Version");
        }

        return statusMap;
    }

}
