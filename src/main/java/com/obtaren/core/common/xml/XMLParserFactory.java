/*
 * Maps a parser kind to a new XMLParser, making one per call so that no parser instance is shared
 * between callers.
 */
package com.obtaren.core.common.xml;

import com.obtaren.core.common.Constants;

/**
 * Gives XML parsers by kind. Only Constants.XML_JDOM (1) exists.
 */
public class XMLParserFactory {

    private XMLParserFactory() {
    }

    /**
     * A new parser on each call, since a parser must not be shared between threads.
     * @return null for an unknown kind
     */
    public static XMLParser getXMLParser(int type) {
        if (type == Constants.XML_JDOM) {
            return new XMLParser();
        }
        // Callers must check for null, since any other kind gives no parser.
        return null;
    }
}
