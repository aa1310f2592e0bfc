/*
 * Checks that the SAX handler builds the same MishmashMapResponse that setContent builds from a
 * JDOM document of the same reply. It also checks lookups by path, Java serialization round trips
 * of the responses sent to clients, and the static compression flag. Finally it checks that
 * collection values compare and hash alike regardless of insertion order.
 */
package com.obtaren.msms;

import static com.obtaren.core.communication.Replies.in;
import static com.obtaren.core.communication.Replies.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.common.Constants;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.common.xml.XMLParserFactory;
import com.obtaren.core.communication.ResponseErrors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.junit.jupiter.api.Test;

/**
 * MishmashMapResponseSAXHandler against MishmashMapResponse.setContent(Document), and the compressed
 * Externalizable round trips of the responses sent to clients.
 */
class MishmashResponsesTest {

    /**
     * The sample covers repeated children (two mirror elements in one volume), an element holding
     * only attributes (lock), a volume with both an id attribute and an id child, an empty
     * element, and a second object type (pool).
     */
    private static final String LIST = "<volume id=\"1\"><name value=\"v1\"/><size value=\"10\"/>"
            + "<mirror><target value=\"t\"/></mirror><mirror><target value=\"u\"/></mirror><lock a=\"1\" b=\"2\"/></volume>"
            + "<volume id=\"2\"><id value=\"inner\"/><name value=\"v2\"/><empty/></volume><pool><name value=\"p\"/></pool>";

    /**
     * Goes through real serialized bytes, so the types' own write and read logic runs both ways.
     */
    private static <T> T roundTrip(T o) throws Exception {
        return read(written(o));
    }

    private static byte[] written(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    /**
     * The caller chooses T; a wrong choice fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T read(byte[] bytes) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        }
    }

    @Test
    void saxHandlerGivesWhatSetContentGives() throws Exception {
        String reply = ok(LIST, "last_change_index", "5", "changes_session_id", "s9");
        MishmashMapResponseSAXHandler h = new MishmashMapResponseSAXHandler(false, false);
        h.init();
        assertEquals(ResponseErrors.OK, h.handleResponse(in(reply)));

        MishmashMapResponse fromDocument = new MishmashMapResponse();
        Document doc = XMLParserFactory.getXMLParser(Constants.XML_JDOM).getXMLDoc(new StringReader(reply));
        fromDocument.setContent(doc);
        assertEquals(fromDocument, h.getMishmashResponse());
        // Path indices count from 0, so volume[1] is the second volume. The value of its id child,
        // "inner", is found under msms_backup_id_attr.
        assertEquals("inner", h.getMishmashResponse().getStringByPath("volume[1].msms_backup_id_attr"));
        // a missing part or an index past the end finds nothing, not a value of the level above
        assertNull(h.getMishmashResponse().getStringByPath("missing.last_change_index"));
        assertNull(h.getMishmashResponse().getStringByPath("volume[5].last_change_index"));
        // The "5" passed to ok as last_change_index comes back as the number 5.
        assertEquals(5, h.getMishmashResponse().getLastChangeIndex());

        MishmashMapResponse back = roundTrip(h.getMishmashResponse());
        assertEquals(fromDocument, back);
        // volume[0].mirror[1] is the second mirror of the first volume, whose target is "u". So
        // repeated children keep their order through the round trip.
        assertEquals("u", back.getStringByPath("volume[0].mirror[1].target"));
    }

    @Test
    void changesAndRmiResponsesSurviveCompressedRoundTrips() throws Exception {
        MishmashChangesGetResponse changes = new MishmashChangesGetResponse();
        changes.setError("SUCCESS", 0, "ok");
        changes.setLastChangeIndex(12);
        changes.setMachineSessionId("s1");
        Map<String, String> data = new HashMap<>(Map.of("name", "v1"));
        changes.addChange(new ChangeObject(12, "ELEMENT_ADDED", "volume", "v1", data, true));
        MishmashChangesGetResponse back = roundTrip(changes);
        assertEquals(changes.getError(), back.getError());
        assertEquals(12, back.getLastChangeIndex());
        assertEquals("s1", back.getMachineSessionId());
        ChangeObject c = back.getChangeObjects().get(0);
        // A single list compare checks all six fields at once. The index is written as 12L because
        // getChangeIndex is compared as a Long, and an Integer 12 would not be equal to it.
        assertEquals(List.of(12L, "ELEMENT_ADDED", "volume", "v1", data, true),
                List.of(c.getChangeIndex(), c.getChangeType(), c.getObjectType(), c.getObjectID(), c.getData(), c.isDomainChange()));

        MishmashMapResponse inner = new MishmashMapResponse();
        // Holds only a status with a code, and no return data.
        inner.addStatusContent("VOLUME_BAD_NAME", 4, "bad");
        MishmashRmiResponse<MishmashMapResponse> rmi = roundTrip(new MishmashRmiResponse<>(inner));
        assertEquals(inner, rmi.getInnerData());

        // an uncompressed response read here leaves this process compressing
        MishmashRmiResponse.isCompressEnabled = false;
        // Written while compression is off.
        byte[] plain = written(new MishmashRmiResponse<>(inner));
        MishmashRmiResponse.isCompressEnabled = true;
        assertEquals(inner, MishmashResponsesTest.<MishmashRmiResponse<MishmashMapResponse>>read(plain).getInnerData());
        // isCompressEnabled is static and shared by the whole process. Reading an uncompressed
        // response must not turn it off, and this test leaves it true.
        assertTrue(MishmashRmiResponse.isCompressEnabled);
    }

    @Test
    void collectionsInAnotherOrderAreEqualAndHashAlike() {
        // Two single-entry maps that differ only in their value.
        Map<String, IMsmsParameterValue> a = Map.of("name", new MsmsStringValue("a"));
        Map<String, IMsmsParameterValue> b = Map.of("name", new MsmsStringValue("b"));
        MsmsCollectionValue ab = new MsmsCollectionValue();
        ab.add(a);
        ab.add(b);
        MsmsCollectionValue ba = new MsmsCollectionValue();
        ba.add(b);
        ba.add(a);
        assertEquals(ab, ba);
        // Hashes are checked as well, because hash-based collections need equal objects to hash
        // alike; adding in the order ab or ba must give the same hash.
        assertEquals(ab.hashCode(), ba.hashCode());
    }
}
