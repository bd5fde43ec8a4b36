/*
 * Runs IptvStore end to end under Robolectric against a provider server on port 8080 and a
 * public-list server, both started once for the class, with a keystore stub installed. Before
 * every test the store's singleton is cleared by reflection and made again, so each test starts
 * with no accounts; the same reset mid-test acts as an app restart. Tests connect Xtream, portal,
 * M3U and public sources, then list, page, sort, search and resolve playback URLs, and check
 * history, resume positions and cleanup. The last test drives the same jobs over the TV's HTTP API
 * with its token.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each IPTV job through the store (and the TV's LAN API) against the provider and public-list stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IptvStoreTest {
    private static final String PROVIDER = "http://10.77.0.7:8080";
    /**
     * Shared by all tests and closed in stop; the null checks cover a start that failed partway.
     */
    private static stubs.IptvProvider provider;
    private static stubs.InternetServices internet;
    private final Application context = RuntimeEnvironment.getApplication();
    private IptvStore store;

    @BeforeClass public static void start() throws Exception {
        stubs.AndroidKeyStore.install();
        provider = new stubs.IptvProvider("10.77.0.7", 8080);
        internet = new stubs.InternetServices("10.77.0.8", Paths.get("stubs/internet"), Paths.get("target/lan/internet.p12"));
    }

    @AfterClass public static void stop() throws Exception {
        if (provider != null) provider.close();
        if (internet != null) internet.close();
        // Clearing the singleton after the class keeps a store bound to this test's context out of
        // other test classes.
        forget();
    }

    /** A fresh process: the app's one store is made again from this test's context. */
    @Before public void fresh() throws Exception {
        forget();
        store = IptvStore.get(context);
    }

    private static void forget() throws Exception {
        // Depends on IptvStore keeping its singleton in a static field named instance; renaming
        // that field breaks every test here.
        Field instance = IptvStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static JSONObject xtream() throws Exception {
        // An Xtream account with the provider stub's own credentials, named Home.
        return new JSONObject().put("server", PROVIDER).put("username", stubs.IptvProvider.USER)
                .put("password", stubs.IptvProvider.PASSWORD).put("name", "Home");
    }

    /**
     * Joins item names with |, in list order; it fails on a response with no items array.
     */
    private static String names(JSONObject list) {
        StringBuilder names = new StringBuilder();
        JSONArray items = list.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) names.append(i > 0 ? "|" : "").append(items.optJSONObject(i).optString("name"));
        return names.toString();
    }

    /**
     * Returns the first item with exactly that name, and fails the test with the whole list
     * otherwise.
     */
    private static JSONObject item(JSONObject list, String name) {
        JSONArray items = list.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optString("name").equals(name)) return items.optJSONObject(i);
        throw new AssertionError(name + " not in " + list);
    }

    /** Plays the item as the page and the LAN API do and returns the player's intent. */
    private Intent play(JSONObject item) throws Exception {
        // Fails unless the one activity just started is PlayerActivity.
        IptvActivity.play(context, item);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test public void xtreamAccountConnectsAndBrowses() throws Exception {
        JSONObject connected = store.connect(xtream());
        assertTrue(connected.getBoolean("connected"));
        JSONObject summary = store.summary();
        assertEquals("xtream", summary.getString("type"));
        assertEquals("Home", summary.getString("name"));
        // The subscription expiry comes back as a string.
        assertEquals("1924992000", summary.getJSONObject("subscription").getString("expires"));
        assertTrue(summary.getJSONArray("accounts").getJSONObject(0).getBoolean("active"));
        assertEquals("News", store.categories("live").getJSONArray("items").getJSONObject(0).getString("category_name"));

        // A first look is a preview of the provider's first rows; then the whole list, sorted, searched and paged.
        JSONObject preview = store.list(new JSONObject().put("kind", "vod").put("limit", 2));
        assertEquals(2, preview.getJSONArray("items").length());
        assertFalse(preview.getBoolean("totalExact"));
        // The full vod list sorted by name, live sorted newest first, and category 2 filtered to
        // one channel.
        assertEquals("Amber Nights|Bright Side|The Long Road", names(store.list(new JSONObject().put("kind", "vod").put("order", "az"))));
        assertEquals("Gulf News|Arena Sports|Nile News", names(store.list(new JSONObject().put("kind", "live").put("order", "newest"))));
        assertEquals("Arena Sports", names(store.list(new JSONObject().put("kind", "live").put("category", "2"))));
        // Search ignores case, and two live names contain news. With one row a page and a total of
        // 2, page 1 has no more after it, so page 1 is the second page and pages count from zero.
        JSONObject found = store.list(new JSONObject().put("kind", "live").put("search", "NEWS").put("pageSize", 1).put("page", 1));
        assertEquals("Gulf News", names(found));
        assertEquals(2, found.getInt("total"));
        assertFalse(found.getBoolean("hasMore"));

        // details adds the plot and the container extension to a listed movie. Series details give
        // the season numbers, and episodes are filtered by series id, passed as category, and by
        // season.
        JSONObject movie = store.details(item(store.list(new JSONObject().put("kind", "vod")), "The Long Road"));
        assertEquals("Two brothers cross the desert.", movie.getString("plot"));
        assertEquals("mkv", movie.getString("ext"));
        assertEquals("[\"1\",\"2\"]", store.details(new JSONObject().put("kind", "series").put("id", "301")).getJSONArray("seasons").toString());
        JSONObject episodes = store.list(new JSONObject().put("kind", "episode").put("category", "301").put("season", "2"));
        assertEquals("S2 · Return", names(episodes));
        JSONArray guide = store.epg("101").getJSONArray("items");
        assertEquals("Morning Bulletin", guide.getJSONObject(0).getString("title"));
        // Guide entries are back to back: the first ends where the second starts.
        assertEquals(guide.getJSONObject(0).getLong("end"), guide.getJSONObject(1).getLong("start"));

        // A refused login names the problem and is kept as a pending saved account.
        IOException refused = assertThrows(IOException.class, () -> store.connect(xtream().put("username", "other")));
        // The refused login's message is the store's Arabic wrong-credentials text.
        assertTrue(refused.getMessage(), refused.getMessage().contains("غير صحيحة"));
        assertEquals(2, store.accounts().getJSONArray("items").length());
    }

    @Test public void playStartsThePlayerAndKeepsHistoryAndProgress() throws Exception {
        store.connect(xtream());
        String profile = store.summary().getString("profileId");
        JSONObject channel = item(store.list(new JSONObject().put("kind", "live")), "Nile News");
        // A live channel gets the live flag and an m3u8 URL under the account's path.
        Intent live = play(channel);
        assertEquals(PROVIDER + "/live/morph/stand-in/101.m3u8", live.getStringExtra("url"));
        assertTrue(live.getBooleanExtra("live", false));

        JSONObject movie = item(store.list(new JSONObject().put("kind", "vod")), "The Long Road");
        // A movie URL ends in its id and extension. Its resume key is profile id, kind and id, and
        // its poster comes from the provider's image path.
        Intent started = play(movie);
        assertEquals(PROVIDER + "/movie/morph/stand-in/201.mkv", started.getStringExtra("url"));
        assertEquals("The Long Road", started.getStringExtra("name"));
        assertFalse(started.getBooleanExtra("live", true));
        assertEquals(profile + ":vod:201", started.getStringExtra("resumeKey"));
        assertEquals(PROVIDER + "/images/201.png", started.getStringExtra("poster"));
        // History lists the most recent play first.
        assertEquals("The Long Road|Nile News", names(store.history()));

        // The player's stored position comes back with the item; "startOver" forgets it.
        PlaybackMemory.put(context, profile + ":vod:201", 120_000, 6_000_000);
        // progress returns each item with its stored resume position and duration in milliseconds.
        JSONObject progress = store.progress(new JSONArray().put(movie)).getJSONArray("items").getJSONObject(0);
        assertEquals(120_000, progress.getInt("resumeMs"));
        assertEquals(6_000_000, progress.getInt("durationMs"));
        // startOver on a copy of the item resets the stored position to 0.
        play(new JSONObject(movie.toString()).put("startOver", true));
        assertEquals(0, PlaybackMemory.get(context, profile + ":vod:201"));

        // Another viewer's records are kept apart.
        UiSettings.save(context, new JSONObject().put("viewerId", "v2"));
        // The viewer id joins the profile with @ in the resume key, and this viewer's history
        // holds only what was played after the switch.
        assertEquals(profile + "@v2:vod:201", play(movie).getStringExtra("resumeKey"));
        assertEquals("The Long Road", names(store.history()));
    }

    @Test public void refreshDropsTheCatalogVersion() throws Exception {
        store.connect(xtream());
        // Sending the current catalogVersion back gets unchanged instead of items.
        String version = store.list(new JSONObject().put("kind", "live")).getString("catalogVersion");
        assertTrue(store.list(new JSONObject().put("kind", "live").put("catalogVersion", version)).getBoolean("unchanged"));
        // After refresh the old version is stale, so all three rows return with a new version.
        store.refresh();
        JSONObject again = store.list(new JSONObject().put("kind", "live").put("catalogVersion", version));
        assertEquals(3, again.getJSONArray("items").length());
        assertNotEquals(version, again.getString("catalogVersion"));
    }

    @Test public void portalHandshakesPagesAndLinks() throws Exception {
        // A portal is given by a server path and a hyphenated MAC, which connect normalizes.
        store.connect(new JSONObject().put("type", "portal").put("server", PROVIDER + "/stalker_portal/c/")
                .put("mac", "00-1a-79-00-00-01").put("name", "Box"));
        assertEquals("portal", store.summary().getString("type"));
        assertEquals("Sports", store.categories("live").getJSONArray("items").getJSONObject(1).getString("category_name"));
        // Two rows a page: the whole list takes two pages, a preview only the first.
        assertEquals("Nile News|Gulf News|Arena Sports", names(store.list(new JSONObject().put("kind", "live"))));
        // A preview of 5 still stops after the provider's first two-row page, while total reports
        // all three.
        JSONObject preview = store.list(new JSONObject().put("kind", "vod").put("limit", 5));
        assertEquals(2, preview.getJSONArray("items").length());
        assertEquals(3, preview.getInt("total"));

        String link = play(item(store.list(new JSONObject().put("kind", "live")), "Gulf News")).getStringExtra("url");
        // Portal links carry a play token, and the provider answers 200 for one.
        assertTrue(link, link.startsWith(PROVIDER + "/portal/live/102.m3u8?play_token="));
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());

        // After a restart the episodes' command comes from the series row, loaded on demand.
        fresh();
        JSONObject episodes = store.list(new JSONObject().put("kind", "episode").put("category", "301"));
        assertEquals("[\"1\",\"2\"]", episodes.getJSONArray("seasons").toString());
        // Episode playback resolves to a tokenized link under the series id.
        assertTrue(store.playback(item(episodes, "S2 E3")).startsWith(PROVIDER + "/portal/series/301/3.mp4?play_token="));

        IOException blocked = assertThrows(IOException.class, () -> store.connect(new JSONObject().put("type", "portal")
                .put("server", PROVIDER).put("mac", "00:1A:79:99:99:99")));
        assertTrue(blocked.getMessage(), blocked.getMessage().contains("blocked or inactive"));
    }

    @Test public void m3uLinksImportsAndClear() throws Exception {
        // A plain M3U link is fetched from the provider, and its channels play by their listed
        // URL.
        store.connect(new JSONObject().put("type", "m3u").put("server", PROVIDER + "/playlist.m3u").put("name", "List"));
        assertEquals("m3u", store.summary().getString("type"));
        assertEquals("Sports", store.categories("live").getJSONArray("items").getJSONObject(1).getString("category_name"));
        JSONObject channels = store.list(new JSONObject().put("kind", "live"));
        assertEquals(PROVIDER + "/live/morph/stand-in/102.m3u8", store.playback(item(channels, "Gulf News")));

        // A get.php link is the Xtream account behind it, and connecting it again keeps that account.
        JSONObject link = new JSONObject().put("type", "m3u").put("name", "Link")
                .put("server", PROVIDER + "/get.php?username=morph&password=stand-in&type=m3u_plus&output=ts");
        String profile = store.connect(link).getString("profileId");
        assertEquals("xtream", store.summary().getString("type"));
        assertEquals(profile, store.connect(new JSONObject(link.toString())).getString("profileId"));
        // With an Xtream account, a playback URL can be built from kind and id alone.
        assertEquals(PROVIDER + "/live/morph/stand-in/103.ts", store.playback(new JSONObject().put("kind", "live").put("id", "103")));

        // A playlist sent as text is kept encrypted on the device until the accounts are cleared.
        store.importPlaylistText("#EXTM3U\n#EXTINF:-1,Home One\n" + PROVIDER + "/live/morph/stand-in/103.ts\n", "Home file");
        assertEquals("Home One", names(store.list(new JSONObject().put("kind", "live"))));
        // The imported text is stored as one playlist- file in the app's files directory, and
        // clear deletes it. Afterwards the store falls back to public mode with no accounts.
        assertEquals(1, context.getFilesDir().list((dir, name) -> name.startsWith("playlist-")).length);
        store.clear();
        assertEquals(0, context.getFilesDir().list((dir, name) -> name.startsWith("playlist-")).length);
        assertTrue(store.summary().getBoolean("publicMode"));
        assertEquals(0, store.accounts().getJSONArray("items").length());
    }

    @Test public void publicListsWithoutAnAccount() throws Exception {
        // With no account the store is in public mode on the public-iptvorg-arabic profile, served
        // by the public-list server.
        JSONObject summary = store.summary();
        assertTrue(summary.getBoolean("publicMode"));
        assertEquals("public-iptvorg-arabic", summary.getString("profileId"));
        assertEquals("Stand-in News|Stand-in Sport|Stand-in Offline", names(store.list(new JSONObject().put("kind", "live"))));
        // Choosing the news public source changes the list; playback keeps that list's https URL,
        // and no account is saved.
        store.connect(new JSONObject().put("type", "m3u").put("publicMode", true).put("publicSource", "news"));
        JSONObject news = store.list(new JSONObject().put("kind", "live"));
        assertEquals("Gulf Public|World Wire", names(news));
        assertEquals("https://iptv-org.github.io/streams/world-wire.m3u8", store.playback(item(news, "World Wire")));
        assertEquals(0, store.accounts().getJSONArray("items").length());
    }

    /**
     * POSTs body to the TV's LAN API with the token header and returns the status code and the
     * body. The body is read from the error stream when the code is not 200.
     */
    private static String[] call(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://10.77.0.2:8787" + path).openConnection();
        c.setRequestProperty("X-TV-Morph-Token", token);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        return new String[] {String.valueOf(code), new String((code == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8)};
    }

    @Test public void lanApiAnswersThePhone() throws Exception {
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
        try {
            // The API token is the one TvActivity keeps in its preferences.
            String token = tv.get().getPreferences(0).getString("token", "");
            assertTrue(new JSONObject(call("/iptv/connect", xtream().toString(), token)[1]).getBoolean("connected"));
            assertEquals("Arena Sports|Gulf News|Nile News", names(new JSONObject(call("/iptv/list", "{\"kind\":\"live\",\"order\":\"az\"}", token)[1])));
            // An unknown kind answers with an error object, not an exception.
            assertEquals("{\"error\":\"Invalid category type\"}", call("/iptv/categories", "{\"kind\":\"radio\"}", token)[1]);
            // play answers at once, and the player starts later on the main thread.
            assertEquals("{\"sent\":true}", call("/iptv/play", "{\"kind\":\"vod\",\"id\":\"202\",\"name\":\"Amber Nights\",\"ext\":\"mp4\"}", token)[1]);
            Intent started = null;
            // Polls up to 100 times, idling the main looper and sleeping 50 ms between tries,
            // about 5 s in all, for the started activity.
            for (int wait = 0; wait < 100 && started == null; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(context).getNextStartedActivity();
                if (started == null) Thread.sleep(50);
            }
            assertEquals(PROVIDER + "/movie/morph/stand-in/202.mp4", started.getStringExtra("url"));
            // Clearing over the API returns the store to public mode, as the summary shows.
            assertEquals("{\"cleared\":true}", call("/iptv/clear", "{}", token)[1]);
            assertTrue(new JSONObject(call("/iptv/summary", "{}", token)[1]).getBoolean("publicMode"));
        } finally {
            tv.pause().stop().destroy();
        }
    }
}
