/*
 * Feeds replies built by Replies into SAXResponseHandler and checks the maps it stores in
 * SystemResponseData. The checks cover the key each key builder makes, the required fields kept at
 * each level, the header values read, the ResponseErrors for broken or undelivered replies,
 * compressed return content, and the DELEGATE handlers. Each handler must get init before
 * handleResponse, and the object type, tag and required fields given to init decide which elements
 * become objects. The constructor's flags are the remote-target flag and the compressed flag, as
 * the tests below use them.
 */
package com.obtaren.core.communication;

import static com.obtaren.core.communication.Replies.in;
import static com.obtaren.core.communication.Replies.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obtaren.core.cmds.LdapKeyBuilder;
import com.obtaren.core.cmds.SimpleKeyBuilder;
import com.obtaren.core.cmds.UserAuthenticateKeyBuilder;
import com.obtaren.core.cmds.ValueKeyBuilder;
import com.obtaren.core.common.util.CompressionUtils;
import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.SAXFlatClient.OBJECT_HANDLER_TYPE;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the reply parsing rests on, through SAXResponseHandler and the first commit's key
 * builders and DELEGATE handlers.
 */
class ReplyParsingTest {

    /**
     * Runs one reply through a fresh handler, requires ResponseErrors.OK, and returns the objects
     * stored. A null tag or field list means no filter by element name or field.
     */
    private static Map<String, Map<String, String>> parse(SAXResponseHandler.IKeyBuilder kb, OBJECT_HANDLER_TYPE type,
            String tag, String[] fields, String reply) {
        SystemResponseData data = new SystemResponseData();
        SAXResponseHandler h = new SAXResponseHandler(kb, data, false, false);
        h.init(type, tag, fields);
        assertEquals(ResponseErrors.OK, h.handleResponse(in(reply)));
        return data.getResponseAsObjects();
    }

    @Test
    void keysPerBuilderAndRequiredFields() {
        // Volume 7 has an id, a nested stats part and a size. v2 and v3 have no id. The host must
        // be ignored because the tag is volume.
        String vols = "<volume id=\"7\"><name value=\"v1\"/><stats><reads value=\"5\"/></stats><size value=\"10\"/></volume>"
                + "<volume><name value=\"v2\"/></volume><volume><name value=\"v3\"/></volume><host id=\"h\"><name value=\"x\"/></host>";
        // Simple: objects named by id, else by element (a later one of that name replaces it); no-value parts add nothing
        Map<String, Map<String, String>> simple = parse(SimpleKeyBuilder.get(), OBJECT_HANDLER_TYPE.MULTI, "volume", null, ok(vols));
        // Nested values flatten to their own element name: stats/reads gives "reads"=5. Stats
        // itself has no value and adds no key.
        assertEquals(Map.of("name", "v1", "reads", "5", "size", "10"), simple.get("7"));
        // Without an id the key is the element name, so v3 overwrites v2 under "volume".
        assertEquals(Map.of("name", "v3"), simple.get("volume"));
        // Two objects: "7" and "volume". The host is not counted.
        assertEquals(2, simple.size());
        // required fields at level 1 keep only the named elements
        assertEquals(Map.of("name", "v1"),
                parse(SimpleKeyBuilder.get(), OBJECT_HANDLER_TYPE.MULTI, "volume", new String[] { "name" }, ok(vols)).get("7"));
        // Value: every element adds its name, a level-0 element with a value included; ids are element names
        assertEquals(Map.of("volume", "top", "volumename", "v1", "volumestatsreads", "5"),
                parse(ValueKeyBuilder.get(), OBJECT_HANDLER_TYPE.MULTI, null, null,
                        ok("<volume id=\"7\" value=\"top\"><name value=\"v1\"/><stats><reads value=\"5\"/></stats></volume>")).get("volume"));
        // UserAuthenticate on a SINGLE return: ids give "name.id." parts
        String auth = "<user_group value=\"g\"/><domain_info id=\"d1\"><domain_uid value=\"u1\"/></domain_info>"
                + "<domain_info id=\"d2\"><domain_uid value=\"u2\"/></domain_info><other value=\"o\"/>";
        // A SINGLE result is stored under "return". The ids d1 and d2 make the keys
        // "domain_info.d1.domain_uid" and "domain_info.d2.domain_uid", and "other" is dropped
        // because it is not a required field.
        assertEquals(Map.of("user_group", "g", "domain_info.d1.domain_uid", "u1", "domain_info.d2.domain_uid", "u2"),
                parse(UserAuthenticateKeyBuilder.get(), OBJECT_HANDLER_TYPE.SINGLE, null,
                        new String[] { "user_group", "domain_info" }, ok(auth)).get("return"));
        // Ldap: levels above the path skipped, servers numbered from 1
        String ldap = "<ldap><servers><address value=\"a1\"/></servers><servers><address value=\"a2\"/></servers>"
                + "<base id=\"b\" value=\"dc\"/></ldap>";
        // With depth 2 the ldap level is not part of any key. Repeated servers become servers1 and
        // servers2, and base with id b and value dc gives "baseb". The single object is stored
        // under a null key.
        assertEquals(Map.of("servers1.address", "a1", "servers2.address", "a2", "baseb", "dc"),
                parse(new LdapKeyBuilder(2), OBJECT_HANDLER_TYPE.SINGLE, null, null, ok(ldap)).get(null));
        // OLD: each child of return is {name, value}
        Map<String, Map<String, String>> old = parse(SimpleKeyBuilder.get(), OBJECT_HANDLER_TYPE.OLD, null, null,
                ok("<system_name value=\"s\"/><machine_id value=\"9\"/>"));
        // In OLD mode each child of return is its own object, keyed by element name and holding
        // its name and value.
        assertEquals(Map.of("name", "machine_id", "value", "9"), old.get("machine_id"));
        assertEquals(2, old.size());
        // required fields at level 2 too
        SystemResponseData data = new SystemResponseData();
        SAXResponseHandler h = new SAXResponseHandler(SimpleKeyBuilder.get(), data, false, false);
        h.init(OBJECT_HANDLER_TYPE.MULTI, "volume", null);
        // Required fields at level 2 apply inside stats, so reads=5 is dropped and only writes=6
        // is kept.
        h.addRequiredFields(2, new String[] { "writes" });
        h.handleResponse(in(ok("<volume id=\"1\"><stats><reads value=\"5\"/><writes value=\"6\"/></stats></volume>")));
        assertEquals(Map.of("writes", "6"), data.getResponseAsObjects().get("1"));
    }

    @Test
    void headerValuesAndResponseErrors() {
        SystemResponseData data = new SystemResponseData();
        SAXResponseHandler h = new SAXResponseHandler(SimpleKeyBuilder.get(), data, false, false);
        h.init(OBJECT_HANDLER_TYPE.MULTI, null, null);
        // The two extra headers carry the change index and the session id that the handler stores.
        String reply = Replies.reply("CHANGE_TOO_OLD", null, "last_change_index", "42", "changes_session_id", "s1");
        // A failure code is still a well-formed, delivered reply, so the handler returns OK. The
        // code itself is left for the caller.
        assertEquals(ResponseErrors.OK, h.handleResponse(in(reply)));
        assertEquals("CHANGE_TOO_OLD", data.getCode());
        assertEquals("3", data.getStatus());
        assertEquals("failed", data.getStatusStr());
        // The header text "42" is stored as a number.
        assertEquals(42, data.getChangeIndex());
        assertEquals("s1", data.getSessionId());

        String good = ok("<a value=\"1\"/>");
        // Delivered with a status other than DELIVERY_SUCCESSFUL gives BAD_STATUS. With no aserver
        // element at all the result is NO_STATUS. A missing closing tag makes the XML invalid.
        assertEquals(ResponseErrors.BAD_STATUS, new SAXResponseHandler(null, new SystemResponseData(), false, false)
                .handleResponse(in(good.replace("DELIVERY_SUCCESSFUL", "TARGET_NOT_CONNECTED"))));
        assertEquals(ResponseErrors.NO_STATUS, new SAXResponseHandler(null, new SystemResponseData(), false, false)
                .handleResponse(in(good.replace("<aserver status=\"DELIVERY_SUCCESSFUL\"/>", ""))));
        assertEquals(ResponseErrors.INVALID_XML, new SAXResponseHandler(null, new SystemResponseData(), false, false)
                .handleResponse(in(good.replace("</administrator>", ""))));

        // remote target: the target's reply inside the outer one; both statuses must be delivered
        String target = good.trim();
        // The target's whole reply, including its own aserver status, sits inside an outer command
        // that has its own delivery status.
        String wrapped = "<command id=\"1\" type=\"cmd\">\n" + target + "\n<aserver status=\"DELIVERY_SUCCESSFUL\"/>\n</command>\n";
        SystemResponseData remote = new SystemResponseData();
        // The third constructor argument marks a remote-target reply, so the data is read from the
        // inner reply.
        SAXResponseHandler rh = new SAXResponseHandler(ValueKeyBuilder.get(), remote, true, false);
        rh.init(OBJECT_HANDLER_TYPE.MULTI, null, null);
        assertEquals(ResponseErrors.OK, rh.handleResponse(in(wrapped)));
        assertEquals(Map.of("a", "1"), remote.getResponseAsObjects().get("a"));
        assertEquals("SUCCESS", remote.getCode());
        String targetFailed = "<command id=\"1\" type=\"cmd\">\n" + target.replace("DELIVERY_SUCCESSFUL", "FAILED")
                + "\n<aserver status=\"DELIVERY_SUCCESSFUL\"/>\n</command>\n";
        // The outer status is delivered but the inner one is FAILED, and that is enough for
        // BAD_STATUS.
        assertEquals(ResponseErrors.BAD_STATUS, new SAXResponseHandler(null, new SystemResponseData(), true, false)
                .handleResponse(in(targetFailed)));
    }

    @Test
    void compressedReturnContent() {
        String content = "<volume id=\"1\"><name value=\"v1\"/></volume><volume id=\"2\"><name value=\"v2\"/></volume>";
        // Packed as the handler expects it: the UTF-8 bytes compressed with CompressionUtils, then
        // Base64 encoded into the compressed element's value.
        String packed = Base64.getEncoder().encodeToString(CompressionUtils.compress(content.getBytes(StandardCharsets.UTF_8)));
        SystemResponseData data = new SystemResponseData();
        // The fourth constructor argument says the return content arrives compressed.
        SAXResponseHandler h = new SAXResponseHandler(SimpleKeyBuilder.get(), data, false, true);
        h.init(OBJECT_HANDLER_TYPE.MULTI, "volume", null);
        assertEquals(ResponseErrors.OK, h.handleResponse(in(ok("<compressed value=\"" + packed + "\"/>"))));
        // The unpacked volumes are parsed as if they stood in return directly, giving two objects
        // keyed "1" and "2".
        assertEquals(Map.of("name", "v2"), data.getResponseAsObjects().get("2"));
        assertEquals(2, data.getResponseAsObjects().size());
        // broken compressed content is a broken reply
        SAXResponseHandler bad = new SAXResponseHandler(SimpleKeyBuilder.get(), new SystemResponseData(), false, true);
        bad.init(OBJECT_HANDLER_TYPE.MULTI, "volume", null);
        // A value that is valid Base64 but does not unpack is reported as INVALID_XML, the same as
        // broken XML.
        assertEquals(ResponseErrors.INVALID_XML, bad.handleResponse(in(ok("<compressed value=\"bm90IHpsaWI=\"/>"))));
    }

    @Test
    void delegateHandlersAndEventLevels() {
        SystemResponseData temps = new SystemResponseData();
        // Each module is keyed by its full id, and every value under it is kept.
        new TemperatureSAXResponseHandler(temps, false).handleResponse(in(ok(
                "<module id=\"1:Module:1\"><temperature value=\"24\"/><status value=\"OK\"/></module>"
                        + "<module id=\"1:Module:2\"><temperature value=\"31\"/></module>")));
        assertEquals(Map.of("temperature", "24", "status", "OK"), temps.getResponseAsObjects().get("1:Module:1"));
        assertEquals(Map.of("temperature", "31"), temps.getResponseAsObjects().get("1:Module:2"));

        SystemTemperatureThresholdsSAXResponseHandler th = new SystemTemperatureThresholdsSAXResponseHandler(new SystemResponseData(), false);
        th.handleResponse(in(ok("<thresholds><warning_temp_threshold value=\"40\"/><critical_temp_threshold value=\"55\"/>"
                + "<major_low_temp_threshold value=\"5\"/></thresholds>")));
        // The thresholds are read into a map of integers, so "40" becomes 40.
        assertEquals(Map.of("warning_temp_threshold", 40, "critical_temp_threshold", 55, "major_low_temp_threshold", 5), th.getThreshold());

        SystemResponseData prefs = new SystemResponseData();
        // Each key element gives a name after the "XMPNS: " prefix, and the following value
        // element is split on ";" and "=" into fields.
        new PushNotificationPreferencesSAXResponseHandler(prefs, false).handleResponse(in(ok(
                "<key value=\"XMPNS: carol\"/><value value=\"obf=maybe;stat=Enabled;min_sev=Major;ttl=1234567890123\"/>"
                        + "<key value=\"XMPNS: alice\"/><value value=\"obf=true;stat=Enabled;min_sev=Major;ttl=1234567890123\"/>"
                        + "<key value=\"XMPNS: bob\"/><value value=\"obf=false;stat=Pending;min_sev=Critical;ttl=1234567890123\"/>")));
        assertEquals(Map.of("obf", "true", "stat", "Enabled", "min_sev", "Major", "ttl", "1234567890123"), prefs.getResponseAsObjects().get("alice"));
        assertEquals("Pending", prefs.getResponseAsObjects().get("bob").get("stat"));
        // The test expects the first entry, whose obf is neither true nor false, to be absent.
        assertNull(prefs.getResponseAsObjects().get("carol"));

        SystemResponseData max = new SystemResponseData();
        new ConfiguredMaxObjectsSAXResponseHandler(max, false).handleResponse(in(ok("<max_perf_classes value=\"4\"/>")));
        // A single value is kept as one key/value pair: the element name and its value.
        assertEquals("max_perf_classes", max.getSingleValueResult().getKey());
        assertEquals("4", max.getSingleValueResult().getValue());

        // events: children of return at level 1, own attributes, ends in order; false drops the subtree
        List<String> events = new ArrayList<>();
        SAXResponseHandler h = new SAXResponseHandler(null, new SystemResponseData(), false, false);
        // In DELEGATE mode every element after return goes to this event handler with its level
        // and attributes. A false from startElement drops that element's subtree.
        h.init(OBJECT_HANDLER_TYPE.DELEGATE, null, null, new ISAXEventHandler() {
            public boolean startElement(IElementHandler e, int level, String name, Map<String, String> atts) {
                events.add("+" + name + level + atts);
                return !"skip".equals(name);
            }

            public void endElement(IElementHandler e, int level, String name) {
                events.add("-" + name + level);
            }
        });
        h.handleResponse(in(ok("<a id=\"1\"><b value=\"2\"/></a><skip><c/></skip>")));
        // a is at level 1 and b at level 2, and they end in reverse order. skip returns false, so
        // neither c nor the end of skip is reported.
        assertEquals(List.of("+a1{id=1}", "+b2{value=2}", "-b2", "-a1", "+skip1{}"), events);
    }
}
