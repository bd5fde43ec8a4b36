/*
 * Stores resume positions in the "tvmorph-playback" preferences, with the matching duration under
 * the same key plus ":duration". put passes positions through resumable, so a position near the
 * start or end deletes the record instead. get and duration return 0 for a null or missing key.
 * account and clear keep viewers apart with an "@viewer" suffix; the viewer "default" uses the
 * bare base.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;

final class PlaybackMemory {
    static String key(String kind, String id, String ext) {
        return kind + ":" + id + ":" + ext;
    }

    static String account(Context context, String base) {
        String viewer = UiSettings.prefs(context).getString("viewerId", "default");
        // Example: base "acc" with viewer "kid" gives "acc@kid", while the default viewer keeps
        // "acc".
        return viewer.equals("default") ? base : base + "@" + viewer;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tvmorph-playback", Context.MODE_PRIVATE);
    }

    static int get(Context context, String key) {
        return key == null ? 0 : prefs(context).getInt(key, 0);
    }

    static int duration(Context context, String key) {
        return key == null ? 0 : prefs(context).getInt(key + ":duration", 0);
    }

    static void put(Context context, String key, int position, int duration) {
        if (key == null || key.isEmpty()) return;
        position = resumable(position, duration);
        SharedPreferences.Editor editor = prefs(context).edit();
        if (position > 0) {
            editor.putInt(key, position);
            // A zero duration leaves any duration stored earlier in place.
            if (duration > 0) editor.putInt(key + ":duration", duration);
        } else {
            editor.remove(key);
            editor.remove(key + ":duration");
        }
        editor.apply();
    }

    static void clear(Context context) {
        String viewer = UiSettings.prefs(context).getString("viewerId", "default");
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            // Ownership depends only on the text before the first colon. For the default viewer,
            // keys whose prefix has no "@" are removed. For other viewers, only keys whose prefix
            // ends with "@" plus the viewer id are removed.
            String record = key.split(":", 2)[0];
            boolean profileRecord = viewer.equals("default") ? !record.contains("@") : record.endsWith("@" + viewer);
            if (profileRecord) editor.remove(key);
        }
        editor.apply();
    }

    static int resumable(int position, int duration) {
        // Example: duration 600000 and position 590000 leave 10000 to go, which is under 30000, so
        // 0 is returned. With duration 0, only the 3_000 floor applies.
        if (position < 3_000) return 0;
        if (duration > 0 && (duration - position < 30_000 || position > duration * 0.97)) return 0;
        return position;
    }
}
