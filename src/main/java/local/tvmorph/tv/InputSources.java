/*
 * Finds activities that let the user pick a TV input source, and launches them. choices gathers
 * candidates from three package queries into an insertion-ordered map keyed by PREFIX plus the
 * flattened component. preferred, list and open each rebuild that map before reading it, so an id
 * from list opens only while its component still exists and passes the filters. preferred scores
 * the entries for openPicker, list shows up to eight of them as JSON, and open hands off audio
 * before it launches.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class InputSources {
    static final String PREFIX = "system-inputs:";
    static final String VIEW_INPUTS = "com.android.tv.action.VIEW_INPUTS";

    /**
     * The order of the passes sets priority. The VIEW_INPUTS pass uses put and the later passes
     * use putIfAbsent, so a component found earlier keeps its first intent. Each pass has its own
     * catch, so a RuntimeException drops only the rest of that pass, and the map still returns
     * whatever was already found.
     */
    static Map<String, Intent> choices(Activity owner) {
        LinkedHashMap<String, Intent> out = new LinkedHashMap<>();
        PackageManager pm = owner.getPackageManager();
        try {
            Intent base = new Intent(VIEW_INPUTS).addCategory(Intent.CATEGORY_DEFAULT);
            for (ResolveInfo ri : pm.queryIntentActivities(base, 0)) {
                ActivityInfo a = ri.activityInfo;
                // Only exported, enabled activities of system-flagged apps qualify here. A null
                // activity or application info is skipped rather than failing.
                if (a == null || !a.exported || !a.enabled || a.applicationInfo == null
                        || (a.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) continue;
                String permission = a.permission;
                // Skips an activity guarded by a permission this app has not been granted, since
                // Android would refuse to start it.
                if (permission != null && !permission.isEmpty()
                        && owner.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) continue;
                ComponentName target = new ComponentName(a.packageName, a.name);
                // The intent copies base, keeping the VIEW_INPUTS action and default category, and
                // fixes the component so it starts exactly that activity.
                out.put(PREFIX + target.flattenToString(), new Intent(base).setComponent(target));
            }
        } catch (RuntimeException ignored) {
        }
        try {
            // The second pass keeps the exported, enabled activities of installed system packages
            // whose class name SourceSelectorPolicy.matches accepts. It launches them with a plain
            // ACTION_MAIN intent.
            for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
                if (pi.applicationInfo == null
                        || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        || pi.activities == null) continue;
                for (ActivityInfo a : pi.activities) {
                    a.name.toLowerCase(Locale.ROOT);
                    if (!a.exported || !a.enabled) continue;
                    String permission = a.permission;
                    if (permission != null
                            && owner.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) continue;
                    if (!SourceSelectorPolicy.matches(a.name)) continue;
                    ComponentName target = new ComponentName(a.packageName, a.name);
                    out.putIfAbsent(PREFIX + target.flattenToString(),
                            new Intent(Intent.ACTION_MAIN).setComponent(target));
                }
            }
        } catch (RuntimeException ignored) {}
        try {
            // The third pass takes MAIN activities in the LIVE_TV category, and unlike the first
            // two it does not require a system app.
            Intent live = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.LIVE_TV");
            for (ResolveInfo ri : pm.queryIntentActivities(live, 0)) {
                ActivityInfo a = ri.activityInfo;
                if (a == null || !a.exported || !a.enabled) continue;
                if (a.permission != null
                        && owner.checkSelfPermission(a.permission) != PackageManager.PERMISSION_GRANTED) continue;
                ComponentName target = new ComponentName(a.packageName, a.name);
                out.putIfAbsent(PREFIX + target.flattenToString(), new Intent(live).setComponent(target));
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    /**
     * A VIEW_INPUTS intent scores 100 and any other entry scores SourceSelectorPolicy.rank of its
     * class name. Because score starts at 0 and must be strictly exceeded, an entry ranked 0 or
     * below is never chosen and a tie keeps the earlier entry. The result is null when nothing
     * scores above 0.
     */
    static String preferred(Activity owner) {
        String best = null;
        int score = 0;
        for (Map.Entry<String, Intent> entry : choices(owner).entrySet()) {
            ComponentName component = entry.getValue().getComponent();
            if (component == null) continue;
            int value = VIEW_INPUTS.equals(entry.getValue().getAction())
                    ? 100 : SourceSelectorPolicy.rank(component.getClassName());
            if (value > score) { best = entry.getKey(); score = value; }
        }
        return best;
    }

    static boolean openPicker(Activity owner) {
        String item = preferred(owner);
        return item != null && open(owner, item);
    }

    /**
     * The counter is tested before each entry, so entries 0 to 7 are emitted and a ninth ends the
     * loop.
     */
    static JSONArray list(Activity owner) throws Exception {
        JSONArray out = new JSONArray();
        int number = 0;
        for (Map.Entry<String, Intent> entry : choices(owner).entrySet()) {
            if (number++ >= 8) break;
            // A key of PREFIX plus "settings" gets the device-settings title. Any other entry
            // appends its activity label after a middle dot, and it keeps the bare title if the
            // lookup throws.
            String title = UiSettings.text(owner, "قائمة مصادر التلفزيون", "TV source selector");
            if (entry.getKey().equals(PREFIX + "settings")) {
                title = UiSettings.text(owner, "مصادر التلفزيون من إعدادات الجهاز",
                        "TV sources in device settings");
            } else try {
                title += " · " + owner.getPackageManager().getActivityInfo(entry.getValue().getComponent(), 0)
                        .loadLabel(owner.getPackageManager());
            } catch (Exception ignored) {}
            out.put(new JSONObject().put("id", entry.getKey()).put("type", "SOURCE")
                    .put("number", 0).put("title", title).put("systemPicker", true)
                    .put("connected", JSONObject.NULL));
        }
        return out;
    }

    /**
     * An id that is missing from the freshly built map returns false without touching audio.
     * InputAudioHandoff.prepare runs before the launch, and a RuntimeException from
     * ExternalLaunch.open is reported as false.
     */
    static boolean open(Activity owner, String item) {
        Intent intent = choices(owner).get(item);
        if (intent == null) return false;
        InputAudioHandoff.prepare(owner);
        try {
            ExternalLaunch.open(owner, intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
