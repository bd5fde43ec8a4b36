package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
 * and Morph TV has been allowed to install apps (Settings, "Install unknown apps").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChromiumWebView.class, stubs.ApkSignatures.class}, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvStart {
    @Test public void run() throws Exception {
        stubs.AndroidKeyStore.install();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Host host = new Host();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), TvActivity.class));
        host.run();
    }
}
