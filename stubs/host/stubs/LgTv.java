package stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an LG webOS TV in Developer Mode at 10.77.0.6, for what LgInstaller,
 * LgInstallProtocol and LgControl send: the Key Server's GET :9991/webos_rsa (the TV's developer
 * key, an ECDSA key that jsch allows, encrypted with the passphrase it prints as the TV shows it);
 * SSH on :9922 (Apache MINA sshd, a host key of its own) for user prisoner with that key; SFTP over
 * its own files (a temp dir is its /); luna-send-pub's appInstallService dev/install of an uploaded
 * IPK (the id and version of its appinfo.json, unpacked under /media/developer/apps) and
 * applicationManager dev/listApps from what was installed; and forwarding to the TV's
 * 127.0.0.1:9998, its web inspector: the installed app's page runs in headless Chromium, whose
 * DevTools it passes on (with chromium off, as in tests, whatever listens there is the TV's page).
 * The web runtime serves the page from 127.0.0.1 with webOS's PalmServiceBridge, through which the
 * page calls the Luna bus's applicationManager listApps (its stock apps and those installed) and
 * launch (printed), and plays media without a viewer's gesture as a TV does.
 * For LgDiscovery it answers SSDP (Ssdp) as a MediaRenderer whose description names LG Electronics.
 * Usage: bash stubs/run LgTv [HOST]
 */
public final class LgTv implements Closeable {
    static final String APPS = "media/developer/apps/usr/palm/applications/";
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String[][] STOCK = {{"com.webos.app.browser", "Web Browser"}, {"com.webos.app.livetv", "Live TV"}};
    /** PalmServiceBridge as the page sees it: each call answers once, posted to the runtime's /luna. */
    static final String BRIDGE = "window.PalmServiceBridge=function(){};"
            + "PalmServiceBridge.prototype.call=function(uri,params){var b=this;fetch('/luna?'+encodeURIComponent(uri),{method:'POST',body:params})"
            + ".then(function(r){return r.text();}).then(function(t){if(b.onservicecallback)b.onservicecallback(t);});};";
    static final Pattern LUNA = Pattern.compile("/usr/bin/luna-send-pub (-i|-n 1) luna://([\\w.]+/[\\w/]+) '([^']*)'");

    /** The Key Server's passphrase; the files under its /; installed apps' appinfo.json by id. */
    public final String passphrase;
    public final Path root = Files.createTempDirectory("lg-tv");
    public final Map<String, JSONObject> installed = new ConcurrentHashMap<>();
    private final KeyPair developer;
    private final byte[] pem;
    private final boolean chromium;
    private final HttpServer keyServer;
    private final HttpServer upnp;
    private final Ssdp ssdp;
    private final SshServer ssh = SshServer.setUpDefaultServer();
    private Process page;
    private ServerSocket inspector;
    private HttpServer runtime;
    private volatile int devtools;

    public LgTv(String host, boolean chromium) throws Exception {
        this.chromium = chromium;
        SecureRandom random = new SecureRandom();
        passphrase = String.format("%06X", random.nextInt(0x1000000));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256, random);
        developer = generator.generateKeyPair();
        OpenSSHKeyEncryptionContext encryption = new OpenSSHKeyEncryptionContext();
        encryption.setPassword(passphrase); encryption.setCipherName("AES"); encryption.setCipherType("256");
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(developer, "webos", encryption, key);
        pem = key.toByteArray();
        Files.createDirectories(root.resolve("media/developer/temp"));

        keyServer = HttpServer.create(new InetSocketAddress(host, 9991), 0);
        keyServer.createContext("/webos_rsa", exchange -> {
            log("key server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, pem.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(pem); }
        });
        keyServer.start();

        String udn = "uuid:" + UUID.randomUUID();
        byte[] description = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>" + RENDERER + "</deviceType><friendlyName>LG TV stand-in</friendlyName>"
                + "<manufacturer>LG Electronics</manufacturer><modelName>webOS TV</modelName><UDN>" + udn + "</UDN>"
                + "</device></root>").getBytes(UTF_8);
        upnp = HttpServer.create(new InetSocketAddress(host, 0), 0);
        upnp.createContext("/description.xml", exchange -> {
            exchange.sendResponseHeaders(200, description.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(description); }
        });
        upnp.start();
        ssdp = new Ssdp("lg", host, 1900, RENDERER, udn, "http://" + host + ":" + upnp.getAddress().getPort() + "/description.xml");

        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("EC"); hostKey.setKeySize(256);
        ssh.setHost(host); ssh.setPort(9922);
        ssh.setKeyPairProvider(hostKey);
        ssh.setPasswordAuthenticator(null); ssh.setKeyboardInteractiveAuthenticator(null);
        ssh.setPublickeyAuthenticator((user, offered, session) -> {
            boolean ok = "prisoner".equals(user) && KeyUtils.compareKeys(offered, developer.getPublic());
            log("ssh: " + user + (ok ? " signed in with the developer key" : " refused"));
            return ok;
        });
        ssh.setFileSystemFactory(new VirtualFileSystemFactory(root));
        ssh.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        ssh.setCommandFactory((channel, command) -> new Luna(command));
        ssh.setForwardingFilter(new ForwardingFilter() {
            @Override public boolean canForwardAgent(Session session, String type) { return false; }
            @Override public boolean canForwardX11(Session session, String type) { return false; }
            @Override public boolean canListen(SshdSocketAddress address, Session session) { return false; }
            @Override public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                boolean ok = type == Type.Direct && address.getPort() == 9998 && "127.0.0.1".equals(address.getHostName());
                log("forward to " + address + (ok ? "" : ": refused"));
                return ok;
            }
        });
        ssh.start();
        if (chromium) { inspector(); runtime(); }
    }

    @Override public void close() throws IOException {
        keyServer.stop(0);
        ssdp.close();
        upnp.stop(0);
        ssh.stop(true);
        if (page != null) page.destroy();
        if (inspector != null) inspector.close();
        if (runtime != null) runtime.stop(0);
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    private static void log(String text) { System.out.println("lg: " + text); }

    /** luna-send-pub as the TV runs it: its answers are JSON lines. */
    private final class Luna implements Command {
        private final String command;
        private OutputStream out;
        private ExitCallback exit;

        Luna(String command) { this.command = command; }

        @Override public void setInputStream(InputStream in) {}
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) {}
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        @Override public void destroy(ChannelSession channel) {}

        @Override public void start(ChannelSession channel, Environment environment) {
            new Thread(() -> {
                int status = 0;
                try {
                    log("exec: " + command);
                    Matcher luna = LUNA.matcher(command);
                    // Only luna-send-pub lines matching LUNA run here; any other exec, even a
                    // plain shell command, ends with status 1 and the text "sh: command not
                    // found".
                    if (!luna.matches()) throw new IOException("sh: command not found");
                    JSONObject request = new JSONObject(luna.group(3));
                    if (luna.group(2).equals("com.webos.appInstallService/dev/install")) install(request);
                    else if (luna.group(2).equals("com.webos.applicationManager/dev/listApps")) {
                        JSONArray apps = new JSONArray();
                        for (JSONObject app : installed.values()) apps.put(app);
                        answer(new JSONObject().put("returnValue", true).put("apps", apps));
                    } else answer(new JSONObject().put("returnValue", false).put("errorText", "Unknown method " + luna.group(2)));
                } catch (Exception error) {
                    status = 1;
                    try { out.write((error.getMessage() + "\n").getBytes(UTF_8)); } catch (IOException ignored) {}
                }
                try { out.flush(); } catch (IOException ignored) {}
                exit.onExit(status);
            }, "luna").start();
        }

        private void answer(JSONObject event) throws IOException {
            log("  " + event);
            out.write((event + "\n").getBytes(UTF_8)); out.flush();
        }

        /** Unpacks the IPK at ipkUrl; its appinfo.json must carry the id asked for. */
        private void install(JSONObject request) throws Exception {
            String id = request.optString("id");
            Path ipk = file(request.optString("ipkUrl"));
            if (ipk == null || !Files.isRegularFile(ipk)) {
                answer(new JSONObject().put("returnValue", false).put("errorText", "ipk not found"));
                return;
            }
            answer(new JSONObject().put("returnValue", true).put("subscribed", true));
            Map<String, byte[]> files;
            JSONObject appinfo;
            try {
                files = data(Files.readAllBytes(ipk));
                appinfo = new JSONObject(new String(files.get("usr/palm/applications/" + id + "/appinfo.json"), UTF_8));
            } catch (Exception error) { appinfo = null; files = null; }
            if (appinfo == null || !id.equals(appinfo.optString("id")) || appinfo.optString("version").isEmpty()) {
                answer(new JSONObject().put("returnValue", true).put("subscribed", true).put("details",
                        new JSONObject().put("packageId", id).put("state", "install failed").put("reason", "not a package of " + id)));
                return;
            }
            Path folder = root.resolve(APPS + id);
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                Path target = root.resolve("media/developer/apps").resolve(entry.getKey()).normalize();
                // Entries whose normalized path leaves media/developer/apps, such as one with
                // "..", are skipped rather than written.
                if (!target.startsWith(root.resolve("media/developer/apps"))) continue;
                Files.createDirectories(target.getParent());
                Files.copy(new ByteArrayInputStream(entry.getValue()), target, StandardCopyOption.REPLACE_EXISTING);
            }
            installed.put(id, new JSONObject().put("id", id).put("version", appinfo.getString("version"))
                    .put("title", appinfo.optString("title")).put("main", appinfo.optString("main"))
                    .put("folderPath", "/" + APPS + id));
            answer(new JSONObject().put("returnValue", true).put("subscribed", true).put("details",
                    new JSONObject().put("packageId", id).put("state", "installed")));
            if (chromium) open(folder.resolve(appinfo.optString("main", "index.html")));
        }
    }

    /** An absolute path on the TV, inside its /; null for anything else. */
    private Path file(String path) {
        if (!path.startsWith("/")) return null;
        Path file = root.resolve(path.substring(1)).normalize();
        return file.startsWith(root) ? file : null;
    }

    /** The regular files of an IPK's data.tar.gz (an ar archive member), by path without "./". */
    static Map<String, byte[]> data(byte[] ipk) throws IOException {
        if (!new String(ipk, 0, 8, US_ASCII).equals("!<arch>\n")) throw new IOException("not an ar archive");
        for (int at = 8; at + 60 <= ipk.length; ) {
            String name = new String(ipk, at, 16, US_ASCII).trim();
            int size = Integer.parseInt(new String(ipk, at + 48, 10, US_ASCII).trim());
            if (name.replaceAll("/$", "").equals("data.tar.gz")) {
                byte[] tar = new GZIPInputStream(new ByteArrayInputStream(ipk, at + 60, size)).readAllBytes();
                Map<String, byte[]> files = new HashMap<>();
                for (int h = 0; h + 512 <= tar.length && tar[h] != 0; ) {
                    String path = field(tar, h + 345, 155) + (field(tar, h + 345, 155).isEmpty() ? "" : "/") + field(tar, h, 100);
                    int length = Integer.parseInt(field(tar, h + 124, 12).trim().isEmpty() ? "0" : field(tar, h + 124, 12).trim(), 8);
                    // Only entries of type '0' or NUL become files, so a GNU tar 'L' long-name
                    // entry is not joined to the next header, whose name is then the truncated
                    // 100-byte field, whereas tar tools use the long name.
                    if (tar[h + 156] == '0' || tar[h + 156] == 0) files.put(path.replaceFirst("^\\./", ""), Arrays.copyOfRange(tar, h + 512, h + 512 + length));
                    h += 512 + (length + 511) / 512 * 512;
                }
                return files;
            }
            // ar members begin on even offsets, so an odd size skips one padding byte.
            at += 60 + size + (size & 1);
        }
        throw new IOException("no data.tar.gz");
    }

    private static String field(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) end++;
        return new String(header, offset, end - offset, US_ASCII);
    }

    /**
     * The web runtime on 127.0.0.1: the installed apps' files, each HTML page with PalmServiceBridge
     * added, and POST /luna?URI with the call's parameters, answered as the Luna bus would.
     */
    private void runtime() throws IOException {
        runtime = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        runtime.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                if (path.equals("/luna")) {
                    String uri = java.net.URLDecoder.decode(exchange.getRequestURI().getRawQuery(), UTF_8);
                    body = luna(uri, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8))).toString().getBytes(UTF_8);
                } else {
                    Path file = file(path);
                    if (file == null || !file.startsWith(root.resolve("media/developer/apps")) || !Files.isRegularFile(file)) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    body = Files.readAllBytes(file);
                    // The bridge script is added only after a literal <head> tag, so a page
                    // without one has no PalmServiceBridge, unlike the webOS web runtime, which
                    // gives it to every app page. Each "$" is escaped because replaceFirst reads
                    // "$" in the replacement as a group reference.
                    if (path.endsWith(".html")) body = new String(body, UTF_8).replaceFirst("(?i)<head>", "<head><script>" + BRIDGE.replace("$", "\\$") + "</script>").getBytes(UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8"
                            : path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".json") ? "application/json" : "application/octet-stream");
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                log("runtime: " + e);
            }
        });
        runtime.start();
    }

    /** A Luna call from the page: applicationManager listApps and launch. */
    private JSONObject luna(String uri, JSONObject parameters) throws Exception {
        if (uri.equals("luna://com.webos.applicationManager/listApps")) {
            JSONArray apps = new JSONArray();
            for (String[] app : STOCK) apps.put(new JSONObject().put("id", app[0]).put("title", app[1]).put("visible", true));
            for (JSONObject app : installed.values()) apps.put(new JSONObject(app.toString()).put("visible", true));
            return new JSONObject().put("returnValue", true).put("apps", apps);
        }
        if (uri.equals("luna://com.webos.applicationManager/launch")) {
            String id = parameters.optString("id");
            if (installed.containsKey(id) || Arrays.stream(STOCK).anyMatch(app -> app[0].equals(id))) {
                log("launched " + id);
                return new JSONObject().put("returnValue", true).put("processId", "");
            }
            log("launch refused: " + id + " is not installed");
            return new JSONObject().put("returnValue", false).put("errorCode", -101).put("errorText", "\"" + id + "\" was not found");
        }
        return new JSONObject().put("returnValue", false).put("errorCode", -1).put("errorText", "Unknown method " + uri);
    }

    /**
     * Runs the app's page in headless Chromium. Its DevTools answer through the TV's inspector on
     * 127.0.0.1:9998, which hands each connection on with "Host: 127.0.0.1:9998", the address
     * Chromium then names in its targets' webSocketDebuggerUrl.
     */
    private synchronized void open(Path main) throws Exception {
        if (page != null) { page.destroy(); page.waitFor(); }
        Path profile = Files.createTempDirectory(root, "chromium"), active = profile.resolve("DevToolsActivePort");
        page = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
                "--user-data-dir=" + profile, "--remote-debugging-address=127.0.0.1", "--remote-debugging-port=0",
                "--disable-web-security", "--autoplay-policy=no-user-gesture-required", "http://127.0.0.1:" + runtime.getAddress().getPort() + "/" + root.relativize(main))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits at most 200 × 50 ms, ten seconds, for Chromium to write its DevTools port. If the
        // file is still missing after that, reading it throws.
        for (int i = 0; i < 200 && (!Files.exists(active) || Files.size(active) == 0); i++) Thread.sleep(50);
        devtools = Integer.parseInt(Files.readAllLines(active).get(0).trim());
        log("opened " + root.relativize(main) + " in Chromium, DevTools on the TV's 127.0.0.1:9998");
    }

    /** The TV's inspector port: each connection goes on to Chromium with its Host header replaced. */
    private void inspector() throws IOException {
        ServerSocket listening = new ServerSocket(9998, 50, InetAddress.getByName("127.0.0.1"));
        inspector = listening;
        Thread accept = new Thread(() -> {
            while (!listening.isClosed()) try {
                Socket client = listening.accept();
                new Thread(() -> {
                    try (Socket phone = client; Socket browser = new Socket("127.0.0.1", devtools)) {
                        InputStream in = phone.getInputStream();
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                            int b = in.read(); if (b < 0) return; head.write(b);
                        }
                        String request = head.toString("ISO-8859-1");
                        log("inspector: " + request.substring(0, request.indexOf('\r')));
                        browser.getOutputStream().write(request.replaceFirst("(?im)^Host:.*$", "Host: 127.0.0.1:9998").getBytes(StandardCharsets.ISO_8859_1));
                        Thread back = new Thread(() -> {
                            try { browser.getInputStream().transferTo(phone.getOutputStream()); } catch (IOException closed) {}
                            try { phone.close(); } catch (IOException ignored) {}
                        });
                        back.start();
                        in.transferTo(browser.getOutputStream());
                        back.join();
                    } catch (Exception closed) {}
                }, "inspector").start();
            } catch (IOException closed) {}
        }, "inspector");
        accept.setDaemon(true); accept.start();
    }

    /** Runs until stdin closes. */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "10.77.0.6";
        try (LgTv tv = new LgTv(host, true)) {
            log("Developer Mode on " + host + ": Key Server :9991, SSH :9922; passphrase " + tv.passphrase);
            while (System.in.read() >= 0) {}
        }
    }
}
