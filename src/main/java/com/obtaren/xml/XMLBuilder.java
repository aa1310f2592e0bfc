/*
 * Collects XML markup in one buffer: each call appends an empty element with its attributes, and
 * toString returns everything appended so far, in call order.
 */
package com.obtaren.xml;

import com.obtaren.core.common.util.Util;

/**
 * Builds XML text; toString gives what was built.
 */
public class XMLBuilder {

    private final StringBuilder xml = new StringBuilder();

    /**
     * Adds an empty element, &lt;name att0="value0" .../&gt;, with atts[i] set to values[i]
     * (escaped).
     */
    public void startAndCloseElement(String name, String[] atts, String[] values) {
        xml.append('<').append(name);
        // Attribute i takes values[i], so values needs at least atts.length entries. Only the
        // values go through the special-character conversion.
        for (int i = 0; i < atts.length; i++) {
            xml.append(' ').append(atts[i]).append("=\"")
                    .append(Util.convertStringToSupportXMLSpecialChars(values[i])).append('"');
        }
        xml.append("/>");
    }

    @Override
    public String toString() {
        return xml.toString();
    }
}
