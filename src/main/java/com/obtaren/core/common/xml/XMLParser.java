/*
 * Wraps one JDOM SAXBuilder. The getXMLDoc methods turn a file or a reader into a Document and
 * give null on any failure. Navigation starts at getAllRootElements or getFirstRootElements, which
 * accept a Document or an Element. It goes on through the child and attribute getters, each taking
 * the previous result as an Object and casting it to Element. A missing element anywhere in a
 * chain therefore ends as null, not an exception.
 */
package com.obtaren.core.common.xml;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads XML into JDOM documents and walks them. Documents and elements are passed as Object; an
 * element argument that is null gives null (or an empty list), so lookups can be chained. Not
 * thread safe: use one parser per thread.
 */
public class XMLParser {

    private static final Logger log = Logger.getLogger(XMLParser.class);

    /**
     * Reused for every parse by this instance, which is why one parser must not be shared between
     * threads.
     */
    private final SAXBuilder builder = new SAXBuilder();

    /**
     * Package private, so parsers are made only by classes of this package, such as
     * XMLParserFactory.
     */
    XMLParser() {
        // external entities are not read
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * @param logErrors whether a file that cannot be read or parsed is logged as an error (otherwise
     *            at debug level)
     * @return the document, or null when the file cannot be read or parsed
     */
    public Document getXMLDoc(String fileName, boolean logErrors) {
        try {
            // Any failure, a missing file as well as bad XML, lands in the catch. The
            // debug-enabled check avoids building the message when debug output is off.
            return builder.build(new File(fileName));
        } catch (Exception e) {
            if (logErrors) {
                log.error("Couldn't parse XML file " + fileName + ". Error: " + e.getMessage());
            } else if (log.isDebugEnabled()) {
                log.debug("Couldn't parse XML file " + fileName + ". Error: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * @return the document, or null when the text is not well-formed XML (logged)
     */
    public Document getXMLDoc(Reader reader) {
        try {
            // Failures here are always logged at error level; this variant has no debug option.
            return builder.build(reader);
        } catch (Exception e) {
            log.error("Couldn't parse XML. Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The children named name of the root element of doc (doc may also be an element, which then
     * counts as the root).
     */
    public List<Element> getAllRootElements(Object doc, String name) {
        return getAllSonElements(getRoot(doc), name);
    }

    /**
     * The first child named name of the root element of doc, or null.
     */
    public Object getFirstRootElements(Object doc, String name) {
        return getFirstChildElement(getRoot(doc), name);
    }

    public Object getFirstChildElement(Object element, String name) {
        if (element == null) {
            return null;
        }
        // getChild gives only the first matching child, and matches only children in no namespace.
        return ((Element) element).getChild(name);
    }

    @SuppressWarnings("unchecked")
    public List<Element> getAllSonElements(Object element) {
        if (element == null) {
            return Collections.emptyList();
        }
        // Copied into a new list, so the caller can change the result without touching the
        // document's own child list. An argument that is not an Element throws ClassCastException.
        return new ArrayList<Element>(((Element) element).getChildren());
    }

    @SuppressWarnings("unchecked")
    public List<Element> getAllSonElements(Object element, String name) {
        if (element == null) {
            return Collections.emptyList();
        }
        // The same copy as above, holding only the children of that name.
        return new ArrayList<Element>(((Element) element).getChildren(name));
    }

    /**
     * The "value" attribute of the first child named son, or null when there is no such child.
     */
    public String getElementSonValueAtt(Object element, String son) {
        // Chains two null-tolerant getters. For <a><size value="3"/></a> and son "size" it gives
        // "3"; with no size child the first call gives null, and so does the second.
        return getElementAttributeValue(getFirstChildElement(element, son), "value");
    }

    public String getElementAttributeValue(Object element, String attribute) {
        if (element == null) {
            return null;
        }
        // Also null when the element lacks the attribute.
        return ((Element) element).getAttributeValue(attribute);
    }

    /**
     * The attributes of the element by name, in document order.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getElementAttributes(Object element) {
        // A LinkedHashMap keeps document order. A null element gives an empty map, never null.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        if (element != null) {
            for (Attribute attribute : (List<Attribute>) ((Element) element).getAttributes()) {
                attributes.put(attribute.getName(), attribute.getValue());
            }
        }
        return attributes;
    }

    public String getElementName(Object element) {
        if (element == null) {
            return null;
        }
        return ((Element) element).getName();
    }

    private Element getRoot(Object doc) {
        // A Document gives its root element. Anything else is cast, so an Element serves as the
        // root itself, null stays null, and any other type throws ClassCastException.
        if (doc instanceof Document) {
            return ((Document) doc).getRootElement();
        }
        return (Element) doc;
    }
}
