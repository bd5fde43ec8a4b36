/*
 * Imitates an account sign-in and a certificate server over HTTPS, with all accounts, sessions and
 * registered devices held only in memory for the life of the process. Signing in hands the browser
 * a token directly, and certificate requests are checked against that token and the matching
 * user_id. Device ids are registered through the v1 distributors path before the v3 path issues a
 * distributor certificate, and every certificate is signed by CA keys loaded from local PKCS12
 * files.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONObject;

/**
 * Stand-in for Samsung's account sign-in (account.samsung.com) and the Tizen certificate server
 * (svdca.samsungqbe.com), which lan/hosts points at 10.77.0.5, over HTTPS (:443, key from
 * lan/certs.sh). The sign-in page the phone opens in the browser signs an account in by its e-mail
 * and sends the browser to the app's redirect_uri with a code: the access token as JSON. For a CSR
 * posted with a valid token it issues an author certificate, or, for the devices the account first
 * registered through /apis/v1/distributors, a distributor certificate carrying the CSR's
 * URN:tizen:deviceid names; both signed by its own CAs (stubs/samsung/ca-*.p12, test keys, whose
 * certificates are the phone's assets ca-author.cer and ca-distributor.crt).
 * Start: bash stubs/run SamsungAccount
 */
public final class SamsungAccount implements AutoCloseable {
    private static final long HOUR = 3600_000L;
    private record Session(String user, long until) {}

    private final HttpsServer server;
    private final KeyStore.PrivateKeyEntry author, distributor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    /** What was issued, in order: "author USER" or "distributor LEVEL DUID…". */
    public final List<String> issued = new CopyOnWriteArrayList<>();

    public SamsungAccount(String address, Path keyStore, Path authorCa, Path distributorCa) throws Exception {
        author = ca(authorCa);
        distributor = ca(distributorCa);
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store(keyStore), "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static KeyStore store(Path file) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) { keys.load(in, "stand-in".toCharArray()); }
        return keys;
    }

    private static KeyStore.PrivateKeyEntry ca(Path file) throws Exception {
        return (KeyStore.PrivateKeyEntry) store(file).getEntry("ca", new KeyStore.PasswordProtection("stand-in".toCharArray()));
    }

    private static void log(String text) { System.out.println("samsung account: " + text); }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            log(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path);
            if (path.equals("/mobile/account/check.do")) signInPage(exchange);
            else if (path.equals("/mobile/account/signin.do") && exchange.getRequestMethod().equals("POST")) signIn(exchange);
            else if (path.matches("/apis/v[13]/(authors|distributors)") && exchange.getRequestMethod().equals("POST")) certificate(exchange, path);
            else answer(exchange, 404, "Not found");
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e));
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String item : text.split("&")) {
            int equals = item.indexOf('=');
            if (equals > 0) fields.put(URLDecoder.decode(item.substring(0, equals), UTF_8), URLDecoder.decode(item.substring(equals + 1), UTF_8));
        }
        return fields;
    }

    private static String html(String text) { return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); }

    private void signInPage(HttpExchange exchange) throws IOException {
        String redirect = form(String.valueOf(exchange.getRequestURI().getRawQuery())).get("redirect_uri");
        if (redirect == null) { answer(exchange, 400, "redirect_uri is required"); return; }
        answer(exchange, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Samsung account</title></head><body>"
                + "<h1>Sign in to your Samsung account</h1><form method=\"post\" action=\"/mobile/account/signin.do\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirect) + "\">"
                + "<label>E-mail <input type=\"email\" name=\"email\" required></label> <button>Sign in</button></form></body></html>");
    }

    /** Signs the account in and sends the browser back to the app with the token as the code. */
    private void signIn(HttpExchange exchange) throws Exception {
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String email = fields.getOrDefault("email", "").trim(), redirect = fields.getOrDefault("redirect_uri", "");
        // Signing in needs only a well-formed e-mail address and asks for no password, whereas the
        // real account sign-in authenticates the account before it answers.
        if (!email.matches("[^@\\s]+@[^@\\s]+") || !redirect.startsWith("http")) { answer(exchange, 400, "E-mail and redirect_uri are required"); return; }
        // Accounts get sequential user ids in the order their e-mails first sign in, starting at
        // 100001, and an e-mail that signs in again keeps its id.
        String user = users.computeIfAbsent(email, key -> String.valueOf(100000 + users.size() + 1));
        String token = new BigInteger(128, random).toString(16);
        sessions.put(token, new Session(user, System.currentTimeMillis() + HOUR));
        log("signed in " + email + " as user " + user);
        String code = new JSONObject().put("access_token", token).put("userId", user).put("access_token_expires_in", HOUR / 1000).toString();
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, UTF_8));
        exchange.sendResponseHeaders(302, -1);
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) return fields;
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            fields.put(name.group(1), part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()));
        }
        return fields;
    }

    private void certificate(HttpExchange exchange, String path) throws Exception {
        Map<String, String> fields = multipart(exchange);
        Session session = sessions.get(fields.getOrDefault("access_token", ""));
        if (session == null || session.until() < System.currentTimeMillis() || !session.user().equals(fields.get("user_id"))) {
            answer(exchange, 401, "Invalid access token"); return;
        }
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(fields.getOrDefault("csr", "").replaceAll("-----[A-Z ]+-----", "")));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) throw new IOException("bad signature");
        } catch (Exception e) { answer(exchange, 400, "Invalid CSR: " + e.getMessage()); return; }
        List<String> ids = new ArrayList<>();
        GeneralNames names = csr.getRequestedExtensions() == null ? null : GeneralNames.fromExtensions(csr.getRequestedExtensions(), Extension.subjectAlternativeName);
        if (names != null) for (GeneralName name : names.getNames()) {
            String value = name.getName().toString();
            if (value.startsWith("URN:tizen:deviceid=") && value.length() > 19) ids.add(value.substring(19));
        }
        if (path.endsWith("authors")) {
            issued.add("author " + session.user());
            log("author certificate for user " + session.user());
            answer(exchange, 200, issue(author, csr, null));
            return;
        }
        if (ids.isEmpty()) { answer(exchange, 400, "The CSR names no device"); return; }
        Set<String> registered = devices.computeIfAbsent(session.user(), key -> ConcurrentHashMap.newKeySet());
        // The v1 path only records the CSR's device ids for the account and answers with the text
        // "registered" instead of a certificate.
        if (path.startsWith("/apis/v1/")) {
            registered.addAll(ids);
            log("registered " + ids + " for user " + session.user());
            answer(exchange, 200, "registered");
            return;
        }
        String level = fields.getOrDefault("privilege_level", "");
        if (!level.equals("Public") && !level.equals("Partner")) { answer(exchange, 400, "Unknown privilege level"); return; }
        // Distributor certificates are refused with 403 unless every device id in the CSR was
        // registered earlier under the same account.
        if (!registered.containsAll(ids)) { answer(exchange, 403, "Device not registered for this account"); return; }
        issued.add("distributor " + level + " " + String.join(" ", ids));
        log(level + " distributor certificate for " + ids);
        answer(exchange, 200, issue(distributor, csr, names));
    }

    /** A certificate for the CSR's subject and key from ca, valid for a year, with the CSR's alternative names. */
    private String issue(KeyStore.PrivateKeyEntry ca, PKCS10CertificationRequest csr, GeneralNames names) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder((X509Certificate) ca.getCertificate(), new BigInteger(64, random),
                new Date(now - 60_000), new Date(now + 365 * 24 * HOUR), csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        if (names != null) builder.addExtension(Extension.subjectAlternativeName, false, names);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivateKey())));
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    @Override public void close() { server.stop(0); }

    /** Runs until stdin closes. Usage: bash stubs/run SamsungAccount [ADDRESS] */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "10.77.0.5";
        try (SamsungAccount account = new SamsungAccount(address, Paths.get("target/lan/internet.p12"),
                Paths.get("stubs/samsung/ca-author.p12"), Paths.get("stubs/samsung/ca-distributor.p12"))) {
            log("sign-in and certificates on " + address + ":443 (account.samsung.com, svdca.samsungqbe.com)");
            while (System.in.read() != -1) { }
        }
    }
}
