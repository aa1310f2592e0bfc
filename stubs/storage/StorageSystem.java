/*
 * A plain stand-in for a storage system, used for running and testing Back end. It is not the
 * device: it answers Back end's XML commands over TLS on a loopback address, computing each reply
 * from a system description file (default stubs/storage/system.properties).
 *
 * Start (JDK 17 only, no build):
 *   java stubs/storage/StorageSystem.java [--file F] [--host 127.0.0.1] [--port 7778] [--dir D]
 * Port 0 picks a free port. When missing, keytool makes a self-signed key pair and a trust store
 * for Back end under --dir (default target/storage-stand-in). When ready it prints one line:
 *   READY port=<port> truststore=<path> storepass=<password>
 *
 * The file is read again whenever its content changes; each change of system_state is recorded
 * as one change for changes_get. The file's comments describe its keys.
 */
import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.zip.Deflater;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * main makes the key stores, reads the description file once, then serves each accepted TLS
 * connection on its own daemon thread while a daemon poll thread re-reads the file every 200 ms;
 * refresh and reply are both synchronized on the single instance, so a poll never replaces sys or
 * the change list while a reply is being built.
 */
public class StorageSystem {
    static final String STOREPASS = "stand-in";
    static final String ALIAS = "storage-system";
    static final List<String> COMMANDS = List.of("version_get", "system_platform_info_get",
            "user_authenticate", "system_time_get", "time_list", "config_get", "vpd_config_get",
            "system_status_get", "changes_get", "designate_msm_user_get", "identity_get", "help",
            "defs_get", "conf_get");

    record Change(long index, String state) {}

    /** An error reply: its code, and the text for status_str. */
    static class Failure extends Exception {
        final String code;
        Failure(String code, String text) { super(text); this.code = code; }
    }

    final Path file;
    final String sessionId = Long.toString(System.currentTimeMillis());
    final Deque<Change> changes = new ArrayDeque<>();
    long lastIndex = 0;      // index of the newest change, 0 before any
    long droppedUpTo = 0;    // index of the newest change no longer kept
    byte[] content;
    Properties sys;

    StorageSystem(Path file) { this.file = file; }

    public static void main(String[] a) throws Exception {
        Map<String, String> opt = new HashMap<>(Map.of("--file", "stubs/storage/system.properties",
                "--host", "127.0.0.1", "--port", "7778", "--dir", "target/storage-stand-in"));
        for (int i = 0; i < a.length; i += 2) {
            if (!opt.containsKey(a[i]) || i + 1 >= a.length) {
                System.err.println("usage: java StorageSystem.java [--file F] [--host H] [--port P] [--dir D]");
                System.exit(2);
            }
            opt.put(a[i], a[i + 1]);
        }
        String host = opt.get("--host");
        Path dir = Path.of(opt.get("--dir")).toAbsolutePath();
        Path trust = ensureStores(dir, host);
        StorageSystem system = new StorageSystem(Path.of(opt.get("--file")));
        system.refresh();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("storage-system.p12"))) {
            ks.load(in, STOREPASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(Integer.parseInt(opt.get("--port")), 50, InetAddress.getByName(host));

        Thread poll = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(200);
                    system.refresh();
                } catch (Exception e) {
                    // the file is being replaced; the next poll reads it
                }
            }
        });
        poll.setDaemon(true);
        poll.start();

        System.out.println("READY port=" + server.getLocalPort() + " truststore=" + trust + " storepass=" + STOREPASS);
        System.out.flush();
        while (true) {
            SSLSocket s = (SSLSocket) server.accept();
            Thread t = new Thread(() -> system.serve(s));
            t.setDaemon(true);
            t.start();
        }
    }

    /** Makes the key pair and Back end's trust store with keytool when they are missing. */
    static Path ensureStores(Path dir, String host) throws Exception {
        Files.createDirectories(dir);
        Path ks = dir.resolve("storage-system.p12");
        Path ts = dir.resolve("backend-truststore.p12");
        Path cer = dir.resolve("storage-system.cer");
        if (!Files.exists(ks)) {
            Files.deleteIfExists(ts);
            String san = "ip:127.0.0.1,dns:localhost";
            if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
                san += (host.matches("[0-9.]+|.*:.*") ? ",ip:" : ",dns:") + host;
            }
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + host, "-ext", "SAN=" + san, "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", STOREPASS);
        }
        if (!Files.exists(ts)) {
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", ks.toString(), "-storepass", STOREPASS,
                    "-file", cer.toString());
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cer.toString(), "-keystore",
                    ts.toString(), "-storetype", "PKCS12", "-storepass", STOREPASS);
        }
        return ts;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    /** Reads the file when its content changed; a new system_state is appended as one change. */
    synchronized void refresh() throws IOException {
        byte[] now = Files.readAllBytes(file);
        if (Arrays.equals(now, content)) {
            return;
        }
        Properties p = new Properties();
        p.load(new InputStreamReader(new ByteArrayInputStream(now), StandardCharsets.UTF_8));
        if (p.getProperty("system_state") == null) {
            return; // caught half written; read it again on the next poll
        }
        content = now;
        String old = sys == null ? null : sys.getProperty("system_state");
        sys = p;
        if (old != null && !old.equals(p.getProperty("system_state"))) {
            changes.addLast(new Change(++lastIndex, p.getProperty("system_state")));
        }
        int kept = Integer.parseInt(p.getProperty("changes_kept", "100").trim());
        while (changes.size() > kept) {
            droppedUpTo = changes.removeFirst().index();
        }
    }

    void serve(SSLSocket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    out.write(handle(line, db));
                    out.flush();
                }
            }
        } catch (Exception e) {
            System.err.println("connection ended: " + e);
        }
    }

    /** One request line to its whole reply; a remote_target reply wraps the target's reply. */
    String handle(String line, DocumentBuilder db) {
        Element cmd;
        try {
            cmd = db.parse(new InputSource(new StringReader(line))).getDocumentElement();
        } catch (Exception e) {
            return reply("0", "", Map.of(), Map.of()); // answered as an unrecognized command
        }
        Map<String, String> opts = new HashMap<>();
        Map<String, String> args = new HashMap<>();
        for (Node n = cmd.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                (e.getTagName().equals("option") ? opts : args).put(e.getAttribute("name"), e.getAttribute("value"));
            }
        }
        String id = cmd.getAttribute("id");
        String type = cmd.getAttribute("type");
        System.err.println("<- " + id + " " + type);
        String answer = reply(id, type, opts, args);
        String target = cmd.getAttribute("remote_target");
        if (target.isEmpty()) {
            return answer;
        }
        return "<command id=\"" + esc(id) + "\" type=\"" + esc(type) + "\" remote_target=\"" + esc(target) + "\">\n"
                + answer + "<aserver status=\"DELIVERY_SUCCESSFUL\"/>\n</command>\n";
    }

    /** The reply lines: the reader stops at the line after the aserver line that holds </command>. */
    synchronized String reply(String id, String type, Map<String, String> opts, Map<String, String> args) {
        try {
            refresh();
        } catch (IOException e) {
            // keep the last description read
        }
        String code = "SUCCESS", status = "0", statusStr = "Command completed successfully", ret = null;
        try {
            if (opts.containsKey("user")) {
                checkUser(opts.get("user"), opts.get("password"));
            }
            ret = run(type, opts, args);
        } catch (Failure f) {
            code = f.code;
            status = "1";
            statusStr = f.getMessage();
        }
        if (ret != null && !ret.isEmpty() && "base64".equals(opts.get("compress-output"))) {
            ret = val("compressed", Base64.getEncoder().encodeToString(zlib(ret.getBytes(StandardCharsets.UTF_8))));
        }
        return "<command id=\"" + esc(id) + "\" type=\"" + esc(type) + "\">\n<administrator>\n<command id=\"0\">\n"
                + val("code", code) + val("status", status) + val("status_str", statusStr)
                + val("last_change_index", Long.toString(lastIndex)) + val("changes_session_id", sessionId)
                + (ret == null ? "" : "<return>\n" + ret + "</return>\n")
                + "</command>\n</administrator>\n<aserver status=\"DELIVERY_SUCCESSFUL\"/>\n</command>\n";
    }

    void checkUser(String user, String password) throws Failure {
        String known = sys.getProperty("user." + user + ".password");
        if (known == null) {
            throw new Failure("USER_NAME_DOES_NOT_EXIST", "User name does not exist");
        }
        if (!known.equals(password)) {
            throw new Failure("INCORRECT_PASSWORD", "Incorrect password");
        }
    }

    String run(String type, Map<String, String> opts, Map<String, String> args) throws Failure {
        Properties p = sys;
        switch (type) {
            case "version_get":
                return val("version", p.getProperty("version")) + val("build_label", p.getProperty("build_label", ""));
            case "system_platform_info_get":
                return val("build_customization", p.getProperty("build_customization", ""))
                        + val("is_sds", p.getProperty("is_sds", "false"));
            case "user_authenticate":
                return authenticate(args.containsKey("user") ? args : opts);
            case "system_time_get":
                return val("system_time", Long.toString(System.currentTimeMillis() * 1000));
            case "time_list": {
                String tz = p.getProperty("config.timezone", "0").trim();
                OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofTotalSeconds(-Integer.parseInt(tz)));
                return "<time>\n" + val("timezone", tz)
                        + val("time", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")))
                        + val("date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))) + "</time>\n";
            }
            case "config_get":
                return variables("config.");
            case "vpd_config_get":
                return variables("vpd.");
            case "system_status_get":
                return "<system_status>\n" + val("system_state", p.getProperty("system_state")) + "</system_status>\n";
            case "changes_get":
                return changesAfter(args.get("index"));
            case "designate_msm_user_get": {
                String name = p.getProperty("designated_msm_user", "");
                if (name.isEmpty()) {
                    throw new Failure("NO_DESIGNATED_MSM_USER", "No designated MSM user");
                }
                return val("name", name);
            }
            case "identity_get":
                return entries("identity.");
            case "help":
                return help();
            case "defs_get":
                return "<sys_defs>\n" + entries("defs.") + "</sys_defs>\n";
            case "conf_get":
                return conf(args.getOrDefault("path", ""));
            default:
                String objects = type.endsWith("_list") ? objects(type.substring(0, type.length() - 5)) : "";
                if (objects.isEmpty()) {
                    throw new Failure("UNRECOGNIZED_COMMAND", "Unrecognized command: " + type);
                }
                return objects;
        }
    }

    /** user= and password= arguments, or the session's own user and password options. */
    String authenticate(Map<String, String> creds) throws Failure {
        String user = creds.get("user");
        if (user == null) {
            throw new Failure("NO_USER_GIVEN", "No user given");
        }
        checkUser(user, creds.get("password"));
        String prefix = "user." + user + ".";
        StringBuilder sb = new StringBuilder(val("user_group", sys.getProperty(prefix + "group", ""))
                + val("category", sys.getProperty(prefix + "category", "")));
        String domains = sys.getProperty(prefix + "domains", "").trim();
        sb.append(val("global_domain_access", domains.isEmpty() ? "yes" : "no"));
        int i = 0;
        for (String uid : domains.isEmpty() ? new String[0] : domains.split("\\s*,\\s*")) {
            sb.append("<domain_info id=\"").append(++i).append("\">\n").append(val("domain_uid", uid)).append("</domain_info>\n");
        }
        return sb.toString();
    }

    /** From 10.1, config objects holding name and value; before, one element per variable. */
    String variables(String prefix) {
        StringBuilder sb = new StringBuilder();
        boolean objects = atLeast(10, 1);
        keys(prefix).forEach((name, value) -> sb.append(objects
                ? "<config id=\"" + esc(name) + "\">\n" + val("name", name) + val("value", value) + "</config>\n"
                : val(name, value)));
        return sb.toString();
    }

    String changesAfter(String index) throws Failure {
        long from;
        try {
            from = Long.parseLong(index);
        } catch (NumberFormatException e) {
            throw new Failure("BAD_PARAMS", "Bad index: " + index);
        }
        if (from < droppedUpTo) {
            throw new Failure("CHANGE_TOO_OLD", "Change index " + from + " is too old");
        }
        StringBuilder sb = new StringBuilder();
        for (Change c : changes) {
            if (c.index() > from) {
                sb.append("<changes id=\"").append(c.index()).append("\">\n<change_info>\n")
                        .append(val("change_index", Long.toString(c.index())))
                        .append(val("change_type", "ELEMENT_CHANGED"))
                        .append(val("context", "system_status"))
                        .append(atLeast(11, 4) ? val("change_user", "gui") : "")
                        .append("</change_info>\n").append(val("element_id", "system_status"))
                        .append("<data>\n").append(val("system_state", c.state())).append("</data>\n</changes>\n");
            }
        }
        return sb.toString();
    }

    /** Every command answered here, with the categories of the file's users allowed to run it. */
    String help() {
        Set<String> categories = new TreeSet<>();
        Set<String> names = new TreeSet<>(COMMANDS);
        for (String k : sys.stringPropertyNames()) {
            if (k.startsWith("user.") && k.endsWith(".category")) {
                categories.add(sys.getProperty(k).trim());
            } else if (k.startsWith("object.")) {
                names.add(k.split("\\.")[1] + "_list");
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            sb.append("<command id=\"").append(name).append("\">\n").append(val("name", name))
                    .append(val("access_control", String.join(",", categories))).append("</command>\n");
        }
        return sb.toString();
    }

    /** The conf.<path> keys below the path, as nested elements from the root of the path. */
    String conf(String path) throws Failure {
        Map<String, String> found = keys("conf." + path + ".");
        if (path.isEmpty() || found.isEmpty()) {
            throw new Failure("CONF_PATH_DOES_NOT_EXIST", "No configuration under path: " + path);
        }
        StringBuilder sb = new StringBuilder();
        String[] steps = path.split("\\.");
        for (String step : steps) {
            sb.append('<').append(step).append(">\n");
        }
        List<String> open = new ArrayList<>();
        for (Map.Entry<String, String> e : found.entrySet()) { // sorted, so shared parents are adjacent
            String[] parts = e.getKey().split("\\.");
            int same = 0;
            while (same < open.size() && same < parts.length - 1 && open.get(same).equals(parts[same])) {
                same++;
            }
            while (open.size() > same) {
                sb.append("</").append(open.remove(open.size() - 1)).append(">\n");
            }
            for (int i = same; i < parts.length - 1; i++) {
                open.add(parts[i]);
                sb.append('<').append(parts[i]).append(">\n");
            }
            sb.append(val(parts[parts.length - 1], e.getValue()));
        }
        for (int i = open.size() - 1; i >= 0; i--) {
            sb.append("</").append(open.get(i)).append(">\n");
        }
        for (int i = steps.length - 1; i >= 0; i--) {
            sb.append("</").append(steps[i]).append(">\n");
        }
        return sb.toString();
    }

    /** The file's object.<type>.<id>.<field> keys, one <type id=...> element per id. */
    String objects(String type) {
        Map<String, Map<String, String>> byId = new TreeMap<>();
        keys("object." + type + ".").forEach((k, v) -> {
            int dot = k.indexOf('.');
            if (dot > 0) {
                byId.computeIfAbsent(k.substring(0, dot), x -> new TreeMap<>()).put(k.substring(dot + 1), v);
            }
        });
        StringBuilder sb = new StringBuilder();
        byId.forEach((id, fields) -> {
            sb.append('<').append(type).append(" id=\"").append(esc(id)).append("\">\n").append(val("id", id));
            fields.forEach((f, v) -> sb.append(val(f, v)));
            sb.append("</").append(type).append(">\n");
        });
        return sb.toString();
    }

    String entries(String prefix) {
        StringBuilder sb = new StringBuilder();
        keys(prefix).forEach((k, v) -> sb.append(val(k, v)));
        return sb.toString();
    }

    /** The keys starting with prefix, without it, sorted. */
    Map<String, String> keys(String prefix) {
        Map<String, String> m = new TreeMap<>();
        for (String k : sys.stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                m.put(k.substring(prefix.length()), sys.getProperty(k).trim());
            }
        }
        return m;
    }

    /** Whether the file's version (digits before the first '-', after any text prefix) is at least major.minor. */
    boolean atLeast(int major, int minor) {
        String[] v = sys.getProperty("version").replaceAll("^[^0-9]*", "").split("[.-]");
        int ma = Integer.parseInt(v[0]);
        int mi = v.length > 1 && v[1].matches("[0-9]+") ? Integer.parseInt(v[1]) : 0;
        return ma > major || (ma == major && mi >= minor);
    }

    static byte[] zlib(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        d.end();
        return out.toByteArray();
    }

    static String val(String name, String value) {
        return "<" + name + " value=\"" + esc(value) + "\"/>\n";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
