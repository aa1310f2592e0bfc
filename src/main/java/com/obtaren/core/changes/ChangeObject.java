/*
 * Holds one change reported by a machine: its index, change type, object type, element id, a
 * domain-change flag, a string data map, a change_info map and optionally an XML payload element.
 * It is built from explicit values, from a flat map of parsed fields whose dash-prefixed keys move
 * into change_info, or empty and then filled through setters. toClientFormat converts both maps
 * through the IDBUtils held by ChangesManager, and compareTo orders changes by index alone.
 */
package com.obtaren.core.changes;

import com.obtaren.core.common.Constants;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.communication.ChangesKeyBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class ChangeObject implements Comparable<ChangeObject>, Serializable {
	private static final long serialVersionUID = -958844792201887045L;
	private static final Logger log = Logger.getLogger(ChangeObject.class);
	
	private long changeIndex;
    private String objectID = "";
    private String changeType;
    private String objectType;
    private boolean isDomainChange = false;
    
    private Object objectData;
    private Map<String,String> data = null;
    private Map<String, String> changeInfo = new HashMap<>();
    
    public Map<String,String> getData() {
		return data;
	}
	public void setData(Map<String,String> data) {
		this.data = data;
	}
	
	/**
	 * The pair is silently dropped while data is still null, so setData or a data-taking
	 * constructor must come first.
	 */
	public void addData(String key, String value) {
		if(this.data != null) {
			this.data.put(key, value);
		}		
	}

	public ChangeObject(){}
    public ChangeObject(long changeIndex, String changeType, String objectType, String objectID, Map<String, String> changeData, boolean isDomainChange){
    	this.changeIndex = changeIndex;
    	this.changeType = changeType;
    	this.objectType = objectType;
    	this.objectID = objectID;
    	this.data = changeData;
    	this.isDomainChange = isDomainChange;
    	
    	// Mirrors the fields into change_info so toClientFormat sends them under these keys; the
    	// no-argument constructor leaves change_info empty.
    	changeInfo.put("change_index", Long.toString(changeIndex));
    	changeInfo.put("change_type", changeType);
    	changeInfo.put(Constants.OBJECT_TYPE_ATT[1], objectType);
    	changeInfo.put("element_id", objectID);
    	changeInfo.put("domain_change", isDomainChange ? "yes" : "no");
    }
    public ChangeObject(Map<String, String> changeData){
    	// The index, type and domain flag (any casing of "yes") are read from their dash-prefixed
    	// keys before the loop below strips those keys out.
    	String changeIndex = changeData.get("-change_index");
    	if (changeIndex != null){
    		this.changeIndex = Long.parseLong(changeIndex);
    	}
    	this.changeType = changeData.get("-change_type");
    	this.isDomainChange = "yes".equalsIgnoreCase(changeData.get("-domain_change"));
    	this.objectType = changeData.get(ChangesKeyBuilder.CONTEXT_KEY);    	
    	
	   	// Removing element_id keeps it out of the data map; without it the id stays the empty
	   	// string.
	   	String elementId = changeData.remove("element_id");
    	if(elementId!=null){
    		objectID = elementId;
    	}
    	
    	//Remove all the data we need to move into changeInfo
    	Iterator<String> itrKey = changeData.keySet().iterator();
    	while(itrKey.hasNext()) {
    		String key = itrKey.next();
    		if (key.startsWith("-")) {
    			// replace removes every dash in the key, so "-change_index" is stored as
    			// "change_index".
    			this.changeInfo.put(key.replace("-", ""), changeData.get(key));
    			// Removing through the iterator is the way to delete entries while walking the key
    			// set.
    			itrKey.remove();
        	}
    	}
    		
    	// The caller's own map, now without element_id and the dash keys, becomes data, so the
    	// caller sees those removals.
    	this.data = changeData;    	
    }

    /**
     * Expects data to be non-null and ChangesManager's IDBUtils to be set; returns change_info and
     * data each as a collection holding one converted map, plus id from the change index, and
     * element_id only when objectID is not empty. Null values are logged and skipped.
     */
    public Map<String, IMsmsParameterValue> toClientFormat() {
    	Map<String, IMsmsParameterValue> colValues = new HashMap<>();
    	
    	MsmsCollectionValue changeInfoCol = new MsmsCollectionValue();
    	Map<String, IMsmsParameterValue> convertedChangeInfo = new HashMap<>();
    	changeInfoCol.add(convertedChangeInfo);
    	
    	MsmsCollectionValue dataCol = new MsmsCollectionValue();
    	Map<String, IMsmsParameterValue> convertedData = new HashMap<>();  	    	
    	dataCol.add(convertedData);
    	
    	colValues.put("change_info", changeInfoCol);
    	colValues.put("data", dataCol);
    	
    	for(String key : data.keySet()) {
    		if (data.get(key) == null) {
    			log.error(String.format("Key value in object is null - [key=%s]", key));
    			continue;
    		}
    		
    		ChangesManager.getDBUtils().convertValue(key, data.get(key), convertedData);
    	}
    	
    	for(String key : this.changeInfo.keySet()) {
    		if (this.changeInfo.get(key) == null) {
    			log.error(String.format("Key value in object (change_info) is null - [key=%s]", key));
    			continue;
    		}
    		
    		ChangesManager.getDBUtils().convertValue(key, this.changeInfo.get(key), convertedChangeInfo);
    	}
    	
    	colValues.put("id", new MsmsStringValue(Long.toString(changeIndex)));
    	if(!"".equals(objectID)){
    		colValues.put("element_id", new MsmsStringValue(objectID));
    	}
    	
		return colValues;
	}

    public void setChangeIndex(long changeIndex){
    	this.changeIndex = changeIndex;
    }

    public void setObjectID(String objectID){
        this.objectID = objectID;
    }

    public void setChangeType(String changeType){
        this.changeType = changeType;
    }

    public void setObjectType(String objectType){
        this.objectType = objectType;
    }

    public void setObjectData(Object objectData){
        this.objectData = objectData;
    }

    public String getMasterObjectType() {
        // Keeps the text before the first dot, for example "pool.12" gives "pool"; a type with no
        // dot is returned whole.
        return this.objectType.replaceFirst("\\..*", "");
    }

    public long getChangeIndex(){
        return this.changeIndex;
    }

    public String getObjectID(){
        return this.objectID;
    }

    public String getChangeType(){
        return this.changeType;
    }
    
    public boolean isDomainChange() {
    	return this.isDomainChange;
    }

    public String getObjectType(){
        return this.objectType;
    }

    public Object getObjectData(){
        return this.objectData;
    }    

    public boolean isComplexedContext() {
 	   return this.objectType.indexOf('.') != -1;
 	}

 	public String getFirstId() {
 	   if(isComplexedContext()) {
 		  // Returns the second dot-separated part, so "pool.12.x" gives "12"; null when the type
 		  // has no dot.
 		  return this.objectType.split("\\.")[1];
 	   }
 	   return null;
 	}

	public String getDataProperty(String propertyName) {
		// Works only for changes built by setChangesWithJDOM, whose objectData is a JDOM Element;
		// any other payload fails the cast.
		Element dataElement = (Element) getObjectData();
		return XMLMachine.getXmlparser().getElementSonValueAtt(dataElement, propertyName);
	}
    
    @Override
    public int compareTo(ChangeObject o){
    	// Compares explicitly rather than subtracting, so indexes far apart cannot overflow the
    	// int result; equal indexes give 0, so a sorted set using this order keeps one change per
    	// index.
    	if(this.changeIndex < o.changeIndex){
    		return -1;
    	} else if(this.changeIndex > o.changeIndex){
    		return 1;
    	} else{
    		return 0;
    	}
    }
}
