/*
 * Collects what one command response yields: header values (change index, session id, code, status
 * and status text), objects keyed by id, an optional single key/value result and a list of change
 * objects. SAX handlers fill it through the setters, addObject and setSingleValueResult.
 * setGeneralSystemData fills the same header fields from a parsed JDOM document instead. isSAX
 * records which path the creator chose and changes no behaviour in this class.
 */
package com.obtaren.core.communication;

import com.obtaren.core.MsmsException;
import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.common.xml.XMLHandler;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.state.VersionRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class SystemResponseData {

    static final Logger log = Logger.getLogger(SystemResponseData.class);

    /**
     * Returned directly by getChangeObjects, so changes made through the returned list show up
     * here.
     */
    List<ChangeObject> objects = new Vector<ChangeObject>();

    /**
     * Starts at 0; setGeneralSystemData and the SAX setLastChangeIndex both use -1 for a missing
     * index.
     */
    private long changeIndex = 0;

    private String sessionId = null;

    private String code = null;

    private String statusStr = null;

    private String status = null;

    /**
     * Defaults to Version_10_0, and setSystemVersion ignores null, so a version is always present.
     */
    private VersionRange.VersionEnum systemVersion = VersionRange.VersionEnum.Version_10_0;
    
    Element contentElement = null;

    private int rc = 0;

    private boolean isSAX = false;
    
    private boolean isInvalidChangeUser = false;

    /**
     * Null until the first setSingleValueResult call, then replaced on each call, so only the last
     * key/value pair survives.
     */
    private SingleValueResult singleValueResult;

    public SystemResponseData() {
        this(true);
    }

    public SystemResponseData(boolean isSAX) {
        this.isSAX = isSAX;
    }

    public VersionRange.VersionEnum getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(VersionRange.VersionEnum systemVersion) {
        if (systemVersion != null) {
            this.systemVersion = systemVersion;
        }
    }

    public void setSingleValueResult(String key, String value) {
        singleValueResult = new SingleValueResult(key, value);
    }

    public SingleValueResult getSingleValueResult() {
        return singleValueResult;
    }

    /**
     * A second addObject with the same id replaces the earlier map.
     */
    private Map<String, Map<String, String>> responseAsObjects = new HashMap<String, Map<String, String>>();
    private long duration;

    public Map<String, Map<String, String>> getResponseAsObjects() {
        return responseAsObjects;
    }

    public void addObject(String id, Map<String, String> object) {
        responseAsObjects.put(id, object);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * status_str is a human readable explanation of the failure.
     */
    public String getStatusStr() {
        return statusStr;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public int getRC() {
        return rc;
    }

    public void setRC(int rc) {
        this.rc = rc;
    }

    public List<ChangeObject> getChangeObjects() {
        return objects;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * get the new index of the change
     */
    public long getChangeIndex() {
        return changeIndex;
    }

    public void setChangeIndex(long changeIndex) {
        this.changeIndex = changeIndex;
    }

    /**
     * get the session id for the changes - In this session id the change number started
     */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Element getContentElement() {
        return contentElement;
    }

    public void setContentElement(Element contentElement) {
        this.contentElement = contentElement;
    }

    public boolean isSAX() {
        return isSAX;
    }

    /**
     * Reads every header value from fixed paths under /command/administrator/command and stores
     * the results as returned. last_change_index becomes -1 when its value is null or empty, and a
     * non-numeric value makes Long.valueOf throw NumberFormatException. contentElement is set to
     * the first "return" child of the inner command element. A null document only logs an error
     * and leaves every field as it was.
     */
    public void setGeneralSystemData(Document doc ) throws MsmsException {

        if (doc != null) {
            String changeIndexValue 
            = XMLHandler.getValueAtPath(
                    "/command/administrator/command/last_change_index/@value", doc);
            if (changeIndexValue != null && !changeIndexValue.isEmpty()) {
                changeIndex = Long.valueOf(changeIndexValue);
            } else {
                changeIndex = -1L;
            }

            sessionId = XMLHandler.getValueAtPath(
                    "/command/administrator/command/changes_session_id/@value", doc);

            code = XMLHandler.getValueAtPath("/command/administrator/command/code/@value", doc);

            statusStr = XMLHandler.getValueAtPath("/command/administrator/command/status_str/@value", doc);

            status = XMLHandler.getValueAtPath("/command/administrator/command/status/@value", doc);

            contentElement = (Element)XMLMachine.getXmlparser().getFirstChildElement((Element)XMLHandler.getInnerCommandElement(doc), "return");
        } else {
            log.error( "Cannot retrieve general system data - xml is null");
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setInvalidChangeUser(boolean isInvalidChangeUser) {
        this.isInvalidChangeUser = isInvalidChangeUser;
    }

    public boolean isInvalidChangeUser() {
        return isInvalidChangeUser;
    }

    /**
     * An inner class, so each instance holds a reference to its SystemResponseData.
     */
    public class SingleValueResult {

        private String key;
        private String value;

        public SingleValueResult(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

    }

}
