/*
 * Callback that SAXFlatClient gives the elements of DELEGATE subtrees and of objects whose handler
 * has an event handler, so it can accept or drop them as they arrive.
 */
package com.obtaren.msms.flatclient;

import java.util.Map;

/**
 * Sees the elements below a reply's return element; its children are at level 1.
 */
public interface ISAXEventHandler
{
    /**
     * @param atts the element's own attributes (DELEGATE), or the entries of the object it
     *            belongs to so far, its own included (object handlers)
     * @return false drops the element with everything below it; in CHANGES_GET, its whole object
     */
    boolean startElement(IElementHandler elementHandler, int level, String elementName,
            Map<String, String> atts);

    /**
     * Called only for elements whose startElement returned true.
     */
    void endElement(IElementHandler elementHandler, int level, String elementName);
}
