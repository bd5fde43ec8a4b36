/*
 * Checks that AppVisibility, once installed on the application, flags
 * IptvActivity.returnFromBackground when the activity restarts after a stop and clears it on
 * resume. A new intent that arrives before the restart leaves it unset.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The IPTV screen learns that the app came back from the background, unless it was reopened on purpose. */
@RunWith(RobolectricTestRunner.class)
public class AppVisibilityTest {
    /**
     * serverRunning is static, so it is reset here to keep it from reaching other tests.
     */
    @After public void close() { TvActivity.serverRunning = false; }

    @Test public void returnFromBackgroundIsFlaggedAndADeliberateReopenIsNot() {
        AppVisibility.install(RuntimeEnvironment.getApplication());
        // The launcher's LAN server runs, so the IPTV screen stays open.
        TvActivity.serverRunning = true;
        ActivityController<IptvActivity> controller = Robolectric.buildActivity(IptvActivity.class).setup();
        IptvActivity iptv = controller.get();
        controller.pause().stop().restart();
        assertTrue(iptv.returnFromBackground);
        controller.resume();
        assertFalse(iptv.returnFromBackground);

        // The new intent before the restart marks the reopen as deliberate.
        controller.pause().stop().newIntent(new Intent(RuntimeEnvironment.getApplication(), IptvActivity.class)).restart();
        assertFalse(iptv.returnFromBackground);
        controller.resume().pause().stop().destroy();
    }
}
