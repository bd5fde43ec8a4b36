/*
 * Checks XtreamCredentials against JSON accounts. normalize must reduce every way of typing one
 * server to a single base URL, fill missing credentials from a pasted get.php query, give the same
 * result when run twice, and refuse a blank server. playlistAccount must turn only a saved m3u
 * playlist whose link is a get.php URL carrying both credentials into an xtream account, and give
 * null for anything else.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

/** One account typed in different ways normalizes to one config, and M3U get.php links become Xtream accounts. */
public class XtreamCredentialsTest {
    /**
     * Only the server varies between calls. The spaces around the username let every test also
     * check that normalize trims it.
     */
    private static JSONObject account(String server) throws Exception {
        return new JSONObject().put("server", server).put("username", " user ").put("password", "secret").put("name", "Home");
    }

    @Test public void serverFormsOfOneAccountNormalizeAlike() throws Exception {
        // Five spellings of one server: no scheme, padding with a trailing slash, and the
        // player_api.php, get.php and /c/ endings. Each must become the bare http base URL.
        for (String server : new String[] {"10.77.0.2:8080", " http://10.77.0.2:8080/ ", "http://10.77.0.2:8080/player_api.php",
                "http://10.77.0.2:8080/get.php", "http://10.77.0.2:8080/c/"}) {
            JSONObject normalized = XtreamCredentials.normalize(account(server));
            assertEquals("http://10.77.0.2:8080", normalized.getString("server"));
            assertEquals("xtream", normalized.getString("type"));
            assertEquals("user", normalized.getString("username"));
            assertEquals("Home", normalized.getString("name"));
            // Normalizing an already normalized account must give the same JSON text, so a saved
            // result stays as it is when normalized again.
            assertEquals(normalized.toString(), XtreamCredentials.normalize(normalized).toString());
        }
        // An https scheme and a path that is none of those endings are both kept; only the
        // trailing slash goes.
        assertEquals("https://10.77.0.2/xtream", XtreamCredentials.normalize(account("https://10.77.0.2/xtream/")).getString("server"));
    }

    @Test public void pastedGetPhpLinkFillsEmptyCredentialsAndLosesItsQuery() throws Exception {
        // With no username key and an empty password, both credentials come from the query, which
        // is percent-decoded (U%40home becomes U@home).
        JSONObject pasted = new JSONObject().put("server", "http://10.77.0.2:8080/get.php?username=U%40home&password=P&type=m3u_plus").put("password", "");
        JSONObject normalized = XtreamCredentials.normalize(pasted);
        assertEquals("http://10.77.0.2:8080", normalized.getString("server"));
        assertEquals("U@home", normalized.getString("username"));
        assertEquals("P", normalized.getString("password"));
        // Xtream's constructor, given the raw pasted object, arrives at the same base server, so
        // it normalizes without help.
        assertEquals("http://10.77.0.2:8080", new Xtream(pasted).server);
        // put changes pasted itself. Once a username is typed, it wins over the one in the link.
        assertEquals("typed", XtreamCredentials.normalize(pasted.put("username", "typed")).getString("username"));
        // The link itself is unchanged, and a query on another path is kept for Xtream to refuse.
        assertTrue(pasted.getString("server").contains("?"));
        assertTrue(XtreamCredentials.normalize(account("http://10.77.0.2:8080/?x=1")).getString("server").endsWith("?x=1"));
    }

    @Test public void missingServerIsRefusedWithAMessage() {
        IOException error = assertThrows(IOException.class, () -> XtreamCredentials.normalize(account("  ")));
        assertFalse(error.getMessage().isEmpty());
    }

    @Test public void onlySavedGetPhpM3uLinksWithCredentialsBecomeAccounts() throws Exception {
        JSONObject m3u = new JSONObject().put("type", "m3u").put("name", "Home").put("profileId", "p1")
                .put("server", "http://10.77.0.2:8080/tv/get.php?username=U&password=P&type=m3u_plus&output=ts");
        JSONObject derived = XtreamCredentials.playlistAccount(m3u);
        assertEquals("xtream", derived.getString("type"));
        assertEquals("http://10.77.0.2:8080/tv", derived.getString("server"));
        assertEquals("U", derived.getString("username"));
        assertEquals("P", derived.getString("password"));
        // format comes from the link's output parameter. Without one it is m3u8, as the next check
        // shows.
        assertEquals("ts", derived.getString("format"));
        // profileId is carried over, and live, vod and series are all switched on.
        assertEquals("p1", derived.getString("profileId"));
        assertTrue(derived.getBoolean("live") && derived.getBoolean("vod") && derived.getBoolean("series"));
        assertEquals("m3u8", XtreamCredentials.playlistAccount(new JSONObject(m3u.toString())
                .put("server", "http://10.77.0.2:8080/get.php?username=U&password=P")).getString("format"));

        // Each of these gives null: a public-mode playlist, a local-file playlist, one already of
        // type xtream, a link without a password, a link not to get.php, an unparsable URL, a bad
        // percent escape, and no playlist at all.
        assertNull(XtreamCredentials.playlistAccount(new JSONObject(m3u.toString()).put("publicMode", true)));
        assertNull(XtreamCredentials.playlistAccount(new JSONObject(m3u.toString()).put("localFileId", "0f8fad5b-d9cb-469f-a165-70867728950e")));
        assertNull(XtreamCredentials.playlistAccount(new JSONObject(m3u.toString()).put("type", "xtream")));
        assertNull(XtreamCredentials.playlistAccount(new JSONObject(m3u.toString()).put("server", "http://10.77.0.2:8080/get.php?username=U")));
        assertNull(XtreamCredentials.playlistAccount(new JSONObject(m3u.toString()).put("server", "http://10.77.0.2/list.m3u")));
        assertNull(XtreamCredentials.playlistAccount(new JSONObject(m3u.toString()).put("server", "http:// bad link/get.php?username=U&password=P")));
        assertNull(XtreamCredentials.playlistAccount(new JSONObject(m3u.toString()).put("server", "http://10.77.0.2/get.php?username=U&password=%zz")));
        assertNull(XtreamCredentials.playlistAccount(null));
    }
}
