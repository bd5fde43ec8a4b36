/*
 * Pauses the foreground phone-app player while the adhan plays and restores it afterwards. begin
 * keeps a weak reference to PlayerActivity.active and records whether pauseForAdhan reported it
 * was playing. end reads and clears both, then calls endAdhan, resuming only when playback was
 * running and that same player is still active. cancel replaces the saved flag with restore, then
 * stops the adhan service by class name; if no service was stopped, or the call throws, it runs
 * end directly.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/** Temporarily pauses phone playback for the adhan and resumes it afterwards. */
public final class PhoneFaithAudio {
    private static WeakReference<PlayerActivity> interrupted = new WeakReference<>(null);
    private static boolean wasPlaying;

    public static void begin() {
        PlayerActivity player = PlayerActivity.active;
        if (player != null && player.inPhoneApp() && !player.isFinishing()) {
            interrupted = new WeakReference<>(player);
            wasPlaying = player.pauseForAdhan();
        }
    }

    public static void end() {
        PlayerActivity player = interrupted.get();
        boolean resume = wasPlaying;
        interrupted.clear();
        wasPlaying = false;
        if (player != null && !player.isDestroyed())
            player.endAdhan(resume && PlayerActivity.active == player);
    }

    public static void cancel(Context context, boolean restore) {
        wasPlaying = restore;
        try {
            if (!context.stopService(new Intent()
                    .setClassName(context.getPackageName(), context.getPackageName() + ".FaithAdhanService")))
                end();
        } catch (Exception ignored) { end(); }
    }

    private PhoneFaithAudio() {}
}
