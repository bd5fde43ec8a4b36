/*
 * Presents one provider configuration as a single media-source API covering login check,
 * categories, catalog listings, episodes, details, short EPG and stream URLs. The constructor
 * picks the backend from the config type. Portal and m3u configs are handed to PortalSource and
 * M3uPlaylist, and any other type is treated as a player_api server with username and password. On
 * that player_api path, requests are built by requestUrl and fetched as JSON, and series and VOD
 * info responses are cached briefly and shared between concurrent callers. Listing, episode and
 * details calls record container extensions and direct sources in a shared ProviderPlayback store,
 * which stream and resolveStream read before they build a credential URL.
 */
package local.tvmorph.tv;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exactly one constructor branch decides the mode: a non-null portal or m3u means delegate mode,
 * and both null means player_api mode with validated server and credentials.
 */
final class Xtream {
    /**
     * The config returned by the chosen delegate or by XtreamCredentials.normalize; auth reads the
     * display name and the live/vod/series flags from it.
     */
    final JSONObject config;

    /**
     * Per-item extension and direct-source hints, stored with the server, kind, id and a
     * timestamp, and read back by stream, resolveStream and originalStream.
     */
    private final ProviderPlayback playbackHints = new ProviderPlayback();
    /**
     * At most one of portal and m3u is set, and most methods check portal first, then m3u, before
     * using the player_api path.
     */
    private PortalSource portal;
    private M3uPlaylist m3u;
    final String server, user, password, format;

    /**
     * Throws on an invalid server URL or invalid credentials only in player_api mode; delegate
     * constructors report their own errors.
     */
    Xtream(JSONObject config) throws Exception {
        if (config.optString("type").equals("portal")) {
            portal = new PortalSource(config);
            this.config = portal.config;
        } else if (config.optString("type").equals("m3u")) {
            m3u = new M3uPlaylist(config);
            this.config = m3u.config;
        } else {
            this.config = XtreamCredentials.normalize(config);
            // The trimmed server must parse as an http or https URI with a host and no user info,
            // query or fragment, or an IOException with a user-facing message is thrown.
            URI u = new URI(this.config.getString("server").trim());
            if (!Arrays.asList("http", "https").contains(u.getScheme()) || u.getHost() == null ||
                    u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null)
                throw new IOException("اكتب رابط المزوّد كاملًا مع http أو https والمنفذ.");
            server = u.toString().replaceAll("/+$", "");
            user = this.config.optString("username");
            password = this.config.optString("password");
            // Any format other than "ts", including a missing one, becomes "m3u8"; the value is
            // used only in live stream URLs.
            format = this.config.optString("format", "m3u8").equals("ts") ? "ts" : "m3u8";
            // Empty credentials are rejected, as are a username over 256 characters or a password
            // over 512.
            if (user.isEmpty() || password.isEmpty() || user.length() > 256 || password.length() > 512)
                throw new IOException("أدخل اسم المستخدم وكلمة السر داخل التطبيق.");
            // The final fields are already assigned, so the delegate defaults below must be
            // skipped.
            return;
        }
        // Delegate modes take the server from their own config and keep empty credentials, so
        // providerImage still resolves relative images against it.
        server = this.config.getString("server");
        user = "";
        password = "";
        format = "m3u8";
    }

    /**
     * URLEncoder turns spaces into '+' and a literal '+' into %2B, so the replace affects only
     * spaces: "a b+c" becomes "a%20b%2Bc", which works in both paths and queries.
     */
    static String enc(String v) throws Exception {
        return URLEncoder.encode(v, "UTF-8").replace("+", "%20");
    }

    /**
     * Cached info responses keyed "action:value", kept in insertion order so the oldest is evicted
     * once more than 4 are held.
     */
    private final java.util.Map<String, Object> metadata = new java.util.LinkedHashMap<>();
    /**
     * Time each cache entry was stored; entries younger than 300000 ms (five minutes) are served
     * without a network call.
     */
    private final java.util.Map<String, Long> metadataTimes = new java.util.HashMap<>();
    /**
     * In-flight fetches per key, so concurrent callers for the same item share one network
     * request.
     */
    private final java.util.Map<String, FutureTask<Object>> metadataRequests = new java.util.HashMap<>();
    /**
     * Last known image per "kind:id", capped at 2048 entries; clearMetadata does not touch it, so
     * remembered artwork outlives a metadata reset.
     */
    private final java.util.Map<String, String> artworkMemory = new java.util.LinkedHashMap<>();
    /**
     * Bumped by clearMetadata so results of requests that started before the reset are returned
     * but not cached.
     */
    private int metadataEpoch;

    synchronized void clearMetadata() {
        playbackHints.clear();
        if (m3u != null) m3u.clear();
        if (portal != null) portal.clear();
        metadataEpoch++;
        metadata.clear();
        metadataTimes.clear();
        // Dropping in-flight tasks makes later callers start new fetches; a task already running
        // still completes for its own waiters.
        metadataRequests.clear();
    }

    /**
     * Only get_series_info and get_vod_info go through the cache; every other action, including
     * the null action used by auth, always hits the network.
     */
    Object request(String action, String extra, String value) throws Exception {
        if (!"get_series_info".equals(action) && !"get_vod_info".equals(action))
            return networkRequest(action, extra, value);
        // The key ignores the parameter name, e.g. "get_vod_info:42" for vod_id 42.
        String key = action + ":" + value;
        final int epoch;
        FutureTask<Object> request;
        synchronized (this) {
            Long at = metadataTimes.get(key);
            if (at != null && System.currentTimeMillis() - at < 300000) return metadata.get(key);
            // The epoch is captured under the same lock as the cache lookup, so a clearMetadata
            // that follows is detected when the result is stored.
            epoch = metadataEpoch;
            request = metadataRequests.get(key);
            if (request == null) {
                request = new FutureTask<>(() -> networkRequest(action, extra, value));
                metadataRequests.put(key, request);
            }
        }
        // A task already started by another caller does not run again; get() waits for it.
        request.run();
        try {
            Object result = request.get();
            synchronized (this) {
                // Only results from the current epoch whose text form is under 1048576 characters
                // are stored; larger ones are still returned to the caller.
                if (epoch == metadataEpoch && result.toString().length() < 1048576) {
                    metadata.put(key, result);
                    metadataTimes.put(key, System.currentTimeMillis());
                    // Evicts oldest-inserted keys until four remain, removing the matching
                    // timestamp with each.
                    while (metadata.size() > 4) {
                        String old = metadata.keySet().iterator().next();
                        metadata.remove(old);
                        metadataTimes.remove(old);
                    }
                }
            }
            // Every waiter on a shared task gets the same result object.
            return result;
        } catch (java.util.concurrent.ExecutionException e) {
            // The task's own exception is rethrown unwrapped so callers see the original
            // IOException; a non-Exception cause becomes a generic IOException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("Provider metadata unavailable");
        } finally {
            synchronized (this) {
                // Removes the entry only if it is still this task, since a clear may have let a
                // newer task take the key.
                if (metadataRequests.get(key) == request) metadataRequests.remove(key);
            }
        }
    }

    /**
     * Returns whatever JSON value ProviderHttp.json parses, object or array, fetched with a fixed
     * user-agent string.
     */
    Object networkRequest(String action, String extra, String value) throws Exception {
        return ProviderHttp.json(requestUrl(action, extra, value), "MorphTV/1.0");
    }
    /**
     * For action get_vod_info, extra vod_id and value 42 this gives
     * server/player_api.php?username=u&password=p&action=get_vod_info&vod_id=42; a null action
     * leaves only the credentials, and the extra name itself is not encoded.
     */
    String requestUrl(String action, String extra, String value) throws Exception {
        return server + "/player_api.php?username=" + enc(user) + "&password=" + enc(password)
               + (action == null ? "" : "&action=" + enc(action))
               + (extra != null ? "&" + extra + "=" + enc(value) : "");
    }

    /**
     * Kind "live" and "vod" map to their stream actions and anything else to get_series; an empty
     * category omits category_id, and a limit of 0 is what list passes for the full catalog.
     */
    ProviderCatalog.Result streamCatalog(String kind, String category, int limit) throws Exception {
        return ProviderHttp.catalog(requestUrl(kind.equals("live") ? "get_live_streams" :
                kind.equals("vod") ? "get_vod_streams" : "get_series",
                category.isEmpty() ? null : "category_id", category), "MorphTV/1.0",
                stream -> ProviderCatalog.read(stream, limit, row -> catalogRow(kind, row)));
    }
    /**
     * Converts one raw provider row to the app's item shape; a null return means the row is
     * skipped.
     */
    JSONObject catalogRow(String kind, JSONObject row) throws JSONException {
        // Series rows are identified by series_id and all others by stream_id.
        String id = row.optString(kind.equals("series") ? "series_id" : "stream_id");
        if (!id.matches("[0-9]{1,14}")) return null; // Malformed provider rows are ignored instead of aborting the scan.
        // Hints are recorded for every accepted row, so later stream calls can use a direct source
        // or extension without fetching details.
        playbackHints.put(server, kind, id, row.optString("container_extension", ""),
                row.optString("direct_source", ""), System.currentTimeMillis());
        // The added time falls back from added to last_modified to 0, ext defaults to mp4, and the
        // icon goes through rememberImage so a row without artwork reuses an image seen earlier
        // for the same item.
        return new JSONObject().put("id", id).put("name", row.optString("name", "Untitled"))
                .put("icon", rememberImage(kind, id, artwork(row, kind.equals("series") ? "cover" : "stream_icon")))
                .put("category", row.optString("category_id")).put("added", row.optLong("added", row.optLong("last_modified", 0)))
                .put("kind", kind).put("rating", providerRating(row, "")).put("year", ReleaseYear.from(row))
                .put("backdrop", wideArtwork(row)).put("ext", row.optString("container_extension", "mp4"));
    }

    JSONObject auth() throws Exception {
        if (portal != null) return portal.auth();
        if (m3u != null) return m3u.auth();
        JSONObject p = null;
        Object v;
        try {
            // A request with a null action returns the account's user_info block.
            v = request(null, null, null);
        } catch (IOException e) {
            // The failure message is matched for HTTP 401 and 403 to give specific credential or
            // port guidance; any other IOException is rethrown unchanged.
            String m = e.getMessage() == null ? "" : e.getMessage();
            if (m.contains("HTTP 401"))
                throw new IOException("اسم المستخدم أو كلمة السر غير صحيحة. راجع بيانات الاشتراك.");
            if (m.contains("HTTP 403"))
                throw new IOException("المزوّد رفض الاتصال (HTTP 403). راجع اسم المستخدم وكلمة السر، وتأكد من رقم المنفذ في رابط السيرفر — كثير من المزودين يحتاج منفذ مثل 8080 أو 80، واترك خانة المنفذ فاضية لو المزوّد لم يعطك رقم منفذ.");
            throw e;
        }
        // A missing user_info, an auth value other than 1, or a status other than Active
        // (case-insensitive, and a missing status counts as Active) is rejected.
        if (v instanceof JSONObject) p = ((JSONObject)v).optJSONObject("user_info");
        if (p == null || p.optInt("auth") != 1 || !p.optString("status", "Active").equalsIgnoreCase("Active"))
            throw new IOException("بيانات الاشتراك غير صحيحة أو الاشتراك غير نشط.");
        // The live, vod and series feature flags default to true when the config does not set
        // them.
        return new JSONObject().put("connected", true).put("name", config.optString("name", "My TV"))
            .put("expires", p.optString("exp_date", "")).put("status", p.optString("status", "Active"))
            .put("activeConnections", p.optString("active_cons", "")).put("maxConnections", p.optString("max_connections", ""))
            .put("live", config.optBoolean("live", true)).put("vod", config.optBoolean("vod", true)).put("series", config.optBoolean("series", true));
    }

    JSONArray categories(String kind) throws Exception {
        if (portal != null) return portal.categories(kind);
        if (m3u != null) return m3u.categories(kind);
        // Kind "live" and "vod" pick their category actions and any other kind asks for series
        // categories.
        Object response = request(kind.equals("live") ? "get_live_categories" : kind.equals("vod") ? "get_vod_categories" : "get_series_categories", null, null);
        if (!(response instanceof JSONArray)) throw new IOException("المزوّد لم يرجع قائمة تصنيفات صالحة.");
        return (JSONArray)response;
    }

    String providerImage(String value) {
        if (value == null || value.trim().isEmpty() || value.equals("null") || value.equals("N/A")) return "";
        try {
            java.net.URI raw = new java.net.URI(server + "/");
            java.net.URI resolved = raw.resolve(value.trim().replace(" ", "%20"));
            return Arrays.asList("http", "https").contains(resolved.getScheme()) && resolved.getHost() != null
                ? resolved.toString() : "";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Tries the preferred key, then a fixed list of common artwork keys, and returns the first
     * that resolves to a usable URL.
     */
    String artwork(JSONObject source, String preferred) {
        if (source == null) return "";
        for (String k : new String[]{preferred, "cover_big", "cover", "stream_icon", "movie_image", "logo", "logo_url", "tvg-logo", "image"}) {
            String v = providerImage(source.optString(k, ""));
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    /**
     * Accepts either a bare 11-character video id or a URL on one of the listed hosts, returning
     * the id or "".
     */
    static String youtubeId(String value) {
        if (value == null) return "";
        String raw = value.trim();
        // A bare value such as "abcdefghijk" is taken as the id without any parsing.
        if (raw.matches("[A-Za-z0-9_-]{11}")) return raw;
        try {
            // Give scheme-less URLs a scheme so the host is parsed as a host.
            if (!raw.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) raw = "https://" + raw;
            java.net.URI u = new java.net.URI(raw);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(java.util.Locale.ROOT);
            // The host must match one entry exactly, so a look-alike host such as
            // youtube.com.example yields "".
            if (!Arrays.asList("youtube.com", "www.youtube.com", "m.youtube.com",
                    "music.youtube.com", "youtu.be", "youtube-nocookie.com",
                    "www.youtube-nocookie.com").contains(host)) return "";
            if (host.equals("youtu.be")) {
                String path = u.getPath();
                // For "youtu.be/abcdefghijk?t=3" the path is "/abcdefghijk" and substring(1, 12)
                // returns "abcdefghijk".
                return path != null && path.matches("/[A-Za-z0-9_-]{11}(/.*)?") ? path.substring(1, 12) : "";
            }
            String path = u.getPath() == null ? "" : u.getPath();
            // Covers path forms such as /embed/ID, /shorts/ID, /live/ID and /v/ID, where the id
            // must be followed by a separator or the end.
            Matcher p = java.util.regex.Pattern.compile(
                    "/(?:embed|shorts|live|v)/([A-Za-z0-9_-]{11})(?:[/?#]|$)").matcher(path);
            if (p.find()) return p.group(1);
            String query = u.getRawQuery() == null ? "" : u.getRawQuery();
            // Covers watch?v=ID, with v as any parameter in the query.
            Matcher q = java.util.regex.Pattern.compile("(?:^|&)v=([A-Za-z0-9_-]{11})(?:&|$)").matcher(query);
            if (q.find()) return q.group(1);
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Normalizes a provider rating to a 0–10 string, trying "rating" first: "7" gives "7.0", and
     * rating_5based "4,5" becomes 4.5, doubled to "9.0"; zero or out-of-range values are skipped.
     */
    static String providerRating(JSONObject source, String current) {
        if (source != null) {
            for (String key : new String[]{"rating", "rating_5based"}) {
                String value = source.optString(key, "").trim().replace(',', '.');
                if (!value.matches("[0-9]+(?:\\.[0-9]+)?")) continue;
                try {
                    double parsed = Double.parseDouble(value);
                    double max = key.equals("rating") ? 10d : 5d;
                    if (parsed <= 0d || parsed > max) continue;
                    if (!key.equals("rating")) parsed *= 2d;
                    return String.valueOf(parsed);
                } catch (NumberFormatException ignored) {}
            }
        }
        // When neither key holds a usable value, the caller's current rating is kept.
        return current;
    }

    /**
     * Stores a non-empty image for the item and returns it, or returns the last stored image (or
     * "") when the item arrives without one.
     */
    synchronized String rememberImage(String kind, String id, String image) {
        String key = kind + ":" + id;
        if (image != null && !image.isEmpty()) {
            artworkMemory.put(key, image);
            while (artworkMemory.size() > 2048) artworkMemory.remove(artworkMemory.keySet().iterator().next());
            return image;
        }
        return artworkMemory.containsKey(key) ? artworkMemory.get(key) : "";
    }

    /**
     * backdrop_path may be an array, in which case its first entry is used; otherwise the string
     * backdrop_path, then backdrop, is tried.
     */
    String wideArtwork(JSONObject source) {
        Object value = source.opt("backdrop_path");
        return providerImage(value instanceof JSONArray ? ((JSONArray) value).optString(0)
                : source.optString("backdrop_path", source.optString("backdrop", "")));
    }

    /**
     * Returns up to limit rows plus a total; only the player_api path reports whether that total
     * is exact and whether more rows exist.
     */
    JSONObject preview(String kind, String category, int limit) throws Exception {
        if (portal != null) {
            // Portal preview reads only page 1, so it shows at most that page's rows even if limit
            // is larger.
            JSONObject page = portal.listPage(kind, category, 1);
            JSONArray all = page.getJSONArray("rows");
            int total = page.optInt("total", all.length());
            JSONArray out = new JSONArray();
            for (int i = 0; i < Math.min(limit, all.length()); i++) out.put(all.getJSONObject(i));
            return new JSONObject().put("rows", out).put("total", total);
        }
        if (m3u != null) {
            JSONArray all = m3u.list(kind, category);
            JSONArray out = new JSONArray();
            for (int i = 0; i < Math.min(limit, all.length()); i++) out.put(all.getJSONObject(i));
            return new JSONObject().put("rows", out).put("total", all.length());
        }
        // The catalog reader stops at limit; complete tells whether the whole response was read,
        // which is why hasMore is its negation.
        ProviderCatalog.Result result = streamCatalog(kind, category, limit);
        return new JSONObject().put("rows", result.rows).put("total", result.total)
                .put("totalExact", result.complete).put("hasMore", !result.complete);
    }

    JSONArray list(String kind, String category) throws Exception {
        if (portal != null) return portal.list(kind, category);
        if (m3u != null) return m3u.list(kind, category);
        // A limit of 0 is passed here to read the full catalog.
        return streamCatalog(kind, category, 0).rows;
    }

    JSONArray episodes(String seriesId) throws Exception {
        if (portal != null) return portal.episodes(seriesId);
        // M3U sources have no series structure, so they never return episodes.
        if (m3u != null) return new JSONArray();
        if (!seriesId.matches("[0-9]{1,14}")) throw new IOException("Invalid series");
        // Uses the cached get_series_info, so opening a series and then its episodes within five
        // minutes costs one request.
        Object response = request("get_series_info", "series_id", seriesId);
        if (!(response instanceof JSONObject)) throw new IOException("Episodes unavailable");
        JSONObject series = (JSONObject)response;
        JSONArray out = normalizeEpisodes(series);
        JSONObject seriesInfo = series.optJSONObject("info");
        // The series id is also written as category because resolveStream reads an episode's
        // category to look up its series again.
        for (int i = 0; i < out.length(); i++) out.getJSONObject(i).put("seriesId", seriesId).put("category", seriesId).put("seriesName", seriesInfo == null ? "" : seriesInfo.optString("name", ""));
        return out;
    }
    /**
     * Flattens a series response into episode items ordered by season, then episode number,
     * recording playback hints for each episode.
     */
    JSONArray normalizeEpisodes(JSONObject series) throws Exception {
        Object eps = series.opt("episodes");
        // Episodes come either as an object keyed by season or as a flat
        // array tagged by season; both are folded into the keyed form.
        JSONObject canonical = eps instanceof JSONObject ? (JSONObject)eps : new JSONObject();
        if (eps instanceof JSONArray) {
            JSONArray flat = (JSONArray)eps;
            for (int i = 0; i < flat.length(); i++) {
                JSONObject ep = flat.optJSONObject(i);
                if (ep == null) continue;
                // Episodes without a season are filed under season "1".
                String se = ep.optString("season", "1");
                JSONArray list = canonical.optJSONArray(se);
                if (list == null) { list = new JSONArray(); canonical.put(se, list); }
                list.put(ep);
            }
        }
        JSONArray out = new JSONArray();
        List<String> seasons = new ArrayList<>();
        java.util.Iterator<String> names = canonical.keys();
        while (names.hasNext()) seasons.add(names.next());
        // Seasons sort numerically when both keys are integers, otherwise by string, so "10", "2",
        // "1" become 1, 2, 10.
        Collections.sort(seasons, (a, b) -> {
            try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (Exception e) { return a.compareTo(b); }
        });
        JSONObject seriesInfo = series.optJSONObject("info");
        for (String season : seasons) {
            Object raw = canonical.opt(season);
            JSONArray list = raw instanceof JSONArray ? (JSONArray)raw : new JSONArray();
            // A season may itself be an object whose values are episodes; those values are
            // collected into the list.
            if (raw instanceof JSONObject) { JSONObject obj=(JSONObject)raw; java.util.Iterator<String> k=obj.keys(); while(k.hasNext()){JSONObject ep=obj.optJSONObject(k.next()); if(ep!=null)list.put(ep);} }
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject ep = list.optJSONObject(i);
                // Only episodes with a numeric id of up to 14 digits are kept, since ids are later
                // placed in stream URLs.
                if (ep != null && ep.optString("id").matches("[0-9]{1,14}")) sorted.add(ep);
            }
            // Missing episode numbers count as 0 and sort first.
            Collections.sort(sorted, (a,b) -> Integer.compare(a.optInt("episode_num", 0), b.optInt("episode_num", 0)));
            for (int i = 0; i < sorted.size(); i++) {
                JSONObject ep = sorted.get(i), info = ep.optJSONObject("info");
                if (info == null) info = new JSONObject();
                // The extension and direct source are read from the episode first, then from its
                // info block.
                String ext = ProviderPlayback.extension(ep.optString("container_extension", ""));
                if (ext.isEmpty()) ext = ProviderPlayback.extension(info.optString("container_extension", ""));
                String direct = ProviderPlayback.direct(server, ep.optString("direct_source", ""));
                if (direct.isEmpty()) direct = ProviderPlayback.direct(server, info.optString("direct_source", ""));
                playbackHints.put(server, "episode", ep.optString("id"), ext, direct, System.currentTimeMillis());
                // The icon comes from the episode's info, falling back to the series cover.
                String icon = artwork(info, "movie_image");
                if (icon.isEmpty() && seriesInfo != null) icon = artwork(seriesInfo, "cover");
                // For season "2" with the third episode untitled, the name is "S2 · Episode 3",
                // and the episode number falls back to position when episode_num is missing.
                out.put(new JSONObject().put("id", ep.optString("id")).put("name", "S"+season+" · "+ep.optString("title", "Episode "+(i+1)))
                        .put("season", ep.optString("season", season)).put("episode", ep.optInt("episode_num", i+1)).put("kind", "episode")
                        .put("ext", ext.isEmpty()?"mp4":ext).put("icon", icon)
                        .put("duration", info.optString("duration", "")).put("plot", info.optString("plot", ""))
                        .put("rating", providerRating(info, "")));
            }
        }
        return out;
    }

    JSONObject details(JSONObject item) throws Exception {
        // Delegate sources add nothing, so a copy of the item is returned as is.
        if (portal != null) return new JSONObject(item.toString());
        if (m3u != null) return new JSONObject(item.toString());
        String kind = item.optString("kind"), id = item.optString("id");
        JSONObject out = new JSONObject(item.toString());
        // Only vod and series items with a numeric id are enriched; others come back as a plain
        // copy.
        if (!id.matches("[0-9]{1,14}") || !Arrays.asList("vod", "series").contains(kind)) return out;
        Object response = request(kind.equals("vod")?"get_vod_info":"get_series_info", kind.equals("vod")?"vod_id":"series_id", id);
        if (item.optString("kind").equals("series") && response instanceof JSONObject) {
            // seasons lists the season keys of the episodes object so the UI can offer season
            // choices before loading episodes.
            JSONArray seasons=new JSONArray(); JSONObject eps=((JSONObject)response).optJSONObject("episodes");
            // A flat episode array is keyed by each episode's season, as normalizeEpisodes folds it.
            JSONArray flat=((JSONObject)response).optJSONArray("episodes");
            if (flat!=null){eps=new JSONObject();for(int i=0;i<flat.length();i++)if(flat.optJSONObject(i)!=null)eps.put(flat.optJSONObject(i).optString("season","1"),true);}
            // Season keys use the same numeric-then-string order as normalizeEpisodes.
            if (eps!=null){List<String> keys=new java.util.ArrayList<>();java.util.Iterator<String> it=eps.keys();while(it.hasNext())keys.add(it.next());Collections.sort(keys,(a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception e){return a.compareTo(b);}});for(String k:keys)seasons.put(k);}
            out.put("seasons", seasons);
        }
        JSONObject info=response instanceof JSONObject?((JSONObject)response).optJSONObject("info"):null;
        if (kind.equals("vod") && response instanceof JSONObject) {
            // For movies, movie_data supplies the extension, direct source and trailer, with info
            // and then the response top level as fallbacks.
            JSONObject movie = ((JSONObject)response).optJSONObject("movie_data");
            if (movie == null) movie = new JSONObject();
            String ext = ProviderPlayback.extension(movie.optString("container_extension", ""));
            if (ext.isEmpty() && info != null) ext = ProviderPlayback.extension(info.optString("container_extension", ""));
            String direct = ProviderPlayback.direct(server, movie.optString("direct_source", ""));
            if (direct.isEmpty() && info != null) direct = ProviderPlayback.direct(server, info.optString("direct_source", ""));
            if (direct.isEmpty()) direct = ProviderPlayback.direct(server, ((JSONObject)response).optString("direct_source", ""));
            // Recording the hints here is what lets resolveStream call details only for this side
            // effect.
            playbackHints.put(server, kind, id, ext, direct, System.currentTimeMillis());
            if (!ext.isEmpty()) out.put("ext", ext);
            String trailer = youtubeId(movie.optString("youtube_trailer", ""));
            // A trailer from movie_data is set only if none is present; a valid trailer in info
            // later replaces it.
            if (!trailer.isEmpty() && !out.has("trailerYoutubeId")) out.put("trailerYoutubeId", trailer);
        }
        if (info != null) {
            Object raw = info.opt("backdrop_path");
            String backdrop = providerImage(raw instanceof JSONArray
                    ? ((JSONArray)raw).optString(0) : info.optString("backdrop_path", info.optString("backdrop", "")));
            if (!backdrop.isEmpty()) out.put("backdrop", backdrop);
            String year = ReleaseYear.from(info);
            if (!year.isEmpty()) out.put("year", year);
            // Keeps the item's existing rating when info has no usable rating.
            out.put("rating", providerRating(info, out.optString("rating", "")));
            // Each pair maps a provider field to an output key; later pairs overwrite earlier
            // ones, so description wins over plot when both exist, values of "null" are skipped,
            // and text is cut to 2000 characters.
            for (String[] f:new String[][]{{"plot","plot"},{"description","plot"},{"genre","genre"},{"releaseDate","released"},{"releasedate","released"},{"release_date","released"},{"duration","duration"},{"cast","cast"},{"director","director"}}) {
                String val=info.optString(f[0],""); if(!val.isEmpty()&&!val.equals("null"))out.put(f[1],val.substring(0,Math.min(val.length(),2000)));
            }
            String image=artwork(info,"movie_image"); if(!image.isEmpty())out.put("icon",image);
            String trailer=youtubeId(info.optString("youtube_trailer",""));
            if(!trailer.isEmpty())out.put("trailerYoutubeId",trailer);
        }
        return out;
    }

    /** Short-EPG text may be Base64. Decode only when the bytes give non-blank valid UTF-8 text. */
    static String epgText(String value){
        if (value == null) return "";
        try {
            // Text that is not valid Base64 makes the decoder throw, and the original value is
            // returned.
            byte[] bytes = Base64.getDecoder().decode(value);
            String decoded = new String(bytes, StandardCharsets.UTF_8);
            // U+FFFD marks bytes that were not valid UTF-8, which means the value was plain text.
            return decoded.indexOf('\uFFFD') >= 0 || decoded.trim().isEmpty() ? value : decoded;
        } catch (Exception ignored) { return value; }
    }
    /**
     * Returns at most 32 listings with start and end in seconds; delegate sources get an empty
     * list.
     */
    JSONObject epg(String id) throws Exception {
        if (portal != null) return new JSONObject().put("items", new JSONArray());
        if (m3u != null) return new JSONObject().put("items", new JSONArray());
        if (!id.matches("[0-9]{1,14}")) throw new IOException("Invalid channel");
        // Short-EPG responses are not cached, so each call fetches fresh listings.
        Object response=request("get_short_epg", "stream_id", id);
        JSONArray listings=response instanceof JSONObject?((JSONObject)response).optJSONArray("epg_listings"):null, out=new JSONArray();
        if (listings!=null) for(int i=0;i<Math.min(32,listings.length());i++){
            JSONObject listing=listings.optJSONObject(i); if(listing==null)continue;
            // The end time is read from stop_timestamp, then end_timestamp.
            long start=listing.optLong("start_timestamp",0), end=listing.optLong("stop_timestamp",listing.optLong("end_timestamp",0));
            // Values above 100000000000 are taken as milliseconds, so 1500000000000 becomes
            // 1500000000 seconds.
            if(start>100000000000L)start/=1000; if(end>100000000000L)end/=1000;
            // Listings without a start, or ending at or before their start, are dropped.
            if(start<=0||end<=start)continue;
            String title=epgText(listing.optString("title","")), desc=epgText(listing.optString("description",""));
            // Titles are cut to 500 characters and descriptions to 4000.
            out.put(new JSONObject().put("title",title.substring(0,Math.min(title.length(),500))).put("description",desc.substring(0,Math.min(desc.length(),4000))).put("start",start).put("end",end));
        }
        return new JSONObject().put("items", out);
    }
    /**
     * Depth-first search for the first object whose id equals the given id, across any mix of
     * season objects and arrays, going no deeper than depth 4.
     */
    private JSONObject findEpisode(Object value, String id, int depth) {
        // The limit allows the usual episodes → season → episode nesting (depths 0 to 2) and two
        // extra levels, which keeps recursion bounded on odd responses.
        if (depth > 4) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject)value;
            if (id.equals(object.optString("id"))) return object;
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                Object child = object.opt(keys.next());
                if (child instanceof JSONArray || child instanceof JSONObject) {
                    JSONObject found = findEpisode(child, id, depth + 1);
                    if (found != null) return found;
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            for (int i = 0; i < array.length(); i++) {
                JSONObject found = findEpisode(array.opt(i), id, depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Provider URL for a movie or episode; empty for portal and M3U sources. */
    String originalStream(JSONObject item) throws Exception {
        // Delegate sources do not expose provider URLs here.
        if (portal != null || m3u != null) return "";
        String id = item.optString("id"), kind = item.optString("kind");
        // Live channels are excluded, so only vod and episode items get a URL.
        if (!id.matches("[0-9]{1,14}") || !Arrays.asList("vod", "episode").contains(kind)) return "";
        // Uses the hinted extension if recorded, otherwise the item's ext, defaulting to mp4;
        // unlike stream, direct sources are not considered.
        String ext = playbackHints.extension(kind, id, item.optString("ext", "mp4"), System.currentTimeMillis());
        return server + "/" + (kind.equals("vod") ? "movie" : "series") + "/" + enc(user) + "/" + enc(password) + "/" + id + "." + ext;
    }

    /** Refreshes playback hints from provider metadata before building the stream URL. */
    String resolveStream(JSONObject item) throws Exception {
        if (portal != null) return portal.stream(item);
        if (m3u != null) return m3u.stream(item);
        String id=item.optString("id"), kind=item.optString("kind"), ext=item.optString("ext","mp4");
        if (!id.matches("[0-9]{1,14}") || !Arrays.asList("live","vod","episode").contains(kind)) throw new IOException("اختر قناة أو فيلمًا أو حلقة.");
        try {
            // details is called only to refresh playback hints; its returned object is discarded.
            if (kind.equals("vod")) details(item);
            else if (kind.equals("episode")) {
                // Episodes carry their series id in category, as set by episodes.
                String seriesId = item.optString("category", "");
                if (seriesId.matches("[0-9]{1,14}")) {
                    Object response = request("get_series_info", "series_id", seriesId);
                    JSONObject episode = response instanceof JSONObject
                            ? findEpisode(((JSONObject)response).opt("episodes"), id, 0) : null;
                    if (episode != null) {
                        JSONObject info = episode.optJSONObject("info");
                        String resolvedExt = ProviderPlayback.extension(episode.optString("container_extension", ""));
                        if (resolvedExt.isEmpty() && info != null)
                            resolvedExt = ProviderPlayback.extension(info.optString("container_extension", ""));
                        String direct = ProviderPlayback.direct(server, episode.optString("direct_source", ""));
                        if (direct.isEmpty() && info != null) direct = ProviderPlayback.direct(server, info.optString("direct_source", ""));
                        playbackHints.put(server, kind, id, resolvedExt, direct, System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception ignored) {}
        // Any failure in the refresh above is ignored, and the URL is built from whatever hints
        // already exist.
        long now = System.currentTimeMillis();
        // A recorded direct source takes precedence over a built credential URL.
        String hinted = playbackHints.direct(kind, id, now);
        if (!hinted.isEmpty()) return hinted;
        ext = playbackHints.extension(kind, id, ext, now);
        // Live channels use the configured format, so live id 7 with format ts gives
        // server/live/u/p/7.ts, while movies and episodes use the resolved extension.
        return server+"/"+(kind.equals("live")?"live":kind.equals("vod")?"movie":"series")+"/"+enc(user)+"/"+enc(password)+"/"+id+"."+(kind.equals("live")?format:ext);
    }

    /**
     * Builds the same URL as resolveStream without refreshing metadata, so it relies only on hints
     * recorded by earlier listing, episode or details calls.
     */
    String stream(JSONObject item) throws Exception {
        if (portal != null) return portal.stream(item);
        if (m3u != null) return m3u.stream(item);
        String id=item.optString("id"), kind=item.optString("kind"), ext=item.optString("ext","mp4");
        if (!id.matches("[0-9]{1,14}") || !Arrays.asList("live","vod","episode").contains(kind)) throw new IOException("اختر قناة أو فيلمًا أو حلقة.");
        long now = System.currentTimeMillis();
        String hinted = playbackHints.direct(kind, id, now);
        if (!hinted.isEmpty()) return hinted;
        ext = playbackHints.extension(kind, id, ext, now);
        return server+"/"+(kind.equals("live")?"live":kind.equals("vod")?"movie":"series")+"/"+enc(user)+"/"+enc(password)+"/"+id+"."+(kind.equals("live")?format:ext);
    }
}
