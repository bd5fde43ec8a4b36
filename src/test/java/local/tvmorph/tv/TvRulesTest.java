package local.tvmorph.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the TV helpers: HDMI port parsing, app allowances, the home loop guard, video sizing and UI text. */
@RunWith(RobolectricTestRunner.class)
public class TvRulesTest {
    @Test public void hdmiPortComesOnlyFromHdmiText() {
        assertEquals(2, HdmiPort.number(0, "HDMI 2"));
        assertEquals(3, HdmiPort.number(0, "hdmi-3 (ARC)"));
        assertEquals(1, HdmiPort.number(0, "com.example.tvinput/.Hdmi1InputService/HW5"));
        assertEquals(0, HdmiPort.number(0, "com.example.tvinput/.TunerService/HW5"));
        assertEquals(7, HdmiPort.number(7, "HDMI"));
        assertEquals(0, HdmiPort.number(0, "HDMI 123"));
    }

    @Test public void allowanceCountsDownFocusedAppOnly() {
        Map<String, Long> saved = new HashMap<>();
        saved.put("limited", 5000L);
        saved.put("free", -1L);
        Map<String, Integer> writes = new HashMap<>();
        ForegroundAllowance clock = new ForegroundAllowance(new ForegroundAllowance.Store() {
            public long read(String id) { return saved.getOrDefault(id, -1L); }
            public void write(String id, long value) { saved.put(id, value); writes.merge(id, 1, Integer::sum); }
        });
        assertEquals("", clock.current());
        clock.focus("limited", 1000);
        clock.settle(3000);
        assertEquals(3000L, (long) saved.get("limited"));
        // A clock that went backwards charges nothing.
        clock.settle(2000);
        assertEquals(3000L, (long) saved.get("limited"));
        clock.settle(10000);
        assertEquals(0L, (long) saved.get("limited"));
        int atExpiry = writes.get("limited");
        clock.settle(20000);
        assertEquals(atExpiry, (int) writes.get("limited"));
        clock.focus("free", 20000);
        clock.settle(90000);
        assertEquals("free", clock.current());
        assertEquals(-1L, (long) saved.get("free"));
        assertFalse(writes.containsKey("free"));
    }

    @Test public void homeOverrideLaunchesOnlyForForeignHomeAndPausesALoop() {
        HomeOverridePolicy policy = new HomeOverridePolicy();
        assertFalse(policy.shouldLaunch(false, "local.tvmorph.tv", "launcher", "launcher.Home", "launcher", "launcher.Home", 0));
        assertFalse(policy.shouldLaunch(true, "local.tvmorph.tv", "local.tvmorph.tv", "local.tvmorph.tv.TvActivity", "local.tvmorph.tv", "local.tvmorph.tv.TvActivity", 0));
        assertFalse(policy.shouldLaunch(true, "local.tvmorph.tv", "launcher", "launcher.Home", "launcher", "launcher.Search", 0));
        // Settled launches never pause, however many.
        for (int i = 0; i < 5; i++) {
            assertTrue(policy.shouldLaunch(true, "local.tvmorph.tv", "launcher", "launcher.Home", "launcher", "launcher.Home", i * 1000));
            policy.settled();
        }
        long now = 10000;
        for (int i = 0; i < 10 && policy.shouldLaunch(true, "local.tvmorph.tv", "launcher", "launcher.Home", "launcher", "launcher.Home", now); i++) now += 1000;
        assertTrue(policy.paused);
        policy.settled();
        assertFalse(policy.shouldLaunch(true, "local.tvmorph.tv", "launcher", "launcher.Home", "launcher", "launcher.Home", now + 60000));
    }

    @Test public void videoSizingFitsFillsAndStretches() {
        assertArrayEquals(new int[]{1920, 1080}, VideoSizing.measure("fit", 1920, 1200, 16, 9));
        assertArrayEquals(new int[]{1440, 1080}, VideoSizing.measure("fit", 1920, 1080, 4, 3));
        assertArrayEquals(new int[]{1440, 1080}, VideoSizing.measure("zoom", 1920, 1080, 4, 3));
        assertArrayEquals(new int[]{2133, 1200}, VideoSizing.measure("fill", 1920, 1200, 16, 9));
        assertArrayEquals(new int[]{1920, 1440}, VideoSizing.measure("fill", 1920, 1080, 4, 3));
        assertArrayEquals(new int[]{1920, 1080}, VideoSizing.measure("stretch", 1920, 1080, 4, 3));
    }

    @Test public void familyTextFollowsUiLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Back", FamilyText.t(context, "رجوع", "Back"));
        UiSettings.prefs(context).edit().putString("language", "ar").commit();
        assertEquals("رجوع", FamilyText.t(context, "رجوع", "Back"));
        UiSettings.prefs(context).edit().putString("language", "fr").commit();
        assertEquals("Back", FamilyText.t(context, "رجوع", "Back"));
    }
}
