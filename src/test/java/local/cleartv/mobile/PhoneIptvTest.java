package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import local.tvmorph.tv.IptvActivity;
import local.tvmorph.tv.PhoneIptvActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile the phone saved opens the phone's own IPTV editor with that account in place. */
@RunWith(RobolectricTestRunner.class)
public class PhoneIptvTest {
    private static WebView page(android.app.Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's answer to request id, as MainActivity evaluates it. */
    private static String answer(WebView page, String id) throws Exception {
        for (int wait = 0; wait < 100; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(page).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.nativeResult(\"" + id + "\"")) return script;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to " + id);
    }

    @Test public void savedProfileOpensThePhoneEditor() throws Exception {
        stubs.AndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        JSONObject profile = new JSONObject().put("server", "http://10.77.0.7:8080").put("username", "morph")
                .put("password", "stand-in").put("name", "Home");
        new Vault(app).put("iptv-profile", profile.toString().getBytes(StandardCharsets.UTF_8));
        WebView page = page(Robolectric.buildActivity(MainActivity.class).setup().get());
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(page).getJavascriptInterface("ClearNative");

        bridge.request("1", "iptvSavedProfile", "{}");
        assertEquals("window.nativeResult(\"1\",true," + profile + ");", answer(page, "1"));
        bridge.request("2", "phoneIptvOpen", "{}");
        assertEquals("window.nativeResult(\"2\",true,{\"opened\":true});", answer(page, "2"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneIptvActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Home", PhoneIptvActivity.summary(app).getString("name"));
        assertEquals("xtream", PhoneIptvActivity.summary(app).getString("type"));

        // The editor loads the IPTV page, which the phone carries, in its phone layout.
        org.robolectric.android.controller.ActivityController<PhoneIptvActivity> screen = Robolectric.buildActivity(PhoneIptvActivity.class, opened).setup();
        WebView editor = page(screen.get());
        assertEquals("file:///android_asset/iptv/index.html", shadowOf(editor).getLastLoadedUrl());
        assertTrue(new String(app.getAssets().open("iptv/index.html").readAllBytes(), StandardCharsets.UTF_8).contains("window.IptvUI"));
        IptvActivity.Bridge iptv = (IptvActivity.Bridge) shadowOf(editor).getJavascriptInterface("IptvNative");
        assertTrue(new JSONObject(iptv.settingsJson()).getBoolean("phoneLayout"));
        screen.pause().stop().destroy();
    }
}
