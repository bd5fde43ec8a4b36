/*
 * Tests the pure rules behind several TV features, each by direct calls with chosen inputs.
 * HdmiPort.number takes a fallback and a text and returns a port number. ForegroundAllowance
 * counts down time per app through a Store callback. HomeOverridePolicy decides whether to launch.
 * VideoSizing returns a width and height for a size mode.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the TV helpers: HDMI port parsing, app allowances, the home loop guard and video sizing. */
@RunWith(RobolectricTestRunner.class)
public class TvRulesTest {
    @Test public void hdmiPortComesOnlyFromHdmiText() {
        // The first argument is the fallback; a port number in the text wins over it.
        assertEquals(2, HdmiPort.number(0, "HDMI 2"));
        assertEquals(3, HdmiPort.number(0, "hdmi-3 (ARC)"));
        // The number can also come from a component name, as in Hdmi1 inside a service class name.
        assertEquals(1, HdmiPort.number(0, "com.example.tvinput/.Hdmi1InputService/HW5"));
        // Text with no HDMI mention gives the fallback, here 0.
        assertEquals(0, HdmiPort.number(0, "com.example.tvinput/.TunerService/HW5"));
        // HDMI with no number gives the fallback, 7.
        assertEquals(7, HdmiPort.number(7, "HDMI"));
        // A three-digit number after HDMI is not taken, so the result is the fallback 0.
        assertEquals(0, HdmiPort.number(0, "HDMI 123"));
    }

    /** ParentalTest counts an allowance down to the time-up screen; here a clock that goes back, expiry and no limit. */
    @Test public void allowanceIgnoresABackwardClockStopsAtExpiryAndLeavesUnlimitedApps() {
        // The saved map holds the remaining milliseconds per app, and the writes map counts how
        // often each app was written.
        Map<String, Long> saved = new HashMap<>();
        saved.put("limited", 5000L);
        Map<String, Integer> writes = new HashMap<>();
        ForegroundAllowance allowance = new ForegroundAllowance(new ForegroundAllowance.Store() {
            // -1 is returned for an app with no saved entry.
            public long read(String id) { return saved.getOrDefault(id, -1L); }
            public void write(String id, long value) { saved.put(id, value); writes.merge(id, 1, Integer::sum); }
        });
        allowance.focus("limited", 3000);
        // 2000 is before the focus time of 3000, so the clock went back and the 5000 ms left are
        // unchanged.
        allowance.settle(2000);
        assertEquals(5000L, (long) saved.get("limited"));
        allowance.settle(10000);
        // 7000 ms after the focus at 3000, more than the 5000 ms left have passed, so the
        // remaining time stops at 0 instead of going negative.
        assertEquals(0L, (long) saved.get("limited"));
        int atExpiry = writes.get("limited");
        allowance.settle(20000);
        // Once the remaining time is at 0, later settles write nothing.
        assertEquals(atExpiry, (int) writes.get("limited"));
        allowance.focus("free", 20000);
        allowance.settle(90000);
        // An app read as -1 is never written, however long it stays in front.
        assertFalse(writes.containsKey("free"));
    }

    /** LauncherToolsTest pauses a loop; here the cases that never launch, and settled launches that never pause. */
    @Test public void homeOverrideLaunchesOnlyForForeignHomeAndSettledLaunchesNeverPause() {
        HomeOverridePolicy policy = new HomeOverridePolicy();
        // With the first argument false, no launch.
        assertFalse(policy.shouldLaunch(false, "local.tvmorph.tv", "launcher", "launcher.Home", "launcher", "launcher.Home", 0));
        // No launch when the third and fourth arguments name this app itself.
        assertFalse(policy.shouldLaunch(true, "local.tvmorph.tv", "local.tvmorph.tv", "local.tvmorph.tv.TvActivity", "local.tvmorph.tv", "local.tvmorph.tv.TvActivity", 0));
        // No launch when the last class differs from the fourth argument.
        assertFalse(policy.shouldLaunch(true, "local.tvmorph.tv", "launcher", "launcher.Home", "launcher", "launcher.Search", 0));
        for (int i = 0; i < 5; i++) {
            // Five launches 1 s apart, each followed by settled(), all go ahead.
            assertTrue(policy.shouldLaunch(true, "local.tvmorph.tv", "launcher", "launcher.Home", "launcher", "launcher.Home", i * 1000));
            policy.settled();
        }
        // paused is read directly; the settled launches left it false.
        assertFalse(policy.paused);
    }

    /** PlayerTest measures fit and fill; stretch takes the whole area and other values fit. */
    @Test public void videoSizingStretchesAndFitsOtherValues() {
        // Any mode other than stretch fits 4:3 into 1920×1080: the height is 1080 and the width is
        // 1080 × 4 / 3 = 1440.
        assertArrayEquals(new int[]{1440, 1080}, VideoSizing.measure("zoom", 1920, 1080, 4, 3));
        assertArrayEquals(new int[]{1920, 1080}, VideoSizing.measure("stretch", 1920, 1080, 4, 3));
    }
}
