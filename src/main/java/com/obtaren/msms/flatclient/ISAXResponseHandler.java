/*
 * Lets the caller shape the flat maps SAXFlatClient builds: it chooses the key parts and object
 * ids and collects each finished object.
 */
package com.obtaren.msms.flatclient;

import java.util.Map;

/**
 * Names the entries and objects SAXFlatClient builds from a reply, and receives the objects.
 */
public interface ISAXResponseHandler
{
    /**
     * The part of an entry's key one element adds; an entry's key joins the parts from the object
     * element (level 0) down to the element holding the value.
     */
    String getKey(String elementName, String idAtt, String valueAtt, int level);

    /**
     * The key of the entry whose value names the object, or null to name it by getObjectId.
     */
    String getKeyForObjectId();

    /**
     * Called for every object when it starts, even when getKeyForObjectId later names it.
     */
    String getObjectId(String elementName, String idAtt, String valueAtt);

    void addObject(String objectId, Map<String, String> values);
}
