/*
 * Carries the result of a change query: a status record, the index of the last change, a machine
 * session id, a user token and the ordered change objects. toMishmashMapResponse turns it into a
 * client map, where everything except the status is included only on success. For Java
 * serialization, encode writes the fields into a private object stream, writeExternal compresses
 * that into one byte array, and decode restores the fields in exactly the same order, so encode
 * and decode must change together.
 */
package com.obtaren.msms;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.common.util.CompressionUtils;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.DataFormatException;

import org.apache.log4j.Logger;

/**
 * 
 * Holds a list of changes in the system which are getting sent to the client as a response to the getChanges() method.
 * It contains a list of {@link ChangeObject}s which represents a vector of changes. 
 */
public class MishmashChangesGetResponse implements Externalizable 
{ 
	
	private MishmashError error = null;
	private long lastChangeIndex;
	private String machineSessionId;
	/** The user token carried along with this response. */
	private String userToken; 
	/**
	 * A null token is serialized as this value, so after a round trip userToken is never null.
	 */
	private static String EMPTY_TOKEN = "";
	final static transient Logger log = Logger.getLogger(MishmashChangesGetResponse.class);
	
	/**
	 * Kept in insertion order; decode replaces this list with whatever list was serialized.
	 */
	private List<ChangeObject> changeObjects = new LinkedList<ChangeObject>();
	
	/**
	 * Java deserialization of an Externalizable calls this public no-arg constructor before
	 * readExternal, and decode fills the default error created here rather than creating a new
	 * one.
	 */
	public MishmashChangesGetResponse(){
		error = new MishmashError();
	}
	
	public void addChange(ChangeObject changeObject){
		this.changeObjects.add(changeObject);
	}
	
	/**
	 * Converting the {@link MishmashChangesGetResponse} object to a {@link MishmashMapResponse} object by converting all
	 * it elements to the {@link IMsmsParameterValue} type. It converts also each {@link ChangeObject} to a map object.
	 * @see ChangeObject#toClientFormat
	 */
	@SuppressWarnings("unchecked")
	public MishmashMapResponse toMishmashMapResponse(){
		MishmashMapResponse mishmashMapResponse = new MishmashMapResponse();
		mishmashMapResponse.addStatusContent(error.getCode(), error.getStatus(), error.getStatus_str());
		// Only the code string decides success; a non-SUCCESS response carries the status fields
		// and nothing else.
		if(error.getCode().equals("SUCCESS")){
			mishmashMapResponse.setLastChangeIndex(Long.toString(lastChangeIndex));
			mishmashMapResponse.setMachineSessionId(machineSessionId);
			MsmsCollectionValue changesCollection = new MsmsCollectionValue();
			for(ChangeObject aChangeObject : changeObjects){
				// the change object converted to a map object
				Map<String,IMsmsParameterValue> clientObject = aChangeObject.toClientFormat();
				changesCollection.add(clientObject);
			}
			if(changesCollection.getValue().size() > 0){//If there were no changes then don't add anything.
				mishmashMapResponse.put("changes", changesCollection);
			}
		}
		return mishmashMapResponse;
	}
	
	
	/**
	 * Only the error is expected
	 * @param error
	 */
	public MishmashChangesGetResponse(MishmashError error){
		this.error = error;
	}
	
	public long getLastChangeIndex() {
		return lastChangeIndex;
	}

	public void setLastChangeIndex(long lastChangeIndex) {
		this.lastChangeIndex = lastChangeIndex;
	}

	public String getMachineSessionId() {
		return machineSessionId;
	}

	public void setMachineSessionId(String machineSessionId) {
		this.machineSessionId = machineSessionId;
	}

	/**
	 * Returns an unmodifiable view of the change objects list
	 */
	public List<ChangeObject> getChangeObjects(){
		return Collections.unmodifiableList(this.changeObjects);
	}
	
	/**
	 * Mutates the current error object in place, so a MishmashError passed to the constructor is
	 * changed as well.
	 */
	public void setError(String code, int status, String status_str){
		error.setCode(code);
		error.setStatus(status);
		error.setStatus_str(status_str);
	}

	public MishmashError getError() {
		return error;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public boolean equals(Object other){
		boolean ret = false;
		
		if ( other != null && other instanceof MishmashChangesGetResponse ){
			if (this == other){
				ret = true;
			}else{
				MishmashChangesGetResponse o = (MishmashChangesGetResponse)other;
				// userToken is not compared, so two responses that differ only in token are equal;
				// hashCode uses a subset of these fields, which keeps it consistent with equals.
				if ( this.error.equals(o.error) && this.lastChangeIndex == o.lastChangeIndex 
						&& Objects.equals(this.machineSessionId, o.machineSessionId) 
						&& this.changeObjects.equals(o.changeObjects)){
					ret= true;
				}
			}
		}
		
		return ret;
	}

	public int hashCode(){
		return this.error.hashCode() ^ this.changeObjects.hashCode();
	}
	private byte[] encode() throws IOException{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
        // A separate stream is used so the whole body can be compressed as one array in
        // writeExternal.
        ObjectOutputStream oos = new ObjectOutputStream(ba);
		this.error.writeExternal(oos);
		oos.writeLong(this.lastChangeIndex);
		oos.writeObject(this.machineSessionId);
		if(this.userToken == null){
			oos.writeObject(MishmashChangesGetResponse.EMPTY_TOKEN);
		} else {
			oos.writeObject(this.userToken);
		}
		// The list is written as a single object, so each ChangeObject in it must itself be
		// serializable.
		oos.writeObject(this.changeObjects);
		oos.flush();
		byte[] ret = ba.toByteArray();
		oos.close();
		ba.close();
		return ret;
	}
	
	private void decode(byte[] data) throws IOException, ClassNotFoundException{
		ByteArrayInputStream byteIn = new ByteArrayInputStream( data );
	    ObjectInputStream objectIn = new ObjectInputStream(byteIn);
	    this.error.readExternal(objectIn);
		this.lastChangeIndex = objectIn.readLong();
		this.machineSessionId = (String) objectIn.readObject();
		this.userToken = (String) objectIn.readObject();
	    this.changeObjects = (List<ChangeObject>) objectIn.readObject();
	    objectIn.close();
	    byteIn.close();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		byte[] encodedObject = this.encode();
		// On the wire the object is a single compressed byte array, read back whole by
		// readExternal.
		byte[] compressedObject = CompressionUtils.compress(encodedObject);
		out.writeObject(compressedObject);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		byte[] compressedObject = (byte[])in.readObject();
		byte[] encodedObject = null;
		try {
			// A corrupt or uncompressed array raises DataFormatException, rethrown as IOException
			// so callers see an ordinary stream failure.
			encodedObject = CompressionUtils.uncompress(compressedObject);
		} catch (DataFormatException e) {
			log.error("Failed to uncompress data.", e);
			throw new IOException("Failed to decompress data.");
		}
		decode(encodedObject);
	}
	
}
