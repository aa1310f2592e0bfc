/*
 * Compares the maps that the SAX and JDOM command classes build from the same canned replies, one
 * reply per command, served by a TestSystem. Each SAX result is compared as a whole map, so extra
 * or renamed keys fail the test. JDOM results are partly checked key by key. A second phase turns
 * off 10.1 support and replaces answers to cover the older config_get form and error replies.
 */
package com.obtaren.core.cmds;

import static com.obtaren.core.communication.Replies.ok;
import static com.obtaren.core.communication.Replies.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obtaren.core.common.Constants;
import com.obtaren.core.communication.Replies.TestSystem;
import com.obtaren.core.state.MachineConfiguration;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * GeneralCommandsSAX and GeneralCommandsJDOM on replies written here, given to each command's own
 * handler (or JDOM document) by a TestSystem.
 */
class GeneralCommandsTest {

    /**
     * The defs_get reply uses the second name in MAX_SLICES_ATT, and the parsed map is expected to
     * report that value under the first name.
     */
    private static final String SLICES = MachineConfiguration.MAX_SLICES_ATT[1];

    /**
     * answer() returns the system, so the answers chain. Each test gets a new system because the
     * tests overwrite answers and flags.
     */
    private static TestSystem system() {
        TestSystem s = new TestSystem();
        s.answer("defs_get", ok("<sys_defs><MAX_MGMT_NODES value=\"3\"/><" + SLICES + " value=\"99\"/><EXTRA value=\"x\"/></sys_defs>"))
                .answer("config_get", ok("<config id=\"1\"><name value=\"system_name\"/><value value=\"sysA\"/></config>"
                        + "<config id=\"2\"><name value=\"machine_id\"/><value value=\"77\"/></config>"))
                .answer("vpd_config_get", ok("<config id=\"1\"><name value=\"site\"/><value value=\"lab\"/></config>"))
                .answer("time_list", ok("<time><timezone value=\"GMT+0200\"/><time value=\"10:00:00\"/><date value=\"2024-01-02\"/></time>"))
                .answer("system_time_get", ok("<system_time value=\"1700000000000000\"/>"))
                .answer("module_type_list", ok("<module_type id=\"1\"><type value=\"p9hw_data\"/><fc_port_count value=\"0\"/></module_type>"
                        + "<module_type id=\"2\"><type value=\"p9hw_interface\"/><fc_port_count value=\"4\"/>"
                        + "<ethernet_port_count value=\"6\"/></module_type>"))
                .answer("system_status_get", ok("<system_status><system_state value=\"on\"/></system_status>"))
                .answer("version_get", ok("<version value=\"11.4.1\"/><build_label value=\"b7\"/>"))
                .answer("user_authenticate", ok("<user_group value=\"g1\"/><category value=\"storageadmin\"/>"
                        + "<global_domain_access value=\"no\"/><domain_info id=\"d1\"><domain_uid value=\"u1\"/></domain_info>"
                        + "<domain_info id=\"d2\"><domain_uid value=\"u2\"/></domain_info>"))
                .answer("designate_msm_user_get", ok("<name value=\"robot\"/>"))
                .answer("help", ok("<command id=\"1\"><name value=\"vol_list\"/><access_control value=\"readonly\"/></command>"
                        + "<command id=\"2\"><name value=\"vol_delete\"/><access_control value=\"storageadmin\"/></command>"))
                .answer("identity_get", ok("<ilmt_identity_list value=\"a,b\"/><ilmt_identity_filename value=\"f.swidtag\"/>"))
                .answer("conf_get", ok("<ldap><servers><address value=\"10.0.0.1\"/></servers></ldap>"));
        // With 10.1 support on, config_get is parsed in its id/name/value form. The test later
        // turns it off for the one-element-per-variable form.
        s.support10_1 = true;
        s.support10_2 = true;
        return s;
    }

    @Test
    void saxCommandsGiveTheMapsCallersRead() throws Exception {
        GeneralCommandsSAX sax = new GeneralCommandsSAX();
        TestSystem s = system();
        // EXTRA is missing from the expected map and the slices entry appears under its other
        // name, so the SAX parser keeps only the defs it knows.
        assertEquals(Map.of("MAX_MGMT_NODES", "3", MachineConfiguration.MAX_SLICES_ATT[0], "99"), sax.getMachineConfiguration(s));
        Map<String, String> conf = sax.getMachineConfig(s);
        assertEquals("sysA", conf.get("system_name"));
        // The single machine_id entry is returned under both SYSTEM_ID_TAG names.
        assertEquals("77", conf.get(Constants.SYSTEM_ID_TAG[0]));
        assertEquals("77", conf.get(Constants.SYSTEM_ID_TAG[1]));
        assertEquals(Map.of("site", "lab"), sax.getMachineVPDConfig(s));
        assertEquals(Map.of("timezone", "GMT+0200", "time", "10:00:00", "date", "2024-01-02"), sax.getTimeZone(s));
        assertEquals(Map.of("system_time", "1700000000000000"), sax.getMachineTime(s));
        // The reply lists two module types but the result is one flat map of 4 FC and 6 Ethernet
        // ports, so the data module's fc_port_count of 0 is not in it.
        assertEquals(Map.of("fc_port_count", "4", "ethernet_port_count", "6"), sax.getMachineModulesConfigurations(s));
        assertEquals(Map.of(Constants.SYSTEM_STATUS_TAG[0], "on"), sax.getMachineStatus(s));
        assertEquals(Map.of("version", "11.4.1", "build_label", "b7"), sax.getMachineVersion(s));
        // Each domain_info is flattened into a key of the form domain_info.<id>.<field>, and a
        // successful reply adds "error" set to "none".
        assertEquals(Map.of("user_group", "g1", "category", "storageadmin", "global_domain_access", "no",
                "domain_info.d1.domain_uid", "u1", "domain_info.d2.domain_uid", "u2", "error", "none"),
                sax.checkUserAuthentication(s, "user"));
        assertEquals(Map.of("name", "robot"), sax.getDesignateRobotUser(s));
        // Every help entry becomes its command name mapped to its access_control value.
        assertEquals(Map.of("vol_list", "readonly", "vol_delete", "storageadmin"), sax.getCommandsAccessControl(s));
        assertEquals(Map.of("ilmt_identity_list", "a,b", "ilmt_identity_filename", "f.swidtag"), sax.getIdentityGet(s));
        // getLdapConf is static and takes a dotted path into conf_get's reply. The server element
        // comes back under a numbered key.
        assertEquals(Map.of("servers1.address", "10.0.0.1"), GeneralCommandsSAX.getLdapConf(s, "ldap.servers"));

        // before 10.1, config_get lists one element per variable
        s.support10_1 = false;
        // This answer replaces the earlier config_get answer for the rest of the test.
        s.answer("config_get", ok("<system_name value=\"sysB\"/><system_id value=\"78\"/>"));
        conf = sax.getMachineConfig(s);
        assertEquals("sysB", conf.get("system_name"));
        assertEquals("78", conf.get(Constants.SYSTEM_ID_TAG[0]));

        // a non-SUCCESS code comes back under "error"
        s.answer("user_authenticate", reply("INCORRECT_PASSWORD", null));
        assertEquals(Map.of("error", "INCORRECT_PASSWORD"), sax.checkSpecificUserAuthentication(s, "u", "p"));
        s.answer("time_list", reply("ACCESS_DENIED", null));
        // On failure, getTimeZone gives only the error code too, dropping all time fields.
        assertEquals(Map.of("error", "ACCESS_DENIED"), sax.getTimeZone(s));
    }

    @Test
    void jdomCommandsGiveTheMapsCallersRead() throws Exception {
        GeneralCommandsJDOM jdom = new GeneralCommandsJDOM();
        TestSystem s = system();
        // These are checked key by key, so extra entries in the JDOM map do not fail the test.
        Map<String, String> defs = jdom.getMachineConfiguration(s);
        assertEquals("3", defs.get("MAX_MGMT_NODES"));
        assertEquals("99", defs.get(MachineConfiguration.MAX_SLICES_ATT[0]));
        Map<String, String> conf = jdom.getMachineConfig(s);
        assertEquals("sysA", conf.get("system_name"));
        assertEquals("77", conf.get(Constants.SYSTEM_ID_TAG[1]));
        assertEquals(Map.of("timezone", "GMT+0200", "time", "10:00:00", "date", "2024-01-02"), jdom.getTimeZone(s));
        assertEquals(Map.of("system_time", "1700000000000000"), jdom.getMachineTime(s));
        assertEquals(Map.of("fc_port_count", "4", "ethernet_port_count", "6"), jdom.getMachineModulesConfigurations(s));
        assertEquals(Map.of(Constants.SYSTEM_STATUS_TAG[0], "on"), jdom.getMachineStatus(s));
        assertEquals(Map.of("version", "11.4.1", "build_label", "b7"), jdom.getMachineVersion(s));
        // Unlike SAX, the JDOM authentication map holds no flattened domain_info keys.
        assertEquals(Map.of("user_group", "g1", "category", "storageadmin", "error", "none"), jdom.checkUserAuthentication(s, "user"));

        s.support10_1 = false;
        s.answer("config_get", ok("<system_name value=\"sysB\"/><system_id value=\"78\"/>"));
        assertEquals("78", jdom.getMachineConfig(s).get(Constants.SYSTEM_ID_TAG[0]));

        s.answer("user_authenticate", reply("INCORRECT_PASSWORD", null));
        assertEquals(Map.of("error", "INCORRECT_PASSWORD"), jdom.checkSpecificUserAuthentication(s, "u", "p"));
        s.answer("time_list", reply("ACCESS_DENIED", null));
        // For the same failing time_list, JDOM reports the reply's message text under "error",
        // where SAX reported the code.
        assertEquals(Map.of("error", "failed"), jdom.getTimeZone(s));
    }
}
