/*
 * Classifies a TV input as a type string from its declared flags and from the text of its label
 * and id. An HDMI match wins over the tuner and passthrough flags.
 */
package local.tvmorph.tv;

import java.util.Locale;

final class TvSourceKind {
    private TvSourceKind() {}

    /**
     * "HDMI" when the input is declared HDMI or its label or id mentions HDMI, else "TV" for a
     * tuner, "EXTERNAL" for another passthrough input, or an empty string. A tuner whose label says
     * HDMI counts as HDMI, so callers still check it for a port or hardware backing.
     */
    static String type(boolean declaredHdmi, boolean tuner, boolean passthrough, String text, String id) {
        if (declaredHdmi || mentionsHdmi(text) || mentionsHdmi(id)) return "HDMI";
        if (tuner) return "TV";
        return passthrough ? "EXTERNAL" : "";
    }

    private static boolean mentionsHdmi(String text) {
        // Locale.ROOT keeps the lowercasing independent of the device locale. A null label or id
        // counts as no mention, and "HDMI 1" or an id with "hdmi" anywhere in it both match.
        return text != null && text.toLowerCase(Locale.ROOT).contains("hdmi");
    }
}
