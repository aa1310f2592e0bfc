/*
 * Reads temperature thresholds from a response into a map from name to integer. For each element
 * whose name is one of the four threshold constants, the "value" attribute is parsed as an int;
 * all other elements are ignored, and nothing happens at element ends. A repeated name overwrites
 * the earlier number. getThreshold returns the live map rather than a copy.
 */
package com.obtaren.core.communication;

import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SystemTemperatureThresholdsSAXResponseHandler extends SAXResponseHandler implements ISAXEventHandler {

    public final static String MAJOR_LOW_TEMP_THRESHOLD = "major_low_temp_threshold";
    public final static String CRITICAL_TEMP_THRESHOLD = "critical_temp_threshold";
    public final static String MAJOR_TEMP_THRESHOLD = "major_temp_threshold";
    public final static String WARNING_TEMP_THRESHOLD = "warning_temp_threshold";

    private Map<String, Integer> thresholds = new HashMap<String, Integer>();

    /**
     * Shared by all instances and filled once, when the class loads.
     */
    private static Set<String> keys;
    static {
        keys = new HashSet<String>();
        keys.add(WARNING_TEMP_THRESHOLD);
        keys.add(MAJOR_TEMP_THRESHOLD);
        keys.add(CRITICAL_TEMP_THRESHOLD);
        keys.add(MAJOR_LOW_TEMP_THRESHOLD);
    }

    public SystemTemperatureThresholdsSAXResponseHandler(SystemResponseData data, boolean isCompress) {
        super(null, data, false, isCompress);
        this.init(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE, null, null, this);
    }

    @Override
    public boolean startElement(IElementHandler elementHandler, int level, String elementName, Map<String, String> atts) {
        if (keys.contains(elementName)) {
            // A missing or non-numeric value makes Integer.parseInt throw NumberFormatException
            // out of startElement.
            thresholds.put(elementName, Integer.parseInt(atts.get("value")));
        }
        return true;
    }

    @Override
    public void endElement(IElementHandler elementHandler, int level, String elementName) {

    }

    public Map<String, Integer> getThreshold() {
        return thresholds;
    }

}
