/*
 * Obtains and caches the signing key and the author and distributor certificate chains needed to
 * sign a widget for one TV. get loads or creates an RSA key in the Vault and reuses stored
 * certificates that stay valid for at least another day. It calls login, which opens a browser
 * sign-in and waits on a local socket for the callback, only when a certificate must be issued.
 * post sends each certificate signing request as a multipart form to the CA, and every returned
 * certificate is verified against a bundled CA certificate before it is stored. The level field,
 * set by the two-argument get, persists on the instance and picks both the privilege level and the
 * vault slot.
 */
package local.cleartv.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class Certificates {
    /**
     * Receives progress messages; login and get call it on whatever thread runs them, not on the
     * UI thread.
     */
    interface Status { void update(String message); }

    /**
     * Result of get: the private key plus author and distributor chains, each with the leaf
     * certificate first and its bundled CA certificate second.
     */
    static final class Bundle {
        PrivateKey key;
        List<X509Certificate> author;
        List<X509Certificate> distributor;
    }

    final Activity activity;
    final Vault vault;
    final Status status;
    static final String CA = "https://svdca.samsungqbe.com";
    /** "public" or "partner" (SamsungWidget.level): the distributor certificate's privilege level. */
    private String level = "public";

    Certificates(Activity activity, Status status) {
        this.activity = activity;
        this.vault = new Vault(activity);
        this.status = status;
    }

    /**
     * Parses a URL-encoded form string into a JSON object; pairs without '=' are skipped, and a
     * repeated name keeps its last value, so "code=%7B%7D&x" yields {"code":"{}"}.
     */
    private static org.json.JSONObject form(String text) throws Exception {
        org.json.JSONObject result = new org.json.JSONObject();
        for (String item : text.split("&")) {
            int separator = item.indexOf('=');
            if (separator < 0) continue;
            result.put(
                URLDecoder.decode(item.substring(0, separator), "UTF-8"),
                URLDecoder.decode(item.substring(separator + 1), "UTF-8")
            );
        }
        return result;
    }

    /**
     * Returns the cached authorization if it stays valid for more than another minute; otherwise
     * it opens the sign-in page and blocks for up to five minutes until the browser is sent to the
     * local listener. The callback carries the authorization as a JSON string in the form field
     * code, either in a POST body or in the query string.
     */
    org.json.JSONObject login() throws Exception {
        byte[] cached = vault.get("samsung-auth.bin");
        if (cached != null) {
            org.json.JSONObject value = new org.json.JSONObject(new String(cached, StandardCharsets.UTF_8));
            if (value.optLong("validUntil") > System.currentTimeMillis() + 60000) return value;
        }
        try (ServerSocket server = SamsungLogin.listen()) {
            server.setSoTimeout(300000);
            String loginUrl = SamsungLogin.authorizationURL();
            status.update("كمّل تسجيل الدخول في صفحة سامسونج، وبعدها ارجع للتطبيق.");
            activity.runOnUiThread(() -> activity.startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse(loginUrl)
            )));
            long deadline = System.currentTimeMillis() + 300000;
            while (System.currentTimeMillis() < deadline) {
                // Each accept gets only the time left before the overall deadline, so stray
                // requests answered with 404 do not extend the wait.
                server.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    InputStream input = socket.getInputStream();
                    ByteArrayOutputStream header = new ByteArrayOutputStream();
                    int window = 0;
                    // Reads one byte at a time so nothing past the blank line is consumed, leaving
                    // the body in the stream for SdbClient.exact; headers are capped at 16384
                    // bytes.
                    while (header.size() < 16384) {
                        int value = input.read();
                        if (value < 0) break;
                        header.write(value);
                        window = (window << 8) | value;
                        // CRLF CRLF marks the end of the HTTP headers
                        if (window == 0x0D0A0D0A) break;
                    }
                    String text = header.toString("UTF-8");
                    // The request line is "METHOD PATH VERSION", so the path, including any query,
                    // is the second token.
                    String[] parts = text.split("\r\n")[0].split(" ");
                    String path = parts.length > 1 ? parts[1] : "";
                    if (!SamsungLogin.callbackPath(path)) {
                        respond(socket, "404 Not Found", "Not found");
                        continue;
                    }
                    // With no Content-Length header, size stays 0; a non-numeric value makes
                    // parseInt throw NumberFormatException out of login.
                    int size = 0;
                    for (String line : text.split("\r\n")) {
                        if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                            size = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    // Rejects bodies over 1 MiB before reading them.
                    if (size > 1048576) throw new IOException("Invalid login response");
                    String body = new String(SdbClient.exact(input, size), "UTF-8");
                    org.json.JSONObject fields = form(body);
                    String queryAuth = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
                    // The POST body wins; the query string is parsed only when the body has no
                    // code field.
                    if (!fields.has("code") && !queryAuth.isEmpty()) fields = form(queryAuth);
                    // The code field itself holds JSON; when the field is absent, optString gives
                    // an empty string, which JSONObject rejects with a JSONException.
                    org.json.JSONObject auth = new org.json.JSONObject(fields.optString("code"));
                    if (auth.optString("access_token").isEmpty() || auth.optString("userId").isEmpty()) {
                        throw new IOException("Samsung login did not return an authorization");
                    }
                    // Lifetime is the reported expiry capped at one day, defaulting to 3600 s: an
                    // expiry of 7200 gives now plus 7,200,000 ms, and one of 100000 is cut to
                    // 86,400,000 ms.
                    auth.put("validUntil", System.currentTimeMillis() + Math.min(
                        86400, auth.optLong("access_token_expires_in", 3600)
                    ) * 1000L);
                    vault.put("samsung-auth.bin", auth.toString().getBytes(StandardCharsets.UTF_8));
                    respond(
                        socket,
                        "200 OK",
                        "<html dir='rtl'><meta charset='utf-8'>" +
                        "<body style='background:#121722;color:white;font:24px sans-serif;" +
                        "padding:50px'>تم تسجيل الدخول. ارجع لتطبيق Morph TV.</body></html>"
                    );
                    return auth;
                }
            }
        }
        throw new IOException("انتهت مهلة تسجيل الدخول. اضغط تثبيت للمحاولة من جديد.");
    }

    /**
     * Writes a minimal HTTP/1.1 reply whose Content-Length is the UTF-8 byte count, so multi-byte
     * characters are counted correctly; the header itself is ASCII.
     */
    static void respond(Socket socket, String code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write((
            "HTTP/1.1 " + code + "\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n"
        ).getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }

    /**
     * Sends the access token, user id, optional platform and, for distributor requests, the
     * privilege level taken from level, then the CSR as a file part, and returns the response body
     * as text. Redirects are not followed, so any status other than 200, including 3xx, fails with
     * IOException.
     */
    private String post(
        String path, org.json.JSONObject auth, String csr,
        boolean distributor, boolean vdPlatform
    ) throws Exception {
        // A random boundary makes a clash with the PEM text or the field values improbable.
        String boundary = "ClearTV" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("access_token", auth.getString("access_token"));
        values.put("user_id", auth.getString("userId"));
        if (vdPlatform) values.put("platform", "VD");
        if (distributor) {
            values.put("privilege_level", level.equals("partner") ? "Partner" : "Public");
            values.put("developer_type", "Individual");
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            body.write((
                "--" + boundary + "\r\nContent-Disposition: form-data; " +
                "name=\"" + value.getKey() + "\"\r\n\r\n" + value.getValue() + "\r\n"
            ).getBytes(StandardCharsets.UTF_8));
        }
        body.write((
            "--" + boundary + "\r\nContent-Disposition: form-data; name=\"csr\"; " +
            "filename=\"request.csr\"\r\nContent-Type: application/octet-stream\r\n\r\n" +
            csr + "\r\n--" + boundary + "--\r\n"
        ).getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(CA + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Fixed-length mode sends the buffered size as Content-Length instead of using chunked
        // encoding.
        connection.setFixedLengthStreamingMode(body.size());
        try {
            connection.getOutputStream().write(body.toByteArray());
            int result = connection.getResponseCode();
            if (result != 200) {
                throw new IOException(
                    "Samsung certificate service returned HTTP " + result +
                    ". No installation was attempted."
                );
            }
            // The response is read with a limit of 1 MiB passed to Network.read.
            return new String(
                Network.read(connection.getInputStream(), 1048576),
                StandardCharsets.UTF_8
            );
        } finally {
            // Disconnect runs on success and on failure alike.
            connection.disconnect();
        }
    }

    static X509Certificate certificate(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(encoded)
        );
    }

    /**
     * Pairs a leaf certificate with the CA certificate read from the app assets, leaf first.
     */
    List<X509Certificate> chain(byte[] certificate, String caName) throws Exception {
        return Arrays.asList(
            certificate(certificate),
            certificate(Network.read(activity.getAssets().open(caName), 100000))
        );
    }

    /** A partner widget needs a Partner distributor certificate, kept apart from the public one. */
    Bundle get(String duid, String level) throws Exception {
        // The level stays set on this instance, so a later get(duid) also uses it.
        this.level = level;
        return get(duid);
    }

    /**
     * Both CSRs are built from one key pair that is kept in the vault across calls. Certificates
     * are reissued only when missing, expiring within a day or, for the distributor, bound to
     * another device id.
     */
    Bundle get(String duid) throws Exception {
        Bundle result = new Bundle();
        byte[] storedKey = vault.get("author-key.bin");
        KeyPair pair;
        if (storedKey == null) {
            pair = WidgetSigner.newKey();
            vault.put("author-key.bin", pair.getPrivate().getEncoded());
        } else {
            java.security.PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(storedKey));
            // Only the private key is stored, so the public key is rebuilt from the modulus and
            // public exponent carried by the RSA CRT private key.
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
            pair = new KeyPair(
                KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    crt.getModulus(), crt.getPublicExponent()
                )),
                privateKey
            );
        }
        result.key = pair.getPrivate();
        byte[] authorCertificate = vault.get("author-cert.bin");
        // Partner and public distributor certificates use separate vault slots, so switching level
        // does not discard the other one.
        byte[] distributorCertificate = vault.get(level.equals("partner") ? "distributor-partner-cert.bin" : "distributor-cert.bin");
        boolean authorValid = valid(authorCertificate);
        boolean distributorValid = valid(distributorCertificate);
        // A stored distributor certificate also needs this TV's device id URN among its subject
        // alternative names; one issued for another TV forces reissue.
        if (distributorValid) {
            distributorValid = String.valueOf(
                certificate(distributorCertificate).getSubjectAlternativeNames()
            ).contains("URN:tizen:deviceid=" + duid);
        }
        // Sign-in happens only when at least one certificate must be issued, so auth is null only
        // when neither post below runs.
        org.json.JSONObject auth = authorValid && distributorValid ? null : login();
        if (!authorValid) {
            status.update("جاري إصدار شهادة مالك التطبيق من سامسونج…");
            String csr = WidgetSigner.csr(pair, "Morph TV Mobile", null);
            String issued = post("/apis/v3/authors", auth, csr, false, true);
            // The returned text is used as the encoded certificate and must verify against the
            // bundled author CA before it is stored, so a response that fails the check is never
            // cached.
            authorCertificate = issued.getBytes(StandardCharsets.US_ASCII);
            X509Certificate parsed = certificate(authorCertificate);
            parsed.verify(certificate(
                Network.read(activity.getAssets().open("ca-author.cer"), 100000)
            ).getPublicKey());
            vault.put("author-cert.bin", authorCertificate);
        }
        if (!distributorValid) {
            status.update("جاري ربط شهادة التثبيت بالتلفزيون…");
            String csr = WidgetSigner.csr(pair, "TizenSDK", duid);
            // The v1 response is discarded; only the v3 response, sent without the platform field,
            // becomes the certificate.
            post("/apis/v1/distributors", auth, csr, true, true);
            String issued = post("/apis/v3/distributors", auth, csr, true, false);
            distributorCertificate = issued.getBytes(StandardCharsets.US_ASCII);
            X509Certificate parsed = certificate(distributorCertificate);
            parsed.verify(certificate(
                Network.read(activity.getAssets().open("ca-distributor.crt"), 100000)
            ).getPublicKey());
            // The device id is checked again on the newly issued certificate before it is stored.
            if (!String.valueOf(parsed.getSubjectAlternativeNames())
                .contains("URN:tizen:deviceid=" + duid)) {
                throw new IOException("The certificate is not registered for this TV");
            }
            vault.put(level.equals("partner") ? "distributor-partner-cert.bin" : "distributor-cert.bin", distributorCertificate);
        }
        result.author = chain(authorCertificate, "ca-author.cer");
        result.distributor = chain(distributorCertificate, "ca-distributor.crt");
        return result;
    }

    /**
     * True only if the certificate parses and is still within its validity window 24 hours from
     * now, so one expiring within a day is renewed early; any parse or date failure gives false.
     */
    boolean valid(byte[] encoded) {
        if (encoded == null) return false;
        try {
            certificate(encoded).checkValidity(
                new Date(System.currentTimeMillis() + 24L * 60L * 60L * 1000L)
            );
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
