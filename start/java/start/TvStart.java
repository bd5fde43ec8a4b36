package start;

import android.content.Intent;

import local.tvmorph.tv.TvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ChromiumWebView;

/** The TV app's start: TvActivity as the launcher opens it, its LAN API on :8787, TVNative lines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChromiumWebView.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvStart {
    @Test public void run() throws Exception {
        stubs.AndroidKeyStore.install();
        Host host = new Host();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), TvActivity.class));
        host.run();
    }
}
