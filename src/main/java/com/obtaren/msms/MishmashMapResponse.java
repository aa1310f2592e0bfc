/*
 * Holds one command response as a string-keyed map of parameter values plus a status record, and
 * answers every Map method from an internal HashMap. The map is filled either from a parsed XML
 * document, whose return element is walked recursively into string values and collections of
 * nested maps, or from object maps that are already built. getStringByPath reads nested values
 * with dotted keys that may carry an index. Externalization writes a compression flag first, then
 * either the error and the map directly or one compressed byte array that holds both, and
 * readExternal must read them back in that same order.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.util.CompressionUtils;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.common.util.Pair;
import com.obtaren.core.common.xml.XMLHandler;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.jobsManager.McResponse;
import com.obtaren.msms.engine.IMsmsResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class MishmashMapResponse implements Map<String, IMsmsParameterValue>, IMsmsResponse,
        Externalizable, McResponse
{

    static final transient Logger log = Logger.getLogger(MishmashMapResponse.class);
    /**
     * Key that getUserToken looks up. The field is public, static and not final, so reassigning it
     * changes the lookup key for every instance.
     */
    public static String USER_TOKEN = "USER_TOEKN";

    public MishmashMapResponse()
    {
        super();
        // A fresh error record here keeps the status accessors and readExternal from dereferencing
        // null.
        error = new MishmashError();
    }

    public MishmashMapResponse(MishmashError error)
    {
        super();
        // The given error is kept as-is. A null here makes getErrorCode, getStatus and equals
        // throw NullPointerException.
        this.error = error;
    }

    /**
     * Backing map for all Map methods. setContent(Document) replaces it when a return element
     * exists, and decode/readExternal replace it too, so keySet, entrySet or values views taken
     * before that keep showing the old map. The SAX handler fills this map in place by reference.
     */
    Map<String, IMsmsParameterValue> values = new HashMap<String, IMsmsParameterValue>();
    MishmashError error = null;
    /**
     * Defaults to true. Being private, it changes only in readExternal, which takes it from the
     * stream.
     */
    private boolean isCompress = true;

    public void clear()
    {
        values.clear();
    }

    public boolean containsKey(Object key)
    {
        return values.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        return values.containsValue(value);
    }

    public Set<java.util.Map.Entry<String, IMsmsParameterValue>> entrySet()
    {
        return values.entrySet();
    }

    public IMsmsParameterValue get(Object key)
    {
        return values.get(key);
    }
    
    /**
     * Each dot-separated segment names a key and may carry an index. A string value ends the walk
     * and is returned. A collection value moves the walk into the map at that index, which is 0
     * when no index is given. Example: "order[1].name" takes the second map in the "order"
     * collection and returns its "name" string. A missing key returns null, and a path that ends
     * on a collection also returns null.
     */
    public String getStringByPath(String path)
    {
        String[] keys = path.split("\\.");
        // The walk starts at this object, so the first lookup goes through get on the backing map.
        Map<String, IMsmsParameterValue> currentMap = this;
        for(String key : keys)
        {
            Pair<String,Integer> keyWithIndex = removeBrackets(key);
            IMsmsParameterValue parameterValue = currentMap.get(keyWithIndex.left);
            if(parameterValue instanceof MsmsStringValue)
            {
                return parameterValue.getValue().toString();
            }
            if(parameterValue != null)
            {
                // Any value that is not a string is cast to a collection here.
                Collection<Map<String, IMsmsParameterValue>> value = ((MsmsCollectionValue)parameterValue).getValue();
                int currentIndex = 0;
                currentMap = new HashMap<String, IMsmsParameterValue>(); // stays empty for an index past the end
                // Collection has no positional access, so the loop counts through iteration order
                // up to the wanted index.
                for(Map<String, IMsmsParameterValue> map : value)
                {
                    if(currentIndex == keyWithIndex.right.intValue())
                    {
                        currentMap = map;
                        break;
                    }
                    
                    currentIndex++;
                }
            }
            else
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Splits a key such as "item[3]" into ("item", 3). Without a '[' followed by a ']', the whole
     * key comes back with index 0. Text after the ']' is ignored.
     */
    private Pair<String,Integer> removeBrackets(String key)
    {
        String keyWithoutBrackets;
        Pair<String,Integer> keyWithIndex = new Pair<String,Integer>(key,0);
        int bracketStart = key.indexOf('[');
        if(bracketStart != -1)
        {
            int bracketEnd = key.indexOf(']', bracketStart);
            if(bracketEnd != -1)
            {
                try 
                {
                    keyWithoutBrackets = key.substring(0, bracketStart);
                    int index = Integer.parseInt(key.substring(bracketStart+1, bracketEnd));
                    keyWithIndex.left = keyWithoutBrackets;
                    // The left part is assigned only after parseInt succeeds. So "item[x]" logs
                    // the parse error and returns ("item[x]", 0), and that key then usually finds
                    // nothing.
                    keyWithIndex.right = index;
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
            
        }
        return keyWithIndex;
    }

    public boolean isEmpty()
    {
        return values.isEmpty();
    }

    public Set<String> keySet()
    {
        return values.keySet();
    }

    public IMsmsParameterValue remove(Object key)
    {
        return values.remove(key);
    }

    public int size()
    {
        return values.size();
    }

    public Collection<IMsmsParameterValue> values()
    {
        return values.values();
    }

    public String getErrorCode()
    {
        return error.getCode();
    }

    public int getStatus()
    {
        return error.getStatus();
    }

    public String getStatusStr()
    {
        return error.getStatus_str();
    }

    /**
     * Overwrites all three status fields at once.
     */
    public void addStatusContent(String code, int status, String status_str)
    {
        error.setCode(code);
        error.setStatus(status);
        error.setStatus_str(status_str);
    }

    /**
     * Status fields are read from the command element first. The return element then replaces the
     * whole values map. The change index and session id are copied in last, so the replacement
     * cannot wipe them out.
     */
    public void setContent(Document document) throws MsmsException
    {

        // Reading the command Element
        Object commandElement = XMLMachine.getCommandElement(document);

        // Extracting the error code
        this.addStatusContent(XMLMachine.getXMLcode(commandElement), XMLMachine
                .getXMLrc(commandElement), XMLMachine.getXMLmsg(commandElement));

        if (log.isDebugEnabled())
        {
            log.debug("error code: " + XMLMachine.getXMLrc(commandElement));
        }

        // Extracting the returned objects
        Object returnElement = XMLMachine.getReturnElement(document);
        if (returnElement != null)
        {
            values = getReturnElementAsMap(returnElement);
        }
        this.setLastChangeIndex(document);
        this.setMachineSessionId(document);
    }

    @Override
    public String toString()
    {
        return "MishmashResponse: error: " + error.toString() + System.getProperty("line.separator")
                + values.toString();
    }

    /**
     * Returns -1 when the entry is missing or its text is not a number. The value is cast to
     * String, so it must hold a string.
     */
    public long getLastChangeIndex()
    {
        long lastChangeIndex = -1;
        try
        {
            IMsmsParameterValue v = values.get("last_change_index");
            if (v != null) lastChangeIndex = Long.valueOf((String) v.getValue());

        }
        catch (NumberFormatException e)
        {
        }

        return lastChangeIndex;
    }

    public String getSessionId()
    {
        IMsmsParameterValue v = values.get("changes_session_id");
        if (v == null) return null;
        return (String) v.getValue();
    }

    /**
     * Uses the same key that setLastChangeIndex(Document) and getLastChangeIndex use.
     */
    public void setLastChangeIndex(String lastChangeIndex)
    {
        values.put("last_change_index", new MsmsStringValue(lastChangeIndex));
    }

    /**
     * Uses the same key that getSessionId reads.
     */
    public void setMachineSessionId(String machineSessionId)
    {
        values.put("changes_session_id", new MsmsStringValue(machineSessionId));
    }

    /**
     * The path is evaluated twice, once to test it and once to read it. Nothing is written when
     * the attribute is absent, so an earlier value stays.
     */
    public void setLastChangeIndex(Document document) throws MsmsException
    {
        if (XMLHandler.getValueAtPath(
                "/command/administrator/command/last_change_index/@value", document) != null)
        {
            values.put("last_change_index", new MsmsStringValue(XMLHandler.getValueAtPath(
                    "/command/administrator/command/last_change_index/@value", document)));
        }
    }

    public void setMachineSessionId(Document document) throws MsmsException
    {
        if (XMLHandler.getValueAtPath(
                "/command/administrator/command/changes_session_id/@value", document) != null)
        {
            values.put("changes_session_id", new MsmsStringValue(XMLHandler.getValueAtPath(
                    "/command/administrator/command/changes_session_id/@value", document)));
        }
    }

    public IMsmsParameterValue put(String key, IMsmsParameterValue value)
    {
        return values.put(key, value);
    }

    public void putAll(Map<? extends String, ? extends IMsmsParameterValue> m)
    {
        values.putAll(m);
    }

    /**
     * Wraps each plain string in a string value, overwriting any existing keys.
     */
    protected void put(Map<String, String> m)
    {
        for (Entry<String, String> entry : m.entrySet())
        {
            values.put(entry.getKey(),new MsmsStringValue(entry.getValue()));
            
        }
    }
    /**
     * When a type is given, every object map goes into one new collection stored under that type,
     * replacing any earlier entry. When it is null, each entry's key is turned into an object type
     * and maps are grouped by that type, appending to collections that already exist.
     */
    public void setContent(Map<String, Map<String, IMsmsParameterValue>> map, String dbObjectType)
    {

        long time = System.currentTimeMillis();
        if (dbObjectType != null)
        {
            MsmsCollectionValue msmsCollectionValue = new MsmsCollectionValue();
            for (Entry<String, Map<String, IMsmsParameterValue>> entry : map.entrySet())
            {
                msmsCollectionValue.addObjectMap(entry.getValue());
            }
            values.put(dbObjectType, msmsCollectionValue);

        }
        else
        {
            for (Entry<String, Map<String, IMsmsParameterValue>> entry : map.entrySet())
            {
                String subObjectType = ParsingUtils.getObjectTypeFromObjectName(entry.getKey());
                // The cast below assumes any existing entry under this type is a collection.
                if (values.containsKey(subObjectType))
                {
                    ((MsmsCollectionValue) values.get(subObjectType)).addObjectMap(entry.getValue());
                }
                else
                {
                    MsmsCollectionValue msmsCollectionValue = new MsmsCollectionValue();
                    values.put(subObjectType, msmsCollectionValue);
                    ((MsmsCollectionValue) values.get(subObjectType)).addObjectMap(entry
                            .getValue());
                }
            }
        }
        if (log.isDebugEnabled()) log.debug("setContent of |" + dbObjectType + "| took "
                + (System.currentTimeMillis() - time));

    }

    /**
     * Each direct child of the return element becomes an entry named after the element. Repeated
     * names accumulate into one collection through addObjectToMap.
     */
    private Map<String, IMsmsParameterValue> getReturnElementAsMap(Object refNode)
    {
        HashMap<String, IMsmsParameterValue> objectsMap = new HashMap<String, IMsmsParameterValue>();
        List<Element> innerElementsList = XMLMachine.getXmlparser()
                .getAllSonElements(refNode);
        for (Element objectElement : innerElementsList)
        {
            addObjectToMap(objectsMap, objectElement.getName(), getNodeMsmsValue(objectElement));
        }
        return objectsMap;
    }

    /**
     * Returns a String or a Map, and addObjectToMap chooses by that type. An element whose only
     * attribute is "value" yields that text, and any children are ignored because this test comes
     * first. An element with no children yields a map of its attributes. Otherwise the children
     * are converted recursively, and the element's own id attribute is added afterwards.
     */
    private Object getNodeMsmsValue(Element currentNode)
    {
        List<Element> childrenNodes = XMLMachine.getXmlparser().getAllSonElements(currentNode);
        if (isSimpleLeafNode(currentNode))
        {
            return XMLMachine.getXmlparser().getElementAttributeValue(currentNode, "value");
        }
        Map<String, IMsmsParameterValue> mapChildrenValues = new HashMap<String, IMsmsParameterValue>();
        if(isLeafNode(currentNode))
        {
            Map<String, String> attributes = XMLMachine.getXmlparser().getElementAttributes(currentNode);
            for (Entry<String, String> attribute : attributes.entrySet())
            {
                mapChildrenValues.put(attribute.getKey(), new MsmsStringValue(attribute.getValue()));
            }
        }
        else
        {
            for (Element element : childrenNodes)
            {
                addObjectToMap(mapChildrenValues, element.getName(), getNodeMsmsValue(element));
            }
            // Running after the children means an id attribute on this element overwrites an "id"
            // taken from an inner id element, while msms_backup_id_attr keeps the inner one.
            addIdAttributeAsEntry(mapChildrenValues, currentNode);
        }

        return mapChildrenValues;
    }

    /**
     * A string value overwrites any earlier value under the key. A map value is appended to the
     * collection under the key, and the collection is created on first use.
     */
    private void addObjectToMap(Map<String, IMsmsParameterValue> objects, String key, Object val)
    {
        if (val.getClass() == String.class)
        {
            objects.put(key, new MsmsStringValue((String)val));
            backupIdInnerElement(objects, key, (String) val);
        }
        else if (objects.containsKey(key))
        {
            MsmsCollectionValue msmsValue = (MsmsCollectionValue) objects
                    .get(key);
            msmsValue.getValue().add((Map<String, IMsmsParameterValue>) val);

        }
        else
        {
            MsmsCollectionValue msmsValue = new MsmsCollectionValue();
            msmsValue.addObjectMap((Map<String, IMsmsParameterValue>) val);
            objects.put(key, msmsValue);
        }

    }

    /**
     * An inner element named "id" is also saved under msms_backup_id_attr, so its value survives
     * if the parent's id attribute later takes the "id" key.
     */
    private void backupIdInnerElement(Map<String, IMsmsParameterValue> objects, String key,
            String val)
    {
        if (key.equals("id"))
        {
            objects.put("msms_backup_id_attr", new MsmsStringValue(val));
        }
    }

    private void addIdAttributeAsEntry(Map<String, IMsmsParameterValue> objects, Element currentNode)
    {
        String id = XMLMachine.getXmlparser().getElementAttributeValue(currentNode, "id");
        if (id != null)
        {
            objects.put("id", new MsmsStringValue(id));
        }
    }

    /**
     * True only for exactly one attribute, named "value". An element with "value" plus any other
     * attribute is treated as an object.
     */
    private boolean isSimpleLeafNode(Element currentNode)
    {
        Map<String, String> mapAttributes = XMLMachine.getXmlparser().getElementAttributes(
                currentNode);
        if (mapAttributes.size() == 1 && mapAttributes.containsKey("value"))
        {
            return true;
        }
        return false;
    }
    private boolean isLeafNode(Element currentNode)
    {
        if (XMLMachine.getXmlparser().getAllSonElements(
                currentNode).size() == 0)
        {
            return true;
        }
        return false;
    }


    public void addGeneralData(Map<String, String> m)
    {
        put(m);

    }

    /**
     * Equality and hashCode use only the error and the values map. The compression flag is
     * ignored.
     */
    public boolean equals(Object obj)
    {
        if(obj == null || !(obj instanceof MishmashMapResponse))
        {
            return false;
        }
        
        return (error.equals(((MishmashMapResponse)obj).error)) && (values.equals(((MishmashMapResponse)obj).values));
    }

    public int hashCode()
    {
        return error.hashCode() ^ values.hashCode();
    }
    
    
    /**
     * The stored value is cast to String.
     */
    public String getUserToken()
    {
    	if(get(USER_TOKEN) == null)
    		return null;
    	return (String) get(USER_TOKEN).getValue();
    }
 
	/**
	 * Writes the error through its own writeExternal and then the map as one object, the order
	 * decode reads. The flush before toByteArray pushes buffered stream data into the byte array.
	 */
	private byte[] encode () throws IOException
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(byteOut); 
		error.writeExternal(oos);
		
		oos.writeObject(values);
		
		oos.flush();
		byte[] ret = byteOut.toByteArray();
		
		oos.close();
		byteOut.close();
		return ret;
	}
	
	/**
	 * Reads into the existing error object, so error must be non-null, and then replaces the
	 * values map.
	 */
	private void decode(byte[] data) throws IOException, ClassNotFoundException
	{
		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		ObjectInputStream objectIn = new ObjectInputStream(byteIn);
		error.readExternal(objectIn);
		
		values = (Map<String, IMsmsParameterValue>)objectIn.readObject();
		
		objectIn.close();
		byteIn.close();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// The flag goes out as a boxed Boolean through writeObject, matching the cast in
		// readExternal.
		out.writeObject(isCompress);
		if (!isCompress)
		{
			error.writeExternal(out);
			out.writeObject(values);
			return;
		}
		
		byte[] encodedObject = encode();
		// The compressed payload is a complete nested serialization stream built by encode.
		byte[] compressedObject = CompressionUtils.compress(encodedObject);
		out.writeObject(compressedObject);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		isCompress = (Boolean)in.readObject();
		// Serialization calls the public no-arg constructor first, so error already exists when
		// the uncompressed branch reads into it.
		if (!isCompress)
		{
			error.readExternal(in);
			values =  (Map<String, IMsmsParameterValue>)in.readObject();
			return;
		}
		
		byte[] compressedObject = (byte[])in.readObject();
		byte[] encodedObject = null;
		
		try
		{
			encodedObject = CompressionUtils.uncompress(compressedObject);
		}
		catch (DataFormatException e) 
		{
			log.error("Failed to uncompress data.", e);
			// DataFormatException is turned into IOException because readExternal may only throw
			// IOException or ClassNotFoundException. The cause is logged but not attached.
			throw new IOException("Failed to decompress data.");
		}
		
		decode(encodedObject);
	}

    /**
     * Status 0 alone counts as success.
     */
    public boolean isSuccess() {
        return getStatus() == 0;
    }

}
