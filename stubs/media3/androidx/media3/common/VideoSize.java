package androidx.media3.common;

/** Stand-in for androidx.media3.common.VideoSize: width, height and pixel aspect ratio. */
public final class VideoSize {
    public final int width, height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
        pixelWidthHeightRatio = 1f;
    }
}
