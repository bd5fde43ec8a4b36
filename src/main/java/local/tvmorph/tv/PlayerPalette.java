package local.tvmorph.tv;

import android.content.Context;

/**
 * Player colours from the UI colour settings. Unset, they fall back to the older player's colours:
 * the default theme panel #293d60 and its text #f5f7fa; the accent falls back to the text colour,
 * as the older player draws its controls in it.
 */
final class PlayerPalette {
    static int text(Context context) { return UiSettings.color(context, "uiText", 0xfff5f7fa); }
    static int surface(Context context) { return UiSettings.color(context, "uiSurface", 0xff293d60); }
    static int accent(Context context) { return UiSettings.color(context, "uiAccent", text(context)); }

    /**
     * The given alpha replaces the top byte, so alpha(0xff293d60, 60) gives 0x3c293d60.
     */
    static int alpha(int color, int alpha) { return alpha << 24 | color & 0x00ffffff; }

    /**
     * Scales red, green and blue by the factor, each clamped to 255, and keeps the alpha. For
     * example 0xff293d60 at 1.3 gives 0xff354f7d.
     */
    static int shade(int color, float factor) {
        return color & 0xff000000 | channel(color >> 16, factor) << 16 | channel(color >> 8, factor) << 8 | channel(color, factor);
    }

    private static int channel(int value, float factor) { return Math.min(255, Math.round((value & 0xff) * factor)); }
}
