/*
 * Runs single commands on a SocketSessionCmds against local peers. The first test uses a TLS peer
 * serving the certificate that StandIn writes. That peer reads the request and answers with a
 * reply that stops after its opening tags, and the session must return null and stop being active.
 * The second test uses port 1, where every command fails. It checks that a second password for the
 * same user is logged as "The password was changed" and that the warning text is that message
 * exactly.
 */
package com.obtaren.core.communication.socket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtaren.core.MsmsException;
import com.obtaren.core.state.StandIn;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * One command on a session with a storage system.
 */
class SocketSessionCmdsTest {

    /**
     * An anonymous subclass supplies the user name and password and turns off the SSL failure
     * trigger. The port decides which peer, if any, answers.
     */
    private static SocketSessionCmds session(int port) {
        return new SocketSessionCmds("127.0.0.1", port, false, "test", null) {
            protected String getPassword() {
                return "pw";
            }

            public String getUsername() {
                return "user";
            }

            protected boolean _triggerSslException() {
                return false;
            }
        };
    }

    @Test
    void aReplyCutShortClosesTheSession() throws Exception {
        // StandIn writes storage-system.p12 when it is created, and closing it right away leaves
        // the key store file for the server below.
        new StandIn().close(); // makes the key pair that the tests' trust store holds
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(StandIn.KEYS.resolve("storage-system.p12"))) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 gives a free port. The session connects to it through getLocalPort.
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    // The request is one line, so reading a single line is enough before
                    // answering. Then only the opening tags are written and the socket closes,
                    // leaving the reply cut short.
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("<command id=\"1\" type=\"version_get\">\n<administrator>\n".getBytes());
                } catch (Exception e) {
                    // the test fails on the session's side
                }
            });
            peer.start();
            SocketSessionCmds session = session(server.getLocalPort());
            // The test expects a new session to report itself active before any command is sent.
            assertTrue(session.isActiveSession());
            // A reply that ends before its closing tags gives null rather than an exception.
            assertNull(session.runAdminCommand("version_get", false, null, null, false));
            assertFalse(session.isActiveSession());
            // join waits for the peer, so the server socket is only closed after it has finished.
            peer.join();
        }
    }

    @Test
    void aChangedPasswordIsLoggedWithoutItsHash() throws Exception {
        List<String> warnings = new ArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                warnings.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // The appender is attached to the class's own log4j logger and removed in finally, so
        // later tests are not affected.
        Logger log = Logger.getLogger(SocketSessionCmds.class);
        log.addAppender(appender);
        try {
            // Nothing listens on port 1, so both commands throw MsmsException after the password
            // has been handled.
            SocketSessionCmds session = session(1);
            assertThrows(MsmsException.class, () -> session.runAdminCommand("version_get", true, "xiv_msms", "first1", false));
            // The same user with a different password is what the warning is logged for.
            assertThrows(MsmsException.class, () -> session.runAdminCommand("version_get", true, "xiv_msms", "second2", false));
        } finally {
            log.removeAppender(appender);
        }
        // The exact message must be among the rendered messages, so a warning that also carried a
        // hash of the password would not match.
        assertTrue(warnings.contains("The password was changed"), warnings.toString());
    }
}
