package com.obtaren.msms.flatclient;

/**
 * The object handler an event comes from.
 */
public interface IElementHandler
{
    /**
     * Keeps, at the given level of an object (the object element is level 0), only the named
     * elements; null keeps all.
     */
    void updateRequiredFields(int level, String[] fields);
}
