/*
 * Holds a result code, a numeric status and a status text, defaulting to a successful result, and
 * serializes them in the fixed order code, status, text.
 */
package com.obtaren.msms;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

public class MishmashError implements Externalizable 
{		
	/**
	 * A new no-arg instance already means success, which MishmashChangesGetResponse depends on
	 * when it compares the code with "SUCCESS".
	 */
	private String code = "SUCCESS";
	private int status = 0;
	private String status_str = "Command completed successfully";
	
	public MishmashError (String code, int status, String status_str)
	{
		this.code = code;
		this.status = status;
		this.status_str = status_str;
	}
	
	public MishmashError ()
	{
		
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getStatus_str() {
		return status_str;
	}
	public void setStatus_str(String status_str) {
		this.status_str = status_str;
	}
	
	public String toString()
	{
		return "code:"+code+", status:"+String.valueOf(status)+", status str:"+status_str;
	}
	
	public boolean equals(Object other){
		boolean ret = false;
		
		if ( other != null && other instanceof MishmashError ){
			MishmashError o = (MishmashError)other;
			if ( Objects.equals(this.code, o.code) && this.status == o.status && Objects.equals(this.status_str, o.status_str)){
				ret= true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Null fields are replaced by fixed constants, so objects with null code or text still hash
	 * consistently with equals, which treats two nulls as equal.
	 */
	public int hashCode(){
		int ssc = ( (this.status_str != null) ? this.status_str.hashCode() : 0xff00cb );
		int cc = ( (this.code != null) ? (~this.code.hashCode()) : 0xefefefdd );
		return ( ssc ^ cc ^ this.status );
	}



	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// MishmashChangesGetResponse embeds these three values at the start of its own encoded
		// body, so reordering them changes that format too.
		out.writeObject(code);
		out.writeInt(status);
		out.writeObject(status_str);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.code = (String) in.readObject();
		this.status = in.readInt();
		this.status_str =  (String) in.readObject();
	}
	
	
}
