package androidx.media3.common;

/**
 * Stand-in for androidx.media3.common.Format: the fields the tree reads. The stand-in player makes
 * video formats from an HLS playlist's variant lines; unknown values are -1 or null, as in media3.
 */
public final class Format {
    /**
     * These are always null here; media3 builds Formats through Format.Builder, which sets them.
     */
    public final String sampleMimeType = null, label = null, language = null;
    public final float frameRate;
    public final int bitrate, channelCount = -1, sampleRate = -1, width, height;

    public Format(int width, int height, float frameRate, int bitrate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }
}
