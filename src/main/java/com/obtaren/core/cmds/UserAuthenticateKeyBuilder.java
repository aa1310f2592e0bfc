/*
 * Singleton key builder returning an empty key only for a top-level element without a value
 * attribute, otherwise the element name, extended with the id attribute when one is present.
 */
package com.obtaren.core.cmds;

import com.obtaren.core.communication.SAXResponseHandler;

public class UserAuthenticateKeyBuilder implements SAXResponseHandler.IKeyBuilder {
	private static UserAuthenticateKeyBuilder instance = new UserAuthenticateKeyBuilder();
	
	public static UserAuthenticateKeyBuilder get() {
		return instance;
	}
	
	private UserAuthenticateKeyBuilder() {
		
	}
	
	@Override
	public String getKey(String elementName, String idAtt, String valueAtt, int level) {
		if (level == 0 && valueAtt == null) {
			return "";
		}
		
		if (idAtt == null) {
			return elementName;			
		} 
		
		// An element domain with id d1 gives "domain.d1.", trailing dot included.
		return elementName + "." + idAtt + ".";
	}

	@Override
	public String getKeyForObjectId() {
		return null;
	}
	

	@Override
	public String getObjectId(String elementName, String idAtt, String valueAtt) {
		return elementName;
	}

}
