/*
 * Launches the phone app's MainActivity under Robolectric inside a Host, then turns each line
 * passed to host.other into a ClearNative.request call on the page bridge, with a fresh id for
 * each. Host.run then drives the session.
 */
package start;

import android.content.Intent;

import local.cleartv.mobile.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.ChromiumWebView;

/**
 * The phone app's start: MainActivity as the launcher opens it. A line `action {json}` is sent as
 * the page sends it, ClearNative.request(id, action, json); the app's answers are printed as the
 * window.nativeProgress / window.nativeResult scripts it evaluates. Images decode and encode as on a
 * device (native graphics), so a picked image (Host's `pick`) becomes the data URL the app makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChromiumWebView.class, stubs.DeviceVideo.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    // Counts the requests sent. It is pre-incremented, so the first request gets id r1 and the
    // next r2.
    private int next;

    @Test public void run() throws Exception {
        stubs.AndroidKeyStore.install();
        Host host = new Host();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.other = line -> {
            // Splits only at the first run of whitespace, so the JSON keeps its inner spaces:
            // "save {"a": 1}" gives action "save" and payload "{"a": 1}". A bare action gets "{}".
            String[] parts = line.split("\\s+", 2);
            String id = "r" + (++next);
            host.bridge(host.bridges.get("ClearNative"), "ClearNative.request " + id + " " + parts[0], "request",
                    new JSONArray().put(id).put(parts[0]).put(parts.length > 1 ? parts[1] : "{}"));
        };
        host.run();
    }
}
