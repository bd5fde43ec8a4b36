package androidx.media3.exoplayer;

import android.content.Context;

/** Stand-in for androidx.media3.exoplayer.DefaultRenderersFactory: the stand-in player renders nothing. */
public final class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {}

    /**
     * The flag is ignored, since no decoder is ever chosen.
     */
    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) { return this; }
}
