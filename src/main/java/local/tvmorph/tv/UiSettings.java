/*
 * Keeps the TV UI preferences in the private SharedPreferences file "tvmorph-ui". It exposes them
 * as typed lookups (language, color, font scale, localized text) and as a JSON snapshot. save
 * accepts a JSON object, writes only known keys with allowed values, and clamps or blanks the
 * others. It then returns get's snapshot, so callers see the cleaned values.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Arrays;

import org.json.JSONObject;

final class UiSettings {
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("tvmorph-ui", Context.MODE_PRIVATE); }
    static String language(Context context) { return prefs(context).getString("language", "en"); }
    static boolean modern(Context context) { return true; }
    /**
     * Returns fallback unless the stored value is '#' plus six hex digits: "#1E90FF" is parsed,
     * while "#FFF" or an empty value gives fallback.
     */
    static int color(Context context, String name, int fallback) {
        if (!modern(context)) return fallback; try { String value = prefs(context).getString(name, ""); return value.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(value) : fallback; } catch (Exception ignored) { return fallback; }
    }
    static float fontScale(Context context) {
        // A custom percent in 80..130 wins, so 115 gives 1.15. A value of 0 (unset) or one out of
        // range falls back to the named size: small 0.9, large 1.1, anything else 1. Every
        // language except "ar" uses the En keys.
        int custom = prefs(context).getInt(language(context).equals("ar") ? "fontScaleAr" : "fontScaleEn", 0);
        if (custom >= 80 && custom <= 130) return custom / 100f;
        String value = prefs(context).getString(language(context).equals("ar") ? "fontSizeAr" : "fontSizeEn", "normal");
        return value.equals("small") ? .9f : value.equals("large") ? 1.1f : 1f;
    }
    /**
     * Only "ar" selects the Arabic text, so fr, zh and ja, which save also accepts, get the
     * English text.
     */
    static String text(Context c, String arabic, String english) { return language(c).equals("ar") ? arabic : english; }

    static JSONObject get(Context context) throws Exception {
        // visualEffects is stored as a JSON string and parsed back here. uiMode is always reported
        // as "modern", whatever is stored.
        return new JSONObject().put("clockOffsetMinutes", prefs(context).getInt("clockOffsetMinutes", 0))
                .put("visualEffects", new JSONObject(prefs(context).getString("visualEffects", "{}")))
                .put("uiBg", prefs(context).getString("uiBg", ""))
                .put("uiSurface", prefs(context).getString("uiSurface", ""))
                .put("uiAccent", prefs(context).getString("uiAccent", ""))
                .put("uiText", prefs(context).getString("uiText", ""))
                .put("uiMode", "modern")
                .put("fontScaleAr", prefs(context).getInt("fontScaleAr", 0))
                .put("fontScaleEn", prefs(context).getInt("fontScaleEn", 0))
                .put("fontSizeAr", prefs(context).getString("fontSizeAr", "normal"))
                .put("fontSizeEn", prefs(context).getString("fontSizeEn", "normal"))
                .put("language", language(context)).put("scale", prefs(context).getString("scale", "fit")).put("resume", prefs(context).getBoolean("resume", true)).put("viewerName", prefs(context).getString("viewerName", "Family")).put("viewerId", prefs(context).getString("viewerId", "default")).put("theme", prefs(context).getString("theme", "night")).put("cardColor", prefs(context).getString("cardColor", "")).put("accent", prefs(context).getString("accent", "")).put("glassOpacity", prefs(context).getInt("glassOpacity", 18));
    }
    static JSONObject save(Context context, JSONObject values) throws Exception {
        SharedPreferences.Editor e = prefs(context).edit();
        if (values.has("clockOffsetMinutes")) {
            int offset = values.optInt("clockOffsetMinutes", 0);
            // Rounded to 15-minute steps and clamped to the UTC-12..UTC+14 range.
            e.putInt("clockOffsetMinutes", Math.max(-720, Math.min(840, Math.round(offset / 15f) * 15)));
        }
        JSONObject effects = values.optJSONObject("visualEffects");
        // Only boolean blur, glow and motion survive; other keys are dropped, so an empty object
        // clears all effects.
        if (effects != null) { JSONObject safe = new JSONObject(); for (String k : new String[]{"blur", "glow", "motion"}) if (effects.opt(k) instanceof Boolean) safe.put(k, effects.optBoolean(k)); e.putString("visualEffects", safe.toString()); }
        // Both allowed values store "modern"; "classic" also sets performanceMode to light.
        if (values.has("uiMode") && Arrays.asList("classic", "modern").contains(values.optString("uiMode"))) { e.putString("uiMode", "modern"); if (values.optString("uiMode").equals("classic")) e.putString("performanceMode", "light"); }
        // A missing key yields "", which matches no list, so the stored value is kept.
        String lang = values.optString("language"), scale = values.optString("scale");
        if (Arrays.asList("ar", "en", "fr", "zh", "ja").contains(lang)) e.putString("language", lang);
        if (Arrays.asList("fit", "fill", "stretch").contains(scale)) e.putString("scale", scale);
        // getBoolean throws on a non-boolean value, which aborts save before apply, so nothing is
        // written.
        if (values.has("resume")) e.putBoolean("resume", values.getBoolean("resume"));
        if (values.has("theme") && Arrays.asList("blue", "night", "emerald", "amber", "violet", "ahly", "zamalek", "barcelona", "madrid", "egypt", "basketball", "baseball", "montreal", "toronto", "argentina", "portugal", "ismaily", "king-salman", "crown-prince", "nassr", "hilal", "ittihad", "ahli-saudi", "inter-miami", "saudi-national", "egypt-national", "blue-cinema", "gta6", "ac-milan-legends").contains(values.optString("theme"))) e.putString("theme", values.optString("theme"));
        // An invalid color stores "", which color() then treats as its fallback.
        for (String key : new String[]{"cardColor", "accent", "uiBg", "uiSurface", "uiAccent", "uiText"}) if (values.has(key)) { String v = values.optString(key); e.putString(key, v.matches("#[0-9a-fA-F]{6}") ? v : ""); }
        if (values.has("glassOpacity")) e.putInt("glassOpacity", Math.max(10, Math.min(80, values.optInt("glassOpacity", 18))));
        // Accepts "default" or v followed by lowercase letters or digits, such as "v7k2".
        if (values.has("viewerId") && values.optString("viewerId").matches("(default|v[0-9a-z]+)")) e.putString("viewerId", values.optString("viewerId"));
        // Names are cut to their first 24 chars.
        if (values.has("viewerName")) { String name = values.optString("viewerName", "Family"); e.putString("viewerName", name.substring(0, Math.min(24, name.length()))); }
        for (String key : new String[]{"fontSizeAr", "fontSizeEn"}) if (values.has(key) && Arrays.asList("small", "normal", "large").contains(values.optString(key))) e.putString(key, values.optString(key));
        // 0 is kept as "unset" so fontScale uses the named size; other values are clamped, so 50
        // becomes 80 and 200 becomes 130.
        for (String key : new String[]{"fontScaleAr", "fontScaleEn"}) if (values.has(key)) { int scaled = values.optInt(key, 0); e.putInt(key, scaled == 0 ? 0 : Math.max(80, Math.min(130, scaled))); }
        // apply writes to disk in the background but updates the in-memory values at once, so get
        // below already sees them.
        e.apply();
        return get(context);
    }
}
