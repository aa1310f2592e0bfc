/*
 * Builds the nested response map from SAX start and end events, using a stack whose top is the map
 * that receives the current element. The kind of each element is decided late. A child start
 * proves it is an object, while an end with no children makes it either a name/value pair or an
 * attribute-only object. init must be called with the target map before any events arrive.
 */
package com.obtaren.msms;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MishmashMapResponseObjectHandler implements ISAXEventHandler
{
    /**
     * Each start pushes exactly one frame and each end pops one. The frame pushed for an element
     * is the map that element is stored into.
     */
    private Stack<Map<String, IMsmsParameterValue>> params = new Stack<Map<String, IMsmsParameterValue>>();
    /**
     * Non-null means an element has started and its kind is still undecided. lastAtts holds that
     * element's attributes.
     */
    private String lastElementName = null;
    private Map<String, String> lastAtts = new HashMap<String, String>(); 

    public MishmashMapResponseObjectHandler()
    {
    }

    public boolean init(Map<String, IMsmsParameterValue> values)
    {
        params.clear();
        params.push(values);
        return true;
    }

    /**
     * Trace: with stack [R], starting A pushes R again, giving [R,R]. Starting child B then stores
     * A's new map in R, swaps the top R for A's map and pushes it again for B, giving [R,A,A].
     * Ending B pops A and stores B into it. Ending A pops A with nothing pending.
     */
    public boolean startElement(IElementHandler tagHandler, int level, String elementName,
            Map<String, String> atts)
    {
        Map<String, IMsmsParameterValue> current = params.peek();
        if (lastElementName != null)
        {
            // this element was discarded previously - create a map for it, and push it onto the stack.
            Map<String, IMsmsParameterValue> newMap = new HashMap<String, IMsmsParameterValue>();
            
            // "save" the original 'id' attribute's value from the last one
            String id = lastAtts.get("id");
            if(id != null)
                newMap.put("id", new MsmsStringValue(id));
            
            addMapToMap(current, lastElementName, newMap);
            
            params.pop();
            params.push(newMap);
            params.push(newMap);
            
            lastAtts.clear();
        }
        else    
        {
            // current element will be pushed (atts.size() == 1 or 0, and we will discard it
            // when the element ends (it is a name:value pair)
            params.push(current);
        }
        lastElementName = elementName;
        lastAtts.putAll(atts);
        return true;
    }

    public void endElement(IElementHandler tagHandler, int level, String elementName)
    {
        // With nothing pending, the element was an object that is already stored, so popping its
        // frame is all that is needed.
        Map<String, IMsmsParameterValue> last = params.pop();
        if (lastElementName != null)
        {
            String value = lastAtts.get("value");
            // Exactly one attribute, named "value", makes a name/value pair. Any other attribute
            // set, including none, becomes an attribute map appended to a collection under the
            // element name.
            if (lastAtts.size() == 1 && value != null)
            {
                if(lastElementName.equals("id"))
                    handleIdInnerElement(last, value);
                else
                    last.put(lastElementName, new MsmsStringValue(value));
            }
            else
            {
                Map<String, IMsmsParameterValue> newParams = new HashMap<String, IMsmsParameterValue>();
                for(String key : lastAtts.keySet())
                {
                    newParams.put(key, new MsmsStringValue(lastAtts.get(key)));
                }
                addMapToMap(last, lastElementName, newParams);
            }
            lastElementName = null;
            lastAtts.clear();
        }
    }

    @SuppressWarnings({"unchecked"})
    private void handleIdInnerElement(Map<String, IMsmsParameterValue> parent, String value)
    {
        // save current id as id backup property
        parent.put("msms_backup_id_attr", new MsmsStringValue(value));
        
        if(parent.containsKey("id") == false)
        {
            parent.put("id", new MsmsStringValue(value));
        }
    }
    
    @SuppressWarnings({"unchecked"})
    private void addMapToMap(Map<String, IMsmsParameterValue> objects, String key, Map<String, IMsmsParameterValue> value)
    {
        if (objects.containsKey(key))
        {
            MsmsCollectionValue msmsValue = (MsmsCollectionValue) objects.get(key);
            msmsValue.getValue().add(value);
        }
        else
        {
            MsmsCollectionValue msmsValue = new MsmsCollectionValue();
            msmsValue.addObjectMap(value);
            objects.put(key, msmsValue);
        }
    }
}
