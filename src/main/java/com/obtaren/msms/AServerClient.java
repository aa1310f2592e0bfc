/*
 * Writes one command line to a system's TLS socket, reads the reply line by line until its end
 * rule is met, and passes the buffered bytes to the caller's ResponseHandler, whose result it
 * returns. readLine copies every byte it reads into the buffer, line ends included, so the handler
 * sees the reply as received; the decoded lines only decide when reading stops.
 */
package com.obtaren.msms;

import com.obtaren.core.common.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * Sends one command on a system's socket and hands its whole reply to a response handler.
 */
public class AServerClient
{
    private static final Logger log = Logger.getLogger(AServerClient.class);

    private static final String ASERVER_LINE = "<aserver status=";
    private static final String COMMAND_END = "</command>";
    private static final String DELIVERY_SUCCESSFUL = "DELIVERY_SUCCESSFUL";

    /**
     * Writes the command line and reads the reply by the same end rule as
     * SocketSessionCmds.runAdminCommand: after the line holding the aserver status, up to the next
     * command end; a remote-target reply that was delivered carries a second status and end.
     * A socket failure becomes NetworkException, which asks to stop for TLS trouble.
     */
    public static <T> T sendCommand(SSLSocket socket, String command, ResponseHandler<T> handler,
            String commandForLog, String managerName) throws NetworkException
    {
        long start = System.currentTimeMillis();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try
        {
            OutputStream out = socket.getOutputStream();
            out.write((command + System.lineSeparator()).getBytes());
            out.flush();

            InputStream in = socket.getInputStream();
            // A command naming remote_target gets two nested replies, so two command ends are
            // expected at first; the first status line then decides whether the second reply comes
            // at all.
            boolean remoteTarget = command.contains("remote_target");
            boolean waitingForRemoteTargetEnd = remoteTarget;
            boolean deliveryWasNotSuccessful = false;
            boolean aserverRespond = false;
            int expectedEnds = remoteTarget ? 2 : 1;
            int ends = 0;
            // Trace for a remote command: a status line holding DELIVERY_SUCCESSFUL sets
            // aserverRespond; the next line adds its command ends, say 0, and clears both flags; a
            // second status line sets aserverRespond again, and later lines are counted until ends
            // reaches 2. Without DELIVERY_SUCCESSFUL, expectedEnds becomes 1 and the first end
            // stops the loop.
            while (expectedEnds > ends)
            {
                String line = readLine(in, reply);
                if (line == null)
                {
                    throw new NetworkException("Connection closed by " + managerName
                            + " before the reply ended.", false);
                }
                if (!aserverRespond)
                {
                    aserverRespond = line.indexOf(ASERVER_LINE) >= 0;
                    if (aserverRespond && waitingForRemoteTargetEnd)
                    {
                        deliveryWasNotSuccessful = !line.contains(DELIVERY_SUCCESSFUL);
                    }
                }
                else
                {
                    ends += Util.countStringInLine(line, COMMAND_END);
                    if (waitingForRemoteTargetEnd)
                    {
                        if (deliveryWasNotSuccessful)
                        {
                            expectedEnds = 1;
                        }
                        else
                        {
                            // The reset happens on the first line after the outer status line,
                            // whatever that line holds, so the loop then waits for the remote
                            // target's own status line.
                            aserverRespond = false;
                            waitingForRemoteTargetEnd = false;
                        }
                    }
                }
            }
        }
        catch (SSLException e)
        {
            // SSLException is a subclass of IOException and must be caught first; only TLS trouble
            // marks the connection as not to be used again. The NetworkException for a closed
            // stream is not an IOException and passes both catches unchanged.
            throw new NetworkException("caught an exception." + e, true);
        }
        catch (IOException e)
        {
            throw new NetworkException("caught an exception." + e, false);
        }

        if (log.isDebugEnabled())
        {
            log.debug(managerName + ": reply to |" + commandForLog + "| read in "
                    + (System.currentTimeMillis() - start) + " ms");
        }
        return handler.handleResponse(new ByteArrayInputStream(reply.toByteArray()));
    }

    /**
     * Reads one line, copying its bytes (with the line end) to reply; null at the end of the stream.
     */
    private static String readLine(InputStream in, ByteArrayOutputStream reply) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            reply.write(b);
            // The '\n' goes to reply but not into the returned line, so a '\r' before it stays in
            // the line.
            if (b == '\n')
            {
                return line.toString();
            }
            line.write(b);
        }
        // A last line with no line end is still returned; the next call then finds the stream
        // ended and gives null.
        return line.size() > 0 ? line.toString() : null;
    }
}
