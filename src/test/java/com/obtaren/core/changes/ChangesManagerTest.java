/*
 * Checks that ChangesManager parses a system's changes_get reply into ChangeObjects through both
 * its SAX path and its JDOM path. It also checks that the reply's last index and session id end up
 * on the system, and how SystemsChanges later answers a client from stored changes. ChangesManager
 * and SystemsChanges keep static and singleton state, so every test leaves that state reset for
 * the next one.
 */
package com.obtaren.core.changes;

import static com.obtaren.core.communication.Replies.ok;
import static com.obtaren.core.communication.Replies.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtaren.core.cmds.SimpleKeyBuilder;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.communication.Replies.TestSystem;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.IDBUtils;
import com.obtaren.core.state.VersionRange.VersionEnum;
import com.obtaren.msms.MishmashChangesGetResponse;
import com.obtaren.msms.MishmashMapResponse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * ChangesManager turning changes_get replies into ChangeObjects, and SystemsChanges keeping them
 * for clients.
 */
class ChangesManagerTest {

    /**
     * Builds one changes element whose id and change_index are both the given index. The
     * change_user element is written only when user is non-null, so a change can be made with no
     * user at all.
     */
    private static String change(long index, String context, String user, String elementId, String data) {
        return "<changes id=\"" + index + "\"><change_info><change_index value=\"" + index + "\"/>"
                + "<change_type value=\"ELEMENT_UPDATED\"/><context value=\"" + context + "\"/>"
                + (user != null ? "<change_user value=\"" + user + "\"/>" : "") + "</change_info>"
                + "<element_id value=\"" + elementId + "\"/><data>" + data + "</data></changes>";
    }

    /**
     * The three fixtures differ on purpose: 98 has no user and is not a volume, 99 is by "gui",
     * and 100 is by "other", which the version check at 11.4 rejects.
     */
    private static final String C98 = change(98, "system_status", null, "s", "<system_state value=\"on\"/>");
    private static final String C99 = change(99, "volume", "gui", "v1", "<name value=\"v1\"/><size value=\"20\"/>");
    private static final String C100 = change(100, "volume", "other", "v2", "<name value=\"v2\"/><size value=\"30\"/>");

    /**
     * Every fixture reply reports last index 100 and session s1. The next change is set to 97
     * after answer() and before the call, because the request sends that index.
     */
    private static SystemResponseData changesGet(TestSystem s, String changes) throws Exception {
        s.answer("changes_get", ok(changes, "last_change_index", "100", "changes_session_id", "s1"));
        s.setNextChange(97);
        return ChangesManager.getChangesAsResponseData(s);
    }

    /**
     * Reduces changes to their indexes, so order and filtering can be compared as one list.
     */
    private static List<Long> indexes(List<ChangeObject> changes) {
        return changes.stream().map(ChangeObject::getChangeIndex).collect(Collectors.toList());
    }

    /**
     * Clears the static builder, metadata and converter, the stored changes of sysA, and the
     * expectancy that one test sets to -1. The JDOM test depends on running with no key builder
     * set.
     */
    @AfterEach
    void reset() {
        ChangesManager.setSAXBaseKeyBuilder(null);
        ChangesManager.setDBMetadata(null);
        ChangesManager.setDBConverter(null);
        SystemsChanges.instance().clearSystem("sysA");
        SystemChanges.CHANGES_EXPECTENCY_IN_MILLIS = 10000;
    }

    @Test
    void saxChangesAreOrderedWithInfoAndData() throws Exception {
        // Setting a key builder makes getChangesAsResponseData parse with SAX.
        ChangesManager.setSAXBaseKeyBuilder(SimpleKeyBuilder.get());
        // Metadata is given only for the volume context, with "name" as its one field. C98's
        // system_status context gets null, so all of its data is kept (see the assertion on the
        // first change).
        ChangesManager.setDBMetadata(context -> "volume".equals(context) ? new String[] { "name" } : null);
        TestSystem s = new TestSystem();
        // The changes are given as 100, 98, 99 so the result must be sorted by index into 98, 99,
        // 100.
        SystemResponseData data = changesGet(s, C100 + C98 + C99);
        assertEquals("changes_get index=97", s.sent.get(0));
        assertEquals(List.of(98L, 99L, 100L), indexes(data.getChangeObjects()));
        ChangeObject c99 = data.getChangeObjects().get(1);
        assertEquals("volume", c99.getObjectType());
        assertEquals("ELEMENT_UPDATED", c99.getChangeType());
        assertEquals("v1", c99.getObjectID());
        assertEquals(Map.of("name", "v1"), c99.getData()); // required fields of the context's metadata
        assertEquals(Map.of("system_state", "on"), data.getChangeObjects().get(0).getData());
        // After the call, the next change index is 100, taken from last_change_index and no longer
        // the 97 sent, and the session id is the reply's.
        assertEquals(100, s.getNextChange());
        assertEquals("s1", s.getSessionID());
        assertFalse(data.isInvalidChangeUser());

        // from 11.4 a change by a user other than default/gui is skipped and flagged
        ChangesManager.setDBMetadata(null);
        TestSystem s114 = new TestSystem();
        s114.setSystemVersion(VersionEnum.Version_11_4);
        // With no metadata, all data fields are kept. C98 has no user and is kept, while C100 by
        // "other" is dropped.
        data = changesGet(s114, C98 + C99 + C100);
        assertEquals(List.of(98L, 99L), indexes(data.getChangeObjects()));
        assertEquals(Map.of("name", "v1", "size", "20"), data.getChangeObjects().get(1).getData());
        assertTrue(data.isInvalidChangeUser());
    }

    @Test
    void jdomChangesKeepInfoAndDataElement() throws Exception {
        TestSystem s = new TestSystem();
        SystemResponseData data = changesGet(s, C98 + C99 + C100);
        assertEquals(List.of(98L, 99L, 100L), indexes(data.getChangeObjects()));
        // On the JDOM path, data fields are read through getDataProperty, not through a flat map.
        ChangeObject c100 = data.getChangeObjects().get(2);
        assertEquals("volume", c100.getObjectType());
        assertEquals("v2", c100.getObjectID());
        assertEquals("30", c100.getDataProperty("size"));
        assertEquals(100, s.getNextChange());

        // a reply without a session id still gives its changes
        TestSystem noSession = new TestSystem().answer("changes_get", ok(C98, "last_change_index", "98"));
        noSession.setNextChange(97);
        assertEquals(List.of(98L), indexes(ChangesManager.getChangesAsResponseData(noSession).getChangeObjects()));
    }

    @Test
    void anUnrecognizedCompressOptionTurnsCompressionOff() throws Exception {
        // Compression only matters while the system has it enabled, and the reply below refuses
        // the compress-output option.
        ChangesManager.setSAXBaseKeyBuilder(SimpleKeyBuilder.get());
        TestSystem s = new TestSystem();
        s.setCompressEnabled(true);
        // The generic reply's "failed" text is replaced with the message the code looks for.
        s.answer("changes_get", reply("BAD_PARAMS", null).replace("failed", "Unrecognized options: compress-output"));
        SystemResponseData data = ChangesManager.getChangesAsResponseData(s);
        assertEquals("3", data.getStatus());
        // After this reply, compression is switched off on the system itself, not only for this
        // one reply.
        assertFalse(s.isCompressEnabled());
    }

    @Test
    void systemsChangesAnswerSinceAnIndex() throws Exception {
        ChangesManager.setSAXBaseKeyBuilder(SimpleKeyBuilder.get());
        // Stores one bulk for sysA holding 98 to 100 with last index 100 and session s1, using a
        // fresh system.
        ChangesManager.storeChangesToChangesDB("sysA", changesGet(new TestSystem(), C98 + C99 + C100));
        // The converter hides element v2 and upper-cases every value it converts. In the map
        // checks, upper case therefore shows which fields went through convertValue: context and
        // data do, while id and element_id do not.
        ChangesManager.setDBConverter(new IDBUtils() {
            public boolean isUserPrivilegedToSeeObject(String user, String system, String type, String id) {
                return !"v2".equals(id);
            }

            public void convertValue(String key, String value, Map<String, IMsmsParameterValue> map) {
                map.put(key, new MsmsStringValue(value.toUpperCase()));
            }
        });
        // Asking since 98 covers 99 and 100. Change 100 is removed by the privilege check, leaving
        // only 99.
        MishmashChangesGetResponse since98 = SystemsChanges.instance().getSystemChanges("u", "sysA", 98, null);
        assertEquals("SUCCESS", since98.getError().getCode());
        assertEquals(100, since98.getLastChangeIndex());
        assertEquals("s1", since98.getMachineSessionId());
        assertEquals(List.of(99L), indexes(since98.getChangeObjects())); // 100 is not the user's to see

        // The map form nests collections: "changes" holds one map per change, and that map holds
        // change_info and data as collections of one map each.
        MishmashMapResponse map = since98.toMishmashMapResponse();
        assertEquals(100, map.getLastChangeIndex());
        assertEquals("s1", map.getSessionId());
        Map<String, IMsmsParameterValue> client = ((MsmsCollectionValue) map.get("changes")).getValue().iterator().next();
        assertEquals(new MsmsStringValue("99"), client.get("id"));
        assertEquals(new MsmsStringValue("v1"), client.get("element_id"));
        Map<String, IMsmsParameterValue> info = ((MsmsCollectionValue) client.get("change_info")).getValue().iterator().next();
        assertEquals(new MsmsStringValue("VOLUME"), info.get("context"));
        Map<String, IMsmsParameterValue> data = ((MsmsCollectionValue) client.get("data")).getValue().iterator().next();
        assertEquals(Map.of("name", new MsmsStringValue("V1"), "size", new MsmsStringValue("20")), data);

        // once the bulks expired, an index before the latest bulk is too old; the latest index is not
        SystemChanges.CHANGES_EXPECTENCY_IN_MILLIS = -1;
        // With an expectancy of -1, the bulks stored so far count as expired once this bulk for
        // 101 is added.
        SystemsChanges.instance().addChangesBulk("sysA", List.of(new ChangeObject(101, "ELEMENT_ADDED", "volume", "v3", Map.of(), false)), 101, "s1");
        assertEquals("CHANGE_TOO_OLD", SystemsChanges.instance().getSystemChanges("u", "sysA", 98, null).getError().getCode());
        assertEquals("CHANGE_TOO_OLD", SystemsChanges.instance().getSystemChanges("u", "sysA", 100, null).getError().getCode());
        // The latest index itself is answered with SUCCESS and an empty list, because there is
        // nothing after 101.
        MishmashChangesGetResponse latest = SystemsChanges.instance().getSystemChanges("u", "sysA", 101, null);
        assertEquals("SUCCESS", latest.getError().getCode());
        assertEquals(101, latest.getLastChangeIndex());
        assertTrue(latest.getChangeObjects().isEmpty());
    }
}
