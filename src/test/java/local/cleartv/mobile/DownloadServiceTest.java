package local.cleartv.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The phone serves the TV package on :8788 for ten minutes, with HEAD and one byte range. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the service's clock is the one the test moves on.
@Config(instrumentedPackages = "local.cleartv.mobile")
public class DownloadServiceTest {
    private static HttpURLConnection request(String method, String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://10.77.0.2:8788" + path).openConnection();
        c.setRequestMethod(method);
        if (range != null) c.setRequestProperty("Range", range);
        c.getResponseCode();
        return c;
    }

    @Test public void servesThePackageWithHeadAndRangesUntilTheWindowEnds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("cleartv", Context.MODE_PRIVATE).edit().putString("language", "en").commit();
        byte[] apk;
        try (InputStream input = context.getAssets().open("android-tv.apk")) { apk = input.readAllBytes(); }
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        try {
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("Morph TV · TV download ready", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Stop download", shown.actions[0].title.toString());

            HttpURLConnection head = request("HEAD", "/tv-morph.apk", null);
            assertEquals(200, head.getResponseCode());
            assertEquals(apk.length, head.getContentLength());
            assertEquals("bytes", head.getHeaderField("Accept-Ranges"));
            assertEquals(0, head.getInputStream().readAllBytes().length);

            HttpURLConnection part = request("GET", "/tv-morph.apk", "bytes=100-199");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 100-199/" + apk.length, part.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(apk, 100, 200), part.getInputStream().readAllBytes());
            HttpURLConnection tail = request("GET", "/tv-morph.apk", "bytes=" + (apk.length - 10) + "-");
            assertArrayEquals(Arrays.copyOfRange(apk, apk.length - 10, apk.length), tail.getInputStream().readAllBytes());
            assertEquals(416, request("GET", "/tv-morph.apk", "bytes=" + apk.length + "-").getResponseCode());
            assertEquals(416, request("GET", "/tv-morph.apk", "bytes=-500").getResponseCode());
            assertEquals(404, request("GET", "/other.apk", null).getResponseCode());

            // Ten minutes on, the link is gone and the service has stopped itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
            assertEquals(410, request("GET", "/tv-morph.apk", null).getResponseCode());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            service.destroy();
        }
    }
}
