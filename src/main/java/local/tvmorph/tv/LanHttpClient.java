/*
 * Makes HTTP requests to devices on the home network by connecting to a resolved private IP
 * instead of the host name. open validates the URL with LanPolicy, checks every resolved address
 * again, and pins the first one while keeping the original name for TLS. request builds on open
 * and registers the connection under its owner in active, so cancel can disconnect it from another
 * thread. It then reads a size- and time-limited body into a Reply.
 */
package local.tvmorph.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class LanHttpClient {
    static final int LIMIT = 1_048_576;
    /**
     * Open connections per owner context. The weak keys let an owner be collected, and compound
     * updates also lock the map itself.
     */
    static final Map<Context, Set<HttpURLConnection>> active =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Disconnects all of this owner's requests that are in flight. Each request's finally block
     * then finds no set and only disconnects its own connection again.
     */
    static void cancel(Context owner) {
        synchronized (active) {
            Set<HttpURLConnection> connections = active.remove(owner);
            if (connections != null) for (HttpURLConnection item : connections) item.disconnect();
        }
    }

    static Target open(String target) throws Exception {
        URI uri = LanPolicy.validate(target);
        InetAddress[] resolved = InetAddress.getAllByName(uri.getHost());
        // Every address must be local, not only the first, so a host that resolves to a mix of
        // local and other addresses is refused.
        for (InetAddress address : resolved) if (!LanPolicy.local(address))
            throw new IOException("Device address changed outside local network.");
        // Connect to the first validated address while keeping the original host for TLS.
        InetAddress pinned = resolved[0];
        String ip = pinned.getHostAddress();
        String sni = uri.getHost();
        String authority = ip.contains(":") ? "[" + ip + "]" : ip;
        URI connectUri = new URI(uri.getScheme() + "://" + authority
                + (uri.getPort() < 0 ? "" : ":" + uri.getPort())
                + (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        HttpURLConnection connection = (HttpURLConnection) connectUri.toURL().openConnection();
        if (connection instanceof HttpsURLConnection secure) {
            SSLSocketFactory base = (SSLSocketFactory) SSLSocketFactory.getDefault();
            int expectedPort = uri.getPort() >= 0 ? uri.getPort() : 443;
            // Every createSocket variant connects to the pinned address whatever host it is given.
            // TLS is layered with the original host name as the peer, so SNI uses that name rather
            // than the IP.
            secure.setSSLSocketFactory(new SSLSocketFactory() {
                public Socket createSocket(Socket s, String h, int p, boolean auto) throws IOException { return base.createSocket(s, sni, p, auto); }
                public Socket createSocket(String h, int p) throws IOException { return base.createSocket(new Socket(pinned, p), sni, p, true); }
                public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { Socket s = new Socket(); s.bind(new InetSocketAddress(l, lp)); s.connect(new InetSocketAddress(pinned, p), 4000); return base.createSocket(s, sni, p, true); }
                public Socket createSocket(InetAddress h, int p) throws IOException { return createSocket(sni, p); }
                public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return createSocket(sni, p, l, lp); }
                public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
                public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
            });
            HostnameVerifier dv = HttpsURLConnection.getDefaultHostnameVerifier();
            // The URL host is the IP literal, so certificates are checked against the original
            // name instead.
            secure.setHostnameVerifier((h, session) -> dv.verify(sni, session));
        }
        return new Target(uri, ip, connection);
    }

    static Reply request(Context owner, String target, String method, String body,
             String action, boolean bounded) throws Exception {
        Target opened = open(target);
        URI uri = opened.uri;
        String ip = opened.ip;
        HttpURLConnection connection = opened.connection;
        synchronized (active) {
            active.computeIfAbsent(owner, ignored -> new HashSet<>()).add(connection);
        }
        // The 10-second budget covers the whole body and is checked between reads. Each single
        // read is still bounded by the 6-second read timeout.
        long deadline = System.nanoTime() + 10_000_000_000L;
        try {
            connection.setConnectTimeout(4000); connection.setReadTimeout(6000);
            connection.setInstanceFollowRedirects(false);
            // The URL carries the IP, so Host restores the original authority for servers that
            // route by name.
            connection.setRequestProperty("Host", uri.getRawAuthority());
            connection.setRequestProperty("User-Agent", "MorphTV LocalNetwork/1");
            String auth = LanVault.auth(owner, LanPolicy.origin(uri));
            if (!auth.isEmpty()) connection.setRequestProperty("Authorization", auth);
            // Asks for only the first 1024 bytes. The read loop also stops at 1024 in case the
            // device ignores Range.
            if (bounded) connection.setRequestProperty("Range", "bytes=0-1023");
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", action);
                // POST goes out as a SOAP call. A body larger than 65,536 UTF-8 bytes is refused
                // before anything is written.
                byte[] bytes = body.getBytes("UTF-8");
                if (bytes.length > 65_536) throw new IOException("Request too large.");
                connection.getOutputStream().write(bytes);
            }
            int code = connection.getResponseCode();
            // Redirects are not followed, so a 3xx lands here as an error too.
            if (code < 200 || code > 299)
                throw new IOException(code == 401 || code == 403
                        ? "Receiver authentication/access denied (HTTP " + code + ")."
                        : "Local device HTTP " + code + ". Redirects are not followed.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (System.nanoTime() > deadline) throw new SocketTimeoutException();
                    // Example: a bounded first chunk of 8192 bytes writes min(8192, 1024 - 0) =
                    // 1024 bytes, and the check below then breaks. An unbounded read fails as soon
                    // as the total would pass LIMIT.
                    if (bounded) output.write(buffer, 0, Math.min(read, 1024 - output.size()));
                    else if (output.size() + read > LIMIT) throw new IOException("Device response exceeds 1 MiB.");
                    else output.write(buffer, 0, read);
                    if (bounded && output.size() >= 1024) break;
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled.");
                }
            }
            return new Reply(output.toByteArray(),
                    connection.getContentType() == null ? "" : connection.getContentType(), ip);
        } catch (SocketTimeoutException timeout) {
            throw new IOException("Local device timed out. Check power, network and streaming limits.");
        } finally {
            // Unregisters the connection and drops the owner's empty set, then disconnects whether
            // the request succeeded, failed or was cancelled.
            synchronized (active) {
                Set<HttpURLConnection> connections = active.get(owner);
                if (connections != null) {
                    connections.remove(connection);
                    if (connections.isEmpty()) active.remove(owner);
                }
            }
            connection.disconnect();
        }
    }

    /**
     * Holds the validated original URI, the pinned IP text and an unopened connection aimed at
     * that IP.
     */
    static final class Target {
        final URI uri;
        final String ip;
        final HttpURLConnection connection;
        Target(URI uri, String ip, HttpURLConnection connection) { this.uri = uri; this.ip = ip; this.connection = connection; }
    }

    /**
     * host holds the pinned IP address, not the original host name.
     */
    static class Reply {
        byte[] bytes; String type; String host;
        Reply(byte[] bytes, String type, String host) { this.bytes = bytes; this.type = type; this.host = host; }
    }
}
