package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import local.tvmorph.tv.PlayerActivity;
import local.tvmorph.tv.PlayerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone's adhan: FaithAdhanService pauses the phone's player while the voice plays and resumes it after. */
@RunWith(RobolectricTestRunner.class)
public class FaithAdhanServiceTest {
    private static final String STREAM = "http://10.77.0.7:8200/media/11";
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayer adhan;
    private ActivityController<PlayerActivity> screen;

    /** A phone player whose stream the device's engine has prepared, so it plays. */
    private VideoView playing() throws Exception {
        screen = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("url", STREAM).putExtra("name", "Film")).setup();
        VideoView video = PlayerTest.video(screen.get());
        MediaPlayer engine = new MediaPlayer();
        engine.setDataSource(STREAM);
        engine.prepare();
        shadowOf(video).setDuration(600_000);
        shadowOf(video).getOnPreparedListener().onPrepared(engine);
        assertTrue(video.isPlaying());
        return video;
    }

    // PlayerActivity.active is process-wide: the player leaves with the test.
    @After public void close() { if (screen != null) screen.pause().stop().destroy(); }

    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @Before public void device() {
        // Every source plays for 2 s; an asset's descriptor is named by its offset in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> adhan = created);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
    }

    private DataSource bundled() throws Exception {
        try (AssetFileDescriptor asset = app.getAssets().openFd("faith-adhan-egypt.mp3")) { return DataSource.toDataSource("asset@" + asset.getStartOffset()); }
    }

    private ServiceController<FaithAdhanService> start(Intent intent) {
        return Robolectric.buildService(FaithAdhanService.class, intent).create().startCommand(0, 1);
    }

    @Test public void pausesThePhonePlayerForTheAdhanAndResumesItAfter() throws Exception {
        app.getSharedPreferences("cleartv", Context.MODE_PRIVATE).edit().putString("language", "en").commit();
        VideoView video = playing();

        ServiceController<FaithAdhanService> service = start(null);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Morph TV · Adhan", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop Adhan", shown.actions[0].title.toString());
        assertFalse(video.isPlaying());
        idle(100);
        assertTrue(adhan.isPlaying());
        assertEquals(bundled(), shadowOf(adhan).getDataSource());

        idle(2000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(video.isPlaying());
    }

    @Test public void playsTheChosenVoiceOfThePackAndStopsFromItsNotification() throws Exception {
        try (InputStream pack = Files.newInputStream(Paths.get("stubs/internet/app.example/packs/adhan/voices-v1.zip"))) {
            FaithVoicePacks.install(app, pack);
        }
        ServiceController<FaithAdhanService> service = start(new Intent(app, FaithAdhanService.class).putExtra("voice", "makka"));
        assertEquals(DataSource.toDataSource(new File(FaithVoicePacks.directory(app), "makka.mp3").getPath()), shadowOf(adhan).getDataSource());
        Intent stop = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // A voice the pack lacks plays the bundled one.
        FaithVoicePacks.remove(app);
        start(new Intent(app, FaithAdhanService.class).putExtra("voice", "makka"));
        assertEquals(bundled(), shadowOf(adhan).getDataSource());
    }
}
