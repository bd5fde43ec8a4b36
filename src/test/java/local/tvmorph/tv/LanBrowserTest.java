/*
 * Drives NetworkActivity's JavaScript bridge the way its page would, then checks the results
 * against a local MediaServer and the LanPolicy address rules. Each call goes through request(),
 * which invokes the "NetworkNative" interface with a unique id. It then polls the WebView's last
 * evaluated script until the matching window.networkResult call appears. The main test runs one
 * session in order: scan, an unauthorised fetch, saving credentials, fetch, browse, probe, photo,
 * play, forget. Each step depends on the credential state left by the one before it.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaServer;

/** The LAN media browser against the media server stand-in, and its rules: local addresses and saved credentials. */
@RunWith(RobolectricTestRunner.class)
public class LanBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests so each gets a fresh id (r1, r2, …). Only the last evaluated script is
     * visible, so an older answer can never match a newer request's pattern.
     */
    private int requests;

    /** Sends one page request and waits for the window.networkResult the activity evaluates: {ok, payload}. */
    private Object[] request(NetworkActivity screen, String action, JSONObject payload) throws Exception {
        String id = "r" + (++requests);
        ((NetworkActivity.Bridge) shadowOf(screen.web).getJavascriptInterface("NetworkNative")).request(id, action, payload.toString());
        // DOTALL lets the payload span lines, and the greedy group runs to the final parenthesis.
        // Failures come back as JSON strings, which is why some callers compare element 1 with a
        // String.
        Pattern answer = Pattern.compile("window\\.networkResult\\(\"" + id + "\",(true|false),(.*)\\)", Pattern.DOTALL);
        // Polls every 20 ms for up to 15 s, idling the main looper each round so tasks queued
        // there can run before the check.
        for (long stop = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < stop; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Matcher result = answer.matcher(String.valueOf(shadowOf(screen.web).getLastEvaluatedJavascript()));
            if (result.matches()) return new Object[] {Boolean.parseBoolean(result.group(1)), new JSONTokener(result.group(2)).nextValue()};
        }
        throw new AssertionError("no answer to " + action);
    }

    @Test public void scanFindsTheServerThenBrowsesShowsAPhotoAndPlays() throws Exception {
        // Installed before the activity is built; the credentials step later writes
        // lan-credentials.enc.
        stubs.AndroidKeyStore.install();
        // The server rejects requests until the credentials given here are saved;
        // try-with-resources closes it when the test ends.
        try (MediaServer server = new MediaServer(0, "viewer", "secret")) {
            NetworkActivity screen = Robolectric.buildActivity(NetworkActivity.class).setup().get();
            JSONArray found = ((JSONObject) request(screen, "scan", new JSONObject())[1]).getJSONArray("items");
            assertEquals(1, found.length());
            assertEquals(server.location(), found.getJSONObject(0).getString("location"));
            assertEquals("10.77.0.7", found.getJSONObject(0).getString("host"));

            JSONObject description = new JSONObject().put("url", server.location()).put("method", "GET");
            // With nothing saved, the fetch fails and the payload is only the 401 message string.
            assertEquals("Receiver authentication/access denied (HTTP 401).", request(screen, "fetch", description)[1]);
            assertEquals(true, ((JSONObject) request(screen, "credentials", new JSONObject().put("url", server.location())
                    .put("username", "viewer").put("password", "secret"))[1]).getBoolean("saved"));
            // ISO-8859-1 maps every byte to one char, so arbitrary file bytes decode without loss
            // and the fragment search works byte for byte.
            assertFalse(new String(Files.readAllBytes(new File(app.getFilesDir(), "lan-credentials.enc").toPath()), "ISO-8859-1").contains("dmlld2Vy"));
            assertTrue(((JSONObject) request(screen, "fetch", description)[1]).getString("text").contains(":ContentDirectory:1<"));

            // The SOAPAction value; the "#Browse" suffix is what decides whether a POST is
            // allowed, as the Delete case below shows.
            String soap = "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"";
            String browse = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>1</ObjectID>"
                    + "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex>"
                    + "<RequestedCount>2</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
            String listing = ((JSONObject) request(screen, "fetch", new JSONObject().put("url", server.base() + "/ContentDirectory/control")
                    .put("method", "POST").put("soap", soap).put("body", browse))[1]).getString("text");
            // RequestedCount 2 against 3 matches shows paging is passed through, and the escaped
            // title shows the result XML arrives as text. The listing is the failure message.
            assertTrue(listing, listing.contains("&lt;dc:title&gt;Clip&lt;") && listing.contains("<NumberReturned>2<")
                    && listing.contains("<TotalMatches>3<"));
            // Only ContentDirectory browsing may be posted.
            assertEquals("Only media browsing requests are allowed.", request(screen, "fetch", new JSONObject()
                    .put("url", server.base() + "/ContentDirectory/control").put("method", "POST").put("soap", "\"x#Delete\""))[1]);

            // With probe set, the answer carries the media size (1024 bytes) instead of a body.
            JSONObject probe = (JSONObject) request(screen, "fetch", new JSONObject().put("url", server.media("11")).put("probe", true))[1];
            assertEquals(1024, probe.getInt("bytes"));
            assertTrue(((JSONObject) request(screen, "photo", new JSONObject().put("url", server.media("13")))[1])
                    .getString("data").startsWith("data:image/png;base64,iVBORw0KGgo"));

            assertEquals(true, ((JSONObject) request(screen, "play", new JSONObject().put("url", server.media("11"))
                    .put("name", "Clip"))[1]).getBoolean("sent"));
            // The play request succeeds only if it started NetworkPlayerActivity with the media
            // URL as the "url" extra.
            Intent play = shadowOf(app).getNextStartedActivity();
            assertEquals(NetworkPlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(server.media("11"), play.getStringExtra("url"));

            assertEquals(true, ((JSONObject) request(screen, "forget", new JSONObject().put("url", server.location()))[1]).getBoolean("removed"));
            // After forget, the same description fetch is denied again, so removal really drops
            // the stored login.
            assertEquals("Receiver authentication/access denied (HTTP 401).", request(screen, "fetch", description)[1]);
        }
    }

    @Test public void onlyPrivateAddressesPass() throws Exception {
        assertTrue(LanPolicy.local(InetAddress.getByName("10.77.0.7")));
        assertTrue(LanPolicy.local(InetAddress.getByName("172.31.0.1")));
        assertTrue(LanPolicy.local(InetAddress.getByName("fd00::1")));
        assertFalse(LanPolicy.local(InetAddress.getByName("172.32.0.1")));
        assertFalse(LanPolicy.local(InetAddress.getByName("127.0.0.1")));
        assertFalse(LanPolicy.local(InetAddress.getByName("239.255.255.250")));
        // origin keeps scheme, host and port and drops the path.
        assertEquals("http://10.77.0.7:8200", LanPolicy.origin(LanPolicy.validate("http://10.77.0.7:8200/description.xml")));
        // Each URL breaks one rule: scheme, embedded user info, fragment, public host. The
        // AssertionError is not an IOException, so a URL that validates escapes the catch and
        // fails the test.
        for (String refused : new String[] {"ftp://10.77.0.7/", "http://user:pw@10.77.0.7/", "http://10.77.0.7/#x", "http://8.8.8.8/"}) {
            try { LanPolicy.validate(refused); throw new AssertionError(refused); } catch (IOException expected) { }
        }
    }
}
