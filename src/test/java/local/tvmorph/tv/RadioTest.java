/*
 * Tests the radio screen through the RadioNative object its WebView exposes, calling it as the
 * page script would. Before each test, open() registers a 90 s media info for every station's main
 * and alternate stream in the catalog. It then captures each MediaPlayer the code creates and
 * opens RadioActivity. status() parses playbackJson() on each call, so the assertions read the
 * current state, id, message and active flag. The tests cover playing, switching to the alternate
 * stream, pausing, stopping, the sleep timer, three kinds of stream failure, favourites kept per
 * viewer, and remote keys sent from a paired phone through TvActivity's LAN API.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio screen plays the stations of radio/stations.json through RadioNative; MediaPlayer
 * prepares each stream as a device does with the stand-in's 90-second files.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Held so tests can reach the activity and its WebView, and so close() can take the screen
     * through pause, stop and destroy.
     */
    private ActivityController<RadioActivity> screen;
    private RadioActivity.Bridge radio;
    /**
     * The MediaPlayer created most recently; after alternate() it refers to the new one.
     */
    private MediaPlayer player;

    @Before public void open() throws Exception {
        // Set before the activity is built so that the first player created is captured too.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        JSONArray stations = RadioActivity.catalog(RuntimeEnvironment.getApplication());
        for (int i = 0; i < stations.length(); i++) {
            // MediaInfo(90000, 300): a 90 s stream that takes 300 ms to prepare. That is why the
            // tests idle 400 ms before they expect "playing".
            addStream(stations.getJSONObject(i).getString("streamUrl"), new ShadowMediaPlayer.MediaInfo(90000, 300));
            addStream(stations.getJSONObject(i).getString("alternateUrl"), new ShadowMediaPlayer.MediaInfo(90000, 300));
        }
        screen = Robolectric.buildActivity(RadioActivity.class).setup();
        // The JavaScript interface registered under "RadioNative", cast to the activity's bridge
        // type.
        radio = (RadioActivity.Bridge) shadowOf(web()).getJavascriptInterface("RadioNative");
    }

    // RadioPlayback lives as long as the process, so each test leaves it stopped.
    @After public void close() { radio.stop(); screen.pause().stop().destroy(); }

    private static void addStream(String url, ShadowMediaPlayer.MediaInfo info) { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info); }
    /**
     * Looks up a station by id in the catalog and returns the named URL field; an unknown id fails
     * the test with that id.
     */
    private static String url(String id, String key) throws Exception {
        JSONArray stations = RadioActivity.catalog(RuntimeEnvironment.getApplication());
        for (int i = 0; i < stations.length(); i++) if (stations.getJSONObject(i).getString("id").equals(id)) return stations.getJSONObject(i).getString(key);
        throw new AssertionError(id);
    }
    /**
     * The WebView is the first child of the activity's content frame.
     */
    private WebView web() { return (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0); }
    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
    private JSONObject status() throws Exception { return new JSONObject(radio.playbackJson()); }

    @Test public void playsAStationAndTellsThePage() throws Exception {
        radio.play("quran");
        // Straight after play() the state is "connecting", because the 300 ms preparation has not
        // run yet.
        assertEquals("connecting", status().getString("state"));
        idle(400);
        assertEquals("playing", status().getString("state"));
        assertEquals("quran", status().getString("id"));
        assertEquals(DataSource.toDataSource(url("quran", "streamUrl")), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // Only the prefix of the script is checked; the status JSON continues after the state
        // field.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().startsWith("if(window.RadioUI)RadioUI.restore({\"id\":\"quran\",\"state\":\"playing\""));
    }

    @Test public void alternatePlaysTheStationsOtherStream() throws Exception {
        radio.play("news");
        idle(400);
        // The alternate stream is prepared anew, so the test waits another 400 ms.
        radio.alternate("news");
        idle(400);
        assertEquals("playing", status().getString("state"));
        assertEquals(DataSource.toDataSource(url("news", "alternateUrl")), shadowOf(player).getDataSource());
    }

    @Test public void togglePausesAndResumes() throws Exception {
        radio.play("music");
        idle(400);
        // Pausing and resuming need no idle: the state changes on the same call.
        radio.toggle();
        assertEquals("paused", status().getString("state"));
        assertFalse(player.isPlaying());
        radio.toggle();
        assertEquals("playing", status().getString("state"));
        assertTrue(player.isPlaying());
    }

    @Test public void stopReleasesThePlayer() throws Exception {
        radio.play("music");
        idle(400);
        radio.stop();
        assertEquals("stopped", status().getString("state"));
        // After stop, the status reports active as false.
        assertFalse(status().getBoolean("active"));
    }

    @Test public void sleepTimerEndsPlayback() throws Exception {
        radio.play("quran");
        idle(400);
        // A one-minute timer, which sleepMinutes() reports back.
        radio.sleep(1);
        assertEquals(1, radio.sleepMinutes());
        idle(59000);
        // 59 s in, the timer has not run out.
        assertEquals("playing", status().getString("state"));
        idle(1100);
        // The timer fires once 59,000 + 1,100 = 60,100 ms have passed since sleep() was called,
        // and the remaining minutes go back to 0.
        assertEquals("stopped", status().getString("state"));
        assertEquals(0, radio.sleepMinutes());
    }

    @Test public void aStreamThatFailsIsReported() throws Exception {
        // Refused at once, never prepared (12 s timeout), broken while playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("news", "streamUrl")), new IOException("404"));
        // A negative preparation delay keeps the stream from ever preparing. This registration
        // replaces the one open() made for the same source.
        addStream(url("quran", "streamUrl"), new ShadowMediaPlayer.MediaInfo(90000, -1));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(90000, 300);
        // The error fires 1000 ms after playback starts.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        addStream(url("music", "streamUrl"), broken);

        radio.play("news");
        assertEquals("Could not connect to the stream", status().getString("message"));
        radio.play("quran");
        // 12,100 ms passes the 12 s connection timeout.
        idle(12100);
        assertEquals("Connection failed. Select Reconnect to try again.", status().getString("message"));
        radio.play("music");
        idle(400);
        assertEquals("playing", status().getString("state"));
        // 1100 ms of playback passes the error at 1000 ms, and the error leaves the player
        // stopped.
        idle(1100);
        assertEquals("Stream unavailable. Select Reconnect to try again.", status().getString("message"));
        assertEquals("stopped", status().getString("state"));
        assertFalse(status().getBoolean("active"));
    }

    @Test public void favouritesAreKeptPerViewerForCatalogStations() throws Exception {
        radio.favorite("music", true);
        // An id that is not in the catalog is ignored.
        radio.favorite("no-such-station", true);
        assertEquals("[\"music\"]", radio.favoritesJson());
        // Favourites are read for the viewerId stored in UiSettings' preferences, so another
        // viewer sees an empty list.
        UiSettings.prefs(screen.get()).edit().putString("viewerId", "kid").apply();
        assertEquals("[]", radio.favoritesJson());
        UiSettings.prefs(screen.get()).edit().putString("viewerId", "default").apply();
        radio.favorite("music", false);
        assertEquals("[]", radio.favoritesJson());
    }

    /**
     * Posts to the TV's LAN API and sends the pairing token header when one is given.
     * getInputStream throws on an error status, so a refused request fails the test.
     */
    private static String post(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://10.77.0.2:8787" + path).openConnection();
        if (token != null) c.setRequestProperty("X-TV-Morph-Token", token);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void thePhonesRemoteKeysReachTheRadioScreen() throws Exception {
        // Opening TvActivity starts the LAN API and its pairing dialog, while the radio screen
        // from open() stays up.
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
        try {
            // Two seconds of main looper time are enough for the pairing dialog to appear.
            idle(2000);
            // The six-digit pairing code is taken out of the dialog's message.
            Matcher code = Pattern.compile("([0-9]{6})").matcher(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            assertTrue(code.find());
            String token = new JSONObject(post("/pair", "{\"code\":\"" + code.group(1) + "\"}", null)).getString("token");
            assertEquals("{\"sent\":true}", post("/remote/key", "{\"key\":\"DOWN\"}", token));
            // The key reaches the page only after the main looper runs the delivery.
            idle(100);
            // The key goes to the open radio page, guarded so that the script does nothing if
            // RadioUI is not defined.
            assertEquals("if(window.RadioUI)RadioUI.remote(\"DOWN\")", shadowOf(web()).getLastEvaluatedJavascript());
            // Back goes to the page as RETURN; the page leaves through exit().
            screen.get().onBackPressed();
            assertEquals("if(window.RadioUI)RadioUI.remote(\"RETURN\")", shadowOf(web()).getLastEvaluatedJavascript());
        } finally {
            // TvActivity is destroyed even when an assertion fails.
            tv.pause().stop().destroy();
        }
    }
}
