/*
 * Unit checks of IPTV rules with no Android runtime. They cover M3uPlaylist parsing and its
 * limits, ProviderHttp against a LanHttp server that answers with a malformed redirect,
 * PortalSource.normalize for server and MAC, CatalogOrder.indices for four sort keys, and
 * PlaybackMemory.resumable. parsed feeds a body to a playlist whose server is BASE, so relative
 * entries resolve against that list's directory.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import local.cleartv.mobile.LanHttp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** M3U parse limits, portal addresses, catalog sort orders and which positions are worth resuming. */
public class IptvRulesTest {
    private static final String BASE = "http://10.77.0.7:8080/lists/home.m3u";

    private static M3uPlaylist parsed(String body) throws Exception {
        M3uPlaylist playlist = new M3uPlaylist(new JSONObject().put("type", "m3u").put("server", BASE));
        playlist.parse(body, BASE);
        return playlist;
    }

    @Test public void m3uEntriesAndLimits() throws Exception {
        // Five URLs give three rows. Relative paths and logos resolve against BASE's directory,
        // the Copy entry resolves to the same URL as Nile News and is dropped, and the ftp URL is
        // rejected.
        M3uPlaylist playlist = parsed("\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"logo.png\" group-title=\"News, Arabic\",Nile News\nlive/101.m3u8\n"
                + "#EXTINF:-1,Copy\nhttp://10.77.0.7:8080/lists/live/101.m3u8\n"
                + "#EXTINF:-1 tvg-name=\"Sport\"\n#EXTGRP:Sports\nftp://10.77.0.7/103.ts\n"
                + "http://10.77.0.7:8080/103.ts\n"
                + "#EXTINF:-1 tvg-name=\"Arena\"\n#EXTGRP:Sports\nhttp://10.77.0.7:8080/104.ts\n");
        JSONArray rows = playlist.list("live", "");
        assertEquals(3, rows.length());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("Nile News", first.getString("name"));
        assertEquals("News, Arabic", first.getString("group"));
        assertEquals("http://10.77.0.7:8080/lists/logo.png", first.getString("icon"));
        assertEquals("http://10.77.0.7:8080/lists/live/101.m3u8", playlist.stream(first));
        // A row's id is M3uPlaylist.id of its resolved stream URL.
        assertEquals(M3uPlaylist.id("http://10.77.0.7:8080/lists/live/101.m3u8"), first.getString("id"));
        // A rejected URL drops its #EXTINF and group; a name attribute stands in for a missing title.
        assertEquals("Channel 2|General", rows.getJSONObject(1).getString("name") + "|" + rows.getJSONObject(1).getString("group"));
        assertEquals("Arena|Sports", rows.getJSONObject(2).getString("name") + "|" + rows.getJSONObject(2).getString("group"));
        // Three categories: News, Arabic, then General and Sports.
        assertEquals(3, playlist.categories("live").length());

        // Each body makes parse throw: one with no #EXTM3U header, a segment playlist with
        // #EXT-X-TARGETDURATION, a list whose only entry is an rtmp URL, and a title line of more
        // than 65,537 characters.
        for (String refused : new String[] {"#EXTINF:-1,A\nhttp://10.77.0.7/a.ts\n", "#EXTM3U\n#EXT-X-TARGETDURATION:10\nseg.ts\n",
                "#EXTM3U\n#EXTINF:-1,A\nrtmp://10.77.0.7/a\n", "#EXTM3U\n#EXTINF:-1," + "x".repeat(65_537) + "\nhttp://10.77.0.7/a.ts\n"})
            assertThrows(IOException.class, () -> parsed(refused));
        // An imported file has no address to resolve relative entries against.
        M3uPlaylist file = new M3uPlaylist(new JSONObject().put("type", "m3u").put("server", BASE).put("localFileId", "0f8fad5b-d9cb-469f-a165-70867728950e"));
        // Although BASE is passed, a playlist with a localFileId refuses the relative live/a.ts.
        assertThrows(IOException.class, () -> file.parse("#EXTM3U\n#EXTINF:-1,A\nlive/a.ts\n", BASE));
    }

    /** A provider's redirect to a Location that is no URI fails as the provider's I/O error. */
    @Test public void providerRedirectToNoUriIsAnIoError() throws Exception {
        LanHttp.Response moved = new LanHttp.Response(302, "text/plain", new byte[0]);
        moved.headers.put("Location", "/player api.php");
        // The Location holds a space, so the redirect target cannot be parsed; the server closes
        // when the try ends.
        try (LanHttp provider = new LanHttp(8789, (method, path, headers, body) -> moved)) {
            assertThrows(IOException.class, () -> ProviderHttp.json("http://127.0.0.1:8789/player_api.php", "Morph TV"));
        }
    }

    @Test public void portalAddressesAndMacs() throws Exception {
        JSONObject portal = PortalSource.normalize(new JSONObject().put("server", "10.77.0.7:8080/stalker_portal/c/").put("mac", "00-1a-79-00-00-01"));
        assertEquals("http://10.77.0.7:8080/stalker_portal", portal.getString("server"));
        assertEquals("00:1A:79:00:00:01", portal.getString("mac"));
        assertEquals("http://10.77.0.7:8080", PortalSource.normalize(portal.put("server", "http://10.77.0.7:8080/portal.php")).getString("server"));
        assertThrows(IOException.class, () -> PortalSource.normalize(new JSONObject().put("server", "http://10.77.0.7").put("mac", "00:1A:79")));
        assertThrows(IOException.class, () -> PortalSource.normalize(new JSONObject().put("server", "http://10.77.0.7/?a=1").put("mac", "00:1A:79:00:00:01")));
    }

    @Test public void sortOrders() {
        String[] names = {"banana", "Apple", "cherry", "apple"};
        long[] added = {300, 0, 100, 200};
        // Names compare without case, and equal names keep input order, so Apple (1) comes before
        // apple (3) in both az and za.
        assertArrayEquals(new int[] {1, 3, 0, 2}, CatalogOrder.indices(names, added, "az"));
        assertArrayEquals(new int[] {2, 0, 1, 3}, CatalogOrder.indices(names, added, "za"));
        // Items without a date go last either way.
        assertArrayEquals(new int[] {0, 3, 2, 1}, CatalogOrder.indices(names, added, "newest"));
        assertArrayEquals(new int[] {2, 3, 0, 1}, CatalogOrder.indices(names, added, "oldest"));
    }

    @Test public void onlyPositionsWorthResumingAreKept() {
        // 2,999 ms is dropped and 60,000 ms with a length of 0 is kept. 3,500,000 of 3,600,000 and
        // 80,000 of 100,000 are dropped as near the end, while 60,000 of 3,600,000 is kept.
        assertEquals(0, PlaybackMemory.resumable(2_999, 0));
        assertEquals(60_000, PlaybackMemory.resumable(60_000, 0));
        assertEquals(0, PlaybackMemory.resumable(3_500_000, 3_600_000));
        assertEquals(0, PlaybackMemory.resumable(80_000, 100_000));
        assertEquals(60_000, PlaybackMemory.resumable(60_000, 3_600_000));
    }
}
