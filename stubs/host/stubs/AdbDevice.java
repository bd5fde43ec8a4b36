/*
 * Plays the TV side of network ADB. A thread accepts connections and serves each on its own daemon
 * thread through CNXN and AUTH, then session() answers OPENs for shell: and sync: streams. Shell
 * lines go to the synchronized shell(), which reads and changes the shared maps of files,
 * packages, settings and disabled packages. Sync pushes land in files, where pm install parses
 * them with aapt. Keys approved once stay trusted for later connections for as long as the
 * instance lives.
 */
package stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Stand-in for an Android TV / Fire TV with network ADB on :5555 (10.77.0.4), the device side of
 * what FireTvInstaller sends through SdbClient: CNXN; AUTH with a token whose signature must verify
 * with a key approved before, or with the public key the phone then offers (approved as the user
 * would on the TV, unless it refuses); sync SEND/DATA/DONE into its own files; and the shell
 * commands pm install/path/disable-user, rm, am start, settings and cmd package
 * resolve-activity/query-activities, answered from its own packages, files and settings. It reads
 * a pushed package's manifest with Debian's aapt. Starts with a stock launcher and Settings'
 * fallback Home. Usage: bash stubs/run AdbDevice [refuse] [sdk=N] [HOST[:PORT]]
 */
public final class AdbDevice implements Closeable {
    static final String LAUNCHER = "com.amazon.tv.launcher", SETTINGS = "com.android.tv.settings";
    static final String HOME = "android.intent.category.HOME";
    static final String BRIEF = "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n";
    /** The largest payload it announces; SHA-1's DigestInfo prefix, which a signed token follows. */
    static final int MAX_PAYLOAD = 256 * 1024;
    static final byte[] DIGEST_INFO = {48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};

    /** An installed package as its manifest declares it; home is the activity with category HOME. */
    public static final class Package { String name, home; int minSdk = 1; final List<String> activities = new ArrayList<>(); }
    /** A message of ADB and SDB, which share the framing (SamsungTv uses these too). */
    static final class Frame { int cmd, arg0, arg1; byte[] data; }

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, Package> packages = new ConcurrentHashMap<>();
    /** Keyed "NAMESPACE NAME", e.g. "secure accessibility_enabled". */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public final Set<String> disabled = ConcurrentHashMap.newKeySet();
    /** The component am start opened last; the largest WRTE payload received. */
    public volatile String started;
    public volatile int largest;
    /** refuse: the user declines new keys on the TV; sdk: the TV's API level. */
    public volatile boolean refuse;
    public volatile int sdk;
    private final List<PublicKey> trusted = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket server = new ServerSocket();
    private final Thread accept;

    public AdbDevice(String host, int port, int sdk, boolean refuse) throws IOException {
        this.sdk = sdk; this.refuse = refuse;
        stock(LAUNCHER, LAUNCHER + ".ui.HomeActivity");
        stock(SETTINGS, SETTINGS + ".system.FallbackHome");
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        accept = new Thread(() -> {
            while (!server.isClosed()) try {
                Socket socket = server.accept();
                Thread link = new Thread(() -> serve(socket), "adb-link");
                link.setDaemon(true); link.start();
            } catch (IOException closed) {}
        }, "adb");
        accept.setDaemon(true); accept.start();
    }

    private void stock(String name, String home) {
        Package p = new Package(); p.name = name; p.home = home; p.activities.add(home); packages.put(name, p);
    }

    /** Returns once the port is free again (a socket closed while accepting is released when accept returns). */
    @Override public void close() throws IOException {
        server.close();
        try { accept.join(2000); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
    }

    private static void log(String text) { System.out.println("adb: " + text); }

    static int code(String command) { return ByteBuffer.wrap(command.getBytes(US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt(); }

    static void send(OutputStream out, String command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0; for (byte b : data) sum += b & 0xff;
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(code(command)).putInt(arg0)
                .putInt(arg1).putInt(data.length).putInt(sum).putInt(~code(command)).put(data).array());
        out.flush();
    }

    /** A wrong magic or checksum, or a payload over what it announced, ends the connection. */
    static Frame read(DataInputStream in) throws IOException {
        byte[] head = new byte[24]; in.readFully(head);
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        Frame f = new Frame(); f.cmd = b.getInt(); f.arg0 = b.getInt(); f.arg1 = b.getInt();
        int length = b.getInt(), sum = b.getInt();
        if (b.getInt() != ~f.cmd || length < 0 || length > MAX_PAYLOAD) throw new IOException("bad message header");
        f.data = new byte[length]; in.readFully(f.data);
        for (byte x : f.data) sum -= x & 0xff;
        if (sum != 0) throw new IOException("bad checksum");
        return f;
    }

    private byte[] token() { byte[] token = new byte[20]; random.nextBytes(token); return token; }

    /** The key in ADB's RSA blob (word count, n0inv, modulus and R^2 little-endian, exponent), or null. */
    private static PublicKey key(byte[] offered) {
        try {
            String text = new String(offered, US_ASCII);
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.split("[ \\x00]")[0])).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt(); b.getInt();
            byte[] modulus = new byte[words * 4]; b.get(modulus);
            for (int i = 0; i < modulus.length / 2; i++) { byte x = modulus[i]; modulus[i] = modulus[modulus.length - 1 - i]; modulus[modulus.length - 1 - i] = x; }
            b.position(b.position() + words * 4);
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(b.getInt())));
        } catch (Exception e) { return null; }
    }

    /** Whether signature is token's PKCS#1 v1.5 SHA-1 signature (the token as the digest) by key. */
    private static boolean signs(PublicKey key, byte[] token, byte[] signature) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"); rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] expected = Arrays.copyOf(DIGEST_INFO, 35); System.arraycopy(token, 0, expected, 15, 20);
            return Arrays.equals(rsa.doFinal(signature), expected);
        } catch (Exception e) { return false; }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream())); OutputStream out = s.getOutputStream();
            if (read(in).cmd != code("CNXN")) return;
            byte[] token = token();
            send(out, "AUTH", 1, 0, token);
            Frame reply = read(in);
            if (reply.cmd != code("AUTH") || reply.arg0 != 2) return;
            byte[] signature = reply.data;
            if (trusted.stream().noneMatch(k -> signs(k, token, signature))) {
                // An unknown signature: a new token asks for other keys, then the public key comes,
                // which must have made that signature and which the user approves on the TV.
                send(out, "AUTH", 1, 0, token());
                reply = read(in);
                // A real adbd checks each further signature against the new token, so a client may
                // try several keys. Here the reply to this second token must be the public key
                // (arg0 3), and another signature counts as refused. Unlike adbd, which simply
                // prompts for whatever key is offered, the offered key must also have signed the
                // first token.
                PublicKey offered = reply.cmd == code("AUTH") && reply.arg0 == 3 ? key(reply.data) : null;
                if (offered == null || refuse || !signs(offered, token, signature)) { log("key refused"); send(out, "AUTH", 1, 0, token()); return; }
                trusted.add(offered); log("key approved");
            }
            send(out, "CNXN", 0x01000000, MAX_PAYLOAD, "device::ro.product.model=AFTMM;\0".getBytes(UTF_8));
            session(in, out, this::shell, files, false, n -> largest = Math.max(largest, n), AdbDevice::log);
        } catch (IOException ended) {}
    }

    /**
     * Serves a connected session's streams until it ends: shell: runs through shell, sync: pushes into files, each WRTE
     * payload's size reported. SamsungTv's SDB runs on it too (sdb: Samsung's sync records).
     */
    static void session(DataInputStream in, OutputStream out, Function<String, String> shell, Map<String, byte[]> files,
                        boolean sdb, IntConsumer payload, Consumer<String> log) throws IOException {
        int streams = 0, local = 0, remote = 0; Sync sync = null;
        while (true) {
            Frame f = read(in);
            // Only one stream is live at a time: a new OPEN replaces the previous one, where adbd
            // multiplexes several streams.
            if (f.cmd == code("OPEN")) {
                String service = new String(f.data, UTF_8).replace("\0", "");
                local = ++streams; remote = f.arg0; sync = null;
                if (service.startsWith("shell:")) {
                    send(out, "OKAY", local, remote, new byte[0]);
                    byte[] output = shell.apply(service.substring(6)).getBytes(UTF_8);
                    if (output.length > 0) send(out, "WRTE", local, remote, output);
                    send(out, "CLSE", local, remote, new byte[0]);
                } else if (service.equals("sync:")) { send(out, "OKAY", local, remote, new byte[0]); sync = new Sync(files, sdb, log); }
                else send(out, "CLSE", 0, remote, new byte[0]);
            } else if (f.cmd == code("WRTE") && f.arg1 == local && sync != null) {
                payload.accept(f.data.length);
                send(out, "OKAY", local, remote, new byte[0]);
                byte[] status = sync.feed(f.data);
                if (status != null) send(out, "WRTE", local, remote, status);
            }
        }
    }

    /**
     * One sync: stream. Records arrive split across WRTE payloads, so bytes gather until one is whole. ADB's SEND
     * names "path,mode" and its DONE has the mtime in the length slot, no payload; SDB's SEND names the path alone
     * and its DONE carries the mtime as a 4-byte payload.
     */
    private static final class Sync {
        private final Map<String, byte[]> files;
        private final boolean sdb;
        private final Consumer<String> log;
        private byte[] buffer = new byte[0];
        private String path;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Sync(Map<String, byte[]> files, boolean sdb, Consumer<String> log) { this.files = files; this.sdb = sdb; this.log = log; }

        /** The status reply once DONE arrives, else null. */
        byte[] feed(byte[] chunk) {
            buffer = Arrays.copyOf(buffer, buffer.length + chunk.length);
            System.arraycopy(chunk, 0, buffer, buffer.length - chunk.length, chunk.length);
            while (buffer.length >= 8) {
                String id = new String(buffer, 0, 4, US_ASCII);
                int length = ByteBuffer.wrap(buffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (id.equals("DONE") && !sdb) return path == null ? status("FAIL", "DONE before SEND") : store();
                if (length < 0 || length > 65536) return status("FAIL", "sync record too large");
                if (buffer.length < 8 + length) return null;
                String payload = new String(buffer, 8, length, UTF_8);
                // Only SEND, DATA and DONE are understood, and any other record fails the stream,
                // though adbd's sync also serves STAT, LIST, RECV and QUIT. The mode after the
                // comma and the DONE mtime are dropped.
                if (id.equals("SEND") && sdb) path = payload;
                else if (id.equals("SEND") && payload.lastIndexOf(',') > 0) path = payload.substring(0, payload.lastIndexOf(','));
                else if (id.equals("DATA") && path != null) data.write(buffer, 8, length);
                else if (id.equals("DONE") && path != null) return store();
                else return status("FAIL", "unexpected " + id);
                buffer = Arrays.copyOfRange(buffer, 8 + length, buffer.length);
            }
            return null;
        }

        private byte[] store() {
            files.put(path, data.toByteArray()); log.accept("stored " + path + " (" + data.size() + " bytes)");
            return status("OKAY", "");
        }

        private byte[] status(String id, String message) {
            byte[] text = message.getBytes(UTF_8);
            return ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes(US_ASCII)).putInt(text.length).put(text).array();
        }
    }

    /** Runs each ;-separated command; output as the TV's shell prints it. */
    synchronized String shell(String line) {
        StringBuilder output = new StringBuilder();
        // Commands split only at ';', with no quoting, pipes or &&, and each is matched on its
        // first two words. The device's real shell interprets all of these.
        for (String command : line.split(";")) {
            String answer = command(command.trim().split("\\s+"));
            log(command.trim() + (answer.isEmpty() ? "" : " -> " + answer.trim().replace("\n", " | ")));
            output.append(answer);
        }
        return output.toString();
    }

    private String command(String[] words) {
        String last = words[words.length - 1];
        switch (words.length > 1 ? words[0] + " " + words[1] : words[0]) {
            case "pm install": return install(last);
            case "pm path": return packages.containsKey(last) ? "package:" + apk(last) + "\n" : "";
            case "pm disable-user":
                if (!packages.containsKey(last)) return "Exception occurred while executing 'disable-user':\njava.lang.IllegalArgumentException: Unknown package: " + last + "\n";
                disabled.add(last);
                return "Package " + last + " new state: disabled-user\n";
            // Only the rm -f form is known. A plain "rm PATH" falls through to the default and
            // reports rm as not found, unlike the device shell.
            case "rm -f": files.remove(last); return "";
            // Accepted only as "am start -n COMPONENT". Any extra option gives "Error: no
            // component", while the real am takes other flags.
            case "am start": return words.length == 4 && words[2].equals("-n") ? start(last) : "Error: no component\n";
            case "settings get": return words.length == 4 ? settings.getOrDefault(words[2] + " " + words[3], "null") + "\n" : "Invalid arguments\n";
            case "settings put": if (words.length != 5) return "Invalid arguments\n"; settings.put(words[2] + " " + words[3], words[4]); return "";
            case "cmd package":
                if (!String.join(" ", words).contains("-c " + HOME)) return "No activity found\n";
                List<String> homes = homes();
                if (words[2].equals("query-activities")) {
                    StringBuilder found = new StringBuilder(homes.size() + " activities found:\n");
                    for (String home : homes) found.append(BRIEF).append(home).append('\n');
                    return found.toString();
                }
                // A Home the user has not chosen between several resolves to the chooser.
                long launchers = homes.stream().filter(home -> !home.startsWith(SETTINGS + "/")).count();
                return homes.isEmpty() ? "No activity found\n" : BRIEF + (launchers > 1
                        ? "android/com.android.internal.app.ResolverActivity" : homes.get(0)) + "\n";
            default: return "/system/bin/sh: " + words[0] + ": not found\n";
        }
    }

    private static String apk(String name) { return "/data/app/" + name + "-1/base.apk"; }

    private static String component(String name, String type) {
        return name + "/" + (type.startsWith(name + ".") ? type.substring(name.length()) : type);
    }

    /** Enabled Home activities, Settings' fallback last. */
    private List<String> homes() {
        List<String> homes = new ArrayList<>();
        for (Package p : packages.values()) if (p.home != null && !disabled.contains(p.name)) homes.add(component(p.name, p.home));
        homes.sort((a, b) -> Boolean.compare(a.startsWith(SETTINGS + "/"), b.startsWith(SETTINGS + "/")));
        return homes;
    }

    private String start(String target) {
        int slash = target.indexOf('/');
        String name = target.substring(0, Math.max(0, slash)), type = target.substring(slash + 1);
        if (type.startsWith(".")) type = name + type;
        Package p = packages.get(name);
        String head = "Starting: Intent { cmp=" + target + " }\n";
        if (p == null || disabled.contains(name) || !p.activities.contains(type))
            return head + "Error type 3\nError: Activity class {" + name + "/" + type + "} does not exist.\n";
        started = component(name, type);
        return head;
    }

    private String install(String path) {
        byte[] apk = files.get(path);
        if (apk == null) return "Error: Can't open file: " + path + "\n";
        Package p = manifest(apk);
        if (p == null) return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse " + path + "]\n";
        if (p.minSdk > sdk) return "Failure [INSTALL_FAILED_OLDER_SDK: Requires newer sdk version #" + p.minSdk + " (current version is #" + sdk + ")]\n";
        packages.put(p.name, p); files.put(apk(p.name), apk);
        return "Success\n";
    }

    /** The package's manifest as aapt dumps it, or null when it is no package. */
    private static Package manifest(byte[] apk) {
        Path file = null;
        try {
            file = Files.createTempFile("adb-device", ".apk"); Files.write(file, apk);
            Process aapt = new ProcessBuilder("aapt", "dump", "xmltree", file.toString(), "AndroidManifest.xml").redirectErrorStream(true).start();
            String text = new String(aapt.getInputStream().readAllBytes(), UTF_8);
            if (aapt.waitFor() != 0) return null;
            Package p = new Package(); String element = "";
            Matcher m = Pattern.compile("(?m)^\\s*(?:E: (\\S+)|A: (?:android:)?(\\w+)(?:\\(0x\\w+\\))?=(?:\\(type 0x10\\)0x(\\w+)|\"([^\"]*)\"))").matcher(text);
            while (m.find()) {
                if (m.group(1) != null) { element = m.group(1); continue; }
                String attribute = element + " " + m.group(2), value = m.group(4);
                if (attribute.equals("manifest package")) p.name = value;
                else if (attribute.equals("uses-sdk minSdkVersion") && m.group(3) != null) p.minSdk = Integer.parseInt(m.group(3), 16);
                else if (attribute.equals("activity name") && value != null) p.activities.add(value.startsWith(".") ? p.name + value : value);
                else if (attribute.equals("category name") && HOME.equals(value) && !p.activities.isEmpty()) p.home = p.activities.get(p.activities.size() - 1);
            }
            return p.name == null ? null : p;
        } catch (IOException | InterruptedException e) {
            return null;
        } finally {
            try { if (file != null) Files.deleteIfExists(file); } catch (IOException ignored) {}
        }
    }

    /** Runs until stdin closes. */
    public static void main(String[] args) throws Exception {
        String host = "10.77.0.4"; int port = 5555, sdk = 28; boolean refuse = false;
        for (String arg : args) {
            if (arg.equals("refuse")) refuse = true;
            else if (arg.startsWith("sdk=")) sdk = Integer.parseInt(arg.substring(4));
            else { String[] at = arg.split(":"); host = at[0]; if (at.length > 1) port = Integer.parseInt(at[1]); }
        }
        try (AdbDevice device = new AdbDevice(host, port, sdk, refuse)) {
            log("listening on " + host + ":" + port + (refuse ? ", refusing new keys" : "") + ", sdk " + sdk);
            while (System.in.read() >= 0) {}
        }
    }
}
