package androidx.media3.common;

/** Stand-in for androidx.media3.common.TrackGroup: tracks of one type, e.g. an HLS stream's variants. */
public final class TrackGroup {
    final int type;
    final Format[] formats;

    /**
     * Media3 takes no type here and works it out from the formats' MIME types.
     */
    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats;
    }
}
