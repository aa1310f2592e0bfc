/*
 * Wraps another key builder to key a changes response. Children of a level-1 data element go to
 * the base builder one level shallower, while children of change_info are keyed by their own
 * element name.
 */
package com.obtaren.core.communication;

import com.obtaren.core.common.Constants;

public class ChangesKeyBuilder implements SAXResponseHandler.IKeyBuilder {

	private SAXResponseHandler.IKeyBuilder baseKeyBuilder = null;
	private boolean isInsideData = false;
	private boolean isInsideInfo = false; 
	
	public static final String INFO_PREFIX = "-";
	public static final String CONTEXT_KEY 	= INFO_PREFIX+Constants.OBJECT_TYPE_ATT[1];
    public static final String CHANGE_USER_KEY = INFO_PREFIX+"change_user";
    public static final String CHANGE_INDEX_KEY = INFO_PREFIX+"change_index";
    public static final String CHANGE_TYPE_KEY = INFO_PREFIX+"change_type";
    public static final String DOMAIN_CHANGE_KEY = INFO_PREFIX+"domain_change";

	public ChangesKeyBuilder(SAXResponseHandler.IKeyBuilder baseKeyBuilder)
	{
		this.baseKeyBuilder = baseKeyBuilder;
	}
	
	/**
	 * Keeps state between calls, so elements must arrive in document order. For example, <data> at
	 * level 1 returns "", and its level-2 child is passed on as level 1. <change_info> returns
	 * "-", and its child change_user returns "change_user".
	 */
	public String getKey(String elementName, String idAtt, String valueAtt,
			int level) {
		if (level == 0 )
		{
			isInsideData = false;
			isInsideInfo = false;
		}
		if (level == 1)
		{
			isInsideData = "data".equals(elementName);
			isInsideInfo = "change_info".equals(elementName);
		}
		
		if (isInsideData)
		{
			if (level == 1)
				return "";
			return baseKeyBuilder.getKey(elementName, idAtt, valueAtt, level-1);
		}
		if (isInsideInfo)
		{
			if (level == 1)
				return INFO_PREFIX;
			return elementName;
		}
		
		return baseKeyBuilder.getKey(elementName, idAtt, valueAtt, level);
	}

	/**
	 * This builder defines no object-id key of its own.
	 */
	public String getKeyForObjectId() {
		return null;
	}

	public String getObjectId(String elementName, String idAtt, String valueAtt)
	{
		return baseKeyBuilder.getObjectId(elementName, idAtt, valueAtt);
	}
}
