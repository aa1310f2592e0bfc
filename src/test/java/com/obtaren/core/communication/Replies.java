/*
 * Builds reply strings in the nesting that SAXResponseHandler reads: an outer command holding
 * administrator/command with code, status and return content, followed by an aserver delivery
 * status. TestSystem is a SystemState whose connection never opens a socket. Its runAdminCommand
 * records each command in sent and looks up the reply by the command's first word in replies. It
 * then feeds that reply to the caller's ResponseHandler, or parses it into a JDOM document when no
 * handler is given. Tests register replies with answer before any command runs, and they read sent
 * afterwards to see what was issued and in what order.
 */
package com.obtaren.core.communication;

import com.obtaren.core.common.Constants;
import com.obtaren.core.common.xml.XMLParserFactory;
import com.obtaren.core.communication.socket.SocketSessionCmds;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemsManager;
import com.obtaren.msms.ResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: builds storage-system replies in the layout of design.md, and a SystemState whose
 * connection hands the reply written for a command to the command's own handler (or, without one,
 * gives its JDOM document), the seam SocketSessionCmds.runAdminCommand offers in place of a socket.
 */
public class Replies {

    /** A reply with the given code (status 0 for SUCCESS, else 3), extra header name/value pairs, and return content (none when null). */
    public static String reply(String code, String returnContent, String... headers) {
        // The outer command wraps the administrator's command with id 0. A test that removes or
        // replaces one of these tags produces the broken replies the parsing tests expect.
        StringBuilder sb = new StringBuilder("<command id=\"1\" type=\"cmd\">\n<administrator>\n<command id=\"0\">\n");
        sb.append("<code value=\"").append(code).append("\"/>\n");
        // Only the code SUCCESS gets status 0 and the success text. Any other code, such as
        // CHANGE_TOO_OLD, gets status 3 and "failed".
        sb.append("<status value=\"").append("SUCCESS".equals(code) ? "0" : "3").append("\"/>\n");
        sb.append("<status_str value=\"").append("SUCCESS".equals(code) ? "Command completed successfully" : "failed").append("\"/>\n");
        // Headers are read as name/value pairs. The i + 1 bound drops a trailing name that has no
        // value, so three strings give one header.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            sb.append('<').append(headers[i]).append(" value=\"").append(headers[i + 1]).append("\"/>\n");
        }
        if (returnContent != null) {
            sb.append("<return>\n").append(returnContent).append("\n</return>\n");
        }
        // The aserver element is the delivery status a handler checks. Without it, or with a
        // status other than DELIVERY_SUCCESSFUL, the reply counts as not delivered.
        return sb.append("</command>\n</administrator>\n<aserver status=\"DELIVERY_SUCCESSFUL\"/>\n</command>\n").toString();
    }

    public static String ok(String returnContent, String... headers) {
        return reply("SUCCESS", returnContent, headers);
    }

    public static InputStream in(String reply) {
        return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8));
    }

    /** A system answering each command (by its first word) with the reply put in {@link #replies}. */
    public static class TestSystem extends SystemState {
        /**
         * Keyed by the command's first word, so "vol_list name=x" is answered by the entry for
         * "vol_list".
         */
        public final Map<String, String> replies = new HashMap<>();
        public final List<String> sent = new ArrayList<>();
        private SocketSessionCmds connection;

        public TestSystem() {
            super(new SystemConfigurationState());
        }

        public TestSystem answer(String command, String reply) {
            replies.put(command, reply);
            return this;
        }

        @Override
        public synchronized SocketSessionCmds getSystemConnection() {
            if (connection == null) {
                // The session is built once, lazily under the synchronized method, and reused. Its
                // port comes from closedPort, so no real connection is ever made.
                connection = new SocketSessionCmds("127.0.0.1", closedPort(), false, "test", null) {
                    @Override
                    public Object runAdminCommand(String command, boolean runWithPassword, String userName, String userPassword,
                            boolean isForTop, String remoteTarget, boolean isCompress, ResponseHandler<ResponseErrors> handler,
                            int commandTimeout) {
                        sent.add(command);
                        // Leading spaces are trimmed before the split, so " vol_list" still finds
                        // "vol_list".
                        String reply = replies.get(command.trim().split(" ")[0]);
                        if (handler != null) {
                            return handler.handleResponse(in(reply));
                        }
                        // Without a handler the caller gets the parsed JDOM document of the reply,
                        // as Object.
                        return XMLParserFactory.getXMLParser(Constants.XML_JDOM).getXMLDoc(new StringReader(reply));
                    }

                    @Override
                    protected String getPassword() {
                        return "pw";
                    }

                    @Override
                    public String getUsername() {
                        return "user";
                    }

                    @Override
                    protected boolean _triggerSslException() {
                        return false;
                    }
                };
            }
            return connection;
        }

        /**
         * Binding port 0 picks a free port, and closing the socket leaves nothing listening on it.
         * If binding fails, port 1 is returned instead.
         */
        private static int closedPort() {
            try (ServerSocket s = new ServerSocket(0)) {
                return s.getLocalPort();
            } catch (Exception e) {
                return 1;
            }
        }

        @Override
        protected SystemsManager getSystemsManager() {
            // The test system belongs to no SystemsManager.
            return null;
        }

        @Override
        protected boolean shouldReAuthenticate() {
            return false;
        }

        @Override
        public String getUsername() {
            return "user";
        }

        @Override
        public String getPassword() {
            return "pw";
        }

        @Override
        public String getAccessCode() {
            return null;
        }

        @Override
        public boolean _shouldFailWithSslError() {
            return false;
        }
    }
}
