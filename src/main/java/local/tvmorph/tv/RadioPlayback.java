/*
 * Plays one radio station at a time through a single MediaPlayer, looking the station up in
 * RadioActivity.catalog and reporting each state change ("connecting", "playing", "paused",
 * "stopped") with a localized message to one attached listener. A generation counter, bumped on
 * every release, makes callbacks from a player that has since been replaced do nothing. Playback
 * stops when PlayerActivity or TimeUpActivity starts, when no activity has been started for 500
 * ms, when the sleep timer fires, or when status() sees a different viewerId. Listening is
 * reported to ParentalTimer between enter and leave, and audio focus is requested before any
 * start.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

final class RadioPlayback {
    static final String ID = "local.tvmorph.tv.radio";
    /**
     * Called after every publish and once on attach, with the selected station id, the state word
     * and the localized message.
     */
    interface Listener { void changed(String id, String state, String message); }
    /**
     * Created lazily by get and kept for the life of the process.
     */
    private static RadioPlayback instance;
    private final Context app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioFocusRequest focus;
    private Listener listener;
    /**
     * Id of the last station play accepted; empty until then, and stop leaves it set so listeners
     * still know which station was stopped.
     */
    private String selected = "";
    private String state = "stopped";
    private String message = "";
    /**
     * viewerId preference captured when play starts and cleared by stop, so an empty value means
     * there is no session to compare against.
     */
    private String viewer = "";
    /**
     * Each player's callbacks capture this value at start and ignore events once release has moved
     * it on.
     */
    private int generation;
    /**
     * True only between onPrepared and the next release; pause, toggle and timeout all depend on
     * it.
     */
    private boolean prepared;
    /**
     * Count of started activities, never allowed below zero.
     */
    private int visible;
    /** Uptime at which the sleep timer stops playback, 0 when off. Read on the JavaBridge thread. */
    private volatile long sleepDeadline;
    /**
     * Held in a field so sleep can remove the exact Runnable it posted.
     */
    private final Runnable sleepStop = this::stop;

    static RadioPlayback get(Context context) {
        // The application context is stored because the constructor casts it to Application to
        // register lifecycle callbacks.
        if (instance == null) instance = new RadioPlayback(context.getApplicationContext());
        return instance;
    }

    private RadioPlayback(Context context) {
        app = context;
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                visible++;
                // A start cancels a pending background stop, so moving between screens within 500
                // ms does not stop the radio.
                handler.removeCallbacks(background);
                if (activity instanceof PlayerActivity || activity instanceof TimeUpActivity) stop();
            }
            @Override public void onActivityStopped(Activity activity) {
                visible = Math.max(0, visible - 1);
                // Stops only after a 500 ms grace period with nothing started.
                if (visible == 0) handler.postDelayed(background, 500);
            }
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    private final Runnable background = () -> { if (visible == 0) stop(); };

    void attach(Listener value) {
        listener = value;
        // Replays the current state to the new listener at once, skipped while no station has been
        // selected.
        if (!selected.isEmpty()) value.changed(selected, state, message);
    }

    /**
     * Only the listener currently attached is cleared, so a late detach from an older screen
     * cannot remove a newer one.
     */
    void detach(Listener value) { if (listener == value) listener = null; }
    private String localize(String ar, String en) { return UiSettings.text(app, ar, en); }
    private String currentViewer() { return UiSettings.prefs(app).getString("viewerId", "default"); }
    private void publish(String value, String text) {
        state = value;
        message = text;
        if (listener != null) listener.changed(selected, state, message);
    }

    JSONObject status() {
        // The stop is posted to the main looper rather than run inline, so the JSON returned below
        // still shows the state from before the stop.
        if (!viewer.isEmpty() && !viewer.equals(currentViewer())) handler.post(this::stop);
        try {
            return new JSONObject().put("id", selected).put("state", state).put("message", message).put("active", player != null);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private void release() {
        // Incremented first so any callback already queued from this player sees a changed
        // generation and returns; callers publish the new state themselves.
        generation++;
        prepared = false;
        handler.removeCallbacks(timeout);
        ParentalTimer.leave(ID);
        if (player != null) { player.release(); player = null; }
        if (focus != null) { ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focus); focus = null; }
    }

    void stop() {
        // Cancels the sleep timer so it cannot fire later against a new session.
        sleep(0);
        release();
        viewer = "";
        publish("stopped", localize("تم إيقاف الراديو", "Radio stopped"));
    }

    /** Minutes left on the sleep timer, rounded up, so 0 only when it is off or has fired. */
    int sleepMinutes() {
        // Example: 61 s left gives (61000 + 59999) / 60000 = 2; a deadline already passed but not
        // yet acted on gives a negative left and so 0.
        long deadline = sleepDeadline, left = deadline == 0 ? 0 : deadline - SystemClock.uptimeMillis();
        return left <= 0 ? 0 : (int) ((left + 59999) / 60000);
    }

    /** Stops playback after the given minutes, replacing any earlier timer; 0 or less cancels it. */
    void sleep(int minutes) {
        handler.removeCallbacks(sleepStop);
        // The long multiplier keeps large minute counts from overflowing int; the deadline and the
        // posted delay share the same uptime base.
        sleepDeadline = minutes <= 0 ? 0 : SystemClock.uptimeMillis() + minutes * 60000L;
        if (minutes > 0) handler.postDelayed(sleepStop, minutes * 60000L);
    }

    void play(String id) { play(id, "streamUrl"); }

    /**
     * Plays the station's alternateUrl instead of its streamUrl. A station without one ends
     * "stopped" through the same failure path as an unusable stream.
     */
    void playAlternate(String id) { play(id, "alternateUrl"); }

    private void play(String id, String urlKey) {
        JSONObject station = null;
        try {
            JSONArray stations = RadioActivity.catalog(app);
            for (int index = 0; index < stations.length(); index++) {
                // There is no break, so if several entries share an id the last one wins; any
                // catalog error leaves station null.
                if (id.equals(stations.getJSONObject(index).optString("id"))) station = stations.getJSONObject(index);
            }
        } catch (Exception ignored) {}
        // An unknown id returns without touching the current state or player.
        if (station == null) return;
        // An unavailable station or no parental time left goes through stop, which publishes
        // "stopped".
        if (!station.optBoolean("available", true) || ParentalTimer.remaining(app, ID) == 0) { stop(); return; }
        release();
        selected = id;
        viewer = currentViewer();
        // Captured after release has bumped the counter, so only this player's callbacks match.
        int generationAtStart = generation;
        publish("connecting", localize("جاري الاتصال…", "Connecting…"));
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(ready -> {
            if (generationAtStart != generation) return;
            prepared = true;
            handler.removeCallbacks(timeout);
            // Without audio focus the stream is not started and the session is stopped.
            if (!audioFocus()) { stop(); return; }
            try {
                ready.start();
                // Parental time starts counting only after start succeeded.
                ParentalTimer.enter(app, ID);
                publish("playing", localize("على الهواء", "On air"));
            } catch (Exception error) { stop(); }
        });
        player.setOnErrorListener((broken, what, extra) -> {
            if (generationAtStart == generation) {
                release();
                publish("stopped", localize("البث غير متاح. اضغط إعادة الاتصال للمحاولة.", "Stream unavailable. Select Reconnect to try again."));
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        player.setOnCompletionListener(done -> { if (generationAtStart == generation) stop(); });
        try {
            // A station missing urlKey makes getString throw, which lands in the catch below and
            // ends "stopped".
            player.setDataSource(app, Uri.parse(station.getString(urlKey)));
            player.prepareAsync();
            // Gives the stream 12 s to prepare; release removes this callback, so an old timeout
            // cannot fire against a newer player.
            handler.postDelayed(timeout, 12000);
        } catch (Exception error) {
            release();
            publish("stopped", localize("تعذر الاتصال بالبث", "Could not connect to the stream"));
        }
    }

    private final Runnable timeout = () -> {
        if (!prepared) {
            release();
            publish("stopped", localize("تعذر الاتصال. اضغط إعادة الاتصال للمحاولة.", "Connection failed. Select Reconnect to try again."));
        }
    };

    private boolean audioFocus() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Any earlier request is abandoned so only one focus request is held at a time.
        if (focus != null) audio.abandonAudioFocusRequest(focus);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(change -> { if (change < 0) pause(); })
                .build();
        return audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void pause() {
        if (player == null || !prepared) return;
        try { player.pause(); } catch (Exception ignored) {}
        // Parental time stops counting while paused.
        ParentalTimer.leave(ID);
        publish("paused", localize("متوقف مؤقتًا", "Paused"));
    }

    void toggle() {
        if (player == null || !prepared) return;
        // Any prepared state other than "playing" is treated as paused and resumed, but only if
        // parental time remains and focus is granted; denied focus leaves the state as it was.
        if ("playing".equals(state)) pause();
        else if (ParentalTimer.remaining(app, ID) == 0) stop();
        else if (audioFocus()) {
            try {
                player.start();
                ParentalTimer.enter(app, ID);
                publish("playing", localize("على الهواء", "On air"));
            } catch (Exception ignored) { stop(); }
        }
    }
}
