package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for androidx.media3.datasource.DefaultDataSource: http and https go to the upstream
 * source; other URIs (file, content) are read through the ContentResolver.
 */
public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DataSource upstream;
    private DataSource network;
    private InputStream local;
    private Uri uri;

    private DefaultDataSource(Context context, DataSource upstream) {
        this.context = context;
        this.upstream = upstream;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            network = upstream;
            return network.open(dataSpec);
        }
        // Every scheme but http and https goes through the ContentResolver here, while media3 uses
        // its own sources for file, asset, raw resource, data and other schemes.
        local = context.getContentResolver().openInputStream(dataSpec.uri);
        if (local == null) throw new IOException("No content at " + dataSpec.uri);
        local.skipNBytes(dataSpec.position);
        uri = dataSpec.uri;
        // Returns the requested length, so C.LENGTH_UNSET for an open-ended spec, where media3's
        // file and content sources report the bytes remaining when known.
        return dataSpec.length;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (network != null) return network.read(buffer, offset, length);
        int read = local.read(buffer, offset, length);
        return read < 0 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override public Uri getUri() { return network != null ? network.getUri() : uri; }

    @Override public void close() throws IOException {
        try {
            if (network != null) network.close();
            if (local != null) local.close();
        } finally {
            network = null;
            local = null;
            uri = null;
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory upstream;

        public Factory(Context context, DataSource.Factory upstream) {
            this.context = context.getApplicationContext();
            this.upstream = upstream;
        }

        @Override public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, upstream.createDataSource());
        }
    }
}
