/*
 * Drives the TV adhan under Robolectric. A PlayerActivity plays a stream, AdhanPlayback gets a
 * JSON schedule, and the main looper is moved on in steps so the once-a-second check, the pause,
 * the prayer dialog, the voice player and the resume can each be seen. ShadowMediaPlayer is set up
 * first, so every player prepares at once with a 2 s length and each new player is captured in
 * adhan. AdhanWindow.due is also checked alone with fixed times.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/** The TV adhan: at a scheduled time it pauses the video, plays the voice over its screen, then the video resumes. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the schedule's clock is the one the test moves on (ShadowSystem).
@Config(instrumentedPackages = "local.tvmorph.tv")
public class AdhanTest {
    private static final String STREAM = "http://10.77.0.7:8200/media/11";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the create listener for each MediaPlayer made; once the adhan starts it holds the
     * voice's player, as that is the latest one created.
     */
    private MediaPlayer adhan;

    /**
     * Searches the view tree depth-first for a TextView whose text equals text exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /**
     * Builds one adhan item at the given epoch milliseconds, with the makka voice at volume 50.
     */
    private static String schedule(boolean enabled, String name, long at) throws Exception {
        return new JSONObject().put("enabled", enabled).put("voice", "makka").put("volume", 50)
                .put("items", new JSONArray().put(new JSONObject().put("name", name).put("at", at).put("adhan", true))).toString();
    }

    @Test public void playsAtItsTimeOverPausedVideoThenTheVideoResumes() throws Exception {
        // Every data source reports a 2000 ms duration and no preparation delay, so the voice ends
        // 2 s after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> adhan = created);
        // Asset descriptors become asset@ plus their offset, which lets the test match the voice's
        // source against the asset's own start offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        AdhanPlayback playback = AdhanPlayback.get(app);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("url", STREAM).putExtra("name", "Film")).setup();
        VideoView video = PlayerTest.video(player.get());
        MediaPlayer engine = new MediaPlayer();
        engine.setDataSource(STREAM);
        engine.prepare();
        // Fires the prepared callback by hand with a prepared engine, so the VideoView counts as
        // playing.
        shadowOf(video).getOnPreparedListener().onPrepared(engine);

        // The schedule is looked at once a second.
        playback.update(schedule(true, "Maghrib", ShadowSystem.currentTimeMillis() + 2500));
        // One second in, the entry at +2.5 s is not yet due.
        idle(1000);
        assertTrue(video.isPlaying());
        // At +3.5 s the tick at +3 s has passed the entry, so the video is paused and the dialog
        // shows the entry's name.
        idle(2500);
        assertFalse(video.isPlaying());
        Dialog screen = ShadowDialog.getLatestDialog();
        assertTrue(screen.isShowing() && shows(screen.getWindow().getDecorView(), "Maghrib"));
        assertTrue(adhan.isPlaying());
        try (AssetFileDescriptor voice = app.getAssets().openFd("tv/assets/prayer-makka.mp3")) {
            assertEquals(DataSource.toDataSource("asset@" + voice.getStartOffset()), shadowOf(adhan).getDataSource());
        }
        // Another 2.5 s covers the 2 s voice: the dialog closes and the video plays again.
        idle(2500);
        assertFalse(screen.isShowing());
        assertTrue(video.isPlaying());

        // Turning the schedule off stops an adhan that plays.
        playback.update(schedule(true, "Isha", ShadowSystem.currentTimeMillis() + 1000));
        // 2.1 s covers the tick that reaches the entry at +1 s.
        idle(2100);
        assertFalse(video.isPlaying());
        playback.update(schedule(false, "Isha", 0));
        // A zero-length idle still runs tasks already queued, which is where the disabled schedule
        // takes effect.
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(video.isPlaying());
        // PlayerActivity.active is process-wide: the player leaves with the test.
        player.pause().stop().destroy();
    }

    /**
     * The arguments are entry time, previous tick, current tick and enabled. An entry is due when
     * it lies after the previous tick and at or before the current one: 2,000 with ticks 1,000 and
     * 2,000 is due, 1,000 belonged to the earlier tick, and 2,001 is still ahead.
     */
    @Test public void anEntryIsDueOnlyInTheTickThatReachesIt() {
        assertTrue(AdhanWindow.due(2_000, 1_000, 2_000, true));
        assertFalse(AdhanWindow.due(1_000, 1_000, 2_000, true));
        assertFalse(AdhanWindow.due(2_001, 1_000, 2_000, true));
        assertFalse(AdhanWindow.due(2_000, 1_000, 2_000, false));
        // A gap of 90 s or more (a sleeping device) or a clock that went back skips the entry.
        assertFalse(AdhanWindow.due(50_000, 0, 90_000, true));
        assertTrue(AdhanWindow.due(50_000, 1, 90_000, true));
        assertFalse(AdhanWindow.due(2_000, 3_000, 2_500, true));
    }
}
