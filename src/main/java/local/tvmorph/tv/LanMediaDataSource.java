/*
 * Media3 data source that streams from a device already chosen on the home network. open requires
 * the requested URI to resolve only to addresses of the configured root. It then connects through
 * the pinned connection from LanHttpClient.open and sends an optional byte Range. read serves
 * bytes while counting down what the range allows, and close releases everything and ends the
 * transfer report; open also calls close on failure.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LanMediaDataSource extends BaseDataSource {
    private final String root;
    private final Context context;
    private Uri uri; private HttpURLConnection connection; private InputStream input;
    /**
     * remaining is the number of bytes left to serve, or C.LENGTH_UNSET when it is unknown.
     * started records that transferStarted was reported.
     */
    private long remaining = C.LENGTH_UNSET; private boolean started;

    /**
     * The true flag marks this as a network source. The application context is kept so that no
     * activity is held.
     */
    LanMediaDataSource(Context context, String root) { super(true); this.context = context.getApplicationContext(); this.root = root; }

    @Override public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        try {
            URI base = LanPolicy.validate(root), media = LanPolicy.validate(spec.uri.toString());
            // A selected stream base stays pinned to the same validated host addresses.
            Set<InetAddress> baseAddresses = new HashSet<>(Arrays.asList(InetAddress.getAllByName(base.getHost())));
            // Each media address must be one the root resolves to, so a stream cannot point at
            // another device.
            for (InetAddress item : InetAddress.getAllByName(media.getHost()))
                if (!baseAddresses.contains(item)) throw new IOException("Media resource points outside the selected device.");
            // An https root refuses plain http media.
            if (base.getScheme().equals("https") && !media.getScheme().equals("https"))
                throw new IOException("Insecure media resource rejected.");
            LanHttpClient.Target pinnedTarget = LanHttpClient.open(media.toString());
            // LanHttpClient.open resolves the host again, so the pinned IP is checked against the
            // root's addresses once more.
            if (!baseAddresses.contains(InetAddress.getByName(pinnedTarget.ip)))
                throw new IOException("Media address changed outside selected device.");
            connection = pinnedTarget.connection;
            connection.setConnectTimeout(6000); connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Host", media.getRawAuthority());
            connection.setRequestProperty("User-Agent", "MorphTV LocalNetwork/1");
            String auth = LanVault.auth(context, LanPolicy.origin(media));
            if (!auth.isEmpty()) connection.setRequestProperty("Authorization", auth);
            // Identity encoding keeps the Range offsets equal to the body offsets.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // For example, position 100 with length 50 sends bytes=100-149, and position 100 with
            // an unknown length sends bytes=100-. Position 0 with an unknown length sends no Range
            // at all.
            if (spec.position > 0 || spec.length != C.LENGTH_UNSET)
                connection.setRequestProperty("Range", "bytes=" + spec.position + "-"
                        + (spec.length == C.LENGTH_UNSET ? "" : spec.position + spec.length - 1));
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("Local stream HTTP " + code + ". Redirects are not followed.");
            // A seek needs 206, because a 200 reply would restart the body at byte 0.
            if (spec.position > 0 && code != 206) throw new IOException("Device does not support seek ranges.");
            input = connection.getInputStream(); uri = spec.uri; started = true;
            transferStarted(spec);
            // Without a requested length, the Content-Length is used, which is -1 when unknown and
            // so equals C.LENGTH_UNSET.
            remaining = spec.length == C.LENGTH_UNSET ? connection.getContentLengthLong() : spec.length;
            return remaining;
        } catch (Exception e) { close(); throw e instanceof IOException ? (IOException) e : new IOException("Local stream connection failed."); }
    }

    @Override public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        if (byteCount == 0) return 0;
        if (input == null) throw new IOException("Stream closed.");
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // A known remaining count caps each read so nothing past the requested range is returned.
        // An unknown count stays negative, and the end of input then comes only from the stream.
        int read = input.read(buffer, offset, remaining >= 0 ? (int) Math.min(byteCount, remaining) : byteCount);
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (remaining > 0) remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override public Uri getUri() { return uri; }
    @Override public Map<String, List<String>> getResponseHeaders() { return connection == null ? Collections.emptyMap() : connection.getHeaderFields(); }
    @Override public void close() {
        try { if (input != null) input.close(); } catch (IOException ignored) {}
        input = null; if (connection != null) connection.disconnect(); connection = null; uri = null;
        // transferEnded fires only after a successful transferStarted, and only once even if close
        // runs twice.
        if (started) { started = false; transferEnded(); }
    }
}
