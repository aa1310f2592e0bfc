/*
 * Pulls one named value out of a response. Every element start records that element's "value"
 * attribute, which may be null, and also records the depth of the element when the attribute is
 * present. When an element closes at that recorded depth, its name and the latest recorded value
 * are stored in SystemResponseData as the single value result. For <max_x value="5"/>, that result
 * is key "max_x" with value "5".
 */
package com.obtaren.core.communication;

import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.Map;

public class ConfiguredMaxObjectsSAXResponseHandler extends SAXResponseHandler
        implements ISAXEventHandler {

    private String maxConfiguredNumOfPerfClassesStr;
    private int valueLevel = -1;

    public ConfiguredMaxObjectsSAXResponseHandler(SystemResponseData data, boolean isCompress) {
        super(null, data, false, isCompress);
        this.init(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE, null, null, this);
    }

    public boolean startElement(IElementHandler elementHandler, int level, String elementName,
            Map<String, String> atts) {
        maxConfiguredNumOfPerfClassesStr = atts.get("value");
        if (maxConfiguredNumOfPerfClassesStr != null) {
            valueLevel = level;
        }
        return true;
    }

    public void endElement(IElementHandler elementHandler, int level, String elementName) {
        if (level == valueLevel) {
            this.getData().setSingleValueResult(elementName, maxConfiguredNumOfPerfClassesStr);
        }
    }

}
