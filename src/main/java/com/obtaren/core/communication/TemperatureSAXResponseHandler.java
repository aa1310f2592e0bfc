/*
 * Parses a flat SAX response into one string map per level-1 element, keyed by that element's id
 * attribute. Level-2 children add their element name with their value attribute. endElement hands
 * each finished map to the response data. The level-1 start must arrive before its children so
 * that the map exists.
 */
package com.obtaren.core.communication;

import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.HashMap;
import java.util.Map;

public class TemperatureSAXResponseHandler extends SAXResponseHandler implements ISAXEventHandler{
	
	private Map<String, String> confGetObject;
	private String _id;
	
	public TemperatureSAXResponseHandler(SystemResponseData data, boolean isCompress){
		super(null,data,false,isCompress);
		init(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE,null,null,this);
	}
	
	public boolean startElement(IElementHandler elementHandler, int level, String elementName,Map<String, String> atts) {
		if(level == 1){	
			confGetObject = new HashMap<String, String>(); 
			_id = atts.get("id");
		}
		if(level==2){			
			confGetObject.put(elementName, atts.get("value"));
		}
		return true;

	}

	public void endElement(IElementHandler elementHandler, int level,String elementName) {
		if(level == 1){
			getData().addObject(_id, confGetObject);
		}

	}

}
