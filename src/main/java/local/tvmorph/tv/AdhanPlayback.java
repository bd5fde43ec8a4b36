/*
 * Keeps one process-wide instance that checks a JSON prayer schedule once per second on the main
 * looper and, when an entry marked adhan comes due while one of the app's activities is in the
 * foreground (other than TimeUpActivity), plays a bundled clip behind a fullscreen dialog.
 * Lifecycle callbacks track the foreground activity, and a pause with no new resume within 300 ms
 * stops playback. Starting stops RadioPlayback and pauses a foreground PlayerActivity. Stopping
 * releases the player, dismisses the dialog and hands the video back through endAdhan.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdhanPlayback {
    private static AdhanPlayback instance;
    private final Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read for "enabled", "items" (objects with name, at and adhan), "voice" and "volume"; update
     * replaces it as a whole.
     */
    private JSONObject schedule = new JSONObject();
    /**
     * Start of the window checked on the next tick. Resetting it on resume means a prayer time
     * that passed while no activity was resumed is never played late.
     */
    private long previous = System.currentTimeMillis();
    private Activity foreground;
    private MediaPlayer audio;
    private Dialog dialog;
    /**
     * Set together with resumeVideo by start, which records whether pauseForAdhan reported that
     * video was playing.
     */
    private PlayerActivity interrupted;
    private boolean resumeVideo;
    private final Runnable tick = new Runnable() { public void run() {
        long now = System.currentTimeMillis();
        if (schedule.optBoolean("enabled") && foreground != null &&
                !(foreground instanceof TimeUpActivity)) {
            JSONArray items = schedule.optJSONArray("items");
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.optJSONObject(i);
                if (entry == null || !entry.optBoolean("adhan") ||
                        !AdhanWindow.due(entry.optLong("at"), previous, now, true))
                    continue;
                // The last started id is kept in preferences, so a repeated match of the same
                // entry does not start it again.
                String id = entry.optString("name") + "|" + entry.optLong("at");
                SharedPreferences preferences = app.getSharedPreferences("morph-adhan", Context.MODE_PRIVATE);
                if (!id.equals(preferences.getString("last", ""))) {
                    // Saved before start, so an entry whose start fails is not retried on every
                    // tick.
                    preferences.edit().putString("last", id).apply();
                    start(entry.optString("name"));
                    // At most one entry starts per tick.
                    break;
                }
            }
        }
        previous = now;
        // Rescheduled unconditionally, so the tick runs for as long as the instance exists.
        handler.postDelayed(this, 1000);
    }};
    /**
     * Caps a session at 270000 ms (4.5 minutes), after which video may resume.
     */
    private final Runnable limit = () -> stop(true);

    static AdhanPlayback get(Context context) {
        if (instance == null) instance = new AdhanPlayback((Application) context.getApplicationContext());
        return instance;
    }

    private AdhanPlayback(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                foreground = activity;
                previous = System.currentTimeMillis();
            }
            public void onActivityPaused(Activity activity) {
                if (foreground == activity) {
                    foreground = null;
                    // Moving between two activities pauses one just before resuming the other, so
                    // playback stops, without resuming video, only if no activity resumes within
                    // 300 ms.
                    handler.postDelayed(() -> {
                        if (foreground == null) stop(false);
                    }, 300);
                }
            }
            public void onActivityDestroyed(Activity activity) {
                if (interrupted == activity) stop(false);
            }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
        handler.post(tick);
    }

    /**
     * Parses on the caller's thread and swaps on the main thread; invalid JSON is ignored and the
     * old schedule stays.
     */
    void update(String value) {
        try {
            JSONObject next = new JSONObject(value);
            handler.post(() -> {
                schedule = next;
                if (!next.optBoolean("enabled")) stop(true);
            });
        } catch (JSONException ignored) {}
    }

    void stopForInput() {
        // Already on the main thread the stop runs at once, before the input is handled further;
        // video stays paused.
        if (Looper.myLooper() == Looper.getMainLooper()) stop(false);
        else handler.post(() -> stop(false));
    }

    void cancel() {
        handler.post(() -> stop(true));
    }

    private void start(String name) {
        // Ends any earlier session first, which may resume a video it interrupted.
        stop(true);
        Activity current = foreground;
        if (current == null || current.isFinishing()) return;
        try {
            RadioPlayback.get(app).stop();
            interrupted = current instanceof PlayerActivity ? (PlayerActivity) current : null;
            resumeVideo = interrupted != null && interrupted.pauseForAdhan();
            audio = new MediaPlayer();
            audio.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // Any voice other than "makka" falls back to "egypt".
            String voice = "makka".equals(schedule.optString("voice")) ? "makka" : "egypt";
            // The descriptor may be closed once setDataSource returns, so try-with-resources
            // closes it straight away.
            try (AssetFileDescriptor source = app.getAssets().openFd("tv/assets/prayer-" + voice + ".mp3")) {
                audio.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            }
            // Clamped to 0–100 and scaled: 60 (the default) gives 0.6, and 150 gives 1.0.
            float volume = Math.max(0, Math.min(100, schedule.optInt("volume", 60))) / 100f;
            audio.setVolume(volume, volume);
            audio.setLooping(false);
            audio.setOnCompletionListener(player -> stop(true));
            audio.setOnErrorListener((player, what, extra) -> { stop(true); return true; });
            audio.setOnPreparedListener(player -> {
                // Audio starts only if this player is still current and an activity is in the
                // foreground.
                if (audio != player || foreground == null) stop(false);
                else player.start();
            });
            audio.prepareAsync();
            dialog = AdhanScreen.show(current, name, () -> stop(true));
            handler.postDelayed(limit, 270000);
        } catch (Exception ignored) {
            stop(true);
        }
    }

    /**
     * Each field is copied to a local and cleared before it is released, so repeated or nested
     * calls find nothing left and do no harm.
     */
    private void stop(boolean restore) {
        handler.removeCallbacks(limit);
        MediaPlayer playing = audio;
        audio = null;
        if (playing != null) {
            playing.setOnCompletionListener(null);
            playing.setOnErrorListener(null);
            playing.release();
        }
        Dialog visible = dialog;
        dialog = null;
        if (visible != null) visible.dismiss();
        PlayerActivity player = interrupted;
        boolean shouldResume = resumeVideo;
        interrupted = null;
        resumeVideo = false;
        // Video resumes only when restoring was requested, it had been playing, and the same
        // activity is still in front.
        if (player != null) player.endAdhan(restore && shouldResume && foreground == player);
    }
}
