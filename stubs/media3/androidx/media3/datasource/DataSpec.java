package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

/** Stand-in for androidx.media3.datasource.DataSpec: the URI and byte range to open. */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) {
        this.uri = uri;
        position = 0;
        length = C.LENGTH_UNSET;
    }
}
