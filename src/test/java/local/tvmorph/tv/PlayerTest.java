/*
 * Tests PlayerActivity and UsbPlayerActivity under Robolectric. open() starts the player with a
 * stream URL and an optional resume key. prepare() then makes a real MediaPlayer ready for that
 * URL and hands it to the VideoView's prepared listener, as the platform would, so the activity's
 * start and resume logic runs. idle() moves the main looper's clock, which is how queued seeks,
 * dialogs and key handling become visible. The tests cover remote keys with seeking and the saved
 * position, holding a key to scrub, the video size setting, and the USB file picker feeding a
 * queue that NEXT walks through.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player's jobs: remote keys, seeking and scrubbing, video size, resume position, and the USB queue. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The same URL goes into the player's intent and into prepare's media info; ShadowMediaPlayer
     * only prepares sources it has info for.
     */
    private static final String STREAM = "http://10.77.0.7:8200/media/11";
    /**
     * The application context shared by the intents and by PlaybackMemory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume. A null resumeKey is passed as a null extra.
     */
    private PlayerActivity open(String resumeKey) {
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("url", STREAM).putExtra("name", "Film").putExtra("resumeKey", resumeKey)).setup().get();
    }

    /**
     * A depth-first search of the view tree that returns the first VideoView found, or null when
     * there is none.
     */
    private static VideoView video(View view) {
        if (view instanceof VideoView) return (VideoView) view;
        // The instanceof test in the loop condition stops at once for a view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = video(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The player screen's VideoView (also AdhanTest's and FaithAdhanServiceTest's). */
    public static VideoView video(Activity activity) { return video(activity.getWindow().getDecorView()); }

    /** The device's engine has opened the stream and reports it prepared to the view's listener. */
    private static MediaPlayer prepare(VideoView video, int duration) throws Exception {
        // The MediaInfo gives the duration and a preparation delay of 0, so prepare() finishes at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer engine = new MediaPlayer();
        engine.setDataSource(STREAM);
        engine.prepare();
        // The VideoView's shadow keeps its own duration, so it is given the same value as the
        // engine.
        shadowOf(video).setDuration(duration);
        // Calls the listener the activity registered, which is where seeking to the saved position
        // and starting playback happen.
        shadowOf(video).getOnPreparedListener().onPrepared(engine);
        return engine;
    }

    /**
     * idleFor advances the main looper's clock and runs every task that falls due; idle(0) runs
     * only the tasks already due.
     */
    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @Test public void remoteKeysPauseSeekAndResumeWhereLeft() throws Exception {
        // A saved position of 120 s in a 600 s film.
        PlaybackMemory.put(app, "iptv:movie:7", 120_000, 600_000);
        PlayerActivity player = open("iptv:movie:7");
        VideoView video = video(player);
        MediaPlayer engine = prepare(video, 600_000);
        // On prepare, the player seeks to the saved position and starts playing.
        assertEquals(120_000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        // Completes the resume seek, so the RIGHT press below starts from a settled position.
        shadowOf(engine).invokeSeekCompleteListener();

        // key() returns true when the key is handled.
        assertTrue(player.key("PAUSE"));
        idle(0);
        assertFalse(video.isPlaying());
        player.key("PLAY");
        player.key("RIGHT");
        idle(0);
        assertTrue(video.isPlaying());
        // RIGHT moves from 120,000 to 130,000: one press is a 10 s jump, and playback resumes.
        assertEquals(130_000, video.getCurrentPosition());
        // Presses add up from the pending target before the seek completes.
        player.key("LEFT");
        player.key("LEFT");
        idle(0);
        // The seek from the RIGHT press has not completed yet, so each LEFT counts from the
        // pending target: 130,000 − 10,000 − 10,000 = 110,000.
        assertEquals(110_000, video.getCurrentPosition());
        shadowOf(engine).invokeSeekCompleteListener();

        // The adhan keeps playback paused against PLAY until it ends.
        assertTrue(player.pauseForAdhan());
        player.key("PLAY");
        idle(0);
        assertFalse(video.isPlaying());
        // After endAdhan(true), playback resumes without a further key press.
        player.endAdhan(true);
        assertTrue(video.isPlaying());

        // A key name the player does not know returns false.
        assertFalse(player.key("JUMP"));
        player.key("RETURN");
        idle(0);
        assertTrue(player.isFinishing());
        // RETURN closes the player and stores the last seek target, 110,000, under the resume key.
        assertEquals(110_000, PlaybackMemory.get(app, "iptv:movie:7"));
    }

    @Test public void holdingRightScrubsPausedThenPlaysFromTheTarget() throws Exception {
        PlayerActivity player = open(null);
        VideoView video = video(player);
        // A one-hour stream, so the scrub cannot reach the end.
        MediaPlayer engine = prepare(video, 3_600_000);
        // Five seconds pass with nothing pressed, before the hold starts.
        idle(5_000);
        long down = SystemClock.uptimeMillis();
        // 31 ACTION_DOWN events share one down time, with repeat counts 0 to 30 and 50 ms between
        // them, as a held key produces over about 1.5 s.
        for (int repeat = 0; repeat <= 30; repeat++) {
            player.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
            idle(50);
        }
        // While the key is held the video stays paused.
        assertFalse(video.isPlaying());
        // The ACTION_UP ends the scrub and seeks to the target.
        player.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        // One press jumps 10 s; holding 1.5 s scrolls on at 30 ms of media per ms and faster.
        assertTrue(String.valueOf(video.getCurrentPosition()), video.getCurrentPosition() > 40_000);
        shadowOf(engine).invokeSeekCompleteListener();
        // Playback resumes only once the seek completes.
        assertTrue(video.isPlaying());
    }

    @Test public void sizeSettingRemeasuresTheVideo() throws Exception {
        PlayerActivity player = open(null);
        VideoView video = video(player);
        MediaPlayer engine = prepare(video, 600_000);
        // The listener VideoView sets on the engine sits in this private field; reflection reaches
        // it so a size change can be reported.
        java.lang.reflect.Field sizes = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
        sizes.setAccessible(true);
        ((MediaPlayer.OnVideoSizeChangedListener) sizes.get(engine)).onVideoSizeChanged(engine, 1920, 800);
        int square = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        video.measure(square, square);
        // Fit inside an exact 1000×1000 spec keeps the aspect ratio: the width is 1000 and the
        // height is 1000 × 800 / 1920 = 416.7, rounded to 417.
        assertEquals(417, video.getMeasuredHeight());

        player.key("SETTINGS");
        idle(0);
        // Picks the second entry of the settings dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        video.measure(square, square);
        assertEquals(2400, video.getMeasuredWidth());
        // Fill covers the square: the height is 1000 and the width is 1000 × 1920 / 800 = 2400,
        // overflowing the spec.
        assertEquals(1000, video.getMeasuredHeight());
    }

    @Test public void pickedVideosPlayAsAQueueWithNext() {
        // Named so that ep2 comes before ep10; the queue plays the files in the order they were
        // picked.
        String first = "content://com.android.externalstorage.documents/document/1A2B-3C4D%3Aep2.mp4";
        String second = "content://com.android.externalstorage.documents/document/1A2B-3C4D%3Aep10.mkv";
        Activity files = Robolectric.buildActivity(UsbFilesActivity.class,
                new Intent(app, UsbFilesActivity.class).putExtra("volume", "1A2B-3C4D")).setup().get();
        // The files screen opens the system document picker at once on setup.
        Intent picker = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ClipData picked = ClipData.newRawUri("picked", Uri.parse(first));
        picked.addItem(new ClipData.Item(Uri.parse(second)));
        // A text file is picked along with the two videos.
        picked.addItem(new ClipData.Item(Uri.parse("content://com.android.externalstorage.documents/document/1A2B-3C4D%3Anotes.txt")));
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivers the picker's result to the files screen.
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, result);
        // Once it has started the player, the files screen finishes.
        assertTrue(files.isFinishing());

        // The next started intent is the one for the player with the queue; it is used to build
        // UsbPlayerActivity.
        Intent queued = shadowOf(files).getNextStartedActivity();
        UsbPlayerActivity player = Robolectric.buildActivity(UsbPlayerActivity.class, queued).setup().get();
        VideoView video = video(player);
        assertEquals(first, shadowOf(video).getVideoURIString());
        // Each NEXT is a down and an up event. The first press moves to the second video. The
        // second press finds no further video, so the text file is not in the queue, and the
        // player shows the toast.
        for (int i = 0; i < 2; i++) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        }
        assertEquals(second, shadowOf(video).getVideoURIString());
        // The intent's data follows the item now playing.
        assertEquals(second, player.getIntent().getData().toString());
        assertEquals("This is the last video in the queue.", ShadowToast.getTextOfLatestToast());

        // Nothing to play: the player closes instead of crashing.
        assertTrue(Robolectric.buildActivity(UsbPlayerActivity.class, new Intent(app, UsbPlayerActivity.class)).setup().get().isFinishing());
    }
}
