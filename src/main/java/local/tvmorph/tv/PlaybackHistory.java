/*
 * Keeps each account's recently played list as a JSON array string in the
 * "tvmorph-playback-history" preferences, newest first. The storage key is the account key that
 * PlaybackMemory.account extends with the active viewer. entries reads that list. remember checks
 * and trims the new entry, puts it in front, drops the older copy with the same kind and id, and
 * caps how many entries each kind keeps.
 */
package local.tvmorph.tv;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackHistory {
    static JSONArray entries(Context c, String accountKey) {
        try {
            // A missing key yields "[]" and unparsable text yields an empty array, so callers
            // never get null.
            return new JSONArray(c.getSharedPreferences("tvmorph-playback-history", Context.MODE_PRIVATE).getString(PlaybackMemory.account(c, accountKey), "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Synchronized so two calls cannot both read the old list and then overwrite each other's
     * addition.
     */
    static synchronized void remember(Context c, String accountKey, JSONObject entry) throws Exception {
        String kind = entry.optString("kind"), id = entry.optString("id");
        // Only the three known kinds and ids of 1 to 14 digits are stored; anything else returns
        // silently.
        if (!Arrays.asList("live", "vod", "episode").contains(kind) || !id.matches("[0-9]{1,14}")) return;
        JSONObject clean = new JSONObject();
        for (String f : new String[]{"id", "kind", "name", "icon", "ext", "category", "seriesId", "seriesName", "seriesPoster", "season", "year"}) {
            String v = entry.optString(f, "");
            // Missing fields become ""; the two image fields keep up to 2000 characters and every
            // other field keeps up to 250.
            clean.put(f, v.substring(0, Math.min(v.length(), f.equals("icon") || f.equals("seriesPoster") ? 2000 : 250)));
        }
        clean.put("watchedAt", System.currentTimeMillis());

        JSONArray old = entries(c, accountKey);
        JSONArray out = new JSONArray();
        out.put(clean);
        Map<String, Integer> counts = new HashMap<>();
        // The new entry counts toward its kind's cap of 66. Example: with 66 stored vod entries,
        // adding a vod keeps only the 65 newest old ones.
        counts.put(kind, 1);
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            if (o == null) continue;
            String oldKind = o.optString("kind");
            if (!Arrays.asList("live", "vod", "episode").contains(oldKind)) continue;
            int count = counts.containsKey(oldKind) ? counts.get(oldKind) : 0;
            // Skipping the earlier entry with the same kind and id moves a replayed item to the
            // front instead of listing it twice.
            if (count < 66 && (!o.optString("id").equals(id) || !oldKind.equals(kind))) {
                out.put(o);
                counts.put(oldKind, count + 1);
            }
        }
        c.getSharedPreferences("tvmorph-playback-history", Context.MODE_PRIVATE).edit()
                .putString(PlaybackMemory.account(c, accountKey), out.toString()).apply();
    }
}
