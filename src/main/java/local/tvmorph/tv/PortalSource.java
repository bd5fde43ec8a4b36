/*
 * Talks to a set-top-box style portal over HTTP. normalize cleans the saved server and MAC, and
 * request builds each query against the derived endpoint and unwraps the js member of the reply.
 * auth runs a handshake and then a profile call to get a bearer token. The listing calls
 * (categories, listPage, list, episodes) run session first, map portal rows into the app's item
 * shape and store each item's playback command in commands under a kind-prefixed key. stream looks
 * that command up, reloads the listing on a miss, and asks the portal to turn it into an http or
 * https link.
 */
package local.tvmorph.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All network methods are synchronized because token, authenticatedAt and commands are shared state.
 * Playback commands cached by the list calls are what stream resolves later.
 */
final class PortalSource {
    /**
     * Normalized copy of the source; its server value also builds the Referer header of every
     * request.
     */
    final JSONObject config;
    private final String endpoint;
    private final String mac;
    /**
     * Empty means no session; while it is empty, requests go out without an Authorization header.
     */
    private String token = "";
    private long authenticatedAt;
    /**
     * Maps keys such as live:42 or episode:<series>:<id> to portal commands; insertion order lets
     * remember evict the oldest entry first.
     */
    private final Map<String, String> commands = new LinkedHashMap<>();

    PortalSource(JSONObject source) throws Exception {
        this.config = normalize(source);
        this.mac = config.getString("mac");
        String server = config.getString("server");
        // A server whose path ends in /stalker_portal uses /server/load.php under it, and any
        // other server uses /portal.php, so the two normalized forms map back to the two endpoint
        // styles.
        endpoint = server + (server.endsWith("/stalker_portal") ? "/server/load.php" : "/portal.php");
    }

    static JSONObject normalize(JSONObject source) throws Exception {
        JSONObject normalized = new JSONObject(source.toString());
        String host = source.optString("server").trim();
        if (!host.contains("://")) host = "http://" + host;
        URI uri = new URI(host);
        // Dashes become colons and letters are upper-cased before the check, so 00-1a-79-12-34-56
        // passes as 00:1A:79:12:34:56.
        String mac = source.optString("mac").trim().replace('-', ':').toUpperCase(Locale.ROOT);
        // Rejects any scheme other than http or https, a missing host, and any user info, query or
        // fragment; the check itself does not require a port.
        if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null)
            throw new IOException("Enter a valid Portal URL including its port.");
        if (!mac.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}"))
            throw new IOException("Enter the MAC address registered with your provider: 00:1A:79:12:34:56");
        String path = uri.getPath().replaceAll("/+$", "");
        // The /c strip runs before the endpoint strips, so at most one of /server/load.php or
        // /portal.php is removed, and only when it ends the remaining path.
        if (path.endsWith("/c")) path = path.substring(0, path.length() - 2);
        if (path.endsWith("/server/load.php")) path = path.substring(0, path.length() - 16);
        else if (path.endsWith("/portal.php")) path = path.substring(0, path.length() - 11);
        String server = uri.getScheme() + "://" + uri.getRawAuthority() + path;
        return normalized.put("type", "portal").put("server", server).put("mac", mac)
                .put("username", "").put("password", "").put("publicMode", false);
    }

    /**
     * Arguments are name and value pairs; an odd trailing name is dropped by the loop bound.
     * Returns the js member of the JSON reply, which may be an object, an array or a scalar.
     * Throws IOException for a refused or non-200 status, an oversized body, a non-object reply, a
     * missing js, or a js that is null or false.
     */
    private Object request(String type, String action, String... arguments) throws Exception {
        StringBuilder url = new StringBuilder(endpoint + "?type=" + Xtream.enc(type)
                + "&action=" + Xtream.enc(action) + "&JsHttpRequest=1-xml");
        for (int index = 0; index + 1 < arguments.length; index += 2)
            url.append('&').append(Xtream.enc(arguments[index])).append('=')
                    .append(Xtream.enc(arguments[index + 1]));
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(18000);
            // Redirects are not followed, so a 3xx reply reaches the status check and fails as a
            // non-200 request.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 MAG200 stbapp ver: 2 rev: 250 Safari/533.3");
            connection.setRequestProperty("X-User-Agent", "Model: MAG254; Link: WiFi");
            connection.setRequestProperty("Cookie", "mac=" + Xtream.enc(mac) + "; stb_lang=en; timezone=GMT");
            connection.setRequestProperty("Referer", config.getString("server") + "/c/");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new IOException("Portal authorization refused. Check the registered MAC and subscription.");
            if (status != 200) throw new IOException("Portal request failed (HTTP " + status + ").");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the buffered body at 24 MiB. The check runs before each write, so a
                    // body of exactly that size still passes.
                    if (body.size() + read > 24 * 1024 * 1024) throw new IOException("Portal response is too large.");
                    body.write(buffer, 0, read);
                }
            }
            Object value = new JSONTokener(body.toString("UTF-8")).nextValue();
            if (!(value instanceof JSONObject) || !((JSONObject) value).has("js"))
                throw new IOException("Invalid Portal response. Check the full Portal path.");
            value = ((JSONObject) value).opt("js");
            if (value == null || value == JSONObject.NULL || Boolean.FALSE.equals(value))
                throw new IOException("Portal refused this request. Check provider device requirements.");
            return value;
        } finally {
            connection.disconnect();
        }
    }

    synchronized JSONObject auth() throws Exception {
        // Cleared first so the handshake itself is sent without an old bearer token.
        token = "";
        Object handshake = request("stb", "handshake", "token", "");
        // The token is assigned inside the condition, so every later request, starting with
        // get_profile, carries it.
        if (!(handshake instanceof JSONObject) || (token = ((JSONObject) handshake)
                .optString("token")).isEmpty()) throw new IOException("Portal did not return a session token.");
        Object profile = request("stb", "get_profile", "hd", "1", "stb_type", "MAG254",
                "num_banks", "2", "image_version", "218", "auth_second_step", "0");
        if (!(profile instanceof JSONObject))
            throw new IOException("Portal profile unavailable.");
        // A blocked or status value of 1 counts as refused; a missing field defaults to 0 and
        // passes.
        if (((JSONObject) profile).optInt("blocked", 0) == 1
                || ((JSONObject) profile).optInt("status", 0) == 1)
            throw new IOException("Portal subscription is blocked or inactive.");
        // Stamped only after the handshake and the profile both succeed; session measures the
        // session's age from this value.
        authenticatedAt = System.currentTimeMillis();
        JSONObject out = new JSONObject().put("connected", true)
                .put("name", config.optString("name", "My Portal")).put("status", "Active")
                .put("expires", "").put("live", config.optBoolean("live", true))
                .put("vod", config.optBoolean("vod", true)).put("series", config.optBoolean("series", true));
        // Account info is optional: an IOException leaves expires empty, while other exception
        // types still propagate.
        try {
            Object account = request("account_info", "get_main_info");
            if (account instanceof JSONObject) {
                String expiry = ((JSONObject) account).optString("end_date",
                        ((JSONObject) account).optString("expire_billing_date", ""));
                if (!expiry.isEmpty())
                    out.put(expiry.matches("[0-9]{9,13}") ? "expires" : "providerExpiry", expiry);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    private void session() throws Exception {
        // Re-authenticates when there is no token or the last auth is more than 240000 ms (four
        // minutes) old.
        if (token.isEmpty() || System.currentTimeMillis() - authenticatedAt > 240000)
            auth();
    }

    private String type(String kind) {
        // Any kind other than live or series, including episode, maps to vod.
        return kind.equals("live") ? "itv" : kind.equals("series") ? "series" : "vod";
    }

    synchronized JSONArray categories(String kind) throws Exception {
        session();
        // Live uses get_genres and the other kinds use get_categories; a reply that is not an
        // array gives an empty result.
        Object value = request(type(kind), kind.equals("live") ? "get_genres" : "get_categories");
        JSONArray rows = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
        JSONArray out = new JSONArray();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null) out.put(new JSONObject().put("category_id", row.optString("id"))
                    .put("category_name", row.optString("title", row.optString("name"))));
        }
        return out;
    }

    /**
     * Accepts the rows either as a bare array or under a data member; anything else gives an empty
     * array.
     */
    private JSONArray data(Object body) {
        if (body instanceof JSONArray) return (JSONArray) body;
        if (body instanceof JSONObject) {
            JSONArray rows = ((JSONObject) body).optJSONArray("data");
            if (rows != null) return rows;
        }
        return new JSONArray();
    }

    /**
     * Putting an existing key again replaces its command without moving it in LinkedHashMap
     * insertion order. Once the map passes 50000 entries, the oldest inserted entries are removed
     * until it is back to 50000.
     */
    private void remember(String id, String command) {
        commands.put(id, command);
        while (commands.size() > 50000) commands.remove(commands.keySet().iterator().next());
    }

    /**
     * Fetches one page. A page below 1 is sent as 1, and an empty category is sent as *. Rows need
     * an id of 1 to 14 digits and are deduplicated only within this page. total is total_items
     * when the body is an object, otherwise the row count, and it is never less than the number of
     * rows returned.
     */
    synchronized JSONObject listPage(String kind, String category, int page) throws Exception {
        session();
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        Object body = request(type(kind), "get_ordered_list",
                kind.equals("live") ? "genre" : "category", category.isEmpty() ? "*" : category,
                "p", String.valueOf(Math.max(1, page)), "sortby", "number");
        JSONArray rows = data(body);
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            String id = row.optString("id");
            if (!id.matches("[0-9]{1,14}") || !seen.add(id)) continue;
            String command = row.optString("cmd");
            if (!command.isEmpty()) remember(kind + ":" + id, command);
            out.put(new JSONObject().put("id", id).put("name", row.optString("name",
                    row.optString("title", "Untitled"))).put("kind", kind)
                    .put("category", row.optString("tv_genre_id", row.optString("category_id", category)))
                    .put("icon", row.optString("screenshot_uri", row.optString("logo", row.optString("cover", ""))))
                    .put("ext", "mp4").put("added", row.optLong("added", 0)));
        }
        int total = body instanceof JSONObject ? ((JSONObject) body).optInt("total_items", out.length()) : out.length();
        return new JSONObject().put("rows", out).put("total", Math.max(total, out.length()));
    }

    synchronized JSONArray list(String kind, String category) throws Exception {
        session();
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        int total = Integer.MAX_VALUE;
        // total starts at Integer.MAX_VALUE so the first page always loads, and is then replaced
        // by total_items. The loop also stops on an empty page, on a page that adds no new ids (a
        // portal repeating its last page), or on a bare array body that carries no total.
        for (int page = 1; out.length() < total; page++) {
            Object body = request(type(kind), "get_ordered_list", kind.equals("live") ? "genre" : "category",
                    category.isEmpty() ? "*" : category, "p", String.valueOf(page), "sortby", "number");
            JSONArray rows = data(body);
            if (rows.length() == 0) break;
            int added = 0;
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row == null) continue;
                String id = row.optString("id");
                if (!id.matches("[0-9]{1,14}") || !seen.add(id)) continue;
                added++;
                String command = row.optString("cmd");
                if (!command.isEmpty()) remember(kind + ":" + id, command);
                out.put(new JSONObject().put("id", id).put("name", row.optString("name",
                        row.optString("title", "Untitled"))).put("kind", kind)
                        .put("category", row.optString("tv_genre_id", row.optString("category_id", category)))
                        .put("icon", row.optString("screenshot_uri", row.optString("logo", row.optString("cover", ""))))
                        .put("ext", "mp4").put("added", row.optLong("added", 0)));
            }
            if (added == 0 || !(body instanceof JSONObject)) break;
            total = ((JSONObject) body).optInt("total_items", out.length());
            // Checked after the page is merged, so reaching page 1000 throws rather than returning
            // what was collected.
            if (page >= 1000) throw new IOException("Portal catalog exceeded its page limit. Open a category instead.");
        }
        return out;
    }

    /**
     * Derives a stable numeric id from the series, season and episode. The first 6 SHA-256 bytes
     * form a 48-bit value, and the unsigned shift by 2 leaves 46 bits. The largest possible result
     * is therefore 70368744177663, which has 14 digits and fits the 1 to 14 digit id pattern used
     * by the list calls.
     */
    private String episodeId(String series, String season, String episode) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                (series + ":" + season + ":" + episode).getBytes("UTF-8"));
        long value = 0;
        for (int i = 0; i < 6; i++) value = (value << 8) | (hash[i] & 255L);
        return String.valueOf(value >>> 2);
    }

    synchronized JSONArray episodes(String series) throws Exception {
        session();
        // Each returned row is a season whose series member lists episode numbers; rows without
        // that array are skipped, and a missing season id defaults to 1.
        JSONArray rows = data(request("series", "get_ordered_list", "movie_id", series,
                "season_id", "0", "episode_id", "0", "p", "1"));
        JSONArray out = new JSONArray();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject season = rows.optJSONObject(index);
            if (season == null) continue;
            JSONArray episodeNumbers = season.optJSONArray("series");
            if (episodeNumbers == null) continue;
            String seasonId = season.optString("id", "1");
            // A season without a cmd uses the series row's, so that row is loaded first when this
            // process has not listed it yet.
            if (!season.has("cmd") && !commands.containsKey("series:" + series)) list("series", "");
            String command = season.optString("cmd", commands.get("series:" + series));
            for (int i = 0; i < episodeNumbers.length(); i++) {
                String episodeNumber = String.valueOf(episodeNumbers.opt(i));
                // Episode numbers must have 1 to 6 digits, so the Integer.parseInt below cannot
                // overflow.
                if (!episodeNumber.matches("[0-9]{1,6}")) continue;
                String id = episodeId(series, seasonId, episodeNumber);
                // The episode number is appended after a newline; stream splits on the first
                // newline and sends it as the series argument of create_link.
                remember("episode:" + series + ":" + id, command + "\n" + episodeNumber);
                out.put(new JSONObject().put("id", id).put("kind", "episode")
                        .put("name", "S" + seasonId + " E" + episodeNumber).put("season", seasonId)
                        .put("episode", Integer.parseInt(episodeNumber)).put("seriesId", series)
                        .put("category", series).put("ext", "mp4"));
            }
        }
        return out;
    }

    /**
     * Builds the key the same way the listing calls stored it: an episode uses its seriesId (or
     * its category) as owner, and any other kind uses kind:id. On a miss, the matching listing is
     * reloaded once and the lookup is retried. If the key is still absent, an IOException asks for
     * a refresh.
     */
    synchronized String stream(JSONObject item) throws Exception {
        session();
        String kind = item.optString("kind");
        String id = item.optString("id");
        String owner = item.optString("seriesId", item.optString("category"));
        String key = kind.equals("episode") ? "episode:" + owner + ":" + id : kind + ":" + id;
        String command = commands.get(key);
        if (command == null) {
            if (kind.equals("episode")) episodes(owner);
            else list(kind, item.optString("category"));
            command = commands.get(key);
        }
        if (command == null || command.isEmpty()) throw new IOException("Portal playback command unavailable. Refresh this category.");
        String episode = "";
        int line = command.indexOf('\n');
        if (line >= 0) {
            episode = command.substring(line + 1);
            command = command.substring(0, line);
        }
        // Episodes resolve through the vod type, since type() has no episode mapping; non-episode
        // commands send an empty series value.
        Object link = request(type(kind.equals("episode") ? "vod" : kind), "create_link",
                "cmd", command, "series", episode, "forced_storage", "undefined",
                "disable_ad", "0", "download", "0");
        String result = link instanceof JSONObject ? ((JSONObject) link).optString("cmd") : "";
        // Strips one leading ffmpeg, ffrt or auto word and its spaces, so a cmd made of ffmpeg
        // followed by an http URL returns just the URL. Anything that is not http or https with a
        // host is refused.
        result = result.replaceFirst("^(?:ffmpeg|ffrt|auto)\\s+", "").trim();
        URI uri = new URI(result);
        if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null)
            throw new IOException("Portal did not return a supported video link.");
        return result;
    }

    /**
     * Drops only the command cache; the token and its timestamp stay, so the next call may reuse
     * the session.
     */
    synchronized void clear() {
        commands.clear();
    }
}
