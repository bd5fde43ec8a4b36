package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for androidx.media3.datasource.DefaultHttpDataSource: GET over HttpURLConnection with
 * the factory's user agent, timeouts (media3's 8 s defaults) and request properties; a status
 * outside 2xx throws InvalidResponseCodeException.
 */
public final class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {
    private final String userAgent;
    private final int connectTimeoutMs, readTimeoutMs;
    private final Map<String, String> requestProperties;
    private HttpURLConnection connection;
    private InputStream input;
    private Uri uri;

    private DefaultHttpDataSource(Factory factory) {
        super(true);
        userAgent = factory.userAgent;
        connectTimeoutMs = factory.connectTimeoutMs;
        readTimeoutMs = factory.readTimeoutMs;
        requestProperties = new HashMap<>(factory.requestProperties);
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        for (Map.Entry<String, String> property : requestProperties.entrySet())
            connection.setRequestProperty(property.getKey(), property.getValue());
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET)
            connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1));
        // Every status outside 2xx throws here, while media3's exception also carries the response
        // headers and body.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            close();
            throw new InvalidResponseCodeException(code);
        }
        // A 200 answer to a request with a Range header is read from byte 0 here, while media3
        // skips to the requested position itself.
        input = connection.getInputStream();
        uri = dataSpec.uri;
        transferStarted(dataSpec);
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : connection.getContentLengthLong();
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = input.read(buffer, offset, length);
        if (read < 0) return C.RESULT_END_OF_INPUT;
        bytesTransferred(read);
        return read;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override public void close() throws IOException {
        boolean opened = input != null;
        try {
            if (input != null) input.close();
        } finally {
            input = null;
            if (connection != null) connection.disconnect();
            connection = null;
            uri = null;
            if (opened) transferEnded();
        }
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private int connectTimeoutMs = 8000, readTimeoutMs = 8000;
        private Map<String, String> requestProperties = Collections.emptyMap();

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; return this; }
        public Factory setReadTimeoutMs(int readTimeoutMs) { this.readTimeoutMs = readTimeoutMs; return this; }

        public Factory setDefaultRequestProperties(Map<String, String> requestProperties) {
            this.requestProperties = requestProperties;
            return this;
        }

        @Override public DefaultHttpDataSource createDataSource() { return new DefaultHttpDataSource(this); }
    }
}
