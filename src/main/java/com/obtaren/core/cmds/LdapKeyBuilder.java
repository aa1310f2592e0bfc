/*
 * Builds element keys for conf_get replies: levels below skip get empty keys, servers elements at
 * level skip get numbered keys, and deeper levels get a dot-prefixed name followed by any id
 * attribute.
 */
package com.obtaren.core.cmds;

import com.obtaren.core.communication.SAXResponseHandler;

public class LdapKeyBuilder implements SAXResponseHandler.IKeyBuilder {
	private int skip = 0;
	private int serverIndex = 1;
	
	public LdapKeyBuilder(int skip) {
		this.skip = skip;
	}
	
	@Override
	public String getObjectId(String elementName, String idAtt, String valueAtt) {
		// nothing to do here
		return null;
	}

	@Override
	public String getKeyForObjectId() {
		return null;
	}

	@Override
	public String getKey(String elementName, String idAtt, String valueAtt, int level) {
		if (level < skip) {
			return "";
		}
		
		if (level == skip && "servers".equals(elementName)) {
			// Numbering is per instance: servers1, servers2 and so on, in the order the elements
			// are met.
			return "servers" + serverIndex++;
		}

		return (level > skip ? "." : "") + elementName + (idAtt != null ? idAtt : "");
	}	
}
