/*
 * Installs one fixed webOS package on an LG TV in Developer Mode over SSH and SFTP. key downloads
 * the Developer Mode private key from the TV's key server. install checks the package digest,
 * connects as prisoner on port 9922 with a host key the Trust callback must approve, and uploads
 * to a uniquely named temp file whose size and digest it verifies on the TV. It then runs the
 * install service through run and confirms the id and version with listApps. Once the host and
 * digest checks pass, the finally block removes the temp file, disconnects, drops identities and
 * zeroes the key and passphrase arrays on every exit.
 */
package local.cleartv.mobile;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LgInstallProtocol {
    /**
     * APP and VERSION are the id and version that hasPackage requires listApps to report after
     * installation.
     */
    static final String APP = "com.zainbot.morphtv.preview";
    static final String VERSION = "0.1.11";
    /**
     * Expected lowercase hex SHA-256 of the package bytes, compared with digest output before
     * upload and again after reading the upload back.
     */
    static final String SHA = "b74310677c4c7c31eb7c2f27644021b6ce706f58e5dd71b322497ebc4927cd72";

    /**
     * Trust receives a host key fingerprint and returns whether that key may be used; Progress
     * receives status text between install steps.
     */
    interface Trust { boolean accept(String fingerprint); }
    interface Progress { void update(String message); }

    static boolean local(String host) {
        try {
            String[] parts = host.split("\\.");
            if (parts.length != 4) return false;
            int[] octet = new int[4];
            for (int i = 0; i < 4; i++) {
                // Each part must be one to three digits before parsing, which keeps out signs,
                // spaces and empty parts; values 256 to 999 are then caught by the range test.
                if (!parts[i].matches("[0-9]{1,3}")) return false;
                octet[i] = Integer.parseInt(parts[i]);
                if (octet[i] > 255) return false;
            }
            return octet[0] == 10 || (octet[0] == 192 && octet[1] == 168)
                    || (octet[0] == 172 && octet[1] >= 16 && octet[1] <= 31);
        } catch (Exception e) { return false; }
    }
    static String digest(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }
    /**
     * Writes two lowercase hex digits per byte; masking with 0xff makes negative bytes print as 80
     * to ff instead of sign-extended values.
     */
    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
    /**
     * Formats a host key as "SHA256:" plus the unpadded Base64 of its SHA-256 hash, the form
     * OpenSSH prints, so the user can compare it with the TV's.
     */
    static String fingerprint(byte[] hostKey) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(hostKey);
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }
    /**
     * Fetches the key over plain HTTP from port 9991 of a private IPv4 host; redirects are not
     * followed, non-200 replies and bodies over 32768 bytes fail, and the body must look like a
     * PEM private key.
     */
    static byte[] key(String host) throws Exception {
        if (!local(host)) throw new IOException("Use the TV private IPv4 address.");
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":9991/webos_rsa")
                .openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Open LG Developer Mode and enable Key Server.");
            byte[] data = read(connection.getInputStream(), 32768);
            String text = new String(data, StandardCharsets.US_ASCII);
            if (!text.startsWith("-----BEGIN ") || !text.contains("PRIVATE KEY-----"))
                throw new IOException("LG did not return a Developer Mode key.");
            return data;
        } finally { connection.disconnect(); }
    }

    /**
     * Reads the whole stream into memory and closes it, failing as soon as the total would pass
     * limit; e.g. with limit 32768 a body of exactly 32768 bytes is accepted and one more byte
     * fails.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = source.read(chunk)) != -1) {
                if (output.size() + count > limit) throw new IOException("Response too large");
                output.write(chunk, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Runs the full install, that is, with verifyOnly false.
     */
    static JSONObject install(String host, byte[] key, byte[] passphrase, byte[] ipk,
                              Trust trust, Progress progress) throws Exception {
        return install(host, key, passphrase, ipk, trust, progress, false);
    }

    static JSONObject install(String host, byte[] key, byte[] passphrase, byte[] ipk,
                              Trust trust, Progress progress, boolean verifyOnly) throws Exception {
        if (!local(host)) throw new IOException("Use a private TV IPv4 address.");
        // The package must match SHA before any connection opens, so a mismatching package is
        // never sent.
        if (!SHA.equals(digest(ipk))) throw new IOException("LG package integrity check failed. Nothing sent.");
        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp sftp = null;
        // The random UUID makes each upload path distinct, and the finally block removes exactly
        // this path.
        String remote = "/media/developer/temp/morphtv-" + UUID.randomUUID().toString() + ".ipk";
        try {
            jsch.addIdentity("LG Developer Mode", key, null, passphrase);
            jsch.setHostKeyRepository(new HostKeyRepository() {
                private HostKey approved;
                // The first host key must be confirmed by the user; later keys must match it.
                @Override public int check(String hostname, byte[] hostKey) {
                    // Once a key is approved, identical bytes give OK and anything else gives
                    // CHANGED, which under strict checking makes JSch refuse the connection.
                    if (approved != null) return Arrays.equals(
                            Base64.getDecoder().decode(approved.getKey()), hostKey) ? OK : CHANGED;
                    // Before any approval the fingerprint goes to Trust; a refusal returns
                    // NOT_INCLUDED, which strict checking turns into a failed connect.
                    if (!trust.accept(fingerprint(hostKey))) return NOT_INCLUDED;
                    try { approved = new HostKey(hostname, hostKey); return OK; }
                    catch (Exception ignoredError) { return NOT_INCLUDED; }
                }
                @Override public HostKey[] getHostKey() {
                    return approved == null ? new HostKey[0] : new HostKey[]{approved};
                }
                @Override public HostKey[] getHostKey(String hostname, String type) { return getHostKey(); }
                @Override public String getKnownHostsRepositoryID() { return "Morph LG confirmed TV"; }
                // add and remove do nothing, so the approved key lives only in this repository
                // object for the one install call.
                @Override public void add(HostKey hostkey, UserInfo info) {}
                @Override public void remove(String hostname, String type) {}
                @Override public void remove(String hostname, String type, byte[] hostKey) {}
            });
            session = jsch.getSession("prisoner", host, 9922);
            // Under strict checking JSch continues only when check returns OK, and only public key
            // authentication is attempted.
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "publickey");
            session.setTimeout(15000);
            session.setServerAliveInterval(10000);
            // A keepalive every 10 seconds with one unanswered probe allowed ends a dead session
            // quickly during long commands.
            session.setServerAliveCountMax(1);
            progress.update("Connecting to LG Developer Mode…");
            session.connect(15000);
            // verifyOnly returns once authentication succeeds, before an SFTP channel exists, so
            // nothing is uploaded and the finally block has no file to remove.
            if (verifyOnly) {
                return new JSONObject().put("authenticated", true).put("launched", false);
            }

            sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(10000);
            try {
                // A failed stat is taken to mean the folder is missing and mkdir creates it; if
                // mkdir also fails the install aborts.
                sftp.stat("/media/developer/temp");
            } catch (SftpException error) {
                sftp.mkdir("/media/developer/temp");
            }
            progress.update("Sending verified LG package…");
            sftp.put(new ByteArrayInputStream(ipk), remote);
            // The size is checked first, then the uploaded file is read back, capped at 8 MiB,
            // hashed, and zeroed before its result is acted on.
            SftpATTRS remoteAttributes = sftp.stat(remote);
            if (remoteAttributes.getSize() != ipk.length) {
                throw new IOException("LG upload size mismatch. Installation was not requested.");
            }
            byte[] uploaded = read(sftp.get(remote), 8 * 1024 * 1024);
            boolean uploadVerified = SHA.equals(digest(uploaded));
            Arrays.fill(uploaded, (byte) 0);
            if (!uploadVerified) {
                throw new IOException("LG upload integrity mismatch. Installation was not requested.");
            }

            // The request JSON is single-quoted in the shell command; APP and the UUID-based path
            // contain no single quotes.
            JSONObject request = new JSONObject()
                    .put("id", APP).put("ipkUrl", remote).put("subscribe", true);
            progress.update("Installing on LG. Do not power off the TV…");
            // With requireInstalled true, run waits up to 90 seconds for an event whose state is
            // installed or SUCCESS and throws on a failure state.
            run(session, "/usr/bin/luna-send-pub -i "
                    + "luna://com.webos.appInstallService/dev/install '" + request.toString() + "'",
                    true, 90000);
            // listApps is asked for one response (-n 1), and the first JSON line returned must
            // list APP at exactly VERSION.
            JSONObject verify = run(session,
                    "/usr/bin/luna-send-pub -n 1 luna://com.webos.applicationManager/dev/listApps '{}'",
                    false, 15000);
            if (!hasPackage(verify)) {
                throw new IOException("Installation response received, but LG did not confirm package version "
                        + VERSION + ". No retry was made.");
            }
            return new JSONObject().put("installed", true).put("verified", true)
                    .put("appId", APP).put("version", VERSION).put("launched", false)
                    .put("phonePairing", false);
        } finally {
            if (sftp != null) {
                // Removing the temp file is best effort; its errors are swallowed so the rest of
                // the cleanup runs and any earlier exception propagates.
                try { sftp.rm(remote); } catch (Exception ignored) {}
                sftp.disconnect();
            }
            if (session != null) session.disconnect();
            try { jsch.removeAllIdentity(); } catch (Exception ignored) {}
            // The caller's arrays are zeroed in place, so the same key and passphrase arrays
            // cannot be reused for another call.
            Arrays.fill(key, (byte) 0);
            Arrays.fill(passphrase, (byte) 0);
        }
    }

    /**
     * True only when returnValue is true and some entry in apps has both id APP and version
     * VERSION; a missing apps array or any other version gives false.
     */
    static boolean hasPackage(JSONObject response) {
        JSONArray apps = response.optJSONArray("apps");
        if (!response.optBoolean("returnValue", false) || apps == null) return false;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app != null && APP.equals(app.optString("id"))
                    && VERSION.equals(app.optString("version"))) return true;
        }
        return false;
    }
    /**
     * Classifies one install event: an explicit false returnValue or a state containing fail
     * throws, installed or SUCCESS in any case gives 1, and anything else, including missing
     * details or returnValue, gives 0 so run keeps waiting.
     */
    static int installState(JSONObject response) throws IOException {
        if (response.has("returnValue") && !response.optBoolean("returnValue")) {
            throw new IOException("LG rejected installation. No retry was made.");
        }
        String state = response.optJSONObject("details") == null ? ""
                : response.optJSONObject("details").optString("state");
        String low = state.toLowerCase(Locale.ROOT);
        if (low.contains("fail")) throw new IOException("LG reported installation failure. No retry was made.");
        return state.equalsIgnoreCase("installed") || state.equalsIgnoreCase("SUCCESS") ? 1 : 0;
    }
    /**
     * Runs one command on its own exec channel and returns the first JSON line that meets
     * requireInstalled, polling stdout every 50 ms until timeout milliseconds pass.
     */
    static JSONObject run(Session session, String command, boolean requireInstalled,
                                  long timeout) throws Exception {
        ChannelExec exec = (ChannelExec) session.openChannel("exec");
        exec.setCommand(command);
        // No stdin is supplied; stderr is collected only so its size can be bounded.
        exec.setInputStream(null);
        InputStream stdout = exec.getInputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        exec.setErrStream(stderr);
        exec.connect(10000);
        long deadline = System.currentTimeMillis() + timeout;
        StringBuilder line = new StringBuilder();
        int total = 0;
        try {
            while (System.currentTimeMillis() < deadline) {
                // Polling available() keeps the loop from blocking in read, so the deadline is
                // still enforced while the command is silent.
                while (stdout.available() > 0) {
                    int value = stdout.read();
                    if (value < 0) break;
                    total += 1;
                    // More than 1 MiB of stdout or 64 KiB of stderr aborts the command.
                    if (total > 1048576 || stderr.size() > 65536)
                        throw new IOException("Unexpected LG response size.");
                    if (value == '\n') {
                        String candidate = line.toString().trim();
                        line.setLength(0);
                        // Only lines starting with "{" are parsed; other output is skipped, and
                        // malformed JSON throws out of run.
                        if (!candidate.startsWith("{")) continue;
                        JSONObject event = new JSONObject(candidate);
                        if (requireInstalled) {
                            if (installState(event) == 1) return event;
                        } else {
                            return event;
                        }
                    } else {
                        line.append((char) value);
                    }
                }
                // After the channel closes, a final line without a trailing newline is still
                // parsed so the last response is not lost.
                if (exec.isClosed()) {
                    if (line.length() > 0) {
                        JSONObject event = new JSONObject(line.toString().trim());
                        if (!requireInstalled || installState(event) == 1) return event;
                    }
                    break;
                }
                Thread.sleep(50);
            }
            // Reached when the deadline passes or the channel closes without a qualifying event.
            throw new IOException("LG did not confirm completion before timeout. No retry was made; "
                    + "check the TV Apps list before trying again.");
        } finally {
            // The exec channel is closed on every exit, but the session stays open for the caller.
            exec.disconnect();
        }
    }
}
