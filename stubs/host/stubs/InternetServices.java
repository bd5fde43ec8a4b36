package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the internet hosts the apps name (lan/hosts points them here, 10.77.0.8): serves
 * the files under stubs/internet/HOST/PATH over HTTPS (:443, key from lan/certs.sh) and HTTP (:80),
 * GET and HEAD, with one byte range; POSTs to https://qr-relay.example/api/iptv-link go to QrRelay.
 * Start: bash stubs/run InternetServices
 */
public final class InternetServices implements AutoCloseable {
    private final Path root;
    private final HttpsServer https;
    private final HttpServer http;
    private final QrRelay relay = new QrRelay();

    public InternetServices(String address, Path root, Path keyStore) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) { keys.load(in, "stand-in".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS named groups now: under Robolectric, Conscrypt (ranked first once a
        // test runs) cannot give them their EC parameters, and the first exchange would fail.
        tls.createSSLEngine();
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            Path file = root.resolve(host + exchange.getRequestURI().getPath()).normalize();
            String method = exchange.getRequestMethod();
            System.out.println(method + " " + host + exchange.getRequestURI());
            if (host.equals("qr-relay.example") && method.equals("POST") && exchange.getRequestURI().getPath().equals("/api/iptv-link")) { relay.serve(exchange); return; }
            if (!file.startsWith(root.resolve(host)) || !Files.isRegularFile(file)) { exchange.sendResponseHeaders(404, -1); return; }
            // A 405 here carries no Allow header, which HTTP requires with that status.
            if (!method.equals("GET") && !method.equals("HEAD")) { exchange.sendResponseHeaders(405, -1); return; }
            byte[] data = Files.readAllBytes(file);
            int from = 0, to = data.length - 1, status = 200;
            // Only the single form bytes=FIRST- or bytes=FIRST-LAST is matched, so a suffix range
            // such as bytes=-500 or a list of ranges falls through to the whole file with status
            // 200, where an HTTP server answers a suffix range with the file's last bytes and 206.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (range.matches()) {
                from = Integer.parseInt(range.group(1));
                if (!range.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(range.group(2)));
                if (from > to) { exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length); exchange.sendResponseHeaders(416, -1); return; }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            exchange.getResponseHeaders().set("Content-Type", type(file.toString()));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(status, method.equals("HEAD") ? -1 : to - from + 1);
            if (method.equals("GET")) {
                try (OutputStream out = exchange.getResponseBody()) { out.write(data, from, to - from + 1); }
            }
        }
    }

    private static String type(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".m3u") || name.endsWith(".m3u8")) return "audio/x-mpegurl";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override public void close() {
        https.stop(0);
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        try (InternetServices services = new InternetServices(args.length > 0 ? args[0] : "10.77.0.8",
                Paths.get("stubs/internet"), Paths.get("target/lan/internet.p12"))) {
            System.out.println("internet services on " + (args.length > 0 ? args[0] : "10.77.0.8") + ":443 and :80");
            while (System.in.read() != -1) { }
        }
    }
}
