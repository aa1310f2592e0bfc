/*
 * Singleton key builder that keys every element by its name, except a top-level element without a
 * value attribute, which gets an empty key; object ids are always the element name.
 */
package com.obtaren.core.cmds;

import com.obtaren.core.communication.SAXResponseHandler;

public class ValueKeyBuilder implements SAXResponseHandler.IKeyBuilder {
	private static ValueKeyBuilder instance = new ValueKeyBuilder();
	
	public static ValueKeyBuilder get() {
		return instance;
	}
	
	private ValueKeyBuilder() {
		
	}
	
	@Override
	public String getKey(String elementName, String idAtt, String valueAtt, int level) {		
		if (level == 0 && valueAtt == null) {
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
		return elementName;
	}
}
