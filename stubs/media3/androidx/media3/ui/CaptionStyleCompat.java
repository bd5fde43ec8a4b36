package androidx.media3.ui;

import android.graphics.Typeface;

/** Stand-in for androidx.media3.ui.CaptionStyleCompat: a subtitle style, which the stand-in SubtitleView does not draw. */
public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_OUTLINE = 1;

    /**
     * Arguments are discarded, while media3 keeps them in public fields.
     */
    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {}
}
