/*
 * Tests pairing a phone with the TV's LAN API. The TV shows a six-digit code in a dialog, and
 * call() makes HTTP requests to the API with an optional token. The code is exchanged once for a
 * 64-hex-character token that opens /status, after which the code is refused and repeated tries
 * are throttled.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone pairs with the TV's LAN API using the code from the pairing dialog. */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    private ActivityController<TvActivity> tv;

    /**
     * tv stays null if setup fails, so close() checks before tearing it down.
     */
    @After public void close() { if (tv != null) tv.pause().stop().destroy(); }

    private static String[] call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://10.77.0.2:8787" + path).openConnection();
        if (token != null) c.setRequestProperty("X-TV-Morph-Token", token);
        // Without a body the connection keeps its default GET method, and the method argument is
        // ignored.
        if (body != null) {
            c.setRequestMethod(method); c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // HttpURLConnection serves a non-200 body only through the error stream.
        String text = new String((code == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        // Returns the status code and the body text as strings.
        return new String[] {String.valueOf(code), text};
    }

    @Test public void pairingCodeFromTheDialogGetsTheTokenOnce() throws Exception {
        tv = Robolectric.buildActivity(TvActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Matcher code = Pattern.compile("([0-9]{6})").matcher(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(code.find());

        // /status needs the token; /info below does not.
        assertEquals("401", call("GET", "/status", null, null)[0]);
        assertTrue(call("GET", "/info", null, null)[1].contains("\"service\":\"tv-morph-android\""));
        String[] paired = call("POST", "/pair", "{\"code\":\"" + code.group(1) + "\"}", null);
        assertEquals("200", paired[0]);
        String token = new JSONObject(paired[1]).getString("token");
        // 64 lowercase hex characters, so 32 bytes of token.
        assertTrue(token.matches("[a-f0-9]{64}"));
        assertEquals("{\"connected\":true}", call("GET", "/status", null, token)[1]);

        // The code is single-use; a wrong code is refused; the seventh try within a minute is throttled.
        assertEquals("401", call("POST", "/pair", "{\"code\":\"" + code.group(1) + "\"}", null)[0]);
        // The attempt numbers carry the count on: the pair is 1, the reuse is 2, and the four
        // wrong codes are 3 to 6.
        for (int attempt = 3; attempt <= 6; attempt++) assertEquals("401", call("POST", "/pair", "{\"code\":\"000000\"}", null)[0]);
        // The seventh try gets 429 rather than 401, so the throttle is checked before the code.
        assertEquals("429", call("POST", "/pair", "{\"code\":\"" + code.group(1) + "\"}", null)[0]);
    }
}
