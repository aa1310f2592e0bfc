/*
 * Singleton key builder giving an empty key at level 0 or for elements without a value attribute,
 * and otherwise the element name; object ids use the id attribute when present, else the element
 * name.
 */
package com.obtaren.core.cmds;

import com.obtaren.core.communication.SAXResponseHandler;

public class SimpleKeyBuilder implements SAXResponseHandler.IKeyBuilder {
	private static SimpleKeyBuilder instance = new SimpleKeyBuilder();
	
	public static SimpleKeyBuilder get() {
		return instance;
	}
	
	private SimpleKeyBuilder() {
		
	}
	
	
	@Override
	public String getKey(String elementName, String idAtt, String valueAtt, int level) {
		if (level == 0 || valueAtt == null) {
			return "";
		}
		
		return elementName;
	}
	

	@Override
	public String getKeyForObjectId() {
		return null;
	}
	

	@Override
	public String getObjectId(String elementName, String idAtt, String valueAtt) {
		if (idAtt != null) {
			return idAtt;
		} 		
		
		return elementName;
	}


}
