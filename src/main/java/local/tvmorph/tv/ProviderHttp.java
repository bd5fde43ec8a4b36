/*
 * Fetches provider URLs over HTTP(S) and hands the response body to a caller-supplied reader. json
 * reads the whole body and parses it, while catalog passes the stream through with a larger size
 * cap and a longer time budget. Both go through exchange, which follows redirects by hand under a
 * single deadline and decodes gzip. It counts decoded bytes against the size cap and turns
 * timeouts and bad URLs into IOExceptions with short messages.
 */
package local.tvmorph.tv;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ProviderHttp {
    /**
     * Cap on decoded bytes for json responses: 24 MiB. catalog uses its own 512 MiB cap.
     */
    static final int LIMIT = 24 * 1024 * 1024;

    /**
     * Reader for the bounded response stream. It runs while the connection is still open, and the
     * connection is disconnected as soon as it returns, so it must consume everything it needs
     * before returning.
     */
    interface Body<T> { T read(InputStream input) throws IOException; }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8. Only a top-level object or array
     * is accepted, so a body such as true or "x" fails as invalid JSON. Callers must check which
     * of the two types came back.
     */
    static Object json(final String url, final String agent) throws IOException {
        return exchange(url, agent, 45, LIMIT, input -> {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] chunk = new byte[8192];
            for (int read; (read = input.read(chunk)) != -1;) out.write(chunk, 0, read);
            try {
                final Object parsed = new JSONTokener(out.toString("UTF-8")).nextValue();
                if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray)) throw new IOException("Provider returned invalid JSON.");
                return parsed;
            } catch (JSONException exception) { throw new IOException("Provider returned invalid JSON."); }
        });
    }

    /**
     * Uses a 180-second overall deadline and a 512 MiB decoded-size cap, for large listings that
     * the body reader streams.
     */
    static <T> T catalog(final String url, final String agent, final Body<T> body) throws IOException {
        return exchange(url, agent, 180, 512L * 1024 * 1024, body);
    }

    /**
     * One deadline covers every redirect hop, the connects and all reads. The loop allows at most
     * five redirects: a sixth redirect response, or one without Location, fails. Redirects are
     * followed manually so that each hop's URI can be validated and an HTTPS-to-HTTP downgrade can
     * be rejected.
     */
    private static <T> T exchange(final String url, final String agent, final int timeoutSeconds, final long limit, final Body<T> body) throws IOException {
        try {
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
            URI uri = new URI(url);
            for (int redirects = 0; redirects <= 5; redirects++) {
                // Each hop must be http or https, have a host, and carry no user info or fragment.
                // The original URL is checked the same way.
                if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null)
                    throw new IOException("Invalid provider redirect.");
                if (System.nanoTime() >= deadline) throw new SocketTimeoutException();
                final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                try {
                    // Per-request timeouts are the remaining budget, capped at 8 s for connect and
                    // 12 s for read. With 3.5 s left, both become 3500 ms. The floor of 1 ms
                    // avoids 0, which HttpURLConnection treats as no timeout.
                    final int millis = (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
                    connection.setConnectTimeout(Math.min(8000, millis));
                    connection.setReadTimeout(Math.min(12000, millis));
                    // Disabling automatic redirects is what lets the 3xx branch below see every
                    // hop.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", agent);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    final int code = connection.getResponseCode();
                    if (Arrays.asList(301, 302, 303, 307, 308).contains(code)) {
                        final String location = connection.getHeaderField("Location");
                        if (location == null || redirects == 5) throw new IOException("Provider redirect limit or missing destination.");
                        final URI target = uri.resolve(new URI(location));
                        if ("https".equals(uri.getScheme()) && !"https".equals(target.getScheme()))
                            throw new IOException("Provider redirected HTTPS to an insecure URL.");
                        uri = target;
                        continue;
                    }
                    // Any status other than 200, including other 3xx codes, is an error that
                    // carries the code.
                    if (code != 200) throw new IOException("IPTV provider HTTP " + code + ".");
                    try (InputStream raw = connection.getInputStream()) {
                        try (InputStream decoded = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw;
                             InputStream bounded = new FilterInputStream(decoded) {
                            private long count;
                            // Runs before every read. It fails once the deadline has passed and
                            // otherwise shrinks the read timeout to the time left, so a single
                            // blocked read cannot run far past the deadline.
                            private void guard() throws IOException {
                                final long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                                if (remaining <= 0) throw new SocketTimeoutException();
                                connection.setReadTimeout((int) Math.min(12000, remaining));
                            }
                            // Adds the bytes just read, ignoring -1 at end of stream, then
                            // enforces the size cap and the deadline after the data arrives.
                            private int checked(final int read) throws IOException {
                                if (read > 0) count += read;
                                if (count > limit) throw new IOException("Provider response too large.");
                                if (System.nanoTime() >= deadline) throw new SocketTimeoutException();
                                return read;
                            }
                            // A single-byte read counts as 1 byte, or 0 at end of stream.
                            @Override public int read() throws IOException { guard(); final int read = in.read(); checked(read < 0 ? 0 : 1); return read; }
                            @Override public int read(final byte[] buffer, final int offset, final int length) throws IOException { guard(); return checked(in.read(buffer, offset, length)); }
                        }) { return body.read(bounded); }
                    }
                } finally { connection.disconnect(); }
            }
            throw new IOException("Provider redirect limit.");
        } catch (SocketTimeoutException exception) {
            // Connect and read timeouts, including the deadline checks above, all end up here as a
            // single generic timeout message.
            throw new IOException("IPTV provider request timed out.");
        } catch (URISyntaxException exception) { throw new IOException("Invalid provider URL."); }
    }
}
