/*
 * Turns one XML command reply into header values and flat key/value objects in a single SAX pass.
 * ReplyReader tracks the elements outside return and passes header values on, then hands every
 * element inside return to ReturnReader, which keeps a stack of Frames and builds ObjectStates
 * through the registered ObjectHandlers. Handlers are registered with init, addObjectHandlers and
 * addRequiredFields before parse; parse resets the per-run counters that getParserInfo reports. A
 * compressed child of return is unpacked and fed through the same ReturnReader, as if its content
 * stood in its place.
 */
package com.obtaren.msms.flatclient;

import com.obtaren.core.common.util.CompressionUtils;
import com.obtaren.msms.BaseResponseHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Walks one command reply with the JDK's SAX parser. The header values of the inner command and the
 * aserver statuses go to the response handler's setters (when it is a BaseResponseHandler); the
 * content of return is read by the object handlers:
 * <ul>
 * <li>SINGLE: the return element is one object;</li>
 * <li>MULTI: each child of return with the object name (every child when it is null) is an object;</li>
 * <li>OLD: each child of return is an object {name: its element name, value: its value};</li>
 * <li>CHANGES_GET: as MULTI, and the event handler sees the object's elements too;</li>
 * <li>DELEGATE: only the event handler sees the elements.</li>
 * </ul>
 * An object is a flat map: each element with a value attribute adds one entry, keyed by the joined
 * getKey parts from the object element (level 0) down to it.
 */
public class SAXFlatClient
{
    private static final Logger log = Logger.getLogger(SAXFlatClient.class);

    public enum OBJECT_HANDLER_TYPE
    {
        SINGLE, MULTI, OLD, DELEGATE, CHANGES_GET
    }

    private final boolean isRemoteTarget;
    /**
     * Only when set is a compressed child of return unpacked; otherwise it is read like any other
     * child.
     */
    private final boolean isCompress;
    /**
     * Order matters: for each child of return the first handler that takes it wins, and begin uses
     * only the first SINGLE handler.
     */
    private final List<ObjectHandler> handlers = new ArrayList<ObjectHandler>();

    /**
     * These four fields belong to the instance and are reset by each parse, so overlapping parse
     * calls on one instance would mix them.
     */
    private int elementCount = 0;
    private int objectCount = 0;
    private String lastElement = null;
    private String failure = null;

    public SAXFlatClient(boolean isRemoteTarget, boolean isCompress)
    {
        this.isRemoteTarget = isRemoteTarget;
        this.isCompress = isCompress;
    }

    /**
     * Drops every object handler.
     */
    public boolean init()
    {
        handlers.clear();
        return true;
    }

    public boolean init(OBJECT_HANDLER_TYPE type, String objectName, String[] requiredFields,
            ISAXEventHandler eventHandler)
    {
        init();
        return addObjectHandlers(type, objectName, requiredFields, eventHandler);
    }

    /**
     * Adds an object handler; requiredFields apply at level 1. False for no type, or DELEGATE
     * without an event handler.
     */
    public boolean addObjectHandlers(OBJECT_HANDLER_TYPE type, String objectName,
            String[] requiredFields, ISAXEventHandler eventHandler)
    {
        // Other types accept a null event handler and then simply get no events.
        if (type == null || (type == OBJECT_HANDLER_TYPE.DELEGATE && eventHandler == null))
        {
            return false;
        }
        ObjectHandler h = new ObjectHandler(type, objectName, eventHandler);
        // Level 1 means the direct children of the object element, whatever level the object sits
        // at in the reply; a null array leaves every child required.
        h.updateRequiredFields(1, requiredFields);
        handlers.add(h);
        return true;
    }

    /**
     * Sets the required fields of the last added object handler at a level (null keeps all).
     */
    public void addRequiredFields(int level, String[] fields)
    {
        if (!handlers.isEmpty())
        {
            handlers.get(handlers.size() - 1).updateRequiredFields(level, fields);
        }
    }

    /**
     * @return false when the reply is not valid XML (or its compressed content cannot be read)
     */
    public boolean parse(Reader reader, ISAXResponseHandler handler)
    {
        elementCount = 0;
        objectCount = 0;
        lastElement = null;
        failure = null;
        try
        {
            newParser().parse(new InputSource(reader), new ReplyReader(handler));
            return true;
        }
        catch (SAXException | IOException | ParserConfigurationException e)
        {
            // Only these three are caught; any other exception, such as a runtime exception from a
            // handler callback, leaves parse.
            failure = e.toString();
            log.error("Failed to parse reply: " + getParserInfo());
            return false;
        }
    }

    public String getParserInfo()
    {
        return "SAXFlatClient: elements=" + elementCount + ", objects=" + objectCount
                + ", last element=" + lastElement + (failure != null ? ", error=" + failure : "");
    }

    private static SAXParser newParser() throws ParserConfigurationException, SAXException
    {
        // Each parse gets a new factory and parser; the default factory is not namespace-aware, so
        // element names are read from qName.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With this feature the parser rejects any DOCTYPE declaration, so a reply that carries
        // one fails and parse returns false; a parser that does not know the feature fails here in
        // the same way.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newSAXParser();
    }

    private static Map<String, String> toMap(Attributes atts)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < atts.getLength(); i++)
        {
            map.put(atts.getQName(i), atts.getValue(i));
        }
        return map;
    }

    // ----------------- internal classes ------------------------------------------- //

    private static class ObjectHandler implements IElementHandler
    {
        final OBJECT_HANDLER_TYPE type;
        final String objectName;
        final ISAXEventHandler eventHandler;
        final Map<Integer, Set<String>> requiredFields = new HashMap<Integer, Set<String>>();

        ObjectHandler(OBJECT_HANDLER_TYPE type, String objectName, ISAXEventHandler eventHandler)
        {
            this.type = type;
            this.objectName = objectName;
            this.eventHandler = eventHandler;
        }

        public void updateRequiredFields(int level, String[] fields)
        {
            if (fields == null)
            {
                requiredFields.remove(level);
            }
            else
            {
                requiredFields.put(level, new HashSet<String>(Arrays.asList(fields)));
            }
        }

        boolean isRequired(int level, String elementName)
        {
            Set<String> fields = requiredFields.get(level);
            // Example: with fields {port} at level 1, a child named port is kept and one named
            // name is skipped, while level 2 has no set and keeps everything.
            return fields == null || fields.contains(elementName);
        }

        /** Whether a child of return with this name is read by this handler (OLD reads every child). */
        boolean takes(String elementName)
        {
            return type != OBJECT_HANDLER_TYPE.SINGLE && (type == OBJECT_HANDLER_TYPE.OLD
                    || objectName == null || objectName.equals(elementName));
        }
    }

    /** One object being built. */
    private static class ObjectState
    {
        final ObjectHandler handler;
        /**
         * 0 for a SINGLE object, whose element is return, and 1 for the others; an element's
         * keyLevel is its level minus this.
         */
        final int level;
        final String id;
        /**
         * This is the map handed to addObject and shown to the event handler while it grows; a
         * later element with the same key overwrites the earlier value.
         */
        final Map<String, String> entries = new HashMap<String, String>();
        /**
         * Set when an event handler rejects the object; its later elements are then skipped and
         * addObject leaves it out.
         */
        boolean dropped = false;

        ObjectState(ObjectHandler handler, int level, String id)
        {
            this.handler = handler;
            this.level = level;
            this.id = id;
        }
    }

    /** An open element below (or at) return. */
    private static class Frame
    {
        final String name;
        final int level;
        /**
         * Shared by every kept frame of the object's subtree, so all their values land in one map.
         */
        ObjectState object = null;
        boolean objectStart = false;
        /**
         * The joined getKey parts from the object element down to this one; children append their
         * own part to it.
         */
        String key = "";
        ObjectHandler delegate = null;
        ObjectHandler eventsTo = null;
        /**
         * A skipped frame makes its whole subtree skipped, because start checks the parent first.
         */
        boolean skip = false;

        Frame(String name, int level)
        {
            this.name = name;
            this.level = level;
        }
    }

    /**
     * Reads the whole reply: header values and aserver statuses, and hands the content of return to
     * the return reader.
     */
    private class ReplyReader extends DefaultHandler
    {
        private final ISAXResponseHandler handler;
        private final ReturnReader returnReader;
        /**
         * Holds only the open elements outside return; elements inside return are tracked by
         * ReturnReader's stack, and return itself is never added.
         */
        private final List<String> path = new ArrayList<String>();
        private boolean inReturn = false;

        ReplyReader(ISAXResponseHandler handler)
        {
            this.handler = handler;
            this.returnReader = new ReturnReader(handler);
        }

        private String ancestor(int up)
        {
            int i = path.size() - up;
            return i >= 0 ? path.get(i) : null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException
        {
            elementCount++;
            lastElement = qName;
            if (inReturn)
            {
                returnReader.start(qName, atts);
                return;
            }
            // Because path.add comes at the end of this method, ancestor(1) here is the parent of
            // the starting element: header elements sit below a command whose parent is
            // administrator, and a return anywhere else is not read as content.
            boolean inInnerCommand = "command".equals(ancestor(1)) && "administrator".equals(ancestor(2));
            if (inInnerCommand && "return".equals(qName))
            {
                inReturn = true;
                returnReader.begin(atts);
                return;
            }
            if (handler instanceof BaseResponseHandler)
            {
                BaseResponseHandler base = (BaseResponseHandler) handler;
                if (inInnerCommand && atts.getValue("value") != null)
                {
                    base.setValue(qName, atts.getValue("value"));
                }
                else if ("aserver".equals(qName) && path.size() == 1)
                {
                    // An aserver element directly below the root element gives the reply's own
                    // status.
                    base.setValue(BaseResponseHandler.ASERVER_STATUS, atts.getValue("status"));
                }
                else if ("aserver".equals(qName) && isRemoteTarget && path.size() == 2
                        && "command".equals(ancestor(1)))
                {
                    // With a remote target, an aserver element below a command that is itself
                    // directly below the root gives the remote target's status.
                    base.setValue(BaseResponseHandler.REMOTE_ASERVER_STATUS, atts.getValue("status"));
                }
            }
            path.add(qName);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (inReturn)
            {
                // Only the return frame is left when return closes, because every inner start
                // pushed one frame that its end popped.
                if (returnReader.isAtReturn())
                {
                    returnReader.finish();
                    inReturn = false;
                }
                else
                {
                    returnReader.end();
                }
                return;
            }
            path.remove(path.size() - 1);
        }
    }

    /**
     * Reads the content of return (level 0) by the object handlers.
     */
    private class ReturnReader
    {
        private final ISAXResponseHandler handler;
        private final Deque<Frame> stack = new ArrayDeque<Frame>();

        ReturnReader(ISAXResponseHandler handler)
        {
            this.handler = handler;
        }

        boolean isAtReturn()
        {
            return stack.size() == 1;
        }

        void begin(Attributes atts)
        {
            stack.clear();
            Frame f = new Frame("return", 0);
            for (ObjectHandler h : handlers)
            {
                // Only the first SINGLE handler builds an object from return; any further SINGLE
                // handlers are ignored for it.
                if (h.type == OBJECT_HANDLER_TYPE.SINGLE)
                {
                    String id = atts.getValue("id");
                    String value = atts.getValue("value");
                    f.object = new ObjectState(h, 0, handler.getObjectId("return", id, value));
                    f.objectStart = true;
                    f.key = handler.getKey("return", id, value, 0);
                    if (value != null)
                    {
                        f.object.entries.put(f.key, value);
                    }
                    break;
                }
            }
            stack.push(f);
        }

        void start(String name, Attributes atts) throws SAXException
        {
            // level is the depth below return: a child of return gets 1, because the return frame
            // is then the only one on the stack.
            Frame parent = stack.peek();
            int level = stack.size();
            Frame f = new Frame(name, level);
            String id = atts.getValue("id");
            String value = atts.getValue("value");

            // Branch order matters: a skipped parent wins over everything, and the compressed
            // check comes before the object branch, so it also applies inside a SINGLE object.
            if (parent.skip)
            {
                f.skip = true;
            }
            else if (isCompress && level == 1 && "compressed".equals(name) && value != null)
            {
                // Runs before this frame is pushed, so the unpacked elements see return as their
                // parent and are read at level 1 like direct children; the compressed element
                // itself is then skipped.
                readCompressed(value);
                f.skip = true;
            }
            else if (parent.object != null)
            {
                ObjectState o = parent.object;
                // Example: a MULTI object at level 1 with a child at level 2 gives keyLevel 1; for
                // a SINGLE object at level 0, a child of return has level 1 and also keyLevel 1.
                int keyLevel = level - o.level;
                // An OLD object takes only the name and value of its own element, so everything
                // below it is skipped.
                if (o.dropped || o.handler.type == OBJECT_HANDLER_TYPE.OLD
                        || !o.handler.isRequired(keyLevel, name))
                {
                    f.skip = true;
                }
                else
                {
                    f.object = o;
                    // Example: if getKey gives rule for the object element and /port for this
                    // child, the entry key is rule/port.
                    f.key = parent.key + handler.getKey(name, id, value, keyLevel);
                    // Taken before the put, so a later rejection removes the entry only when this
                    // element created it.
                    boolean added = value != null && !o.entries.containsKey(f.key);
                    if (value != null)
                    {
                        o.entries.put(f.key, value);
                    }
                    if (o.handler.eventHandler != null)
                    {
                        // The event handler sees the entries collected so far, this element's
                        // included, and the level below return rather than keyLevel.
                        if (o.handler.eventHandler.startElement(o.handler, level, name, o.entries))
                        {
                            f.eventsTo = o.handler;
                        }
                        else
                        {
                            if (o.handler.type == OBJECT_HANDLER_TYPE.CHANGES_GET)
                            {
                                // For CHANGES_GET a rejected element drops the whole object; for
                                // the other types only this element and its subtree are left out.
                                o.dropped = true;
                            }
                            else if (added)
                            {
                                o.entries.remove(f.key);
                            }
                            f.skip = true;
                        }
                    }
                }
            }
            else if (parent.delegate != null)
            {
                // Elements below an accepted DELEGATE element stay with the same handler and see
                // their own attributes.
                startDelegate(f, parent.delegate, atts);
            }
            else if (level == 1)
            {
                ObjectHandler h = null;
                // The first handler, in the order added, that takes the name reads the child; a
                // child that no handler takes is skipped with its subtree.
                for (ObjectHandler candidate : handlers)
                {
                    if (candidate.takes(name))
                    {
                        h = candidate;
                        break;
                    }
                }
                if (h == null)
                {
                    f.skip = true;
                }
                else if (h.type == OBJECT_HANDLER_TYPE.DELEGATE)
                {
                    startDelegate(f, h, atts);
                }
                else
                {
                    ObjectState o = new ObjectState(h, level, handler.getObjectId(name, id, value));
                    f.object = o;
                    f.objectStart = true;
                    if (h.type == OBJECT_HANDLER_TYPE.OLD)
                    {
                        // For OLD the key stays empty and the entries have fixed names: name holds
                        // the element name, and value its value attribute when there is one.
                        o.entries.put("name", name);
                        if (value != null)
                        {
                            o.entries.put("value", value);
                        }
                    }
                    else
                    {
                        f.key = handler.getKey(name, id, value, 0);
                        if (value != null)
                        {
                            o.entries.put(f.key, value);
                        }
                    }
                    // At the object's own element a rejection drops the object for every type, not
                    // only CHANGES_GET.
                    if (h.eventHandler != null)
                    {
                        if (h.eventHandler.startElement(h, level, name, o.entries))
                        {
                            f.eventsTo = h;
                        }
                        else
                        {
                            o.dropped = true;
                        }
                    }
                }
            }
            else
            {
                f.skip = true;
            }
            stack.push(f);
        }

        private void startDelegate(Frame f, ObjectHandler h, Attributes atts)
        {
            f.delegate = h;
            if (h.eventHandler.startElement(h, f.level, f.name, toMap(atts)))
            {
                f.eventsTo = h;
            }
            else
            {
                f.skip = true;
            }
        }

        void end()
        {
            Frame f = stack.pop();
            if (f.eventsTo != null)
            {
                // endElement fires only for frames whose startElement returned true, which keeps
                // the event handler's starts and ends paired; it runs before addObject, so the
                // object element's end comes before the object is handed over.
                f.eventsTo.eventHandler.endElement(f.eventsTo, f.level, f.name);
            }
            if (f.objectStart)
            {
                addObject(f.object);
            }
        }

        void finish()
        {
            // The return frame never gets events; only a SINGLE object started in begin is handed
            // over here.
            Frame f = stack.pop();
            if (f.objectStart)
            {
                addObject(f.object);
            }
        }

        private void addObject(ObjectState o)
        {
            if (o.dropped)
            {
                return;
            }
            String key = handler.getKeyForObjectId();
            // Example: if getKeyForObjectId gives name and the entries hold name=web, the object
            // id is web; without that entry the id from getObjectId is used.
            String id = (key != null && o.entries.containsKey(key)) ? o.entries.get(key) : o.id;
            handler.addObject(id, o.entries);
            objectCount++;
        }

        /**
         * The value is the base64 of zlib data holding the content of return; it is read here as
         * that content.
         */
        private void readCompressed(String value) throws SAXException
        {
            String content;
            try
            {
                // The MIME decoder accepts line breaks in the base64 text, and the unpacked bytes
                // are read as UTF-8.
                byte[] data = CompressionUtils.uncompress(Base64.getMimeDecoder().decode(value));
                content = new String(data, StandardCharsets.UTF_8);
            }
            catch (IllegalArgumentException | DataFormatException e)
            {
                // Becomes a SAXException, so the outer parse stops and parse returns false.
                throw new SAXException("Cannot read compressed return content: " + e, e);
            }
            try
            {
                // The wrapper element lets content with several top elements parse as one
                // document; depth keeps the wrapper itself away from start and end.
                newParser().parse(new InputSource(new StringReader("<compressed>" + content + "</compressed>")),
                        new DefaultHandler()
                        {
                            private int depth = 0;

                            @Override
                            public void startElement(String uri, String localName, String qName,
                                    Attributes atts) throws SAXException
                            {
                                if (depth++ > 0)
                                {
                                    elementCount++;
                                    lastElement = qName;
                                    start(qName, atts);
                                }
                            }

                            @Override
                            public void endElement(String uri, String localName, String qName)
                            {
                                if (--depth > 0)
                                {
                                    end();
                                }
                            }
                        });
            }
            catch (IOException | ParserConfigurationException e)
            {
                throw new SAXException("Cannot read compressed return content: " + e, e);
            }
        }
    }
}
