/*
 * Reports the device's SDK level, total RAM in MiB and a low-memory verdict as a JSON object. It
 * also reports whether this app is the selected home app, overlay permission, and the
 * launch-at-boot preference. bootVerified and liteMode are fixed values.
 */
package local.tvmorph.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

final class DeviceCapabilities {
    static JSONObject info(Context context) throws Exception {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (activityManager != null) activityManager.getMemoryInfo(memory);
        // Low memory means Android 9 or older, a low-RAM device, or total RAM of at most 3 GiB.
        // Without an ActivityManager the verdict is false and ramMB is 0.
        boolean low = activityManager != null && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            || activityManager.isLowRamDevice()
            || (memory.totalMem > 0 && memory.totalMem <= 3L * 1024L * 1024L * 1024L));
        return new JSONObject()
            .put("sdk", Build.VERSION.SDK_INT)
            .put("ramMB", memory.totalMem / (1024 * 1024))
            .put("lowMemory", low)
            .put("homeSelected", HomeOverrideService.home(context) != null
                && HomeOverrideService.home(context).getPackageName().equals(context.getPackageName()))
            .put("overlayGranted", Settings.canDrawOverlays(context))
            .put("bootEnabled", UiSettings.prefs(context).getBoolean("launchAtBoot", false))
            .put("bootVerified", false)
            .put("liteMode", true);
    }
}
