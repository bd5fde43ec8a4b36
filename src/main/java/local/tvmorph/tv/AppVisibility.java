/*
 * Keeps process-wide state about the app's activities being shown or hidden, through one set of
 * activity lifecycle callbacks registered by install(). A count of started activities decides when
 * the app has gone to the background. The first start after that marks an already-resumed
 * IptvActivity as returning from the background. The state lives in static fields, so it is shared
 * by every caller in the process.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/** Live foreground/background state of the process. */
public final class AppVisibility {
    /**
     * Captured once when the class loads, so it identifies the current process run and changes
     * after a restart.
     */
    private static final long SESSION = SystemClock.elapsedRealtimeNanos();
    /**
     * Held weakly so that remembering the last resumed activity does not keep a destroyed activity
     * in memory.
     */
    private static WeakReference<Activity> lastResumed = new WeakReference<>(null);
    private static int started;
    private static boolean background;
    private static boolean installed;

    static long session() { return SESSION; }
    static boolean resumedSame(Activity activity) { return lastResumed.get() == activity; }

    /** Installs visibility tracking once and writes the fixed lightweight preferences. */
    public static boolean install(Application application) {
        // A second call returns false and registers nothing. The preference writes below happen
        // only on the first call.
        if (installed) return false;
        installed = true;
        UiSettings.prefs(application).edit()
            .putString("performanceTier", "performance").putString("performanceMode", "light")
            .putString("visualEffects", "{\"blur\":false,\"glow\":false,\"motion\":false}").apply();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                // Read before the counter is incremented: the app came forward only if it was
                // marked background and no activity was still started. An IptvActivity that has
                // never resumed, or that is re-entering on purpose, is not flagged.
                boolean cameForeground = background && started == 0;
                started++; background = false;
                if (cameForeground && activity instanceof IptvActivity) {
                    IptvActivity iptv = (IptvActivity) activity;
                    if (iptv.hasResumed && !iptv.explicitReentry) iptv.returnFromBackground = true;
                }
            }
            @Override public void onActivityStopped(Activity activity) {
                // Clamped at zero so a stop without a matching start cannot drive the count
                // negative.
                started = Math.max(0, started - 1);
                // A stop caused by rotation or another configuration change is not treated as
                // leaving the app, because the activity is recreated straight away.
                if (started == 0 && !activity.isChangingConfigurations()) background = true;
            }
            @Override public void onActivityResumed(Activity activity) {
                lastResumed = new WeakReference<>(activity);
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        return true;
    }
    private AppVisibility() { }
}
