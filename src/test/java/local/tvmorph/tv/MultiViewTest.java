/*
 * Drives the multi-view screen with simulated remote keys against a local stub of the Internet
 * services, then checks the four-tile layouts and sound rules on the policy object alone. The key
 * helper dispatches each key and moves focus itself where no view takes an arrow. It then polls
 * the rendered text until an expected string appears, so each step waits for the screen's
 * asynchronous loading before the next key. The layout test reads each tile's rectangle as screen
 * fractions and follows which tile may be heard.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Multi-view plays favourite channels in the tiles they are chosen for; its layouts; the player palette. */
@RunWith(RobolectricTestRunner.class)
public class MultiViewTest {
    /**
     * Collects the view and all its descendants depth first, root included, into the given list
     * and returns that same list.
     */
    private static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Presses remote keys, then waits until the screen shows the text. */
    private static void press(Activity activity, String shown, int... keys) throws Exception {
        View decor = activity.getWindow().getDecorView();
        for (int key : keys) {
            // Only the down event's result decides whether the fallback focus move below runs.
            boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // An arrow key that no view takes moves the focus, as Android's ViewRootImpl does.
            int direction = key == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            // Up and left have no fallback here, so steps using them rely on the screen handling
            // those keys itself.
            if (!handled && direction != 0) decor.findFocus().focusSearch(direction).requestFocus(direction);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Polls for up to 15 s of wall time, joining every TextView's text with '|' between views.
        // Between polls the main looper's clock moves 20 ms, so posted work and timers can run.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
            StringBuilder text = new StringBuilder();
            for (View view : views(decor, new ArrayList<>())) if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
            if (text.indexOf(shown) >= 0) return;
            assertTrue("Not shown: " + shown + " in " + text, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test public void favouritesPlayInTheTilesTheyAreChosenFor() throws Exception {
        // Installs the key store stub, then serves the files under stubs/internet for the whole
        // test; the try block closes the stub when the test ends.
        stubs.AndroidKeyStore.install();
        try (stubs.InternetServices internet = new stubs.InternetServices("10.77.0.8", Paths.get("stubs/internet"), Paths.get("target/lan/internet.p12"))) {
            // The favourite live channels are read from the store and handed to the screen as a
            // JSON string extra when it starts.
            JSONArray favorites = IptvStore.get(RuntimeEnvironment.getApplication()).list(new JSONObject().put("kind", "live")).getJSONArray("items");
            ActivityController<MultiViewActivity> controller = Robolectric.buildActivity(MultiViewActivity.class,
                    new Intent().putExtra("favorites", favorites.toString())).setup();
            MultiViewActivity screen = controller.get();
            // Tile 1: the picker, its FAVORITES category, the first channel.
            press(screen, " channels · Back to close", KeyEvent.KEYCODE_DPAD_CENTER);
            press(screen, "FAVORITES · 1 · 3 channels", KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
            // Each press waits for text that appears only once the previous step has finished,
            // such as the category header with its channel count before a channel is picked.
            press(screen, "Stand-in News\nLive", KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
            // Tile 2, to the right, opens on the favourites; tile 4 gets the channel whose stream is gone.
            press(screen, "FAVORITES · 1 · 3 channels", KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
            press(screen, "Stand-in Sport\nLive", KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            press(screen, "FAVORITES · 1 · 3 channels", KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            // The fourth tile shows the stream's failure text and code instead of Live.
            press(screen, "Stand-in Offline\nStream connection failed · 2004", KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            // Each playing tile is letterboxed to the RESOLUTION its stream's playlist declares.
            List<TextureView> textures = new ArrayList<>();
            // TextureViews are found in depth-first view order, and the first two are taken as the
            // playing tiles 1 and 2.
            for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) if (view instanceof TextureView) textures.add((TextureView) view);
            float[] aspects = {16 / 9f, 4 / 3f};
            for (int slot = 0; slot < 2; slot++) {
                float[] scale = new float[9];
                textures.get(slot).getTransform(null).getValues(scale);
                // The shown aspect is width times the x scale over height times the y scale. For
                // example, a 1600×900 view with both scales 1 gives 1.78, within .02 of 16/9.
                assertEquals(aspects[slot], textures.get(slot).getWidth() * scale[Matrix.MSCALE_X] / (textures.get(slot).getHeight() * scale[Matrix.MSCALE_Y]), .02f);
            }
            controller.pause().stop().destroy();
        }
    }

    @Test public void layoutsCoverTheGridAndSoundStaysOnAVisibleTile() {
        MultiViewPolicy policy = new MultiViewPolicy();
        for (int layout : new int[] {0, 1, 2, 3}) {
            policy.layout(layout);
            float area = 0;
            // Each rectangle is {x, y, width, height} as screen fractions, so the tile areas of
            // every layout must add up to the whole screen.
            for (int tile = 0; tile < 4; tile++) area += policy.rectangle(tile)[2] * policy.rectangle(tile)[3];
            assertEquals(1f, area, .001f);
        }
        policy.layout(2);
        // In layout 2 the fourth tile is the bottom-right third: x 2/3, y .67, width 1/3, height
        // .33.
        assertArrayEquals(new float[] {2 / 3f, .67f, 1 / 3f, .33f}, policy.rectangle(3), 0);
        // An unknown layout number still leaves all four tiles visible.
        policy.layout(9);
        assertEquals(4, policy.visible());
        policy.sound(3);
        assertTrue(policy.audible(3));
        // Two screens hide tile 4, so its sound moves to tile 1, and a hidden tile cannot take it.
        policy.layout(1);
        assertArrayEquals(new float[] {.5f, 0, .5f, 1}, policy.rectangle(1), 0);
        // A hidden tile's rectangle is all zeros.
        assertArrayEquals(new float[] {0, 0, 0, 0}, policy.rectangle(2), 0);
        policy.sound(3);
        assertTrue(policy.audible(0));
        // Mute is a plain field and overrides which tile is audible.
        policy.muted = true;
        assertFalse(policy.audible(0));
    }
}
