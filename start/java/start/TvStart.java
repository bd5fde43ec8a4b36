/*
 * Launches TvActivity under Robolectric in a Host with 960×540 dp landscape television qualifiers.
 * It accepts one extra kind of line, which hands a schedule to the app's AdhanPlayback by
 * reflection. Any other extra line is rejected with an IllegalArgumentException.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

import local.tvmorph.tv.TvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ChromiumWebView;

/**
 * The TV app's start: TvActivity as the launcher opens it, its LAN API on :8787, TVNative lines. The
 * device reads the installed app's signing certificate from its package (target/tv.apk, stubs.ApkSignatures),
 * and Morph TV has been allowed to install apps (Settings, "Install unknown apps"); VideoView plays through the
 * device's video engine (stubs.DeviceVideo). A line
 * `adhan {schedule}` hands AdhanPlayback.update a prayer schedule (nothing in this version sends one);
 * its adhan plays over the screens that come to the front after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChromiumWebView.class, stubs.ApkSignatures.class, stubs.DeviceVideo.class}, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvStart {
    @Test public void run() throws Exception {
        stubs.AndroidKeyStore.install();
        // Set before the launch, so the app already has permission to request package installs
        // when TvActivity starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Host host = new Host();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), TvActivity.class));
        host.other = line -> {
            if (!line.startsWith("adhan ")) throw new IllegalArgumentException("Unknown line: " + line);
            try {
                // The lookup goes by name with setAccessible, so get(Context) and update(String)
                // need not be public. get is static, hence the null receiver on the next call.
                Method get = Class.forName("local.tvmorph.tv.AdhanPlayback").getDeclaredMethod("get", Context.class);
                get.setAccessible(true);
                Object playback = get.invoke(null, RuntimeEnvironment.getApplication());
                Method update = playback.getClass().getDeclaredMethod("update", String.class);
                update.setAccessible(true);
                // substring(6) drops the "adhan " prefix and trim strips any further blanks, so
                // "adhan   {…}" passes "{…}".
                update.invoke(playback, line.substring(6).trim());
                // Printed only after update returns. A reflective failure is rethrown as
                // IllegalStateException instead.
                Host.print("adhan: schedule set");
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        };
        host.run();
    }
}
