/*
 * Opens one TLS connection per instance to a manager host and runs XML admin commands over it. The
 * constructor connects at once: a plain TCP connect, then a TLS layer from SSLCertificatesManager.
 * Connection and certificate failures are recorded in connectionStatus and the certificate holder
 * instead of being thrown. Commands are built as CommandObject XML with login options, then either
 * handed to AServerClient together with a ResponseHandler, or written directly and read back line
 * by line into a parsed document. The flags instanceFree, dataOnPipe and startTimeMS track the
 * command in flight so callers can tell a stuck socket, and close tears the whole connection down.
 */
package com.obtaren.core.communication.socket;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.Constants;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.common.xml.XMLHandler;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.common.xml.XMLParser;
import com.obtaren.core.common.xml.XMLParserFactory;
import com.obtaren.core.communication.CommandObject;
import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.msms.AServerClient;
import com.obtaren.msms.NetworkException;
import com.obtaren.msms.ResponseHandler;
import com.obtaren.msms.Tracer;
import com.obtaren.ssl.SSLCertificatesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the credentials and the test hook. An instance is usable only while
 * isActiveSession is true; once closed it is never reconnected, so a new instance is needed.
 */
public abstract class SocketSessionCmds {
    private static final Logger log = Logger.getLogger(SocketSessionCmds.class);
    private static final int SOCKET_TIMEOUT;
    /**
     * Read timeout in ms, set on both sockets in initialize. setRecvTimeout can change it, but
     * only sessions created afterwards pick up the new value.
     */
    private static int SOCKET_SO_TIMEOUT;
    public static final String STATUS_OK = "DELIVERY_SUCCESSFUL";
    /**
     * Quoted log fields longer than this are cut by cutLongFieldData to 97 characters plus "...",
     * which is exactly 100.
     */
    static final int MAX_FIELD_LENGTH = 100;
    private static final String FAILED_GETTING_RESULT;
    private static final String COMMAND_FAILED;
    /**
     * Shared by all instances and guarded by the class lock in validatePasswordTheSameAsWas.
     */
    private static String usedPassword;
    /**
     * Becomes true only after the handshake and both streams are set up; close resets it to false.
     */
    private boolean activeSession = false;
    private InetSocketAddress machineSocketAddress = null;
    public static SSLContext sslContext;
    private static boolean isSSE2Provider;
    private Socket machineSocket = null;
    private SSLSocket machineSSLSocket = null;
    private PrintWriter pw = null;
    private BufferedReader br = null;
    /**
     * A one-element array, so the same object serves as counter and lock in getAndIncrCommandId;
     * the first id handed out is 1.
     */
    private int[] commandID = {0};
    /**
     * Set when a direct command is written. isSocketRebindNeeded reads it together with dataOnPipe
     * and instanceFree.
     */
    private long startTimeMS = 0L;
    /**
     * True once any reply line arrives for the current direct command and false again after the
     * full reply is read. A reply that fails part way through leaves it true.
     */
    private boolean dataOnPipe = false;
    /**
     * False while a direct command waits for its reply. It is set true again on completion, in the
     * finally block and on a failed status.
     */
    private boolean instanceFree = false;
    /**
     * Human-readable state shown to callers. close does not reset it, so the last error survives
     * closing.
     */
    private String connectionStatus = "Communication Loss";
    private String managerAddress;
    private int managerPort;
    private String managerName;
    private static SSLSocketFactory sslFactory;
    private CertificateErrorHolder certificateErrorHolder = null;
    /**
     * Peer chain captured by the handshake listener; it stays null if the handshake never
     * completed or the peer could not be verified.
     */
    private Certificate[] usedCertificates = null;
    /**
     * Group 1 is " password=" or " password_verify=" and group 3 is the value up to the next
     * whitespace.
     */
    static Pattern passPat;
    static Pattern quotePat;

    /**
     * Connects inside the constructor and never throws for network or TLS failures. Callers must
     * check isActiveSession and getConnectionStatus afterwards.
     */
    public SocketSessionCmds(String managerAddress, int managerPort, boolean isCLI, String managerName, CertificateErrorHolder certificateErrorHolder) {
        this.managerAddress = managerAddress;
        this.managerPort = managerPort;
        this.managerName = managerName;
        this.certificateErrorHolder = certificateErrorHolder;

        this.initialize();
    }

    /**
     * Produces text like "com.example.Foo:closed host1". The class name is the runtime subclass,
     * which is often anonymous.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName()).append(':').append(this.isActiveSession() ? "active":"closed").append(' ').append(this.getAddress());
        return sb.toString();
    }

    /**
     * Resolves the host through DNS unless Util.isValidIP accepts it. For accepted addresses the
     * bytes are built locally so no lookup happens.
     */
    private void calcQuickSocketAddress(String managerAddress, int port) throws UnknownHostException {
        if (!Util.isValidIP(managerAddress)) {
            InetAddress inetAddress = InetAddress.getByName(managerAddress);
            this.machineSocketAddress = new InetSocketAddress(inetAddress, port);
        } else {
            // The loop below reads four dot-separated decimal parts, so this branch depends on
            // isValidIP passing only four-part IPv4 text.
            String[] ipParts = managerAddress.split("\\.");
            byte[] ipAddress = new byte[4];

            for(int i = 0; i < ipAddress.length; ++i) {
                // byteValue keeps the low 8 bits, so "200" becomes -56. getByAddress reads the
                // byte as the unsigned octet 200 again.
                ipAddress[i] = (new Integer(ipParts[i])).byteValue();
            }

            // getByAddress attaches the given text as host name without any name service lookup.
            InetAddress inetAddress = InetAddress.getByAddress(managerAddress, ipAddress);
            this.machineSocketAddress = new InetSocketAddress(inetAddress, port);
        }

    }

    /**
     * Called from the constructor through initialize, so an override runs before the subclass's
     * own fields are initialized.
     */
    protected int getConnectWaitTime() {
        return SOCKET_TIMEOUT;
    }

    /**
     * Returns the previous value so a caller can restore it after creating a session.
     */
    public static int setRecvTimeout(int millis) {
        int prev = SOCKET_SO_TIMEOUT;
        SOCKET_SO_TIMEOUT = millis;
        return prev;
    }

    private static TrustManager[] getTrustAll() {
        return new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
    }

    /**
     * Drops the cached context so the next getSSLFactory call builds a new one.
     */
    public static synchronized void resetSSLContext() {
        sslContext = null;
        isSSE2Provider = !isSSE2Provider;
    }

    /**
     * Builds the context lazily once and caches its factory under the class lock. initialize does
     * not use it; it takes its factory from SSLCertificatesManager.
     */
    public static synchronized SSLSocketFactory getSSLFactory() {
        if (sslContext == null) {
            try {
                String vendor = System.getProperty("java.vm.vendor");
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, getTrustAll(), new SecureRandom());
                Tracer.info(SocketSessionCmds.class).add("SSLContext finished initialization.").add("provider", sslContext.getProvider().getName()).add("vendor", vendor).add("factory", "static").flush();
            } catch (Exception e) {
                Tracer.error(SocketSessionCmds.class).add("Problems with SSL context setting.").add(e).flush();
            }

            sslFactory = sslContext.getSocketFactory();
        }

        return sslFactory;
    }

    /**
     * Layers TLS over the already connected plain socket. With autoClose true, closing the TLS
     * socket also closes the underlying one.
     */
    private static synchronized SSLSocket createSocket(Socket machineSocket, String managerAddress, int managerPort, boolean t) throws IOException {
        return (SSLSocket) SSLCertificatesManager.instance().getSSLSocketFactory().createSocket(machineSocket, managerAddress, managerPort, true);
    }

    /**
     * Step order matters: resolve the address, TCP connect within connectWaitTime, wrap in TLS,
     * restrict the protocols, then handshake. The streams are opened only after the handshake
     * succeeds. Any failure closes everything and leaves activeSession false.
     */
    private synchronized void initialize() {
        log.info(this.managerAddress + ": Initializing Socket Manager ... ");
        int connectWaitTime = this.getConnectWaitTime();

        try {
            this.calcQuickSocketAddress(this.managerAddress, this.managerPort);
            log.info("Regular protocol to " + this.managerAddress + ":" + this.managerPort + ". Wait " + connectWaitTime + " MS to connect ...");
            this.machineSocket = SocketFactory.getDefault().createSocket();
            // The plain socket gets its read timeout before connect; the TLS socket gets its own
            // further down.
            this.machineSocket.setSoTimeout(SOCKET_SO_TIMEOUT);
            this.machineSocket.connect(this.machineSocketAddress, connectWaitTime);
            log.info("managed to connect to " + this.managerAddress);
            this.machineSSLSocket = createSocket(this.machineSocket, this.managerAddress, this.managerPort, true);
            String[] enabledProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
            // Limits the handshake to TLS 1.0–1.2; the peer must support one of these.
            this.machineSSLSocket.setEnabledProtocols(enabledProtocols);
            if (log.isDebugEnabled()) {
                log.debug("=> Moving to SSL protocol to " + this.managerAddress + ":" + this.managerPort + ". Wait " + connectWaitTime + " MS to connect ...");
            }

            this.machineSSLSocket.setSoTimeout(SOCKET_SO_TIMEOUT);
            // The listener keeps the peer chain for getUsedCertificate and invalidates the
            // session, so the negotiated session is not offered for resumption by later
            // connections.
            this.machineSSLSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                public void handshakeCompleted(HandshakeCompletedEvent event) {
                    Tracer.info(SocketSessionCmds.class).add("HS completed.").flush();

                    try {
                        SocketSessionCmds.this.usedCertificates = event.getPeerCertificates();
                    } catch (SSLPeerUnverifiedException e) {
                        SocketSessionCmds.log.error("Failed to get peer certificates.", e);
                    }

                    SSLSession session = event.getSession();
                    if (session != null) {
                        session.invalidate();
                    }

                }
            });
            // Blocks until the handshake finishes or fails. Certificate rejections from the
            // SSLCertificatesManager factory arrive here as an SSLException and go to
            // handleSSLException.
            this.machineSSLSocket.startHandshake();
            // autoflush is true, so each println in the direct path is sent immediately.
            this.pw = new PrintWriter(this.machineSSLSocket.getOutputStream(), true);
            this.br = new BufferedReader(new InputStreamReader(this.machineSSLSocket.getInputStream()));
            // The session is marked usable only here, after every earlier step has succeeded.
            this.instanceFree = true;
            this.activeSession = true;
            this.connectionStatus = "Trying ... ";
            log.info("===> Socket is Ready at " + this.managerAddress + ":" + this.managerPort);
        } catch (UnknownHostException e) {
            this.connectionStatus = "DNS Error";
            log.error("Host " + this.managerAddress + ":" + this.managerPort + " has a DNS error. " + e.getMessage());
            this.close();
        } catch (NoRouteToHostException e) {
            this.connectionStatus = "Host Unreachable";
            log.error("Host " + this.managerAddress + ":" + this.managerPort + " unreachable. " + e.getMessage());
            this.close();
        } catch (ConnectException e) {
            this.connectionStatus = "Connection Rejected";
            log.error("Host " + this.managerAddress + ":" + this.managerPort + " has a wrong IP (rejected from host). " + e.getMessage());
            this.close();
        } catch (SocketTimeoutException e) {
            this.connectionStatus = "Connection Error";
            log.error("Timeout with Host " + this.managerAddress + ":" + this.managerPort + ". Couldn't connect within SO_TIMEOUT: " + SOCKET_TIMEOUT + ", connect timeout: " + connectWaitTime + " milliseconds. " + e.getMessage());
            this.close();
        } catch (SocketException e) {
            this.connectionStatus = "Connection Error";
            log.error("Socket problems with Host " + this.managerAddress + ":" + this.managerPort + ". " + e.getMessage());
            this.close();
        } catch (SSLException e) {
            // handleSSLException sets connectionStatus itself and may record the failure in the
            // certificate holder.
            this.handleSSLException(e);
            this.close();
        } catch (IOException e) {
            this.connectionStatus = "Connection Error";
            log.error("IO problems with Host " + this.managerAddress + ":" + this.managerPort + ". " + e.getMessage());
            this.close();
        } catch (Exception e) {
            this.connectionStatus = "Connection Error";
            log.error("Other problems with Host " + this.managerAddress + ":" + this.managerPort + ". " + e.getMessage());
            this.close();
        }

    }

    /**
     * Maps an SSLException onto a status and, when a holder exists, onto a CERTIFICATE_PROBLEM
     * entry for this host. Causes are compared by exact class, so a subclass of an expected
     * exception falls through to the general branch.
     */
    private void handleSSLException(SSLException e) {
        Throwable t = e.getCause();
        if (t != null && t.getClass() == SSLCertificatesManager.MsmsCertificateException.class) {
            this.connectionStatus = "Certificate Error";
            SSLCertificatesManager.MsmsCertificateException ce = (SSLCertificatesManager.MsmsCertificateException)t;
            X509Certificate[] certificates = ce.getChain();
            t = ce.getCause();
            // Default when the wrapped cause is missing or is not one of the types tested below.
            CertificateErrorHolder.CERTIFICATE_PROBLEM certError = CertificateErrorHolder.CERTIFICATE_PROBLEM.CERTIFICATE_NOT_TRUSTED;
            if (t != null) {
                if (!t.getClass().equals(CertificateEncodingException.class) && !t.getClass().equals(CertificateParsingException.class)) {
                    if (t.getClass().equals(CertificateExpiredException.class) || t.getClass().equals(CertificateNotYetValidException.class)) {
                        certError = CertificateErrorHolder.CERTIFICATE_PROBLEM.CERTIFICATE_EXPIRED;
                    }
                } else {
                    certError = CertificateErrorHolder.CERTIFICATE_PROBLEM.CERTIFICATE_INVALID;
                }
            }

            if (this.certificateErrorHolder != null) {
                Certificate cert = null;
                if (certificates != null && certificates.length > 0) {
                    // Records only the first certificate of the chain, or null when the chain is
                    // missing or empty.
                    cert = certificates[0];
                }

                this.certificateErrorHolder.addCertificate(this.managerAddress, cert, certError);
            }
        } else if (t != null && t.getClass() == InvalidKeyException.class) {
            this.connectionStatus = "Certificate Error";
            CertificateErrorHolder.CERTIFICATE_PROBLEM certError = CertificateErrorHolder.CERTIFICATE_PROBLEM.INVALID_PRIVATE_KEY;
            if (this.certificateErrorHolder != null) {
                this.certificateErrorHolder.addCertificate(this.managerAddress, null, certError);
            }
        } else {
            // Any other SSL failure counts as a plain connection error and nothing is recorded in
            // the holder.
            this.connectionStatus = "Connection Error";
            log.error("IO problems with Host " + this.managerAddress + ":" + this.managerPort + ". " + e.getMessage());
        }

    }

    public Certificate[] getUsedCertificate() {
        return this.usedCertificates;
    }

    public String getConnectionStatus() {
        return this.connectionStatus;
    }

    /**
     * For one command the status is read from the aserver element. For several, each of the first
     * noCommands command elements must hold an aserver child with a successful status, and the
     * reply must contain at least that many. The first failure throws with that element's status.
     */
    private void checkStatusOK(int noCommands, Object resultDocument) throws MsmsException {
        if (resultDocument == null) {
            throw new XcliCommandFailedException(FAILED_GETTING_RESULT, "Bad reply");
        } else {
            Object commandElement;
            boolean statusIsOK;
            if (noCommands == 1) {
                commandElement = XMLMachine.getXmlparser().getFirstRootElements(resultDocument, "aserver");
                statusIsOK = this.isCommandStatusOK(commandElement);
                if (!statusIsOK) {
                    throw new XcliCommandFailedException(this.getCommandStatus(commandElement));
                }
            } else {
                List commandList = XMLMachine.getXmlparser().getAllRootElements(resultDocument, "command");
                if (log.isDebugEnabled()) {
                    log.debug("noCommands = " + noCommands + ", commandList.size = " + commandList.size());
                }

                for(int i = 0; i < noCommands; ++i) {
                    commandElement = XMLMachine.getXmlparser().getFirstChildElement(commandList.get(i), "aserver");
                    statusIsOK = this.isCommandStatusOK(commandElement);
                    if (!statusIsOK) {
                        throw new XcliCommandFailedException(this.getCommandStatus(commandElement));
                    }
                }
            }

        }
    }

    /**
     * Compares against the same text as STATUS_OK. A failed status marks the instance free again,
     * because the reply was already fully read.
     */
    private boolean isCommandStatusOK(Object commandElement) {
        String commandStatus = this.getCommandStatus(commandElement);
        if (!commandStatus.equals("DELIVERY_SUCCESSFUL")) {
            log.error(this.managerAddress + ": Execution failed. Error: " + commandStatus);
            this.instanceFree = true;
            return false;
        } else {
            return true;
        }
    }

    private String getCommandStatus(Object commandElement) {
        return XMLMachine.getXmlparser().getElementAttributeValue(commandElement, "status");
    }

    /**
     * The short overloads fill in the subclass credentials, runWithPassword true, isForTop false,
     * no compression, no handler and a timeout of 0.
     */
    public Object runAdminCommand(String command) throws MsmsException, UnrecoverableNetworkProblemException {
        return this.runAdminCommand(command, null);
    }

    public Object runAdminCommand(String command, String remoteTarget) throws MsmsException, UnrecoverableNetworkProblemException {
        return this.runAdminCommand(command, true, this.getUsername(), this.getPassword(), false, remoteTarget, false, null);
    }

    public Object runAdminCommandH(String command, boolean isCompress, ResponseHandler<ResponseErrors> responseHandler) throws MsmsException, UnrecoverableNetworkProblemException {
        return this.runAdminCommandH(command, null, isCompress, responseHandler);
    }

    public Object runAdminCommandH(String command, String remoteTarget, boolean isCompress, ResponseHandler<ResponseErrors> responseHandler) throws MsmsException, UnrecoverableNetworkProblemException {
        return this.runAdminCommand(command, true, this.getUsername(), this.getPassword(), false, remoteTarget, isCompress, responseHandler);
    }

    protected abstract String getPassword();

    public abstract String getUsername();

    /**
     * Always requests no header, confirmation skipped and xiv-mode. Credentials and gui-mode are
     * added only when runWithPassword is true, and base64 compressed output only when isCompress
     * is true.
     */
    private String getCommandOptions(boolean runWithPassword, String userName, String userPassword, boolean isForTop, boolean isCompress) {
        String options = CommandObject.getOption("print-header", "no") + CommandObject.getOption("i-am-sure", "yes") + CommandObject.getOption("xiv-mode", "yes");
        if (runWithPassword) {
            // Only the exact user xiv_msms, or any user of the form xiv_msms@…, has its password
            // tracked by validatePasswordTheSameAsWas.
            if (userName != null && (userName.equals("xiv_msms") || userName.startsWith("xiv_msms@"))) {
                this.validatePasswordTheSameAsWas(userPassword);
            }

            options = options + CommandObject.getOption("user", userName) + CommandObject.getOption(Constants.LOGIN_PASSWORD[0], userPassword) + CommandObject.getOption("gui-mode", "yes");
        }

        if (isCompress) {
            options = options + CommandObject.getOption("compress-output", "base64");
        }

        return options;
    }

    public Object runAdminCommand(String command, boolean runWithPassword, String userName, String userPassword, boolean isForTop) throws MsmsException, UnrecoverableNetworkProblemException {
        return this.runAdminCommand(command, runWithPassword, userName, userPassword, isForTop, null);
    }

    public Object runAdminCommand(String command, boolean runWithPassword, String userName, String userPassword, boolean isForTop, String remoteTarget) throws MsmsException, UnrecoverableNetworkProblemException {
        return this.runAdminCommand(command, runWithPassword, userName, userPassword, isForTop, remoteTarget, false, null, 0);
    }

    public Object runAdminCommand(String command, boolean runWithPassword, String userName, String userPassword, boolean isForTop, String remoteTarget, boolean isCompress, ResponseHandler<ResponseErrors> responseHandler) throws MsmsException, UnrecoverableNetworkProblemException {
        return this.runAdminCommand(command, runWithPassword, userName, userPassword, isForTop, remoteTarget, isCompress, responseHandler, 0);
    }

    /**
     * Every call consumes a new command id. A null responseHandler selects the direct read path,
     * which returns a parsed document; otherwise AServerClient handles the reply and a
     * ResponseErrors value is returned.
     */
    public Object runAdminCommand(String command, boolean runWithPassword, String userName, String userPassword, boolean isForTop, String remoteTarget, boolean isCompress, ResponseHandler<ResponseErrors> responseHandler, int commandTimeout) throws MsmsException, UnrecoverableNetworkProblemException {
        CommandObject commandObject = new CommandObject(this.getCommandOptions(runWithPassword, userName, userPassword, isForTop, isCompress), command, this.getAndIncrCommandId(), remoteTarget, commandTimeout);
        if (responseHandler == null) {
            return this.runAdminCommand(commandObject);
        } else {
            return this.runAdminCommand(commandObject, responseHandler);
        }
    }

    private int getAndIncrCommandId() {
        synchronized(this.commandID) {
            return ++this.commandID[0];
        }
    }

    /**
     * Masks every value that follows " password=" or " password_verify=". For example "x user=a
     * password=s3cret y" becomes "x user=a password=********** y". The space before "password" is
     * required, so a value at the very start is left as is.
     */
    static String replacePasswordWithStarsInCommandInLog(String messageToWrite) {
        Matcher m = passPat.matcher(messageToWrite);
        StringBuffer sb = new StringBuffer();

        while(m.find()) {
            m.appendReplacement(sb, m.group(1));
            sb.append("**********");
        }

        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Splits on quotes and trims each piece longer than 100. For example 'say "hi"' splits into
     * ["say ", "hi"], because split drops the trailing empty piece. One quote is re-added between
     * the pieces, so counter ends at 1, and the odd count adds the closing quote back.
     */
    static String cutLongFieldData(String messageToWrite) {
        String[] s = quotePat.split(messageToWrite);
        StringBuilder sb = new StringBuilder();
        int counter = 0;

        for(int i = 0; i < s.length; ++i) {
            if (s[i].length() > MAX_FIELD_LENGTH) {
                // 97 characters plus "..." gives exactly MAX_FIELD_LENGTH characters.
                s[i] = s[i].substring(0, 97) + "...";
            }

            if (i > 0) {
                sb.append("\"");
                ++counter;
            }

            sb.append(s[i]);
        }

        if (counter % 2 > 0) {
            sb.append("\"");
        }

        return sb.toString();
    }

    /**
     * Handles both spellings in Constants.LOGIN_PASSWORD, replacing each value up to its closing
     * quote with ten stars. Used for the raw XML, while the other masker works on the plain
     * command text.
     */
    private String replacePasswordWithStarsInXMLCommandInLog(String messageToWrite) {
        for(int i = 0; i < 2; ++i) {
            String lookFor = "name=\"" + Constants.LOGIN_PASSWORD[i] + "\" value=\"";
            int foundStart = 0;
            int foundEnd = 0;
            // each search resumes after the value that was just masked
            while ((foundStart = messageToWrite.indexOf(lookFor, foundStart + foundEnd)) > 0) {
                // foundEnd is the value's length measured from the end of lookFor, so the splice
                // below keeps the closing quote and everything after it.
                foundEnd = messageToWrite.substring(foundStart + lookFor.length()).indexOf("\"");
                messageToWrite = messageToWrite.substring(0, foundStart) + lookFor + "**********" + messageToWrite.substring(foundStart + lookFor.length() + foundEnd);
            }
        }

        return messageToWrite;
    }

    /**
     * Counts every closing tag on the line, so a line with two "</command>" adds 2.
     */
    private int commandEndInLine(String oneLine) {
        return Util.countStringInLine(oneLine, "</command>");
    }

    private boolean aserverRespondInLine(String oneLine) {
        return oneLine.indexOf("<aserver status=") >= 0;
    }

    /**
     * True only for a command that was started, is still not free and has received no reply line
     * for over 60 seconds. Integer division means 61000 ms gives 61 > 60, which is true, but 60999
     * ms gives 60, which is false.
     */
    public boolean isSocketRebindNeeded() {
        return !this.instanceFree && !this.dataOnPipe && this.startTimeMS > 0L && (System.currentTimeMillis() - this.startTimeMS) / 1000L > 60L;
    }

    /**
     * Handler path. The socket is used under the instance lock, and any send failure closes the
     * connection and leaves ret null, which becomes a "Disconnected" MsmsException below.
     */
    private Object runAdminCommand(CommandObject commandObject, ResponseHandler<ResponseErrors> responseHandler) throws MsmsException, UnrecoverableNetworkProblemException {
        String strToSend = commandObject.getCommandXML();
        ResponseErrors ret = null;
        synchronized(this) {
            if (!this.isActiveSession()) {
                log.warn("Not an active session!!! ");
                // A session that died from a certificate error is reported as unrecoverable, since
                // reconnecting would fail the same way.
                if ("Certificate Error".equals(this.connectionStatus)) {
                    throw new UnrecoverableNetworkProblemException(new XcliCommandFailedException("Certificate Error.", "Certificate Error"));
                }

                throw new MsmsException("Not an active session!!! ", "Disconnected");
            }

            try {
                this._triggerSslExcpetionForTesting();
                ret = AServerClient.sendCommand(this.machineSSLSocket, strToSend, responseHandler, commandObject.getCommandForLog(), this.managerName);
            } catch (NetworkException ne) {
                this.reportExceptionAndCloseConnection(commandObject, ne);
                // Only a stopping NetworkException whose message names a java.lang exception
                // escalates to UnrecoverableNetworkProblemException; other network failures end up
                // as the generic "Disconnected" error.
                if (ne.shouldStop()) {
                    this.connectionStatus = "SSL Error";
                    if (ne.getMessage().contains("java.lang.")) {
                        this.reportUnrecoverableNetworkProblem(new XcliCommandFailedException("Internal SSL problem", "SSL Error"));
                    }
                }
            } catch (Exception e) {
                this.reportExceptionAndCloseConnection(commandObject, e);
            }
        }

        if (ret == null) {
            throw new MsmsException("Not an active session!!! ", "Disconnected");
        } else {
            // NO_STATUS and BAD_STATUS throw but keep the connection. INVALID_XML also closes it,
            // since the stream position can no longer be trusted. Any other non-OK code is
            // returned to the caller unchanged.
            if (ret != ResponseErrors.OK) {
                SocketSessionCmds.log.warn("AServerClient response code: " + ret);
                if (ret == ResponseErrors.NO_STATUS) {
                    throw new XcliCommandFailedException(FAILED_GETTING_RESULT, "Bad reply");
                }

                if (ret == ResponseErrors.BAD_STATUS) {
                    throw new XcliCommandFailedException(COMMAND_FAILED);
                }

                if (ret == ResponseErrors.INVALID_XML) {
                    this.close();
                    throw new XcliCommandFailedException(FAILED_GETTING_RESULT, "Bad reply");
                }
            }

            return ret;
        }
    }

    /**
     * When the subclass hook returns true, this throws a stopping NetworkException whose message
     * contains "java.lang.", so the caller takes the unrecoverable SSL path.
     */
    private void _triggerSslExcpetionForTesting() throws NetworkException {
        if (this._triggerSslException()) {
            throw new NetworkException("caught an exception.javax.net.ssl.SSLException: java.lang.NullPointerException", true);
        }
    }

    protected abstract boolean _triggerSslException();

    /**
     * Logs the cause, then always throws; it never returns normally.
     */
    private void reportUnrecoverableNetworkProblem(MsmsException originalException) throws UnrecoverableNetworkProblemException {
        log.error("Unrecoverable network problem", originalException);
        throw new UnrecoverableNetworkProblemException(originalException);
    }

    /**
     * The logged command is first password-masked and then field-trimmed before closing the
     * session.
     */
    private void reportExceptionAndCloseConnection(CommandObject commandObject, Exception e) {
        log.error(this.managerAddress + ": Failed running command: " + cutLongFieldData(replacePasswordWithStarsInCommandInLog(commandObject.getFullCommand())), e);
        this.close();
    }

    /**
     * Direct path. The XML is written and reply lines are read until the expected number of
     * closing command tags is seen, then the reply is parsed and every status is checked. An
     * IOException, including a read timeout, closes the session and returns null. A failed status
     * throws XcliCommandFailedException while the session stays open.
     */
    private Object runAdminCommand(CommandObject commandObject) throws MsmsException {
        XMLParser myParser = XMLParserFactory.getXMLParser(Constants.XML_JDOM);
        boolean remoteTargetCommand = false;
        Object resultDocument = null;
        StringBuffer buff = new StringBuffer();
        String strToSend = commandObject.getCommandXML();
        Object res = null;

        try {
            try {
                synchronized(this) {
                    if (!this.isActiveSession()) {
                        log.warn("Not an active session!!! ");
                        throw new MsmsException("Not an active session!!! ", "Communication Loss");
                    }

                    // pw is null when initialize failed after the address step or close ran, so
                    // this covers a half-built session.
                    if (this.pw == null) {
                        throw new MsmsException("Connection did not fully initialize. Not an active session!!! ", "Communication Loss");
                    }

                    // Marks the session busy and starts the clock used by isSocketRebindNeeded.
                    this.instanceFree = false;
                    this.startTimeMS = System.currentTimeMillis();
                    log.info(this.managerAddress + ": Going to send " + cutLongFieldData(this.replacePasswordWithStarsInXMLCommandInLog(strToSend)));
                    this.pw.println(strToSend);
                    // Multi-part replies are wrapped in one commands root so the parser receives a
                    // single document.
                    if (commandObject.getCommandSize() > 1) {
                        buff.append("<commands>\n");
                    }

                    boolean shouldLogCommand = this.shouldLogCommand(commandObject.getCommand());
                    if (shouldLogCommand) {
                        log.info(this.managerAddress + ": Result xml: <<<- ");
                    }

                    String oneLine = "";
                    // A remote-target reply arrives as an outer command whose aserver status tells
                    // whether delivery worked, with the real command nested inside.
                    remoteTargetCommand = commandObject.getCommandXML().contains("remote_target");
                    boolean deliveryWasNotSuccessful = false;

                    for(int i = 0; i < commandObject.getCommandSize(); ++i) {
                        boolean aserverRespond = false;
                        boolean waitingForRemoteTargetCommandEnd = remoteTargetCommand;
                        // a remote-target reply wraps the real command, so two closing tags are expected
                        int expectedCommandEnds = remoteTargetCommand ? 2 : 1;

                        int commandEndsFound;
                        // The update clause appends every line, including the last one read, to
                        // buff. "</command>" is counted only on lines after the aserver status
                        // line, never on the status line itself.
                        for(commandEndsFound = 0; expectedCommandEnds > commandEndsFound; buff.append(oneLine + "\n")) {
                            oneLine = this.br.readLine();
                            // readLine returns null at end of stream. Turning that into an
                            // IOException makes the catch below close the session instead of
                            // looping forever.
                            if (oneLine == null) {
                                throw new IOException("The connection was closed before the whole reply was read");
                            }
                            this.dataOnPipe = true;
                            if (shouldLogCommand) {
                                log.info(oneLine);
                            }

                            // With a successful outer status, the line after it clears
                            // aserverRespond and the waiting flag, so counting pauses until the
                            // inner aserver line. From there the inner and outer closing tags make
                            // the expected 2. A failed outer status lowers the target to 1, so the
                            // outer closing tag alone ends the reply.
                            if (!aserverRespond) {
                                aserverRespond = this.aserverRespondInLine(oneLine);
                                if (aserverRespond && waitingForRemoteTargetCommandEnd) {
                                    deliveryWasNotSuccessful = !oneLine.contains("DELIVERY_SUCCESSFUL");
                                }
                            } else {
                                // Any closing tags on the line right after the outer aserver line
                                // are also counted, before the reset below takes effect.
                                commandEndsFound += this.commandEndInLine(oneLine);
                                if (aserverRespond && waitingForRemoteTargetCommandEnd) {
                                    if (deliveryWasNotSuccessful) {
                                        expectedCommandEnds = 1;
                                    } else {
                                        aserverRespond = false;
                                        waitingForRemoteTargetCommandEnd = false;
                                    }
                                }
                            }
                        }

                        log.info(this.managerAddress + ": Execution time upto command part " + i + " is " + (System.currentTimeMillis() - this.startTimeMS) + " ms\n");
                    }

                    if (shouldLogCommand) {
                        log.info(" ->>> End Result xml\n");
                    }

                    if (commandObject.getCommandSize() > 1) {
                        buff.append("</commands>\n");
                    }

                    log.info(this.managerAddress + ": Execution time for |" + cutLongFieldData(replacePasswordWithStarsInCommandInLog(commandObject.getFullCommand())) + "| is " + (System.currentTimeMillis() - this.startTimeMS) + " ms\n");
                    this.dataOnPipe = false;
                    this.instanceFree = true;
                }

                // Parsing and status checks run outside the lock. The reply is already fully
                // buffered, so another thread may use the socket meanwhile.
                resultDocument = myParser.getXMLDoc(new StringReader(buff.toString()));
                this.checkStatusOK(commandObject.getCommandSize(), resultDocument);
            } catch (IOException e) {
                log.error(this.managerAddress + ": Failed running command: " + cutLongFieldData(replacePasswordWithStarsInCommandInLog(commandObject.getFullCommand()) + ". Error: " + e.getMessage()));
                log.info(this.managerAddress + ": Result xml: <<<\n" + buff.toString() + "\n>>>");
                this.close();
                return null;
            }

            // For remote targets the caller receives the inner command document, not the outer
            // wrapper.
            if (remoteTargetCommand) {
                res = this.handleWrappedResponse(resultDocument);
            } else {
                res = resultDocument;
            }

            return res;
        } finally {
            // Runs on every exit, so an exception never leaves the instance marked busy.
            synchronized(this) {
                this.instanceFree = true;
            }

            // res is still null after an IOException or a thrown status failure, and the masked
            // XML is logged in both cases.
            if (res == null) {
                log.warn("command |" + this.replacePasswordWithStarsInXMLCommandInLog(strToSend) + "| failed. Result xml: " + buff);
            }

        }
    }

    /**
     * Falls back to the whole wrapped document when the outer status fails or the inner part
     * cannot be cut out and parsed.
     */
    private Object handleWrappedResponse(Object doc) {
        try {
            this.checkStatusOK(1, doc);
            return this.getNestedCommand(doc);
        } catch (Exception e) {
            log.error("Failed to handle wrapped response", e);
            return doc;
        }
    }

    private Object getNestedCommand(Object doc) {
        return this.getNestedCommand(XMLHandler.toString(doc));
    }

    /**
     * Cuts the text between the second "<command" and the next-to-last "</command>". For
     * "<command><command>X</command></command>" the inner start is 9 and the outer end is 29. The
     * inner end is 19 + 10 = 29, so the result is "<command>X</command>".
     */
    private Object getNestedCommand(String nestedResponse) {
        int outerCommandStart = nestedResponse.indexOf("<command");
        int innerCommandStart = nestedResponse.indexOf("<command", outerCommandStart + 1);
        int outerCommandEnd = nestedResponse.lastIndexOf("</command>");
        int innerCommandEnd = nestedResponse.lastIndexOf("</command>", outerCommandEnd - 1) + "</command>".length();
        String innerCommand = nestedResponse.substring(innerCommandStart, innerCommandEnd);
        XMLParser myParser = XMLParserFactory.getXMLParser(Constants.XML_JDOM);
        return myParser.getXMLDoc(new StringReader(innerCommand));
    }

    /**
     * Reply lines are echoed to the log only for commands whose text contains neither "_get" nor
     * "_list".
     */
    private boolean shouldLogCommand(String command) {
        return command.indexOf("_get") < 0 && command.indexOf("_list") < 0;
    }

    /**
     * Each stream and socket is closed in its own try, so one failure does not skip the rest. The
     * fields are then nulled, so a second call finds nothing to close and only logs.
     */
    public void close() {
        synchronized(this) {
            log.info(this.managerAddress + ": Closing Socket Manager ... ");

            try {
                if (this.pw != null) {
                    this.pw.close();
                }
            } catch (Exception e) {
                log.warn(this.managerAddress + ": Couldn't close output stream. " + e.getMessage());
            }

            try {
                if (this.br != null) {
                    this.br.close();
                }
            } catch (Exception e) {
                log.warn(this.managerAddress + ": Couldn't close input stream. " + e.getMessage());
            }

            try {
                if (this.machineSocket != null) {
                    this.machineSocket.close();
                }
            } catch (Exception e) {
                log.warn(this.managerAddress + ": Couldn't close socket. " + e.getMessage());
            }

            try {
                if (this.machineSSLSocket != null) {
                    this.machineSSLSocket.close();
                }
            } catch (Exception e) {
                log.warn(this.managerAddress + ": Couldn't close ssl socket. " + e.getMessage());
            }

            this.pw = null;
            this.br = null;
            this.machineSocket = null;
            this.machineSSLSocket = null;
            // connectionStatus is left unchanged, so the reason for an earlier failure stays
            // readable after closing.
            this.activeSession = false;
            log.info(this.managerAddress + ": Socket Closed.");
        }
    }

    public boolean isInstanceFree() {
        return this.instanceFree;
    }

    public boolean isActiveSession() {
        return this.activeSession;
    }

    public void setManagerName(String newName) {
        this.managerName = newName;
    }

    public static void main(String[] args) {
        // Builds an anonymous subclass with fixed credentials and prints the status that the
        // constructor's connection attempt produced.
        SocketSessionCmds s = new SocketSessionCmds("storage-host.example", Constants.REMOTE_SOCKET_PORT, true, "bla", null) {
            protected String getPassword() {
                return "password-placeholder";
            }

            public String getUsername() {
                return "adminadmin";
            }

            protected boolean _triggerSslException() {
                return false;
            }
        };
        System.err.println(s.getConnectionStatus());
    }

    public String getAddress() {
        return this.managerAddress;
    }

    /**
     * Remembers the last non-empty password across all instances and logs a warning when a
     * different one appears. An empty or null password is only logged and never stored.
     */
    private void validatePasswordTheSameAsWas(String password) {
        String old = null;
        synchronized(SocketSessionCmds.class) {
            if (password != null && !password.isEmpty()) {
                if (usedPassword == null) {
                    usedPassword = password;
                } else if (!usedPassword.equals(password)) {
                    old = usedPassword;
                    usedPassword = password;
                }
            } else {
                log.warn("The password is empty:" + password);
            }
        }

        if (old != null) {
            log.warn("The password was changed");
        }

    }

    private String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString(Math.abs(array[i])));
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    static {
        // "connect" is read in seconds and turned into ms, with 5000 ms as the default. A missing
        // or non-numeric property makes parseInt throw and keeps the default.
        int timeout = 5000;

        try {
            timeout = 1000 * Integer.parseInt(MSMSConf.getConf().getProperty("connect"));
        } catch (Exception e) {
            log.warn("failed to set connection timeout: " + e);
        }

        SOCKET_TIMEOUT = timeout;
        // "socket_so" is likewise read in seconds, with a default of 60000 ms.
        int soTimeout = 60000;

        try {
            soTimeout = 1000 * Integer.parseInt(MSMSConf.getConf().getProperty("socket_so"));
        } catch (Exception e) {
            log.warn("failed to set connection timeout: " + e);
        }

        SOCKET_SO_TIMEOUT = soTimeout;
        FAILED_GETTING_RESULT = null;
        COMMAND_FAILED = null;
        usedPassword = null;
        sslContext = null;
        isSSE2Provider = "IBMJSSEProvider".equals(System.getProperty("SSLProvider"));
        sslFactory = null;
        // Matches a space, "password", an optional "_verify" and "=", then the non-whitespace
        // value in group 3.
        passPat = Pattern.compile("( password(_verify)?=)([^\\s]+)");
        quotePat = Pattern.compile("\"");
    }
}
