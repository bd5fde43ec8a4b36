package androidx.media3.common;

/** Stand-in for androidx.media3.common.PlaybackParameters: the playback speed. */
public final class PlaybackParameters {
    /**
     * There is no pitch here; media3 also keeps pitch.
     */
    public final float speed;

    public PlaybackParameters(float speed) { this.speed = speed; }
}
