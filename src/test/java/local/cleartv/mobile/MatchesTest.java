package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The match schedule screen: the feed from app.example, its one-hour cache, and the cached feed marked stale offline. */
@RunWith(RobolectricTestRunner.class)
public class MatchesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject feed(long updatedAt, int matches, String source) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < matches; i++) list.put(new JSONObject().put("id", String.valueOf(i)).put("homeId", "1").put("awayId", "2"));
        return new JSONObject().put("source", source).put("updatedAt", updatedAt).put("matches", list)
                .put("teams", new JSONArray().put(new JSONObject().put("id", "1").put("name", "Al Ahly")).put(new JSONObject().put("id", "2").put("name", "Zamalek")));
    }

    /** The page's request(id, refresh) through MatchesNative; returns the feed window.matchResult gets with ok true. */
    private static JSONObject request(WebView web, String id, boolean refresh) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("MatchesNative");
        Method request = bridge.getClass().getMethod("request", String.class, boolean.class);
        request.setAccessible(true);
        request.invoke(bridge, id, refresh);
        String prefix = "window.matchResult(\"" + id + "\",";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                JSONArray result = new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]");
                assertTrue(result.getBoolean(0));
                return result.getJSONObject(1);
            }
        }
        throw new AssertionError("no result for " + id);
    }

    @Test public void showsTheFeedThenTheCachedFeedMarkedStaleWhenOffline() throws Exception {
        Path root = folder.getRoot().toPath();
        Files.createDirectories(root.resolve("app.example/api"));
        Files.write(root.resolve("app.example/api/matches"), feed(System.currentTimeMillis() / 1000 - 60, 2, "TheSportsDB").toString().getBytes(StandardCharsets.UTF_8));
        WebView web = (WebView) ((ViewGroup) Robolectric.buildActivity(MatchesActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<html lang=\"ar\"") && page.contains("<body class=\"light\">"));

        try (stubs.InternetServices internet = new stubs.InternetServices("10.77.0.8", root, Paths.get("target/lan/internet.p12"))) {
            JSONObject shown = request(web, "1", false);
            assertEquals(2, shown.getJSONArray("matches").length());
            assertFalse(shown.has("stale"));
        }
        // Within the hour the cached feed answers without the network.
        assertEquals(2, request(web, "2", false).getJSONArray("matches").length());
        // A refresh with the network gone shows the cached feed, marked offline and stale.
        JSONObject offline = request(web, "3", true);
        assertEquals(2, offline.getJSONArray("matches").length());
        assertTrue(offline.getBoolean("phoneOffline") && offline.getBoolean("stale"));
    }

    @Test public void feedRulesAndNoCacheOffline() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String[] errors = {"invalid_match_date", "invalid_match_schedule", "invalid_match_schedule"};
        JSONObject[] bad = {feed(now + 6 * 60, 1, "TheSportsDB"), feed(now, 33, "TheSportsDB"), feed(now, 1, "Other")};
        for (int i = 0; i < bad.length; i++) {
            try { MatchSchedule.validate(bad[i].toString()); fail(errors[i]); }
            catch (IOException expected) { assertEquals(errors[i], expected.getMessage()); }
        }
        // Up to 5 minutes ahead is clock skew; a week old keeps the teams but no matches.
        assertEquals(1, MatchSchedule.validate(feed(now + 4 * 60, 1, "TheSportsDB").toString()).getJSONArray("matches").length());
        JSONObject old = MatchSchedule.validate(feed(now - 8 * 24 * 3600, 1, "TheSportsDB").toString());
        assertTrue(old.getBoolean("stale") && old.getJSONArray("matches").length() == 0 && old.getJSONArray("teams").length() == 2);
        // No cache and no network: the load fails.
        try { MatchSchedule.load(app, false); fail(); }
        catch (IOException expected) { assertEquals("match_schedule_unavailable", expected.getMessage()); }
    }
}
